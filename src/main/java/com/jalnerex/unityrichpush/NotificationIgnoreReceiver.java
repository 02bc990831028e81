/*
 * Handles a broadcast carrying a notification ID: it cancels that notification, closes the
 * notification shade and, when both tracking extras are present, reports an "ignored" action to
 * GA.
 */
package com.jalnerex.unityrichpush;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationIgnoreReceiver extends BroadcastReceiver
{
	
	@Override
	public void onReceive(Context ctx, Intent it)
	{
        // first dismiss the notification
        int nID = it.getIntExtra("nID", -1);
        // -1 is the default when the nID extra is missing, so nothing is cancelled then.
        if(nID != -1)
        {
        NotificationManager nm = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(nID);
        }

        // close the notification shade
        ctx.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

        if(it.hasExtra("gaPropertyID") && it.hasExtra("trackingID"))
        {
            PNTrackingOnGAUtil.sendPNActionToGA(ctx, it.getStringExtra("gaPropertyID"), "ignored", it.getStringExtra("trackingID"));
        }
	}
}
