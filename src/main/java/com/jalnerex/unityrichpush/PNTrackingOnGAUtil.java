package com.jalnerex.unityrichpush;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;

/**
 * Reports what happened to a push notification as one analytics event: the action is the word
 * ("delivered", "clicked", "ignored") and the label is the notification's trackingID.
 */
public class PNTrackingOnGAUtil {

    /**
     * A null action is not checked here; only the two ids decide whether an event is sent.
     */
    public static void sendPNActionToGA(Context ctx, String gaPropertyID, String action, String trackingID) {
        // Without both ids there is no property to send to or no notification to name.
        if (gaPropertyID == null || trackingID == null) {
            return;
        }
        // Each call makes a tracker for the property it is given, so events for different property
        // ids can follow one another.
        GoogleAnalytics.getInstance(ctx).newTracker(gaPropertyID).send(new HitBuilders.EventBuilder()
                .setCategory("PushNotification")
                .setAction(action)
                .setLabel(trackingID)
                .build());
    }
}
