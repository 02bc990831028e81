/*
 * Extends the Unity native player activity to report notification opens, resize images picked from
 * the gallery and pass permission results to the Unity side. On resume it looks first at the
 * intent's "notificationID" extra, then at a small private file, and schedules a one-off network
 * task that reports the open. Afterwards it writes "na" to the file so the same id is not reported
 * twice. onNewIntent swaps in the new intent so the following onResume sees its extras. Results go
 * out through the static UnityTrampoline.bridge, and onCreate hands this activity and the
 * application context to UnityTrampoline, whose static helpers need them.
 */
package com.jalnerex;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.OneoffTask;
import com.google.android.gms.gcm.Task;
import com.jalnerex.unityrichpush.PNTrackingOnGAUtil;
import com.jalnerex.unityrichpush.R;
import com.jalnerex.unityrichpush.RecordNotificationService;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class UnityPlayerNativeActivity extends com.unity3d.player.UnityPlayerNativeActivity {

    private final static String TAG = "UMM/MainActivity";
    public static final int SELECT_PHOTO_FROM_GALLERY_REQUEST = 1;
    public static final int ANDROID_CAMERA_PERMISSION_REQUEST = 2;
    public static final int ANDROID_READ_PHONE_STATE_PERMISSION_REQUEST = 3;
    public static final String TASK_TAG_NOTIFOPEN = "RECORDNOTIFOPEN"; //Register Notif Open

    /**
     * Static flag shared across the process rather than per instance; it is true from onCreate or
     * onResume until onPause.
     */
    public static boolean isActivityForegrounded = false;

    public GcmNetworkManager mGcmNetworkManager;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isActivityForegrounded = true;
        mGcmNetworkManager = GcmNetworkManager.getInstance(this);

        // UnityTrampoline's static helpers dereference these fields, so they stay null, and calls
        // that use them fail, until this activity has been created.
        UnityTrampoline.myActivity = this;
        UnityTrampoline.myContext = getApplicationContext();
    }

    @Override
    public void onResume() {
        super.onResume();
        isActivityForegrounded = true;
        String nid;

        if(getIntent().hasExtra("notificationID")){ //"Normal situation" when user clicks notif from tray
            // The id comes from a tray click, so the tracking extras carry true for that case; the
            // timestamp is in Unix seconds, so 1,700,000,000,123 ms becomes 1,700,000,000.
            Bundle b = RecordNotificationService.createOpenExtrasForNotifTracking(getIntent().getStringExtra("notificationID"), true, System.currentTimeMillis() / 1000L, getString(R.string.endpoint));

            Log.i(TAG, "Task service scheduled for clicking a notification and opening the app for notification id " + getIntent().getStringExtra("notificationID"));
            // Scheduling does not send anything here; GcmNetworkManager later starts
            // RecordNotificationService with these extras once a connection is available.
            OneoffTask task = new OneoffTask.Builder()
                    .setService(RecordNotificationService.class)
                    .setExtras(b)
                    .setRequiredNetwork(Task.NETWORK_STATE_CONNECTED) // run on any network connection
                    .setTag(getIntent().getStringExtra("notificationID") + "-opened") // unique through service to register that we're sending the open
                    .setExecutionWindow(0l, 86400l) //the task will run when the first condition in the set is met (between now and 1 day)
                    .build();

            mGcmNetworkManager.schedule(task);
            // Removing the extra marks the id as handled, so the next resume does not schedule it again.
            getIntent().removeExtra("notificationID");
            // Writing "na" also clears any id that was waiting in the file, so the else branch on
            // a later resume does not report it a second time as an open outside the tray.
            writeToFile("na", this, MODE_PRIVATE); //Remove notification id from file since being tracked

        }
        else{ //App checks for file if it opened from a notif NOT clicked from the tray
            // readFile returns the trimmed file contents, or "na" when the file is missing or
            // unreadable, so a first run without the file schedules nothing.
            nid = readFile(this);
            if (nid != null && !nid.equals("na")) {
                // Same report as the branch above, but flagged false because the id came from the
                // file rather than from the launching intent.
                Bundle b = RecordNotificationService.createOpenExtrasForNotifTracking(nid, false, System.currentTimeMillis() / 1000L, getString(R.string.endpoint));

                Log.i(TAG, "Task service scheduled for App open after the notification was delivered for notification id " + nid);
                OneoffTask task = new OneoffTask.Builder()
                        .setService(RecordNotificationService.class)
                        .setExtras(b)
                        .setRequiredNetwork(Task.NETWORK_STATE_CONNECTED)// run on any network connection
                        .setTag(nid+"-opened") // unique through service to register that we're sending the open
                        .setExecutionWindow(0l, 86400l) //the task will run when the first condition in the set is met (between now and 1 day)
                        .build();

                mGcmNetworkManager.schedule(task);
                // Reset right after scheduling; without it every later resume would schedule the
                // same id again.
                writeToFile("na", this, MODE_PRIVATE); //Remove notification id from file since being tracked
            }
        }

        // Clears every notification this app has posted, here and again in onStart, once the user
        // is inside the app.
        NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
    }

    @Override
    public void onPause() {
        super.onPause();
        isActivityForegrounded = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A "trackingID" extra is reported at once as a "clicked" action through
        // PNTrackingOnGAUtil with the intent's "gaPropertyID"; either tracked extra then makes
        // this intent the activity's current one.
        if (intent.getStringExtra("trackingID") != null) {
            PNTrackingOnGAUtil.sendPNActionToGA(this, intent.getStringExtra("gaPropertyID"), "clicked", intent.getStringExtra("trackingID"));
            // Android calls onResume after onNewIntent, and onResume reads getIntent(), so without
            // setIntent it would still see the extras of the intent that first launched the
            // activity.
            setIntent(intent); // update app's intent
        }
        else if(intent.getStringExtra("notificationID")!= null){
                setIntent(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        try {
            // Only the gallery request code is handled; any other result passes through after the
            // superclass call.
            if (requestCode == SELECT_PHOTO_FROM_GALLERY_REQUEST) {
                if (resultCode == Activity.RESULT_OK) {
                    // Any failure from here on, including a null data intent, lands in the catch
                    // below and reaches Unity as a cancellation.
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageReturnedIntent.getData());

                    // The longer side is capped at 600 pixels and the aspect ratio is kept:
                    // 1200x800 gives ratio 0.5 and 600x400, 900x1800 gives ratio 1/3 and 300x600,
                    // and a square 800x800 takes the first branch and becomes 600x600. Images
                    // whose longer side is already 600 or less keep their size.
                    int dimen = 600;
                    int origWidth = bitmap.getWidth();
                    int origHeight = bitmap.getHeight();
                    int desiredWidth = origWidth;
                    int desiredHeight = origHeight;

                    if (origWidth >= origHeight) {
                        if (origWidth > dimen) {
                            float ratio = (float)dimen/(float)origWidth;
                            desiredWidth = dimen;
                            // The int cast truncates, so 1000x333 gives 333 * 0.6 = 199.8 and a
                            // height of 199.
                            desiredHeight = (int)((origHeight * ratio));
                        }
                    }
                    else if (origHeight > origWidth) {
                        if (origHeight > dimen) {
                            float ratio = (float)dimen/(float)origHeight;
                            desiredHeight = dimen;
                            desiredWidth = (int)((origWidth * ratio));
                        }
                    }

                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, desiredWidth, desiredHeight, false);

                    // The JPEG is written at quality 100 under a fixed name in internal storage,
                    // so each pick overwrites the previous file, and Unity receives its absolute
                    // path.
                    String tmpfile_path = getFilesDir().getAbsolutePath() + "/gallery.jpeg";
                    FileOutputStream out = new FileOutputStream(tmpfile_path);

                    scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.close();

                    UnityTrampoline.bridge.OnGalleryPhotoSelected(tmpfile_path);
                }
                else {
                    UnityTrampoline.bridge.OnGalleryPhotoSelectCancelled();
                }
            }
        }
        catch (Exception e) {
            Log.d(TAG, "Error in onActivityResult", e);
            UnityTrampoline.bridge.OnGalleryPhotoSelectCancelled();
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        //Camera Permissions
        if (requestCode == ANDROID_CAMERA_PERMISSION_REQUEST) {
            // An empty grantResults, which Android delivers when the request is interrupted,
            // counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                UnityTrampoline.bridge.OnCameraPermissionResult(true, false);
            }
            else {
                boolean showRationale = false;
                if (permissions.length > 0) {
                    // After a denial this is true when the platform advises explaining the need
                    // before asking again, and false when, for example, the user chose not to be
                    // asked again; Unity receives it and can choose between asking again and
                    // pointing to settings.
                    showRationale = shouldShowRequestPermissionRationale(permissions[0]);
                }

                Log.d(TAG, "showRationale = " + (showRationale ? "YES" : "NO"));

                UnityTrampoline.bridge.OnCameraPermissionResult(false, showRationale);
            }
        }
        // READ_PHONE_STATE Permissions
        else if (requestCode == ANDROID_READ_PHONE_STATE_PERMISSION_REQUEST) {
            // Same granted and rationale logic as the camera branch, reported through the
            // phone-state callback instead.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                UnityTrampoline.bridge.OnReadPhoneStatePermissionResult(true, false);
            }
            else {
                boolean showRationale = false;
                if (permissions.length > 0) {
                    showRationale = shouldShowRequestPermissionRationale(permissions[0]);
                }

                Log.d(TAG, "showRationale = " + (showRationale ? "YES" : "NO"));

                UnityTrampoline.bridge.OnReadPhoneStatePermissionResult(false, showRationale);
            }
        }
    }

    /**
     * Replaces the contents of "NotificationTracking.txt" in app storage when MODE is
     * MODE_PRIVATE; errors are only logged, so a failed write leaves the earlier id in place.
     */
    private void writeToFile(String data, Context context, int MODE) {
        try {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput("NotificationTracking.txt", MODE));
            outputStreamWriter.write(data);
            outputStreamWriter.close();
        }
        catch (IOException e) {
            Log.e(TAG, "File write failed: " + e.toString());
        }
    }

    /**
     * Joins all lines with no separator and trims the result; a missing file or a read error
     * returns "na", the same value that means no pending id.
     */
    private String readFile(Context context) {
        try {
            InputStream inputStream = context.openFileInput("NotificationTracking.txt");
            if ( inputStream != null ) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                while ((receiveString = bufferedReader.readLine()) != null ) {
                    stringBuilder.append(receiveString);
                }

                inputStream.close();

                String ret = stringBuilder.toString();

                return ret.trim();
            }
        }
        catch (FileNotFoundException e) {
            Log.d(TAG, "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e(TAG, "Can not read file: " + e.toString());
        }

        return "na";
    }
}
