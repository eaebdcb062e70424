/*
 * Stand-in for the JPush Android SDK's receiver base class: it turns the SDK's broadcast (a
 * registration id, or an opened notification with its extras JSON) into the two callbacks that
 * the app overrides.
 */
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.NotificationMessage;

public abstract class JPushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION = "cn.jpush.android.intent.RECEIVE_MESSAGE";
    public static final String EXTRA_KIND = "kind";
    public static final String EXTRA_DATA = "data";
    public static final String KIND_REGISTER = "register";
    public static final String KIND_OPENED = "opened";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ACTION.equals(intent.getAction())) return;
        String kind = intent.getStringExtra(EXTRA_KIND);
        String data = intent.getStringExtra(EXTRA_DATA);
        if (KIND_REGISTER.equals(kind)) {
            onRegister(context, data);
        } else if (KIND_OPENED.equals(kind)) {
            NotificationMessage m = new NotificationMessage();
            m.notificationExtras = data;
            onNotifyMessageOpened(context, m);
        }
    }

    public void onRegister(Context context, String registrationId) { }

    public void onNotifyMessageOpened(Context context, NotificationMessage message) { }
}
