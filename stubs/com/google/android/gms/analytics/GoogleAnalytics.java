/*
 * Stand-in for Google Analytics (not on Maven Central), in place of the analytics service: hands
 * out a Tracker for a property; nothing leaves the device.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private GoogleAnalytics() {
    }

    /**
     * New object per call, unlike the library's singleton.
     */
    public static GoogleAnalytics getInstance(Context context) {
        return new GoogleAnalytics();
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
