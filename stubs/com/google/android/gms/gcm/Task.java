/*
 * Stand-in for Google Play services' GCM network task (not on Maven Central): which
 * GcmTaskService runs it, under what tag, with what extras.
 */
package com.google.android.gms.gcm;

import android.os.Bundle;

public abstract class Task {
    public static final int NETWORK_STATE_CONNECTED = 0;

    final Class<? extends GcmTaskService> service;
    final String tag;
    final Bundle extras;

    Task(Class<? extends GcmTaskService> service, String tag, Bundle extras) {
        this.service = service;
        this.tag = tag;
        this.extras = extras;
    }
}
