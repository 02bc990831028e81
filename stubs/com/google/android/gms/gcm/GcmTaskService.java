/*
 * Stand-in for Google Play services' GcmTaskService (not on Maven Central): each start runs
 * onRunTask off the main thread with the tag and extras that GcmNetworkManager put in the intent,
 * then stops.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public abstract class GcmTaskService extends Service {
    public abstract int onRunTask(TaskParams params);

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String tag = intent.getStringExtra(GcmNetworkManager.EXTRA_TAG);
                int result = onRunTask(new TaskParams(tag, intent.getBundleExtra(GcmNetworkManager.EXTRA_EXTRAS)));
                // The result is only logged; Play services acts on it.
                Log.d("GcmTaskService", "Task " + tag + " ended with result " + result);
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
