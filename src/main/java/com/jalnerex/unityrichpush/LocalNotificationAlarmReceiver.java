/*
 * Turns an alarm broadcast set up by MyNotificationBuilder.scheduleNotification into a visible
 * notification. onReceive reads the intent extras, reports a "delivered" action to GA when
 * tracking extras exist, and takes a fresh ID from the static counter. It then builds the base
 * notification through MyNotificationBuilder.processBundle and picks a big-picture or big-text
 * style before posting.
 */
package com.jalnerex.unityrichpush;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.Date;

/***
 * Local Notification Alarm Receiver
 */
public class LocalNotificationAlarmReceiver extends BroadcastReceiver
{
    private static final String TAG = "URP/LocalNotifReceiver";
    public int getNextNotificationID()
    {
        ++runningNotificationID;
        return runningNotificationID;
    }
    /**
     * Seeded from the clock in 10-second units plus 100,000,000, so it starts 100,000,000 above
     * MyGcmListenerService's counter seeded the same way; a clock reading of 25,000 ms gives
     * 100,000,002, and the first ID handed out is 100,000,003.
     */
    private static int runningNotificationID = 100000000 + (int)((new Date().getTime())/10000);

    private void ReportDeliveryOfLocalNotification(Context c, Bundle b)
    {
        String trackingID = b.getString("trackingID");
        String gaPropertyID = b.getString("gaPropertyID");

        // scheduleNotification adds each of these extras only when non-empty, so a notification
        // without them is shown but not tracked.
        if(trackingID != null && gaPropertyID != null)
        {
            PNTrackingOnGAUtil.sendPNActionToGA(c, gaPropertyID, "delivered", trackingID);
        }
    }

    @Override
    public void onReceive(Context ctx, Intent intent)
    {
        Log.d(TAG, "onReceive called on local notification receiver");
        Bundle b = intent.getExtras();
        ReportDeliveryOfLocalNotification(ctx,b);
        int nID = getNextNotificationID();
        NotificationCompat.Builder nb = MyNotificationBuilder.processBundle(ctx, nID, b);
        // scheduleNotification adds imageFilePath only for a non-empty path, so its presence alone
        // selects the big-picture style.
        if (b.containsKey("imageFilePath")) {
            String imgFilePath = b.getString("imageFilePath");
            Bitmap img = BitmapFactory.decodeFile(imgFilePath);
            NotificationCompat.BigPictureStyle bps = new NotificationCompat.BigPictureStyle().bigPicture(img)
                    .setSummaryText(b.getString("subtitle"))
                    .setBigContentTitle(b.getString("title"));
            nb.setStyle(bps);
        } else{
            NotificationCompat.BigTextStyle bts = new NotificationCompat.BigTextStyle().bigText(b.getString("subtitle"))
                                                                           .setBigContentTitle(b.getString("title"));
            nb.setStyle(bts);
        }
        NotificationManager nm = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(nID, nb.build());
    }
}
