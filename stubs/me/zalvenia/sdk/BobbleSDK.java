/*
 * Stand-in for the face-cartoon SDK (not on Maven Central). It is ready once initialised with a
 * non-empty client id. checkImage finds the faces of a photo with android.media.FaceDetector.
 * bobblify stands for the SDK's server work: the decoded photo comes back as the bobble, with a new
 * id each call.
 */
package me.zalvenia.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.FaceDetector;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import me.zalvenia.sdk.interfaces.BobblificationListener;
import me.zalvenia.sdk.interfaces.FaceDetectionListener;

public class BobbleSDK {
    private static final int MAX_FACES = 5;
    private static final AtomicLong lastBobbleID = new AtomicLong();
    private static volatile boolean ready;

    public static void initialize(Context context, String clientID) {
        ready = clientID != null && !clientID.isEmpty();
    }

    public static boolean isReady() {
        return ready;
    }

    public static void checkImage(String imagePath, FaceDetectionListener listener) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap photo = BitmapFactory.decodeFile(imagePath, options);
        if (photo == null) {
            listener.onError("Can't decode " + imagePath);
            return;
        }
        // The detector takes an RGB_565 bitmap of even width.
        Bitmap even = Bitmap.createBitmap(photo, 0, 0, photo.getWidth() & ~1, photo.getHeight());
        FaceDetector.Face[] faces = new FaceDetector.Face[MAX_FACES];
        int count = new FaceDetector(even.getWidth(), even.getHeight(), MAX_FACES).findFaces(even, faces);
        List<RectF> rects = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            PointF mid = new PointF();
            faces[i].getMidPoint(mid);
            float d = faces[i].eyesDistance();
            rects.add(new RectF(mid.x - d, mid.y - d, mid.x + d, mid.y + d));
        }
        if (rects.isEmpty()) {
            listener.onNoFaceDetection();
        } else if (rects.size() == 1) {
            listener.onSingleFaceDetection(rects.get(0));
        } else {
            listener.onMultipleFaceDetection(rects);
        }
    }

    public static void bobblify(String imagePath, String gender, BobblificationListener listener) {
        if (!ready) {
            listener.onError("The SDK is not initialised");
            return;
        }
        Bitmap photo = BitmapFactory.decodeFile(imagePath);
        if (photo == null) {
            listener.onError("Can't decode " + imagePath);
            return;
        }
        listener.onBobblificationComplete(photo, lastBobbleID.incrementAndGet());
    }
}
