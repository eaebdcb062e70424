/*
 * Receives the REMIND alarm armed by Remind.schedule and passes the reminder id from its id extra
 * to Remind.fire. A null intent or a missing or empty id is ignored.
 */
package com.aldavan.app.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * AlarmManager 触发 → 弹活动提醒通知（震动+铃声+弹窗+锁屏可见）。
 * 周期提醒(daily/weekly)触发后由 Remind.fire 自动续期下一次；
 * 一次性提醒触发后自动关闭(enabled=false)。
 */
public class RemindReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String id = intent == null ? null : intent.getStringExtra("id");
            if (id == null || id.length() == 0) return;
            Remind.fire(context.getApplicationContext(), id);
        } catch (Throwable ignored) { }
    }
}
