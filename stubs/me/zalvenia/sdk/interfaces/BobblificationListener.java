/* Stand-in for the face-cartoon SDK's bobble callbacks (the SDK is not on Maven Central). */
package me.zalvenia.sdk.interfaces;

import android.graphics.Bitmap;

public interface BobblificationListener {
    void onBobblificationComplete(Bitmap bobble, long bobbleID);

    void onError(String message);
}
