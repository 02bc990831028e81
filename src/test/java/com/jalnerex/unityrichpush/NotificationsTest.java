/*
 * Follows notifications through the push code under Robolectric. It covers local notifications set
 * with AlarmManager, GCM pushes handed to MyGcmListenerService, the builder's buttons and extras,
 * delivery and open reports sent to a MockWebServer, and the update and ignore receivers. Reports
 * to the game server travel as tasks that start RecordNotificationService; the tests take these
 * from the shadow application. Analytics events are read from the GAv4 log tag in the form that
 * hit builds. Whether the activity is launched, paused or left out depends on each case, since
 * foreground state decides whether a push is posted.
 */
package com.jalnerex.unityrichpush;

import static com.jalnerex.TestSupport.launch;
import static com.jalnerex.TestSupport.logs;
import static com.jalnerex.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.TaskParams;
import com.jalnerex.TestSupport;
import com.jalnerex.UnityPlayerNativeActivity;
import com.jalnerex.UnityTrampoline;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final TestSupport.RecordingBridge bridge = new TestSupport.RecordingBridge();
    /**
     * The shadow of the real NotificationManager, so it sees every notify and cancel the code
     * makes.
     */
    private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
    /**
     * A fresh server for each test instance, shut down after each test.
     */
    private final MockWebServer server = new MockWebServer();

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /**
     * The exact GAv4 log line for one PushNotification event.
     */
    private static String hit(String property, String action, String trackingID) {
        return "Hit to " + property + ": {category=PushNotification, action=" + action + ", label=" + trackingID + "}";
    }

    private static Intent message(String... keysAndValues) {
        // A GCM receive intent from sender "1234". Extras come in key and value pairs, so an odd
        // count would overrun the array.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "1234");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            message.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        return message;
    }

    /** Hands a push message to the listener as GCM does. */
    private static void receive(Intent message) {
        // startCommand hands the intent to the listener as GCM would.
        Robolectric.buildService(MyGcmListenerService.class, message).create().startCommand(0, 1);
    }

    /** The next task that GcmNetworkManager started for RecordNotificationService, waited for. */
    private Intent nextTask() throws Exception {
        // Polls until a task has started; peek leaves it in place for the take below.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent task = shadowOf(app).getNextStartedService();
        assertEquals(RecordNotificationService.class.getName(), task.getComponent().getClassName());
        return task;
    }

    private boolean closedTheShade() {
        // ACTION_CLOSE_SYSTEM_DIALOGS is the broadcast that collapses the notification shade.
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(i.getAction()));
    }

    private static String text(Notification n, String key) {
        CharSequence value = n.extras.getCharSequence(key);
        return value == null ? null : value.toString();
    }

    private File png(String name) throws Exception {
        File file = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void aLocalNotificationIsScheduledInItsSlotAndPostedWhenItFires() throws Exception {
        launch(null, bridge);
        // The analytics property is set only in the v1 preferences, since the scheduling call
        // takes no property id.
        UnityTrampoline.setStringInSharedPreferences_v1("gaPropertyID", "UA-14");
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        long now = System.currentTimeMillis();
        UnityTrampoline.scheduleLocalNotification(1, 60000, "Old", "old", "old", null, null, null, false, "tr-old");
        // Two schedules in slot 1: the second replaces the first, so "Old" is never posted.
        UnityTrampoline.scheduleLocalNotification(1, 60000, "Come back", "Play now", "Ticker", null, null, null, false, "tr-14");
        // Slot 2 has a custom small icon, a picture path, a button label and the update flag; its
        // tracking id is empty.
        UnityTrampoline.scheduleLocalNotification(2, 1000, "Update", "New levels", "Ticker", "notif_go", png("level.png").getPath(), "Get it", true, "");
        UnityTrampoline.scheduleLocalNotification(3, 1000, "Cancelled", "", "", null, null, null, false, "");
        // Cancelling slot 3 removes its alarm, which leaves two.
        UnityTrampoline.cancelLocalNotification(3);

        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(2, scheduled.size());
        ShadowAlarmManager.ScheduledAlarm later = scheduled.get(0).getTriggerAtMs() > scheduled.get(1).getTriggerAtMs() ? scheduled.get(0) : scheduled.get(1);
        assertEquals(AlarmManager.RTC_WAKEUP, later.getType());
        // Allows 5 seconds of slack between reading now and scheduling.
        assertTrue(Math.abs(later.getTriggerAtMs() - (now + 60000)) < 5000);
        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
            // Sends each alarm's PendingIntent now instead of waiting for its time.
            alarm.operation.send();
        }
        shadowOf(Looper.getMainLooper()).idle();

        List<Notification> posted = notifications.getAllNotifications();
        assertEquals(2, posted.size());
        // The posting order is not fixed, so the notifications are told apart by title.
        Notification comeBack = "Come back".equals(text(posted.get(0), Notification.EXTRA_TITLE)) ? posted.get(0) : posted.get(1);
        Notification update = posted.get(0) == comeBack ? posted.get(1) : posted.get(0);
        assertEquals("Play now", text(comeBack, Notification.EXTRA_TEXT));
        assertEquals("Ticker", comeBack.tickerText.toString());
        // With no smallIcon given, the default small_icon is used, the text gets BigTextStyle and
        // the button gets the default play label.
        assertEquals(R.drawable.small_icon, comeBack.getSmallIcon().getResId());
        assertEquals(Notification.BigTextStyle.class.getName(), comeBack.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals("Play Chhota Bheem Game", comeBack.actions[0].title.toString());

        assertEquals(R.drawable.notif_go, update.getSmallIcon().getResId());
        assertEquals(Notification.BigPictureStyle.class.getName(), update.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals("Get it", update.actions[0].title.toString());
        // The update button fires a broadcast, not an activity.
        assertTrue(shadowOf(update.actions[0].actionIntent).isBroadcast());

        // Only slot 1 is reported as delivered; slot 2's empty tracking id yields no event.
        assertEquals(Arrays.asList(hit("UA-14", "delivered", "tr-14")), logs("GAv4"));
    }

    @Test
    public void aPushInTheBackgroundIsReportedKeptAndPostedUnderItsTag() throws Exception {
        // Pausing puts the game in the background, so the push is posted.
        launch(null, bridge).pause();
        receive(message("notificationID", "n15", "title", "Hi", "subtitle", "Come play", "tag", "promo",
                "trackingID", "t15", "gaPropertyID", "UA-15"));

        // The delivery task carries the notification id, the foreground flag and the endpoint from
        // the string resource.
        Bundle delivery = nextTask().getBundleExtra("extras");
        assertEquals("delivery", delivery.getString("type"));
        assertEquals("n15", delivery.getString("nid"));
        assertFalse(delivery.getBoolean("is_app_foreground"));
        assertEquals(app.getString(R.string.endpoint), delivery.getString("endpoint"));
        waitFor(() -> notifications.size() == 1);
        // The push's "tag" extra becomes the notification's tag.
        assertEquals("promo", notifications.getActiveNotifications()[0].getTag());
        assertEquals("Hi", text(notifications.getAllNotifications().get(0), Notification.EXTRA_TITLE));
        // There is no bigStyle extra, so the notification has no style template.
        assertNull(notifications.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals(Arrays.asList(hit("UA-15", "delivered", "t15")), logs("GAv4"));
        // The id is left in the tracking file, so the next resume can report an unclicked open.
        assertEquals("n15", new String(Files.readAllBytes(new File(app.getFilesDir(), "NotificationTracking.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void aForegroundOrSilentPushPostsNothing() throws Exception {
        launch(null, bridge);
        receive(message("notificationID", "n15a", "title", "Hi"));
        Intent task = nextTask();
        // With the game in front, the delivery is still reported, under the tag "<id>-delivered".
        assertEquals("n15a-delivered", task.getStringExtra("tag"));
        assertTrue(task.getBundleExtra("extras").getBoolean("is_app_foreground"));

        // Sets the static flag by hand to put the game in the background without pausing it.
        UnityPlayerNativeActivity.isActivityForegrounded = false;
        // is_silent stops the push from being posted even in the background.
        receive(message("notificationID", "n15b", "title", "Hi", "is_silent", "true"));
        assertFalse(nextTask().getBundleExtra("extras").getBoolean("is_app_foreground"));
        assertEquals(0, notifications.size());
        // Since nothing was posted, no id was written to the tracking file.
        assertFalse(new File(app.getFilesDir(), "NotificationTracking.txt").exists());
    }

    @Test
    public void aBigStylePushShowsItsTextOrDownloadedPicture() throws Exception {
        // Queued in order: the first download gets real PNG bytes and the second gets a 404.
        server.enqueue(new MockResponse().setBody(new Buffer().write(Files.readAllBytes(png("news.png").toPath()))));
        server.enqueue(new MockResponse().setResponseCode(404).setBody("not found"));
        server.start();
        launch(null, bridge).pause();

        receive(message("title", "text", "bigStyle", "haan", "bigText", "All the news"));
        // Waits for each post before the next push, so the 404 is served to the third push.
        waitFor(() -> notifications.size() == 1);
        // A downloaded bigPicture gives BigPictureStyle.
        receive(message("title", "picture", "bigStyle", "haan", "bigPicture", server.url("/a.png").toString()));
        waitFor(() -> notifications.size() == 2);
        // The failed download falls back to BigTextStyle showing the bigText.
        receive(message("title", "broken", "bigStyle", "haan", "bigText", "Fallback", "bigPicture", server.url("/b.png").toString()));
        waitFor(() -> notifications.size() == 3);

        for (Notification n : notifications.getAllNotifications()) {
            String expected = "picture".equals(text(n, Notification.EXTRA_TITLE)) ? Notification.BigPictureStyle.class.getName() : Notification.BigTextStyle.class.getName();
            assertEquals(expected, n.extras.getString(Notification.EXTRA_TEMPLATE));
            if ("broken".equals(text(n, Notification.EXTRA_TITLE))) {
                assertEquals("Fallback", text(n, Notification.EXTRA_BIG_TEXT));
            }
        }
    }

    @Test
    public void theNotificationButtonsCarryTheTrackingExtras() {
        Bundle b = new Bundle();
        // Each value is its key plus "-16", so any extra found later shows which bundle it came
        // from.
        for (String key : new String[]{"ticker", "trackingID", "gaPropertyID", "notificationID"}) {
            b.putString(key, key + "-16");
        }
        Notification play = MyNotificationBuilder.processBundle(app, 16, b).build();
        // A newer notification leaves the older one's extras alone.
        Bundle newer = new Bundle(b);
        newer.putString("notificationID", "notificationID-17");
        // Building notification 17 must not change the extras that notification 16's intents
        // already carry; the checks below confirm this.
        MyNotificationBuilder.processBundle(app, 17, newer);
        assertEquals("ticker-16", play.tickerText.toString());
        assertEquals("Play Chhota Bheem Game", play.actions[0].title.toString());
        // Without a smallIcon, the button icon is notif_go.
        assertEquals(R.drawable.notif_go, play.actions[0].getIcon().getResId());
        Intent open = shadowOf(play.contentIntent).getSavedIntent();
        assertEquals(UnityPlayerNativeActivity.class.getName(), open.getComponent().getClassName());
        // The content intent opens the game's activity with this bundle's tracking extras.
        assertEquals("notificationID-16", open.getStringExtra("notificationID"));

        // The tap brings the running game forward with these extras.
        ActivityController<UnityPlayerNativeActivity> game = launch(null, bridge);
        game.newIntent(open);
        // Delivered as a new intent, the tap reports one click with the bundle's ids.
        assertEquals(Arrays.asList(hit("gaPropertyID-16", "clicked", "trackingID-16")), logs("GAv4"));

        // With the update flag set, the button label comes from buttonCopy and the button sends a
        // broadcast.
        b.putString("isUpdateNotification", "haan");
        b.putString("buttonCopy", "Update now");
        b.putString("smallIcon", "notif_go");
        Notification update = MyNotificationBuilder.processBundle(app, 16, b).build();
        newer.putAll(b);
        // The newer bundle gets the same update extras but its own tracking id, to check that 16's
        // button keeps "trackingID-16".
        newer.putString("trackingID", "trackingID-17");
        MyNotificationBuilder.processBundle(app, 17, newer);
        assertEquals(R.drawable.notif_go, update.getSmallIcon().getResId());
        assertEquals("Update now", update.actions[0].title.toString());
        Intent updateNow = shadowOf(update.actions[0].actionIntent).getSavedIntent();
        assertEquals("com.jalnerex.UpdateNowFromNotification", updateNow.getAction());
        // nID is the notification id that the receiver cancels.
        assertEquals(16, updateNow.getIntExtra("nID", -1));
        assertEquals("trackingID-16", updateNow.getStringExtra("trackingID"));
    }

    @Test
    public void theGameServerGetsTheOpenAndDeliveryReports() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse().setResponseCode(500));
        // Fixed port 8080, since the reports go to the endpoint from the string resource; both
        // queued answers are 500.
        server.start(8080);
        launch(new Intent().putExtra("notificationID", "n17"), bridge);
        // Runs the open task that came from the launch intent.
        Robolectric.buildService(RecordNotificationService.class, nextTask()).create().startCommand(0, 1);

        RecordedRequest open = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("/mmaadhar/recordNotificationOpen", open.getPath());
        JSONObject body = new JSONObject(open.getBody().readUtf8());
        assertEquals("n17", body.getString("notification_id"));
        assertTrue(body.getBoolean("is_clicked"));
        // seconds_ago counts from when the open was recorded, so it is under ten seconds here.
        assertTrue(body.getLong("seconds_ago") >= 0 && body.getLong("seconds_ago") < 10);

        RecordNotificationService service = new RecordNotificationService();
        TaskParams delivery = new TaskParams("n17-delivered",
                RecordNotificationService.createDeliveredExtrasForNotifTracking("n17", true, app.getString(R.string.endpoint)));
        // A 500 reply still returns RESULT_SUCCESS; once the server is shut down below, the same
        // task returns RESULT_FAILURE.
        assertEquals(GcmNetworkManager.RESULT_SUCCESS, service.onRunTask(delivery));
        RecordedRequest delivered = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("/mmaadhar/recordNotificationDelivery", delivered.getPath());
        // The body is compact JSON with notification_id followed by is_app_foreground.
        assertEquals("{\"notification_id\":\"n17\",\"is_app_foreground\":true}", delivered.getBody().readUtf8());

        server.shutdown();
        assertEquals(GcmNetworkManager.RESULT_FAILURE, service.onRunTask(delivery));
    }

    @Test
    public void theUpdateButtonOpensTheStorePageAndReportsTheClick() {
        // Notification 18 is posted so the receiver has something to cancel.
        app.getSystemService(NotificationManager.class).notify(18, new Notification.Builder(app).build());
        app.sendBroadcast(new Intent("com.jalnerex.UpdateNowFromNotification").putExtra("nID", 18)
                .putExtra("trackingID", "t18").putExtra("gaPropertyID", "UA-18"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, notifications.size());
        Intent store = shadowOf(app).getNextStartedActivity();
        // The store link uses the market scheme with the app's package id.
        assertEquals("market://details?id=com.jalnerex.cbhaalpha", store.getDataString());
        // NEW_TASK is needed to start an activity from a context that is not an activity.
        assertTrue((store.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(closedTheShade());
        assertEquals(Arrays.asList(hit("UA-18", "clicked", "t18")), logs("GAv4"));

        // Without a store app, the web page opens.
        shadowOf(app).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.android.browser";
        browser.activityInfo.name = "com.android.browser.BrowserActivity";
        String web = "https://play.google.com/store/apps/details?id=com.jalnerex.cbhaalpha";
        // Only the web URL resolves, so the market link can't open and the web page is started
        // instead.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        app.sendBroadcast(new Intent("com.jalnerex.UpdateNowFromNotification").putExtra("nID", 18));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(web, shadowOf(app).getNextStartedActivity().getDataString());
        // The second broadcast has no tracking extras, so there is no second event.
        assertEquals(1, logs("GAv4").size());
    }

    @Test
    public void ignoringANotificationDismissesItAndReportsIt() {
        app.getSystemService(NotificationManager.class).notify(19, new Notification.Builder(app).build());
        app.sendBroadcast(new Intent(app, NotificationIgnoreReceiver.class).putExtra("nID", 19)
                .putExtra("trackingID", "t19").putExtra("gaPropertyID", "UA-19"));
        // This broadcast lacks gaPropertyID, so it dismisses the notification but logs nothing.
        app.sendBroadcast(new Intent(app, NotificationIgnoreReceiver.class).putExtra("nID", 19).putExtra("trackingID", "t19"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, notifications.size());
        assertTrue(closedTheShade());
        assertEquals(Arrays.asList(hit("UA-19", "ignored", "t19")), logs("GAv4"));
    }

    @Test
    public void analyticsGetsAnEventOnlyWithBothIds() {
        PNTrackingOnGAUtil.sendPNActionToGA(app, "UA-20", "delivered", "t20");
        // A missing property id or a missing tracking id each drop the event.
        PNTrackingOnGAUtil.sendPNActionToGA(app, null, "clicked", "t20");
        PNTrackingOnGAUtil.sendPNActionToGA(app, "UA-20", "ignored", null);
        assertEquals(Arrays.asList(hit("UA-20", "delivered", "t20")), logs("GAv4"));
    }
}
