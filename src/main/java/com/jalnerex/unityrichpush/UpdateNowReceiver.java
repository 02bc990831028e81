/*
 * Handles the tap on an update action: it cancels the notification, opens this app's store page
 * and closes the notification shade. When tracking extras are present, it also reports the click
 * to analytics.
 */
package com.jalnerex.unityrichpush;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class UpdateNowReceiver extends BroadcastReceiver{


    @Override
    public void onReceive(Context context, Intent intent) {
        // A value of -1 means the intent carried no notification id, so nothing is cancelled.
        int nID = intent.getIntExtra("nID",-1);
        if(nID!=-1){
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(nID);
        }


        final String appPackageName = context.getPackageName();
        try {
            Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
            // The broadcast receiver has no activity context, so this flag is required to start an
            // activity.
            intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent2);
        } catch (ActivityNotFoundException anfe) {
            Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
            intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent2);
        }
        // Collapses the notification shade so the store page is visible.
        Intent closeNotif = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        context.sendBroadcast(closeNotif);

        // The click is reported only when both the property and the tracking id are present.
        if(intent.hasExtra("gaPropertyID") && intent.hasExtra("trackingID"))
            PNTrackingOnGAUtil.sendPNActionToGA(context, intent.getStringExtra("gaPropertyID"), "clicked", intent.getStringExtra("trackingID"));

    }
}
