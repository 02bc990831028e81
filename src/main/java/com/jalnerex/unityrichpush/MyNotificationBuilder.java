package com.jalnerex.unityrichpush;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.jalnerex.UnityPlayerNativeActivity;
import com.jalnerex.UnityTrampoline;

import java.util.Calendar;

public class MyNotificationBuilder
{
	private static final String TAG = "URP/NotifBuilder";

    // The bundle may carry an optional "smallIcon" drawable name per push.
    // It has to be turned into a resource id before setSmallIcon can use it.
    // If the name is null, we default to "small_icon".

    private static int drawableWithName(Context c, String rn)
    {
        // If the name matches no drawable, getIdentifier returns 0.
        String s = (rn == null) ? "small_icon" : rn;
        return c.getResources().getIdentifier(s, "drawable", c.getPackageName());
    }

    public static NotificationCompat.Builder processBundle(Context c, int nID, Bundle b)
    {
        // set up the intent that will get launched from notification
        Intent updateNotifIntent = new Intent("com.jalnerex.UpdateNowFromNotification");
        updateNotifIntent.putExtra("nID", nID);
        if(b.containsKey("trackingID")) updateNotifIntent.putExtra("trackingID", b.getString("trackingID"));
        if(b.containsKey("gaPropertyID")) updateNotifIntent.putExtra("gaPropertyID", b.getString("gaPropertyID"));
        if(b.containsKey("notificationID")) updateNotifIntent.putExtra("notificationID", b.getString("notificationID"));

        // The notification id is the request code, so each notification keeps its own extras.
        PendingIntent updateNotifPendingIntent = PendingIntent.getBroadcast(c, nID, updateNotifIntent, PendingIntent.FLAG_UPDATE_CURRENT);


        Intent openAppIntent = new Intent(c, UnityPlayerNativeActivity.class);
        openAppIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);

        if(b.containsKey("trackingID")) openAppIntent.putExtra("trackingID", b.getString("trackingID"));
        if(b.containsKey("gaPropertyID")) openAppIntent.putExtra("gaPropertyID", b.getString("gaPropertyID"));
        if(b.containsKey("notificationID")) openAppIntent.putExtra("notificationID", b.getString("notificationID"));
        
        // Keyed by the notification id as well, so tapping an older notification delivers its own
        // tracking extras.
        PendingIntent openAppPendingIntent = PendingIntent.getActivity(c,nID, openAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);


        /*
        NOTE: To set the button text, just pass in a value for buttonCopy in the bundle.
        */


        NotificationCompat.Builder nb = new NotificationCompat.Builder(c)
			.setContentTitle(b.getString("title"))
			.setContentText(b.getString("subtitle"))
			.setTicker(b.getString("ticker"))
            .setSmallIcon(drawableWithName(c, b.getString("smallIcon")));

        if (("haan").equals(b.getString("isUpdateNotification")))
        {
            Log.d(TAG, "Keeping update button instead of play button");
            String buttonCopy = "Update Chhota Bheem Game";
            if(b.getString("buttonCopy") != null) buttonCopy = b.getString("buttonCopy");
            nb = nb
                    .setContentIntent(updateNotifPendingIntent)
                    .addAction(R.drawable.notif_go, buttonCopy, updateNotifPendingIntent);
        }
        else
        {
            String buttonCopy = "Play Chhota Bheem Game";
            if(b.getString("buttonCopy") != null) buttonCopy = b.getString("buttonCopy");
            nb = nb
                    .setContentIntent(openAppPendingIntent)
                    .addAction(R.drawable.notif_go, buttonCopy, openAppPendingIntent);
        }



        return nb;
    }


    public static void scheduleNotification(Context ctx, int idx, int milliSeconds, String title, String subtitle, String ticker, String smallIcon, String imgFilePath, String buttonCopy, boolean isUpdateNotification, String trackingID)
    {
        Calendar cal = Calendar.getInstance();
        // The delay is added to the current time. Because it is an int, the maximum delay is about
        // 24.8 days.
        cal.add(Calendar.MILLISECOND, milliSeconds);

        Intent intent = new Intent(ctx, LocalNotificationAlarmReceiver.class);
        intent.putExtra("title", title);
        intent.putExtra("subtitle", subtitle);
        intent.putExtra("ticker", ticker);
        intent.putExtra("smallIcon", smallIcon);
        if(trackingID != null && trackingID.length() != 0) intent.putExtra("trackingID", trackingID);

        // gaPropertyID is expected to be saved in shared prefs, we just read it from there
        String gaPropertyID = UnityTrampoline.getStringFromSharedPreferences_v1("gaPropertyID");

        if(gaPropertyID != null && gaPropertyID.length() != 0) intent.putExtra("gaPropertyID", gaPropertyID);

        if(buttonCopy != null && buttonCopy.length() != 0) intent.putExtra("buttonCopy", buttonCopy);

        // "haan" here matches the check in processBundle that chooses the update button.
        if(isUpdateNotification) intent.putExtra("isUpdateNotification", "haan");

        if(imgFilePath != null && imgFilePath.length() != 0)
            intent.putExtra("imageFilePath", imgFilePath);
        // idx is the slot for the alarm: scheduling with the same idx replaces the pending alarm,
        // and cancelScheduledNotification needs that same idx.
        PendingIntent localNotifPendingIntent = PendingIntent.getBroadcast(ctx, idx, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), localNotifPendingIntent);

    }


    public static void cancelScheduledNotification(Context ctx, int idx)
    {
        Intent intent = new Intent(ctx, LocalNotificationAlarmReceiver.class);
        // Intents are matched without their extras, so this finds the alarm that was scheduled
        // with the same idx.
        PendingIntent localNotifPendingIntent = PendingIntent.getBroadcast(ctx, idx, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
        am.cancel(localNotifPendingIntent);
    }
}
