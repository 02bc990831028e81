/*
 * Stand-in for Google Analytics' CampaignTrackingReceiver (not on Maven Central): logs the install
 * referrer forwarded to it under the tag "GAv4"; nothing leaves the device.
 */
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CampaignTrackingReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("GAv4", "Campaign referrer: " + intent.getStringExtra("referrer"));
    }
}
