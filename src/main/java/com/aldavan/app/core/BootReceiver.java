/*
 * On a received broadcast, restores reminder alarms and news push scheduling with the same calls
 * App.onCreate makes, and ignores any failure.
 */
package com.aldavan.app.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 开机/重启后重排提醒闹钟与资讯推送。
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context c, Intent i) {
        try {
            Context app = c.getApplicationContext();
            Remind.ensureChannel(app);
            Remind.rescheduleAll(app);
            NewsPush.ensureChannel(app);
            NewsPush.schedule(app);
        } catch (Throwable t) {}
    }
}
