/*
 * Static gateway between Unity scripts and Android. It holds the callback interface that carries
 * results back to Unity, plus helpers for device identifiers, network type, permissions, gallery
 * picking, local notifications, GCM registration and key-value storage. UnityPlayerNativeActivity
 * fills myActivity and myContext in its onCreate and calls bridge when gallery and permission
 * results arrive; the helpers that touch those fields need that to have happened first. Until
 * SetUnityBridge installs a real handler, the default bridge only logs each callback.
 */
package com.jalnerex;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.facebook.device.yearclass.YearClass;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.jalnerex.unityrichpush.GoogleAIDHelper;
import com.jalnerex.unityrichpush.MyNotificationBuilder;
import com.jalnerex.unityrichpush.RegistrationIntentService;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class UnityTrampoline {

    /**
     * Callbacks Unity implements; they are invoked from here and from UnityPlayerNativeActivity's
     * result handlers, so they can arrive well after the request that caused them.
     */
    public interface UnityBridge {
        void OnInterrupt(String notification);
        void OnGCMToken(String token);
        void OnGCMTokenFailed();

        void OnGalleryPhotoSelected(String filepath);
        void OnGalleryPhotoSelectCancelled();

        void OnCameraPermissionResult(boolean isGranted, boolean showRationale);
        void OnReadPhoneStatePermissionResult(boolean isGranted, boolean showRationale);

        void OnGoogleAIDFetched(String googleAID, boolean isLimitedAdTracking);
        void OnGoogleAIDError(String message);
    }

    private static final String TAG = "URP/UnityTrampoline";

    /**
     * The default only logs, so callbacks fired before Unity registers its own bridge are dropped
     * instead of failing on null.
     */
    public static UnityBridge bridge = new UnityBridge() {
        @Override
        public void OnInterrupt(String notification) {
            Log.d(TAG, "OnInterrupt called with " + notification);
        }

        @Override
        public void OnGCMToken(String token) {
            Log.d(TAG, "OnGCMToken called with " + token);
        }

        @Override
        public void OnGCMTokenFailed() {
            Log.d(TAG, "OnGCMTokenFailed called");
        }

        @Override
        public void OnGalleryPhotoSelected(String filepath) {
            Log.d(TAG, "OnGalleryPhotoSelected called with " + filepath);
        }

        @Override
        public void OnGalleryPhotoSelectCancelled() {
            Log.d(TAG, "OnGalleryPhotoSelectCancelled called");
        }

        @Override
        public void OnCameraPermissionResult(boolean isGranted, boolean showRationale) {
            Log.d(TAG, "OnCameraPermissionResult called");
        }

        @Override
        public void OnReadPhoneStatePermissionResult(boolean isGranted, boolean showRationale) {
            Log.d(TAG, "OnReadPhoneStatePermissionResult called");
        }

        @Override
        public void OnGoogleAIDFetched(String googleAID, boolean isLimitedAdTracking) {
            Log.d(TAG, "OnGoogleAIDFetched called");
        }

        @Override
        public void OnGoogleAIDError(String message) {
            Log.d(TAG, "OnGoogleAIDError called");
        }
    };

    public static UnityPlayerNativeActivity myActivity;
    public static Context myContext;

    /**
     * Replaces the shared bridge for every later callback; results delivered earlier went to the
     * previous bridge.
     */
    public static void SetUnityBridge(UnityBridge b) {
        bridge = b;
    }

    /**
     * Builds four fields joined by "|||": a primary value, then the MD5 hex of the IMEI, the
     * ANDROID_ID and the Wi-Fi MAC, each replaced by the text "null" when unavailable. With all
     * values present the string is 4*32 + 3*3 = 137 characters; without phone-state permission and
     * with ANDROID_ID present it reads md5(ANDROID_ID)|||null|||md5(ANDROID_ID)|||md5(MAC).
     */
    public static String generateDeviceIdentifierWithOldLogic() {
        /**
         * When the IMEI can't be read, fall back to
         * 1. ANDROID_ID
         * 2. MAC Address of wifi.
         */

        // IMEI (device ID). null if restricted
        String deviceID = null;
        // getDeviceId is only called with READ_PHONE_STATE granted; otherwise deviceID stays null.
        if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(myContext, android.Manifest.permission.READ_PHONE_STATE)) {
            TelephonyManager telephonyManager = ((TelephonyManager) myContext.getSystemService(Context.TELEPHONY_SERVICE));
            deviceID = telephonyManager.getDeviceId();
        }

        // ANDROID_ID
        String androidID = Settings.Secure.getString(myContext.getContentResolver(), Settings.Secure.ANDROID_ID);

        // WiFi MAC Address
        WifiManager wm = (WifiManager) myContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wi = wm.getConnectionInfo();
        String mac_address = wi.getMacAddress();

        // All three flags are true, so the primary value is simply the first non-null of IMEI,
        // ANDROID_ID and MAC, in that order.
        boolean lock_to_deviceID = true,
            lock_to_androidID = true,
            lock_to_wifiMACAddress = true;

        String primaryHash = null;
        if (lock_to_deviceID && PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(myContext, android.Manifest.permission.READ_PHONE_STATE) && deviceID != null) {
            primaryHash = deviceID;
        }
        else if(lock_to_androidID && androidID != null) {
            primaryHash = androidID;
        }
        else if(lock_to_wifiMACAddress && mac_address != null) {
            primaryHash = mac_address;
        }

        // Missing inputs become the literal text "null", which keeps the field count at four so
        // the result can be split on "|||".
        String identifierError = "null";
        String clear = "";
        if (primaryHash != null) {
            clear += md5(primaryHash);
        }
        else {
            clear += identifierError;
        }

        if (deviceID != null) {
            clear += "|||"+md5(deviceID);
        }
        else {
            clear += "|||"+identifierError;
        }
        if(androidID != null) {
            clear += "|||"+md5(androidID);
        }
        else {
            clear += "|||"+identifierError;
        }
        if (mac_address != null) {
            clear += "|||"+md5(mac_address);
        }
        else {
            clear += "|||"+identifierError;
        }
        return clear;
    }

    /**
     * Returns 32 lowercase hex digits of the MD5 of the string's bytes in the platform default
     * charset; if MD5 is not available it prints the stack trace and returns an empty string.
     */
    public static String md5(String s) {
        String digest = null;
        try {
            MessageDigest digester = MessageDigest.getInstance("MD5");
            digester.update(s.getBytes());
            byte[] messageDigest = digester.digest();

            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF maps a negative byte into 0..255, so -1 gives "ff"; the loop
                // pads single digits, so 10 becomes "0a", keeping two characters per byte.
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            digest = hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            digest = "";
        }
        return digest;
    }

    /**
     * @return whether Google Play Services are available in the device
     */
    public static boolean isGooglePlayServicesAvailable() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(myContext);

        // Both the resolvable and the unsupported case return false; the difference only reaches
        // the log, and no resolution dialog is shown.
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                Log.d(TAG, "UserResolvableError encountered in checking for google play services.");
            } else {
                Log.d(TAG, "This device is not supported.");
            }
            return false;
        }

        return true;
    }

    /**
     * Register for GCM.
     *
     * Requires Play Services
     */
    public static void registerForGCM(final String senderID) {
        // The service is started from the UI thread through myActivity, so myActivity must be set;
        // the sender id travels to RegistrationIntentService as the "senderID" extra.
        myActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent registrationIntent = new Intent(myContext, RegistrationIntentService.class);
                registrationIntent.putExtra("senderID", senderID);
                myContext.startService(registrationIntent);
            }
        });
    }

    /**
     * Starts the process of photo selection
     */
    public static void selectPhotoFromGallery() {
        myActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent photoPickerIntent = new Intent();
                photoPickerIntent.setType("image/*");
                photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
                // The choice comes back to UnityPlayerNativeActivity.onActivityResult under
                // SELECT_PHOTO_FROM_GALLERY_REQUEST, which resizes the picked image and calls the
                // bridge.
                myActivity.startActivityForResult(Intent.createChooser(photoPickerIntent, "Select Selfie"), UnityPlayerNativeActivity.SELECT_PHOTO_FROM_GALLERY_REQUEST);
            }
        });
    }

    public static boolean isCameraPermissionGranted() {
        // Checked against myActivity rather than myContext, so these two checks need the activity
        // set.
        return (ContextCompat.checkSelfPermission(myActivity, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
    }

    public static boolean isReadPhoneStatePermissionGranted() {
        return (ContextCompat.checkSelfPermission(myActivity, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED);
    }

    public static void askForCameraPermission() {
        // Returns at once; the user's answer arrives later in
        // UnityPlayerNativeActivity.onRequestPermissionsResult and reaches Unity through
        // OnCameraPermissionResult.
        ActivityCompat.requestPermissions(myActivity, new String[]{Manifest.permission.CAMERA}, UnityPlayerNativeActivity.ANDROID_CAMERA_PERMISSION_REQUEST);
    }

    public static void askReadPhoneStatePermission() {
        // Returns at once; the answer comes back through onRequestPermissionsResult and
        // OnReadPhoneStatePermissionResult.
        ActivityCompat.requestPermissions(myActivity, new String[]{Manifest.permission.READ_PHONE_STATE}, UnityPlayerNativeActivity.ANDROID_READ_PHONE_STATE_PERMISSION_REQUEST);
    }

    public static void scheduleLocalNotification(int idx, int milliSeconds, String sendTitle, String sendText, String tickerString, String largeIcon, String imagePath, String buttonText, boolean isUpdate, String trackingID) {
        // Delegates with the application context; the same idx is what cancelLocalNotification
        // takes to cancel this notification.
        MyNotificationBuilder.scheduleNotification(myContext, idx, milliSeconds, sendTitle, sendText, tickerString, largeIcon, imagePath, buttonText, isUpdate, trackingID);
    }

    public static void cancelLocalNotification(int idx) {
        MyNotificationBuilder.cancelScheduledNotification(myContext, idx);
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Returns "NOT_CONNECTED" when there is no active network or it is neither connected nor
     * connecting. A mobile network returns the matching "NETWORK_TYPE_..." name; a mobile subtype
     * not listed falls out of the switch and, like wifi and other types, gets the platform's type
     * name, such as "WIFI" or "MOBILE".
     */
    public static String getNetConnectionType() {
        ConnectivityManager cm = (ConnectivityManager) myContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        String result = "NOT_CONNECTED";

        if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                TelephonyManager telephonyManager = (TelephonyManager)myContext.getSystemService(Context.TELEPHONY_SERVICE);
                int type = telephonyManager.getNetworkType();
                switch (type){
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        return "NETWORK_TYPE_1xRTT";
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                        return "NETWORK_TYPE_CDMA";
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                        return "NETWORK_TYPE_EDGE";
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        return "NETWORK_TYPE_EHRPD";
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        return "NETWORK_TYPE_EVDO_0";
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        return "NETWORK_TYPE_EVDO_A";
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        return "NETWORK_TYPE_EVDO_B";
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                        return "NETWORK_TYPE_GPRS";
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                        return "NETWORK_TYPE_HSDPA";
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                        return "NETWORK_TYPE_HSPA";
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        return "NETWORK_TYPE_HSPAP";
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                        return "NETWORK_TYPE_HSUPA";
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        return "NETWORK_TYPE_IDEN";
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        return "NETWORK_TYPE_LTE";
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        return "NETWORK_TYPE_UMTS";
                    case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                        return "NETWORK_TYPE_UNKNOWN";
                }
            }

            result = activeNetwork.getTypeName();
        }

        return result;
    }

    public static int getDeviceYearClass() {
        return YearClass.get(myContext);
    }

    /**
     * Maps GoogleAIDHelper's two callbacks onto the bridge, so Unity receives either the
     * advertising id with its limited-tracking flag or an error message; the bridge field is read
     * when the handler runs, so the bridge set at that moment gets the result.
     */
    public static void fetchGoogleAID() {
        GoogleAIDHelper.fetchGoogleAID(
                new GoogleAIDHelper.GoogleAIDHelperHandler() {
                    @Override
                    public void OnGoogleAIDFetched(String AID, boolean isLimitedAdTrackingEnabled) {
                        bridge.OnGoogleAIDFetched(AID, isLimitedAdTrackingEnabled);
                    }

                    @Override
                    public void OnError(String message) {
                        bridge.OnGoogleAIDError(message);
                    }
                },
                myContext
        );
    }

    public static String getAndroidID() {
        return Settings.Secure.getString(myContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Opened on first use and then cached, so myContext must be set by then; every _v1 accessor
     * shares this one "unity_trampoline_v1" file.
     */
    private static SharedPreferences sharedPreferences_v1 = null;
    private static SharedPreferences getSharedPreferences_v1() {
        if (sharedPreferences_v1 == null) {
            sharedPreferences_v1 = myContext.getSharedPreferences("unity_trampoline_v1", Context.MODE_PRIVATE);
        }

        return sharedPreferences_v1;
    }

    public static void setStringInSharedPreferences_v1(String key, String val) {
        SharedPreferences.Editor e = getSharedPreferences_v1().edit();

        e.putString(key, val);

        // apply updates the in-memory values at once and writes to disk in the background, so a
        // following get sees the new value without waiting.
        e.apply();
    }

    /**
     * A missing key returns "", so callers cannot tell an absent key from a stored empty string.
     */
    public static String getStringFromSharedPreferences_v1(String key) {
        String ret = "";
        SharedPreferences spv1 = getSharedPreferences_v1();

        if (spv1.contains(key)) {
            ret = spv1.getString(key, "");
        }

        return ret;
    }

    public static void setBooleanInSharedPreferences_v1(String key, boolean val) {
        SharedPreferences.Editor e = getSharedPreferences_v1().edit();

        e.putBoolean(key, val);

        e.apply();
    }

    /**
     * A missing key returns false, which callers cannot tell apart from a stored false.
     */
    public static boolean getBooleanFromSharedPreferences_v1(String key) {
        boolean ret = false;
        SharedPreferences spv1 = getSharedPreferences_v1();
        if (spv1.contains(key)) {
            ret = spv1.getBoolean(key, false);
        }
        return ret;
    }

    public static String getPersistedInstallReferrer() {
        // Returns "" when nothing has been stored under "install_referrer".
        return getStringFromSharedPreferences_v1("install_referrer");
    }

    /**
     * Only builds the path cacheDir/shareimage/<fullname>; it creates neither the directory nor
     * the file.
     */
    public static String getShareImagePathForImageWithFullname(String fullname) {
        File imgfile = new File(myContext.getCacheDir(), "shareimage/" + fullname);
        return imgfile.getPath();
    }

    public static Uri generateContentUriForImageAtPath(String authority, String absolutePath) {
        // getUriForFile needs the authority declared by the app and a path configuration covering
        // the file; otherwise it throws IllegalArgumentException.
        return FileProvider.getUriForFile(myContext, authority, new File(absolutePath));
    }
}
