/*
 * Drives UnityPlayerNativeActivity under Robolectric and checks what the game sees. Creating the
 * activity publishes it and the context on UnityTrampoline, and start and resume clear posted
 * notifications. An opened notification is reported once as a RecordNotificationService task, and
 * a tap into the running game sends an analytics click. A gallery pick is scaled and saved, and
 * permission answers reach the bridge. Each test records bridge calls in its own RecordingBridge
 * and reads analytics events from the GAv4 log tag.
 */
package com.jalnerex;

import static com.jalnerex.TestSupport.launch;
import static com.jalnerex.TestSupport.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;

import org.robolectric.RuntimeEnvironment;

import com.jalnerex.unityrichpush.R;
import com.jalnerex.unityrichpush.RecordNotificationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerNativeActivityTest {
    /**
     * Robolectric's application: its files dir holds NotificationTracking.txt, and its shadow
     * records the services that were started.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final TestSupport.RecordingBridge bridge = new TestSupport.RecordingBridge();

    private void postNotification() {
        // Posts an empty notification under id 9, so each test can see whether start or resume
        // cleared it.
        app.getSystemService(NotificationManager.class).notify(9, new Notification.Builder(app).build());
    }

    private int notificationCount() {
        // Counts the notifications the shadow manager still holds; zero means the activity
        // cancelled them all.
        return shadowOf(app.getSystemService(NotificationManager.class)).size();
    }

    private String trackingFile() throws Exception {
        // Reads the whole tracking file as UTF-8; after an open has been reported, the tests
        // expect it to hold "na".
        return new String(Files.readAllBytes(new File(app.getFilesDir(), "NotificationTracking.txt").toPath()), StandardCharsets.UTF_8);
    }

    /** The open task that the activity scheduled, as the stand-in's GcmNetworkManager starts it. */
    private Bundle nextOpenTask(String tag) {
        // Takes the next started service and removes it, so a later call or assertNull sees only
        // services started after this one.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RecordNotificationService.class.getName(), started.getComponent().getClassName());
        // The task tag is the notification id plus "-opened", for example "n1-opened".
        assertEquals(tag, started.getStringExtra("tag"));
        Bundle extras = started.getBundleExtra("extras");
        assertEquals("open", extras.getString("type"));
        assertEquals(app.getString(R.string.endpoint), extras.getString("endpoint"));
        return extras;
    }

    @Test
    public void launchRegistersTheActivityAndClearsNotificationsOnStartAndResume() {
        // Sets the bridge directly instead of calling launch, so the activity can be driven step
        // by step through create, start and resume.
        UnityTrampoline.SetUnityBridge(bridge);
        ActivityController<UnityPlayerNativeActivity> controller = Robolectric.buildActivity(UnityPlayerNativeActivity.class).create();
        // Create alone is enough for UnityTrampoline to hold both the activity and the application
        // context.
        assertSame(controller.get(), UnityTrampoline.myActivity);
        assertSame(app, UnityTrampoline.myContext);

        // A notification is posted before each step, which shows that onStart and onResume each
        // clear the tray, not only the first of them.
        postNotification();
        controller.start();
        assertEquals(0, notificationCount());
        postNotification();
        controller.resume();
        assertEquals(0, notificationCount());
        // Without a notification id in the intent or the file, no open is reported.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void resumeFromATrayClickSchedulesAClickedOpen() throws Exception {
        // The intent's notificationID marks this open as a click; launch has already cleared the
        // static preferences, so no state from an earlier test leaks in.
        ActivityController<UnityPlayerNativeActivity> controller = launch(new Intent().putExtra("notificationID", "n1"), bridge);

        Bundle task = nextOpenTask("n1-opened");
        assertEquals("n1", task.getString("nid"));
        assertTrue(task.getBoolean("is_clicked"));
        // "na" replaces the id, so the file no longer names a notification that still needs
        // reporting.
        assertEquals("na", trackingFile());
        // Leaving and coming back to the same activity reports the click once.
        controller.pause().resume();
        // No second task: the same intent is not reported again on the next resume.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void resumeReportsAnIdLeftInTheFileOnceAsAnUnclickedOpen() throws Exception {
        // Writes an id before the activity exists, as a delivered push leaves one; the expected
        // tag "n2-opened" shows that the trailing newline is trimmed.
        try (FileOutputStream out = app.openFileOutput("NotificationTracking.txt", Context.MODE_PRIVATE)) {
            out.write("n2\n".getBytes(StandardCharsets.UTF_8));
        }
        ActivityController<UnityPlayerNativeActivity> controller = launch(null, bridge);

        // An id that comes from the file, with none in the intent, is reported with is_clicked
        // false.
        assertFalse(nextOpenTask("n2-opened").getBoolean("is_clicked"));
        assertEquals("na", trackingFile());
        // The second resume finds "na" in the file and reports nothing.
        controller.pause().resume();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aNotificationTapIntoTheRunningGameReportsTheClickAndReplacesTheIntent() {
        ActivityController<UnityPlayerNativeActivity> controller = launch(null, bridge);

        // Both tracking extras are present, so this new intent yields one "clicked" event labelled
        // with the tracking id.
        Intent tracked = new Intent().putExtra("trackingID", "t3").putExtra("gaPropertyID", "UA-3");
        controller.newIntent(tracked);
        assertSame(tracked, controller.get().getIntent());
        assertEquals(1, logs("GAv4").size());
        assertTrue(logs("GAv4").get(0).contains("UA-3: {category=PushNotification, action=clicked, label=t3}"));

        // An intent without tracking extras still replaces the activity's intent but logs no
        // event.
        Intent untracked = new Intent().putExtra("notificationID", "n3");
        controller.newIntent(untracked);
        assertSame(untracked, controller.get().getIntent());
        // An intent with no extras at all leaves the previous intent in place.
        controller.newIntent(new Intent());
        assertSame(untracked, controller.get().getIntent());
        assertEquals(1, logs("GAv4").size());
    }

    /** A photo of that size, offered as the gallery offers one: a content URI. */
    private Uri photo(int width, int height) throws Exception {
        // The photo is written under the share-image directory, the only place for which
        // generateContentUriForImageAtPath returns a URI.
        File file = new File(UnityTrampoline.getShareImagePathForImageWithFullname(width + "x" + height + ".png"));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result is a content URI rather than a file path, the form in which a gallery hands a
        // picture back.
        return UnityTrampoline.generateContentUriForImageAtPath("com.jalnerex.cbhaalpha.fileprovider", file.getPath());
    }

    /** Robolectric answers MediaStore's getBitmap with a fixed bitmap; this reads the URI as Android does. */
    @Implements(MediaStore.Images.Media.class)
    public static class ReadingMedia {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            // Decodes the bytes behind the URI, so the scaling checks see the photo's real width
            // and height.
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    @Test
    @Config(shadows = ReadingMedia.class)
    public void aPickedPhotoIsScaledToAtMost600AndSaved() throws Exception {
        UnityPlayerNativeActivity activity = launch(null, bridge).get();
        UnityTrampoline.selectPhotoFromGallery();
        // Idles the looper so any work the call posted runs before the test looks for the chooser.
        shadowOf(Looper.getMainLooper()).idle();

        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // The chooser is started for a result with request code 1, and receiveResult below answers
        // that same intent.
        assertEquals(1, chooser.requestCode);
        // The chooser wraps the actual pick intent in EXTRA_INTENT.
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        // Every pick overwrites the same gallery.jpeg in the files dir.
        String saved = new File(activity.getFilesDir(), "gallery.jpeg").getAbsolutePath();
        // Each row is input width and height, then expected width and height. The longer side is
        // cut to 600 and the ratio kept, so 1200x800 becomes 600x400 and 800x1200 becomes 400x600.
        // A photo already within 600, such as 300x200, keeps its size.
        int[][] sizes = {{1200, 800, 600, 400}, {800, 1200, 400, 600}, {300, 200, 300, 200}};
        for (int[] size : sizes) {
            shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(photo(size[0], size[1])));

            assertEquals("OnGalleryPhotoSelected " + saved, bridge.calls.get(bridge.calls.size() - 1));
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // Decodes only the header, so size and MIME type are checked without loading pixels.
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(saved, bounds);
            assertEquals(size[2], bounds.outWidth);
            assertEquals(size[3], bounds.outHeight);
            // The saved file is JPEG even though the source was a PNG.
            assertEquals("image/jpeg", bounds.outMimeType);
        }

        // A cancelled pick arrives without data and reaches the bridge as its own callback.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertEquals("OnGalleryPhotoSelectCancelled", bridge.calls.get(bridge.calls.size() - 1));
    }

    @Test
    public void permissionsAreCheckedAskedForAndAnswered() {
        UnityPlayerNativeActivity activity = launch(null, bridge).get();
        // Robolectric grants no permission by default.
        assertFalse(UnityTrampoline.isCameraPermissionGranted());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(UnityTrampoline.isCameraPermissionGranted());
        assertFalse(UnityTrampoline.isReadPhoneStatePermissionGranted());

        UnityTrampoline.askForCameraPermission();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(UnityPlayerNativeActivity.ANDROID_CAMERA_PERMISSION_REQUEST, asked.requestCode);
        // Answering as Android would gives the bridge granted true and rationale false.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        // The camera request is still open, so Android answers this one at once with empty results.
        UnityTrampoline.askReadPhoneStatePermission();
        asked = shadowOf(activity).getLastRequestedPermission();
        // The second request still names READ_PHONE_STATE.
        assertEquals(Manifest.permission.READ_PHONE_STATE, asked.requestedPermissions[0]);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // From here on the rationale check returns true, and the next answer passes that on as
        // showRationale.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});

        // There are four callbacks: the camera grant, the empty immediate answer read as a denial,
        // and the two explicit denials, the last one with rationale true.
        assertEquals(java.util.Arrays.asList(
                "OnCameraPermissionResult true false",
                "OnReadPhoneStatePermissionResult false false",
                "OnReadPhoneStatePermissionResult false false",
                "OnReadPhoneStatePermissionResult false true"), bridge.calls);
    }
}
