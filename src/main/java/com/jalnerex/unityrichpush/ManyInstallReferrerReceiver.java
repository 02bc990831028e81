/*
 * Fans an install-referrer broadcast out to other receivers named in this receiver's own manifest
 * meta-data, then stores the referrer string. onReceive reads the keys AltReceiver1, AltReceiver2
 * and so on, creates each named class by reflection and passes it the same context and intent. It
 * then writes the "referrer" extra to the "unity_trampoline_v1" SharedPreferences under
 * "install_referrer".
 */
package com.jalnerex.unityrichpush;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

public class ManyInstallReferrerReceiver extends BroadcastReceiver
{
    private static String TAG = "URP_ManyInstallRef";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.d(TAG, "onReceive invoked");

        try
        {
            PackageManager pm = context.getPackageManager();
            // The component name is a fixed string, so it has to match this class's manifest
            // entry; GET_META_DATA is needed for metaData to be filled.
            ActivityInfo ai = pm.getReceiverInfo(new ComponentName(context.getPackageName(),
                   "com.jalnerex.unityrichpush.ManyInstallReferrerReceiver"),
                    PackageManager.GET_META_DATA);
            Bundle md = ai.metaData;
            int altReceiverCounter = 1;


            // Numbering starts at 1 and stops at the first missing number, so with AltReceiver1
            // and AltReceiver3 only the first is called.
            while(md.containsKey("AltReceiver" + altReceiverCounter))
            {
                String r = md.getString("AltReceiver" + altReceiverCounter);
                Log.d(TAG, "Calling onReceive on " + r);
                // Each forwarded receiver needs a public no-argument constructor. If one throws,
                // the next is still called, and the referrer below is still saved.
                try
                {
                    BroadcastReceiver br = (BroadcastReceiver) Class.forName(r).newInstance();
                    br.onReceive(context, intent);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                altReceiverCounter++;
            }

            String referrer = intent.getStringExtra("referrer");

            // When the extra is absent, any earlier stored value is kept; commit writes before
            // onReceive returns.
            if (referrer != null) {
                SharedPreferences sp = context.getSharedPreferences("unity_trampoline_v1", Context.MODE_PRIVATE);
                SharedPreferences.Editor e = sp.edit();
                e.putString("install_referrer", referrer);
                e.commit();
                Log.d(TAG, "Saved referrer \"" + referrer + "\" to private SharedPreferences with name \"unity_trampoline_v1\"");
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
