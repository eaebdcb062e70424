/*
 * Tests news polling: notifications for unseen items, quiet hours that move new items to a pending
 * list, the repeating poll alarm, the master switches that stop it, and the card that follows the
 * notification permission. Poll state lives in the aldavan_news shared preferences under seen and
 * pending, which the helpers read directly. The local hour is set by changing the default time
 * zone, restored after each test, and poll waits for the stub's news.latest count to rise before
 * sleeping briefly for the notifying step.
 */
package com.aldavan.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Switch;

import com.aldavan.app.core.NewsPollReceiver;
import com.aldavan.app.core.NewsPush;
import com.aldavan.app.core.Remind;
import com.aldavan.app.ui.MainActivity;
import com.aldavan.app.ui.PageActivity;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

public class NewsTest extends Base {
    /**
     * Captured when the test instance is built so restoreZone can put it back after hour has
     * changed it.
     */
    private final TimeZone zone = TimeZone.getDefault();

    private static List<Notification> shown() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }
    private static String seen() { return app().getSharedPreferences("aldavan_news", 0).getString("seen", ""); }
    private static String pending() { return app().getSharedPreferences("aldavan_news", 0).getString("pending", ""); }
    private static ShadowAlarmManager alarms() { return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)); }

    /** Puts this machine's clock at about the given local hour, by its time zone. */
    private static void hour(int h) {
        // The offset is the wanted hour minus the current UTC hour, wrapped into 0 to 23: at 15
        // UTC, asking for 12 gives (12 - 15 + 24) % 24 = 21, so GMT+21:00, and 15 + 21 = 36 reads
        // as 12.
        int utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT+%02d:00", (h - utc + 24) % 24)));
    }

    private static void poll() {
        // The count before the call plus one, so the wait ends only after this poll's own request.
        int n = calls("news.latest") + 1;
        NewsPush.poll(app());
        until("the poll", () -> calls("news.latest") >= n);
        try { Thread.sleep(300); } catch (InterruptedException ignored) { }   // its notifying step
        idle();
    }

    @Before public void startPollDone() throws Exception {
        // Starting the app runs a poll, and n103 must have landed in seen or pending before any
        // test begins.
        until("the start's poll", () -> (seen() + pending()).contains("n103"));
        Thread.sleep(200);                                            // its notifying step runs just after
        if (!seen().contains("n103")) { hour(12); poll(); }          // a start in quiet hours deferred it
        // No notification is shown before a test starts; the tests that expect one grant
        // POST_NOTIFICATIONS themselves.
        assertTrue(shown().isEmpty());
    }
    @After public void restoreZone() { TimeZone.setDefault(zone); }

    @Test public void notifiesUnseenItemsOnceAndTapOpensTheNewsTab() throws Exception {
        shadowOf(app()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        hour(12);
        // Puts a new item at the head of the stub's news list so the next poll finds exactly one
        // unseen id.
        stub().news.put(0, new JSONObject().put("id", "n106").put("title", "新坐骑上架").put("cat_name", "商城").put("lk", "/app/news/106.html"));
        poll();
        until("the notification", () -> shown().size() == 1);
        Notification n = shown().get(0);
        assertEquals("📢 商城", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("新坐骑上架", n.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("news", tap.getStringExtra("tab"));
        assertEquals("/app/news/106.html", tap.getStringExtra("newsLk"));
        // The second poll finds n106 already seen, so the count stays at one.
        poll();
        assertEquals(1, shown().size());
    }

    @Test public void quietHoursDeferUntilMorning() throws Exception {
        shadowOf(app()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        // 23:00 falls in quiet hours, so the new item is stored in pending instead of shown.
        hour(23);
        stub().news.put(0, new JSONObject().put("id", "n107").put("title", "深夜维护").put("cat_name", "维护").put("lk", ""));
        poll();
        assertTrue(shown().isEmpty());
        assertTrue(pending().contains("n107"));
        hour(9);
        poll();
        until("the deferred notification", () -> shown().size() == 1);
        assertEquals("深夜维护", shown().get(0).extras.getString(Notification.EXTRA_TEXT));
        // After the deferred item is shown, pending is stored as an empty JSON array.
        assertEquals("[]", pending());
    }

    @Test public void pollAlarmRenewsAndMasterSwitchesTurnThingsOff() {
        ShadowAlarmManager.ScheduledAlarm a = alarms().getNextScheduledAlarm();
        assertEquals("com.aldavan.app.NEWS_POLL", shadowOf(a.operation).getSavedIntent().getAction());
        // Cleared so the next scheduled alarm can only come from the receiver.
        alarms().getScheduledAlarms().clear();
        long before = System.currentTimeMillis();
        new NewsPollReceiver().onReceive(app(), new Intent("com.aldavan.app.NEWS_POLL"));
        long at = alarms().getNextScheduledAlarm().getTriggerAtMs();
        // The next poll is due 1,800,000 ms, 30 minutes, after the receiver ran; the two bounds
        // bracket the call.
        assertTrue(at >= before + 1800000L && at <= System.currentTimeMillis() + 1800000L);

        MainActivity m = main();
        tap(m, "公告");
        see(m, "每 30 分钟检查一次官方公告");
        Switch sw = all(m, Switch.class).get(0);
        assertTrue(sw.isChecked());
        sw.performClick();
        assertEquals("公告推送已关闭", toast());
        assertFalse(NewsPush.masterOn(app()));
        // Turning the switch off cancels the alarm, and a direct poll makes no request.
        assertNull(alarms().getNextScheduledAlarm());
        int polls = calls("news.latest");
        NewsPush.poll(app());
        idle();
        assertEquals(polls, calls("news.latest"));

        PageActivity r = page("remind");
        see(r, "活动提醒");
        all(r, Switch.class).get(0).performClick();
        assertEquals("活动提醒已关闭", toast());
        assertFalse(Remind.masterOn(app()));
    }

    @Test public void notifyCardFollowsThePermission() {
        ActivityController<PageActivity> c = Robolectric.buildActivity(PageActivity.class,
                new Intent(app(), PageActivity.class).putExtra("page", "me")).setup();
        // Without POST_NOTIFICATIONS the me page shows the warning card.
        see(c.get(), "⚠️ 通知未开启，收不到公告和提醒");
        shadowOf(app()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        c.pause().resume();                                     // back from the system's settings
        see(c.get(), "✅ 通知已开启，公告和提醒会准时弹出");
        assertNull(find(c.get(), "去开启通知"));
    }
}
