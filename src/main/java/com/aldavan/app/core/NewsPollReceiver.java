/*
 * Receives the NEWS_POLL alarm armed by NewsPush, starts a poll and arms the next alarm. Each
 * alarm set by NewsPush.schedule fires once only, so the chain stops without this renewal.
 */
package com.aldavan.app.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * AlarmManager 周期触发 → 轮询官方公告 + 续期下一次。
 * 新公告由 NewsPush.poll 拉取并系统通知。
 */
public class NewsPollReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Context app = context.getApplicationContext();
            NewsPush.poll(app);          // 异步拉取新公告并通知
            NewsPush.schedule(app);      // 续期下一次
        } catch (Throwable ignored) { }
    }
}
