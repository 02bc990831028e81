/*
 * Packs notification delivery and open events into task extras and reports them to the server as
 * JSON POST requests. The two static builders write the keys that onRunTask reads back, so a key
 * renamed on one side must be renamed on the other. onRunTask picks the event from the "type"
 * extra, builds the JSON body, appends a fixed path to the stored endpoint and sends the request
 * on the task's own thread.
 */
package com.jalnerex.unityrichpush;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This task service reports notification delivery and open data to the server.
 */

public class RecordNotificationService extends GcmTaskService {

    public RecordNotificationService(){

    }

    /**
     * The time is later subtracted from the current time in seconds, so callers should pass epoch
     * seconds rather than milliseconds.
     */
    public static Bundle createOpenExtrasForNotifTracking(String notificationID, boolean isClicked, long time, String baseURL){
        Bundle bundle = new Bundle();
        bundle.putString("type", "open");
        bundle.putString("endpoint", baseURL);
        bundle.putString("nid", notificationID);
        bundle.putBoolean("is_clicked", isClicked);
        bundle.putLong("time", time);
        return bundle;
    }

    /**
     * No timestamp is stored for delivery events, so the delivery request never carries
     * seconds_ago.
     */
    public static Bundle createDeliveredExtrasForNotifTracking(String notificationID, boolean isForeground, String baseURL){
        Bundle bundle = new Bundle();
        bundle.putString("type", "delivery");
        bundle.putString("endpoint", baseURL);
        bundle.putString("nid", notificationID);
        bundle.putBoolean("is_app_foreground", isForeground);
        return bundle;
    }

    @Override
    public int onRunTask(TaskParams taskParams) {
        Bundle data = taskParams.getExtras();

        String url = "";
        JSONObject jsonObject = new JSONObject();
        try {
            // Only "delivery" is checked, so any other type value, not just "open", takes the open
            // branch.
            if(data.getString("type").equals("delivery")) {
                String nId = data.getString("nid");
                boolean isForeground = data.getBoolean("is_app_foreground");
                url = data.getString("endpoint")+ "mmaadhar/recordNotificationDelivery";
                jsonObject.put("notification_id", nId);
                jsonObject.put("is_app_foreground", isForeground);
            }else {
                String nId = data.getString("nid");
                boolean isClicked = data.getBoolean("is_clicked");
                long timeCreated = data.getLong("time");
                url = data.getString("endpoint")+ "mmaadhar/recordNotificationOpen";
                jsonObject = new JSONObject();
                jsonObject.put("notification_id", nId);
                long current = System.currentTimeMillis()/1000;
                // Example: if time is 1000 and the current second is 1060, seconds_ago is 60.
                long timedif = current - timeCreated;
                jsonObject.put("seconds_ago", timedif);
                jsonObject.put("is_clicked", isClicked);
            }
        } catch (JSONException e) {
            // After a JSONException the request is still sent with whatever fields were added
            // before the failure.
            e.printStackTrace();
        }

        OkHttpClient client = new OkHttpClient();
        MediaType JSON = MediaType.parse("application/json");
        RequestBody body = RequestBody.create(JSON, jsonObject.toString());

        Request request = new Request.Builder()
                .url(url)
                .method("POST", body)
                .build();

        try {
            // The response is closed straight away to release the connection. Any HTTP status
            // counts as success, because only an IOException leads to RESULT_FAILURE.
            client.newCall(request).execute().close();
            return GcmNetworkManager.RESULT_SUCCESS;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return GcmNetworkManager.RESULT_FAILURE;
    }
}
