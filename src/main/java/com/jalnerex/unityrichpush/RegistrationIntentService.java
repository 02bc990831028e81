/*
 * Runs on the IntentService's worker thread: it asks InstanceID for a token scoped to GCM for the
 * sender in the intent, then reports either the token or a failure to the game's bridge.
 */
package com.jalnerex.unityrichpush;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.jalnerex.UnityTrampoline;

/**
 * Fetches the GCM token for the "senderID" extra and hands it to the game through the bridge.
 */
public class RegistrationIntentService extends IntentService {
    private static final String TAG = "URP/RegIntentService";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            String token = instanceID.getToken(intent.getStringExtra("senderID"), GoogleCloudMessaging.INSTANCE_ID_SCOPE);
            Log.i(TAG, "GCM Registration Token: " + token);
            UnityTrampoline.bridge.OnGCMToken(token);
        } catch (Exception e) {
            // Any exception from getToken, such as one caused by an empty sender id, is logged and
            // turned into the failure callback.
            Log.d(TAG, "Failed to complete token refresh", e);
            UnityTrampoline.bridge.OnGCMTokenFailed();
        }
    }
}
