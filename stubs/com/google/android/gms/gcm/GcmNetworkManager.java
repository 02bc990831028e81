/*
 * Stand-in for Google Play services' GcmNetworkManager (not on Maven Central): schedule starts the
 * task's service at once with the task's tag and extras.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

public class GcmNetworkManager {
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_FAILURE = 2;

    static final String EXTRA_TAG = "tag";
    static final String EXTRA_EXTRAS = "extras";

    private final Context context;

    private GcmNetworkManager(Context context) {
        this.context = context;
    }

    public static GcmNetworkManager getInstance(Context context) {
        return new GcmNetworkManager(context.getApplicationContext());
    }

    public void schedule(Task task) {
        // Play services runs it later, once its conditions hold.
        context.startService(new Intent(context, task.service)
                .putExtra(EXTRA_TAG, task.tag)
                .putExtra(EXTRA_EXTRAS, task.extras));
    }
}
