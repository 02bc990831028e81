/*
 * Stand-in for the Android support library's ActivityCompat (Maven Central serves no release that
 * holds it): hands the request to the framework's own call.
 */
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Needs API 23, unlike ActivityCompat.
        activity.requestPermissions(permissions, requestCode);
    }
}
