/*
 * Stand-in for Google Analytics' Tracker (not on Maven Central): send logs the property and the
 * hit's fields under the tag "GAv4"; nothing leaves the device.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> params) {
        Log.i("GAv4", "Hit to " + trackingId + ": " + params);
    }
}
