package com.jalnerex

import android.content.Intent
import com.jalnerex.unityrichpush.RegistrationIntentService

/** Starts GCM registration through the Unity player activity. */
class UnityTrampolineK {
    private var unityPlayerNativeActivity: UnityPlayerNativeActivity? = null

    fun registerForGCM(senderID: String) {
        // Does nothing while the activity is null; nothing here ever assigns the field, so
        // registration only starts once it is set.
        unityPlayerNativeActivity?.runOnUiThread({
            val intent = Intent(unityPlayerNativeActivity, RegistrationIntentService::class.java)
            // The service reads the sender ID from the "senderID" extra.
            intent.putExtra("senderID", senderID)
            unityPlayerNativeActivity?.startService(intent)
        })
    }
}
