package me.zalvenia.sdk.gcmregistration;

import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

/**
 * Receives incoming GCM messages and only logs the sender and the "message" entry, without showing
 * any notification.
 */
public class MyGcmListenerService extends GcmListenerService {
    @Override
    public void onMessageReceived(String from, Bundle data) {
        String message = data.getString("message");
        Log.d("BobbleSDK", "From: " + from);
        Log.d("BobbleSDK", "Message: " + message);
    }
}
