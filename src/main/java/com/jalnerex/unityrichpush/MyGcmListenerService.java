/*
 * Receives GCM push messages and turns each bundle into a posted notification, a delivery record,
 * or both. onMessageReceived first checks whether UnityPlayerNativeActivity reports being in the
 * foreground: if so it only schedules a delivery-tracking task. Otherwise it also reports delivery
 * to GA, saves the notification ID to a file and, unless the push is silent, builds the
 * notification with MyNotificationBuilder.processBundle. Big-style pushes go through
 * ReallyPostBigTextNotification, or through DownloadImageTask when an image URL is given, which
 * fetches the image before posting.
 */
package com.jalnerex.unityrichpush;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.OneoffTask;
import com.google.android.gms.gcm.Task;
import com.jalnerex.UnityPlayerNativeActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

public class MyGcmListenerService extends GcmListenerService {
    private static final String TAG = "URP/GCMListenerSvc";

    /***
     * Every time we have to call Notification.Builder.Build we want a unique ID
     */
    private static int runningNotificationID = (int) ((new Date().getTime()) / 10000);

    /**
     * Pre-increments a static counter seeded from the clock in 10-second units; a reading of
     * 25,000 ms gives 2, so IDs 3, 4 and so on follow, shared by every instance in the process.
     */
    public int getNextNotificationID() {
        ++runningNotificationID;
        return runningNotificationID;
    }



    // Post a notification, using the tag if one is given

    private void ReallyPostNotification(String tag, int notificationID, Notification n) {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // A tag and an ID together identify a notification, so the same tag is needed to update or
        // cancel it later.
        if (tag != null)
            nm.notify(tag, notificationID, n);
        else
            nm.notify(notificationID, n);
    }

    /**
     * Reads bigText and bigTitle rather than the title and subtitle keys used by processBundle;
     * also the fallback when the picture download yields nothing.
     */
    private void ReallyPostBigTextNotification(NotificationCompat.Builder nb, Bundle b, int notificationID) {
        nb.setStyle(new NotificationCompat.BigTextStyle().bigText(b.getString("bigText"))
                .setBigContentTitle(b.getString("bigTitle")));
        ReallyPostNotification(b.getString("tag"), notificationID, nb.build());
    }

    private void ReportDeliveryOfRemoteNotification(Context c, Bundle b)
    {
        String trackingID = b.getString("trackingID");
        String gaPropertyID = b.getString("gaPropertyID");

        if(trackingID != null && gaPropertyID != null)
        {
            PNTrackingOnGAUtil.sendPNActionToGA(c, gaPropertyID, "delivered", trackingID);
        }
    }

    @Override
    public void onMessageReceived(String from, Bundle b) {
        boolean is_silent = false;
        // Only the exact string "true" makes the push silent; a missing key or any other value,
        // such as "TRUE", leaves it visible.
        if (b.containsKey("is_silent")) is_silent = b.getString("is_silent").equals("true");

        // While the app is in the foreground no notification is posted at all; only the delivery
        // is recorded, with the flag passed as true.
        if (UnityPlayerNativeActivity.isActivityForegrounded) {
            Log.d(TAG, "Ignored push notification because app is foregrounded");
            if (b.containsKey("notificationID"))
            {
                Bundle bundle = RecordNotificationService.createDeliveredExtrasForNotifTracking(b.getString("notificationID"),true,getApplicationContext().getResources().getString(R.string.endpoint));
                Log.i(TAG, "Task service scheduled for notification delivered when app was active "+b.getString("notificationID"));
                // The task waits for a connected network and may run from now up to 24 * 60 * 60 =
                // 86,400 seconds, one day, later; its tag is the notification ID with "-delivered"
                // appended.
                OneoffTask task = new OneoffTask.Builder().setService(RecordNotificationService.class)
                        .setExtras(bundle)
                        .setRequiredNetwork(Task.NETWORK_STATE_CONNECTED)
                        .setTag(b.getString("notificationID") + "-delivered")
                        .setExecutionWindow(0L, 24 * 60 * 60)
                        .build();
                GcmNetworkManager.getInstance(this).schedule(task);
            }
        } else {
            Log.d(TAG, "Received push notification");
            Context c = getApplicationContext();
            ReportDeliveryOfRemoteNotification(c,b);
            //For delivered status
            if (b.containsKey("notificationID"))
            {
                // Same delivery record as the foreground branch, but the flag is false to mark
                // that the app was not active.
                Bundle bundle = RecordNotificationService.createDeliveredExtrasForNotifTracking(b.getString("notificationID"),false,getApplicationContext().getResources().getString(R.string.endpoint));
                Log.i(TAG, "Task service scheduled for notification delivered when app was not active"+b.getString("notificationID"));
                OneoffTask task = new OneoffTask.Builder().setService(RecordNotificationService.class)
                        .setExtras(bundle)
                        .setRequiredNetwork(Task.NETWORK_STATE_CONNECTED)
                        .setTag(b.getString("notificationID") + "-delivered")
                        .setExecutionWindow(0L, 24 * 60 * 60)
                        .build();
                GcmNetworkManager.getInstance(this).schedule(task);

                if(!is_silent) {
                    // MODE_PRIVATE overwrites the file, so only the latest notificationID is kept.
                    writeToFile(b.getString("notificationID"), this, MODE_PRIVATE);
                }
            }
            if (!is_silent) {
                int notificationID = getNextNotificationID();
                NotificationCompat.Builder nb = MyNotificationBuilder.processBundle(c, notificationID, b);
                // bigStyle must equal "haan" exactly; without a bigPicture URL the big-text style
                // is posted at once, otherwise posting waits for the download.
                if (("haan").equals(b.getString("bigStyle"))) {
                    Log.d(TAG, "Building bigStyle notification");
                    if (b.getString("bigPicture") == null) {
                        Log.d(TAG, "No bigPicture defined. Building bigText notification");
                        ReallyPostBigTextNotification(nb, b, notificationID);
                    } else {
                        Log.d(TAG, "Found bigPicture. Building bigPicture notification");
                        new DownloadImageTask(nb, b, notificationID).execute(b.getString("bigPicture"));
                    }
                } else {
                    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    String tag = b.getString("tag");
                    if (tag != null)
                        nm.notify(tag, notificationID, nb.build());
                    else
                        nm.notify(notificationID, nb.build());
                }
            }
        }
    }

    /**
     * Writes to NotificationTracking.txt in the app's private files directory; an IOException is
     * only logged and the push is still handled.
     */
    private void writeToFile(String data, Context context, int mode) {
        try {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput("NotificationTracking.txt", mode));
            outputStreamWriter.write(data);
            outputStreamWriter.close();
        }
        catch (IOException e) {
            Log.e(TAG, "File write failed: " + e.toString());
        }
    }


    /**
     * Carries the builder, bundle and ID from onMessageReceived until the image is ready, so
     * posting happens after the fetch.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        NotificationCompat.Builder nb;
        Bundle b;
        int notificationID;

        public DownloadImageTask(NotificationCompat.Builder _nb, Bundle _b, int _notificationID) {
            nb = _nb;
            b = _b;
            notificationID = _notificationID;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            Bitmap bitmap = null;
            try {
                Log.d(TAG, "Loading picture from " + urls[0]);
                URL bmpUrl = new URL(urls[0]);
                // Runs in doInBackground, off the main thread; only IOException is caught, and
                // such a failure returns null.
                HttpURLConnection conn = (HttpURLConnection) bmpUrl.openConnection();
                conn.setDoInput(true);
                conn.connect();
                InputStream inp = conn.getInputStream();

                // A non-image body makes decodeStream return null, which leads to the big-text
                // fallback.
                bitmap = BitmapFactory.decodeStream(inp);
                inp.close();
                conn.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bmp) {
            // onPostExecute runs on the main thread; a null bitmap from a failed fetch or decode
            // falls back to big text with the same ID and tag.
            if (bmp != null) {
                NotificationCompat.BigPictureStyle bps = new NotificationCompat.BigPictureStyle().bigPicture(bmp)
                        .setSummaryText(b.getString("bigText"))
                        .setBigContentTitle(b.getString("bigTitle"));
                nb.setStyle(bps);
                ReallyPostNotification(b.getString("tag"), notificationID, nb.build());
            } else {
                ReallyPostBigTextNotification(nb, b, notificationID);
            }
        }
    }
}
