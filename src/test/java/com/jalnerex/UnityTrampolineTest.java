/*
 * Exercises the static calls the game makes on UnityTrampoline: device ids and facts, Play
 * services checks, GCM registration through RegistrationIntentService, the advertising id, the v1
 * preferences, the install referrer and share-image URIs. Each test first calls launch, so the
 * trampoline has an activity, a context and a fresh RecordingBridge. Answers that come back later
 * are read from the bridge's call list.
 */
package com.jalnerex;

import static com.jalnerex.TestSupport.launch;
import static com.jalnerex.TestSupport.logs;
import static com.jalnerex.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.jalnerex.unityrichpush.RegistrationIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class UnityTrampolineTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final TestSupport.RecordingBridge bridge = new TestSupport.RecordingBridge();

    /**
     * Registers a package under the Play services name, so the availability checks find it
     * installed; it stays enabled unless a test disables it.
     */
    private void installPlayServices() {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
    }

    private static NetworkInfo network(int type, String typeName) {
        // A connected network of the given type; the type name is set by reflection because the
        // shadow factory takes none.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(info, "mTypeName", typeName);
        return info;
    }

    /** Starts the service that the game's call asked for, as Android does, and returns its sender id. */
    private String runRegistration() {
        // Idles the main looper so any start the call posted has happened before the next started
        // service is taken.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
        // Runs onHandleIntent on the test thread, so the bridge already has its answer when this
        // returns.
        Robolectric.buildIntentService(RegistrationIntentService.class, started).create().handleIntent();
        return started.getStringExtra("senderID");
    }

    @Test
    public void theDeviceIdentifierHashesTheFirstIdThatCanBeRead() {
        launch(null, bridge);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-1");
        String mac = app.getSystemService(WifiManager.class).getConnectionInfo().getMacAddress();
        String androidHash = UnityTrampoline.md5("android-1");

        // Four parts joined by "|||". With no IMEI readable, the first part falls back to the
        // Android id hash and the second is the literal "null"; the third is the Android id hash
        // and the fourth the MAC hash.
        assertEquals(androidHash + "|||null|||" + androidHash + "|||" + UnityTrampoline.md5(mac),
                UnityTrampoline.generateDeviceIdentifierWithOldLogic());

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Once READ_PHONE_STATE is granted and a device id exists, the IMEI hash fills the first
        // two places.
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("imei-1");
        String imeiHash = UnityTrampoline.md5("imei-1");
        assertEquals(imeiHash + "|||" + imeiHash + "|||" + androidHash + "|||" + UnityTrampoline.md5(mac),
                UnityTrampoline.generateDeviceIdentifierWithOldLogic());

        assertEquals("android-1", UnityTrampoline.getAndroidID());
        // The known MD5 digest of "abc", which pins the output to 32 lowercase hex digits.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", UnityTrampoline.md5("abc"));
    }

    @Test
    public void deviceFactsComeFromTheLocaleNetworkAndHardware() {
        launch(null, bridge);
        Locale.setDefault(new Locale("hi", "IN"));
        // Only the language code of the default locale comes back: "hi" for hi_IN.
        assertEquals("hi", UnityTrampoline.getLanguage());

        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, "WIFI"));
        // On Wi-Fi, the network's type name is returned as it is.
        assertEquals("WIFI", UnityTrampoline.getNetConnectionType());
        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, "MOBILE"));
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        // On mobile, LTE is reported by the name of its TelephonyManager constant.
        assertEquals("NETWORK_TYPE_LTE", UnityTrampoline.getNetConnectionType());
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkType(TelephonyManager.NETWORK_TYPE_NR);
        // NR gets no name of its own, so the network's type name "MOBILE" is returned.
        assertEquals("MOBILE", UnityTrampoline.getNetConnectionType());
        shadowOf(cm).setActiveNetworkInfo(null);
        // No active network reads as NOT_CONNECTED.
        assertEquals("NOT_CONNECTED", UnityTrampoline.getNetConnectionType());

        // The year class depends on the hardware facts Robolectric reports, so only a lower bound
        // is checked.
        assertTrue(UnityTrampoline.getDeviceYearClass() >= 2008);
    }

    @Test
    public void playServicesAreAvailableOnlyWhenInstalledAndEnabled() {
        launch(null, bridge);
        assertFalse(UnityTrampoline.isGooglePlayServicesAvailable());
        installPlayServices();
        assertTrue(UnityTrampoline.isGooglePlayServicesAvailable());
        // A disabled package counts as unavailable even though it is installed.
        app.getPackageManager().setApplicationEnabledSetting("com.google.android.gms",
                android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        assertFalse(UnityTrampoline.isGooglePlayServicesAvailable());
    }

    @Test
    public void gcmRegistrationHandsTheTokenToTheGame() {
        launch(null, bridge);
        UnityTrampoline.registerForGCM("1234");
        assertEquals("1234", runRegistration());
        // The instance method on UnityTrampolineK starts the same service with its own sender.
        new UnityTrampolineK().registerForGCM("5678");
        assertEquals("5678", runRegistration());
        // An empty sender makes getToken fail, which the service turns into OnGCMTokenFailed.
        UnityTrampoline.registerForGCM("");
        runRegistration();

        assertEquals(3, bridge.calls.size());
        // Each token must end with ":GCM:" followed by its own sender, so the two registrations
        // can be told apart.
        assertTrue(bridge.calls.get(0), bridge.calls.get(0).matches("OnGCMToken \\S+:GCM:1234"));
        assertTrue(bridge.calls.get(1), bridge.calls.get(1).matches("OnGCMToken \\S+:GCM:5678"));
        assertEquals("OnGCMTokenFailed", bridge.calls.get(2));
    }

    @Test
    public void theAdvertisingIdReachesTheGameOrItsError() throws Exception {
        launch(null, bridge);
        UnityTrampoline.fetchGoogleAID();
        // The answer arrives later, so waitFor idles the looper and polls until the bridge has it.
        waitFor(() -> bridge.calls.size() == 1);
        // Without Play services, the error text itself is passed to the game.
        assertEquals("OnGoogleAIDError Google Play services is not available", bridge.calls.get(0));

        installPlayServices();
        UnityTrampoline.fetchGoogleAID();
        waitFor(() -> bridge.calls.size() == 2);
        // Once Play services is installed, an id in 36-character UUID form arrives with limited ad
        // tracking off.
        assertTrue(bridge.calls.get(1), bridge.calls.get(1).matches("OnGoogleAIDFetched [0-9a-f-]{36} false"));
    }

    @Test
    public void settingsAreKeptInTheTrampolinePreferences() {
        launch(null, bridge);
        // A missing string reads as empty and a missing boolean as false.
        assertEquals("", UnityTrampoline.getStringFromSharedPreferences_v1("gaPropertyID"));
        assertFalse(UnityTrampoline.getBooleanFromSharedPreferences_v1("muted"));

        UnityTrampoline.setStringInSharedPreferences_v1("gaPropertyID", "UA-11");
        UnityTrampoline.setBooleanInSharedPreferences_v1("muted", true);
        assertEquals("UA-11", UnityTrampoline.getStringFromSharedPreferences_v1("gaPropertyID"));
        assertTrue(UnityTrampoline.getBooleanFromSharedPreferences_v1("muted"));
        // Values land in the "unity_trampoline_v1" preferences file, where any code can read them
        // under that name.
        assertEquals("UA-11", app.getSharedPreferences("unity_trampoline_v1", Context.MODE_PRIVATE).getString("gaPropertyID", null));
    }

    @Test
    public void theInstallReferrerIsForwardedAndKept() {
        launch(null, bridge);
        // Before any broadcast, the persisted referrer is empty, not null.
        assertEquals("", UnityTrampoline.getPersistedInstallReferrer());
        // A referrer broadcast with the Play Store action; the referrer is both handed to
        // analytics as a campaign and persisted.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=shop"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[Campaign referrer: utm_source=shop]", logs("GAv4").toString());
        assertEquals("utm_source=shop", UnityTrampoline.getPersistedInstallReferrer());
    }

    @Test
    public void aShareImageGetsItsContentUriOnlyUnderTheShareRoot() {
        launch(null, bridge);
        String path = UnityTrampoline.getShareImagePathForImageWithFullname("score.png");
        // Share images live under cacheDir/shareimage.
        assertEquals(new File(app.getCacheDir(), "shareimage/score.png").getPath(), path);

        String authority = "com.jalnerex.cbhaalpha.fileprovider";
        android.net.Uri uri = UnityTrampoline.generateContentUriForImageAtPath(authority, path);
        // The URI path is "shareimage/" plus the file name, under the given authority.
        assertEquals("content://com.jalnerex.cbhaalpha.fileprovider/shareimage/score.png", uri.toString());

        try {
            // A file in filesDir lies outside the share root, so the call must throw
            // IllegalArgumentException.
            UnityTrampoline.generateContentUriForImageAtPath(authority, new File(app.getFilesDir(), "score.png").getPath());
            fail("a file outside the share root got a URI");
        } catch (IllegalArgumentException expected) {
        }
    }
}
