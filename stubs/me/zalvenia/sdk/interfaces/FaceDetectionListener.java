/* Stand-in for the face-cartoon SDK's face check callbacks (the SDK is not on Maven Central). */
package me.zalvenia.sdk.interfaces;

import android.graphics.RectF;

import java.util.List;

public interface FaceDetectionListener {
    void onSingleFaceDetection(RectF faceRectF);

    void onMultipleFaceDetection(List<RectF> facesRectFList);

    void onNoFaceDetection();

    void onError(String message);
}
