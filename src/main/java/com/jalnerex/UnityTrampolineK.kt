package com.jalnerex

import android.content.Intent
import com.jalnerex.unityrichpush.RegistrationIntentService

/** Starts GCM registration through the Unity player activity. */
class UnityTrampolineK {
    // The activity registers itself in UnityTrampoline on create.
    private val unityPlayerNativeActivity: UnityPlayerNativeActivity?
        get() = UnityTrampoline.myActivity

    fun registerForGCM(senderID: String) {
        // Does nothing until the activity has been created.
        unityPlayerNativeActivity?.runOnUiThread({
            val intent = Intent(unityPlayerNativeActivity, RegistrationIntentService::class.java)
            // The service reads the sender ID from the "senderID" extra.
            intent.putExtra("senderID", senderID)
            unityPlayerNativeActivity?.startService(intent)
        })
    }
}
