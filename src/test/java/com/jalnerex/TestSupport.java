package com.jalnerex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** What the tests and the example share. */
public final class TestSupport {

    /** A bridge that prints each callback and writes it down as "<name> <arguments>". */
    public static class RecordingBridge implements UnityTrampoline.UnityBridge {
        /**
         * Callbacks can come from worker threads while the test thread reads the list in waitFor,
         * so the list is a copy-on-write one.
         */
        public final List<String> calls = new CopyOnWriteArrayList<>();

        private void record(String call) {
            System.out.println("bridge: " + call);
            calls.add(call);
        }

        @Override public void OnInterrupt(String notification) { record("OnInterrupt " + notification); }
        @Override public void OnGCMToken(String token) { record("OnGCMToken " + token); }
        @Override public void OnGCMTokenFailed() { record("OnGCMTokenFailed"); }
        @Override public void OnGalleryPhotoSelected(String filepath) { record("OnGalleryPhotoSelected " + filepath); }
        @Override public void OnGalleryPhotoSelectCancelled() { record("OnGalleryPhotoSelectCancelled"); }
        @Override public void OnCameraPermissionResult(boolean isGranted, boolean showRationale) { record("OnCameraPermissionResult " + isGranted + " " + showRationale); }
        @Override public void OnReadPhoneStatePermissionResult(boolean isGranted, boolean showRationale) { record("OnReadPhoneStatePermissionResult " + isGranted + " " + showRationale); }
        @Override public void OnGoogleAIDFetched(String googleAID, boolean isLimitedAdTracking) { record("OnGoogleAIDFetched " + googleAID + " " + isLimitedAdTracking); }
        @Override public void OnGoogleAIDError(String message) { record("OnGoogleAIDError " + message); }
    }

    /**
     * Launches the activity as Android does, with a new recording bridge. One app process lives
     * through all tests here, so the state that the plug-in keeps in static fields is cleared first.
     */
    public static ActivityController<UnityPlayerNativeActivity> launch(Intent intent, RecordingBridge bridge) {
        // Each test then starts without the preferences object an earlier test left in the static
        // field.
        ReflectionHelpers.setStaticField(UnityTrampoline.class, "sharedPreferences_v1", null);
        // The bridge is set before the activity is built, so callbacks raised in onCreate or
        // onResume already reach it.
        UnityTrampoline.SetUnityBridge(bridge);
        // setup() runs create, start, postCreate, resume and visible, so whatever onResume
        // schedules has happened when this returns.
        return Robolectric.buildActivity(UnityPlayerNativeActivity.class, intent).setup();
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // This fails the test instead of looping forever when a callback never comes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling runs what was posted back to the main thread, and the short sleep gives
            // background threads time to finish.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The messages logged under a tag. */
    public static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }
}
