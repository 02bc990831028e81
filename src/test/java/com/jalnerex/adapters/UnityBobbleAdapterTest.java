/*
 * Runs UnityBobbleAdapter's face check and bobble creation on a 41x30 photo and reads its answers
 * from the "Unity" log tag, one "reqID=...;" message per result. A shadow FaceDetector lets each
 * test choose how many faces are found. That way the codes for one face, several faces or none, an
 * unreadable path, an SDK set up without a client id and an unwritable output path can each be
 * checked.
 */
package com.jalnerex.adapters;

import static com.jalnerex.TestSupport.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.FaceDetector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The shadow applies to every test in the class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UnityBobbleAdapterTest.DeviceFaceDetector.class)
public class UnityBobbleAdapterTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private String photo;
    private String bobble;

    /** Robolectric's detector finds no face; this one finds as many as a test asks for, as a device would. */
    @Implements(FaceDetector.class)
    public static class DeviceFaceDetector {
        /**
         * Static, so a test sets it before calling bobblify; setUp resets it to 0, or the value
         * would carry over into the next test.
         */
        static int faces;
        @RealObject
        private FaceDetector detector;

        @Implementation
        protected int findFaces(Bitmap bitmap, FaceDetector.Face[] found) {
            for (int i = 0; i < faces; i++) {
                // Fills the caller's array with Face objects built by reflection around the real
                // detector; that array must have room for at least "faces" entries.
                found[i] = ReflectionHelpers.callConstructor(FaceDetector.Face.class, ClassParameter.from(FaceDetector.class, detector));
            }
            return faces;
        }
    }

    @Before
    public void setUp() throws Exception {
        DeviceFaceDetector.faces = 0;
        photo = new File(app.getFilesDir(), "selfie.png").getPath();
        // Input and output both sit in the files dir, and bobble.png is the path the success reply
        // is expected to name.
        bobble = new File(app.getFilesDir(), "bobble.png").getPath();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(41, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Setting up with a non-empty client id makes the SDK ready.
        UnityBobbleAdapter.setupSDK(app, "client-1");
    }

    /** What the adapter sent to UnityBobbleListener.JavaMessage, in order. */
    private static List<String> replies() {
        List<String> replies = new ArrayList<>();
        for (String message : logs("Unity")) {
            // Strips the prefix so only the reply text remains.
            replies.add(message.replace("UnityBobbleListener.JavaMessage: ", ""));
        }
        return replies;
    }

    private String bobbleReply(String reqID) {
        // The expected reply up to the bobble id; the id itself follows as digits.
        return "reqID=" + reqID + ";error=0;bobblePath=" + bobble + ";bobbleID=";
    }

    @Test
    public void aPhotoWithOneFaceBecomesABobble() {
        assertTrue(UnityBobbleAdapter.isSDKReady());
        DeviceFaceDetector.faces = 1;
        UnityBobbleAdapter.bobblify("7", photo, "male");

        assertEquals(1, replies().size());
        // One face gives a single success reply with a numeric bobble id.
        assertTrue(replies().get(0), replies().get(0).matches(Pattern.quote(bobbleReply("7")) + "\\d+"));
        BitmapFactory.Options saved = new BitmapFactory.Options();
        // The saved bobble keeps the photo's width of 41 and is a PNG.
        assertEquals(41, BitmapFactory.decodeFile(bobble, saved).getWidth());
        assertEquals("image/png", saved.outMimeType);
    }

    @Test
    public void severalFacesOrNoneAreWarnedAbout() {
        DeviceFaceDetector.faces = 2;
        UnityBobbleAdapter.bobblify("8", photo, "female");
        DeviceFaceDetector.faces = 0;
        UnityBobbleAdapter.bobblify("9", photo, "female");

        List<String> replies = replies();
        // Each request gives a warning and then a success: 5001 for several faces, 5002 for none,
        // and the bobble is still made.
        assertEquals(4, replies.size());
        assertEquals("reqID=8;warning=5001", replies.get(0));
        assertEquals("reqID=9;warning=5002", replies.get(2));
        String firstID = replies.get(1).replace(bobbleReply("8"), "");
        String secondID = replies.get(3).replace(bobbleReply("9"), "");
        // Bobble ids are numeric and differ between the two requests.
        assertTrue(firstID.matches("\\d+") && secondID.matches("\\d+") && !firstID.equals(secondID));
    }

    @Test
    public void aPathThatIsNoImageFailsTheFaceCheck() {
        UnityBobbleAdapter.bobblify("10", new File(app.getFilesDir(), "missing.png").getPath(), "male");
        // A missing file gives only error 4001, with no warning and no bobble.
        assertEquals(Arrays.asList("reqID=10;error=4001"), replies());
    }

    @Test
    public void anSdkThatIsNotReadyFailsTheBobble() {
        UnityBobbleAdapter.setupSDK(app, "");
        assertFalse(UnityBobbleAdapter.isSDKReady());
        UnityBobbleAdapter.bobblify("11", photo, "male");
        // Because setUp left faces at 0, the 5002 warning comes first; the SDK that is not ready
        // then fails with 4002.
        assertEquals(Arrays.asList("reqID=11;warning=5002", "reqID=11;error=4002"), replies());
    }

    @Test
    public void aBobbleThatCannotBeSavedIsReported() {
        // A directory at the output path makes the save fail, which is reported as 4003.
        assertTrue(new File(bobble).mkdir());
        DeviceFaceDetector.faces = 1;
        UnityBobbleAdapter.bobblify("12", photo, "male");
        assertEquals(Arrays.asList("reqID=12;error=4003"), replies());
    }
}
