/*
 * Fetches the device's advertising ID and limit-ad-tracking flag off the main thread and passes
 * them to a caller-supplied handler. Each fetchGoogleAID call starts an AsyncTask that calls
 * exactly one handler method: OnGoogleAIDFetched on success or OnError with the exception message.
 */
package com.jalnerex.unityrichpush;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class GoogleAIDHelper {


    public interface GoogleAIDHelperHandler {
        void OnGoogleAIDFetched(String GoogleAID, boolean isLAT);

        void OnError(String error);
    }


    /**
     * Holds only the most recently started task; each call replaces it.
     */
    private static AsyncTask<Void, Void, Void> t;

    public static void fetchGoogleAID(final GoogleAIDHelperHandler h, final Context ctx) {
        t = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    AdvertisingIdClient.Info advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(ctx);
                    String googleAid = advertisingIdInfo.getId();
                    boolean isLAT = advertisingIdInfo.isLimitAdTrackingEnabled();
                    // Handler methods run on the AsyncTask's worker thread, not the main thread.
                    h.OnGoogleAIDFetched(googleAid, isLAT);
                } catch (Exception e) {
                    e.printStackTrace();
                    h.OnError(e.getMessage());
                }
                return null;
            }
        };
        t.execute();
    }
}
