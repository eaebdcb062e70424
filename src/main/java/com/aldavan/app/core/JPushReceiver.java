/*
 * Links the JPush push service to the app. When the SDK reports a registration id, that id is
 * posted to the backend under "push.register". When the user taps a push notification,
 * MainActivity opens with tab, newsId and newsLk extras taken from the notification's extras JSON;
 * NewsPush puts these same extra keys on its local notifications.
 */
package com.aldavan.app.core;

import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import com.aldavan.app.ui.MainActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class JPushReceiver extends JPushMessageReceiver {

    @Override
    public void onRegister(Context context, final String registrationId) {
        // A null or empty id is never posted.
        if (registrationId == null || registrationId.length() == 0) return;
        Api.io(new Runnable() { public void run() {
            try {
                Map<String, String> p = new HashMap<String, String>();
                p.put("rid", registrationId);
                // Both callbacks ignore the outcome, so a failed registration is not retried from
                // here.
                Api.post("push.register", p, new Api.Cb() {
                    @Override public void ok(JSONObject r) { }
                    @Override public void err(String m) { }
                });
            } catch (Throwable t) { }
        }});
    }

    @Override
    public void onNotifyMessageOpened(Context context, NotificationMessage msg) {
        Intent i = new Intent(context, MainActivity.class);
        // NEW_TASK is required to start an activity from a receiver context. CLEAR_TOP with
        // SINGLE_TOP reuses an existing MainActivity instead of stacking another.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                 | Intent.FLAG_ACTIVITY_CLEAR_TOP
                 | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        String ex = msg.notificationExtras;
        // Malformed extras JSON is swallowed, so the activity still opens, just without those
        // extras.
        if (ex != null && ex.length() > 0) {
            try {
                JSONObject j = new JSONObject(ex);
                if (j.has("tab")) i.putExtra("tab", j.getString("tab"));
                if (j.has("newsId")) i.putExtra("newsId", j.getString("newsId"));
                if (j.has("newsLk")) i.putExtra("newsLk", j.getString("newsLk"));
            } catch (Throwable ignored) { }
        }
        context.startActivity(i);
    }
}
