package com.jalnerex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jalnerex.unityrichpush.RegistrationIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the game's part at its start, with Robolectric as the Android host, and prints what comes
 * back. The plain test run leaves it out; start it with
 * mvn -q test -Dtest=UnityHostExample [-Dsender=GCM sender id]
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void gameStart() throws Exception {
        TestSupport.RecordingBridge bridge = new TestSupport.RecordingBridge();
        // A null intent launches the activity as the launcher would, with no notification extras.
        TestSupport.launch(null, bridge);

        UnityTrampoline.registerForGCM(System.getProperty("sender", "1234567890"));
        // This lets the main thread finish what registerForGCM posted, so the service start has
        // been requested before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Android runs the registration service that the call started.
        Robolectric.buildIntentService(RegistrationIntentService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().handleIntent();
        UnityTrampoline.fetchGoogleAID();
        // Two callbacks are expected, one from the token service and one from the advertising-id
        // fetch, which may answer later.
        TestSupport.waitFor(() -> bridge.calls.size() == 2);

        System.out.println("generateDeviceIdentifierWithOldLogic: " + UnityTrampoline.generateDeviceIdentifierWithOldLogic());
        System.out.println("getPersistedInstallReferrer: \"" + UnityTrampoline.getPersistedInstallReferrer() + "\"");
    }
}
