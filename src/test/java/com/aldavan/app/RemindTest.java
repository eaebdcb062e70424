/*
 * Exercises the reminder feature end to end under Robolectric: the reminder page with its add and
 * edit dialog, the prefilled dialog opened from the main screen, and the receiver and boot paths.
 * Each test acts through the UI or calls Remind directly, then checks three places that must
 * agree: the stored list from Remind.all, the alarms held by the shadow AlarmManager, and the
 * count of posted notifications. Reminder alarms are picked out from other scheduled alarms by
 * their intent action, so the alarm counts cover reminders only.
 */
package com.aldavan.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Switch;

import com.aldavan.app.core.BootReceiver;
import com.aldavan.app.core.Remind;
import com.aldavan.app.core.RemindReceiver;
import com.aldavan.app.ui.MainActivity;
import com.aldavan.app.ui.PageActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class RemindTest extends Base {
    private static ShadowAlarmManager alarms() { return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)); }
    /** The reminder alarms (the news poll has one of its own). */
    private static List<ShadowAlarmManager.ScheduledAlarm> reminds() {
        // Keeps only alarms whose saved PendingIntent carries the REMIND action, so a size of 1
        // means exactly one reminder alarm.
        List<ShadowAlarmManager.ScheduledAlarm> out = new ArrayList<ShadowAlarmManager.ScheduledAlarm>();
        for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms())
            if ("com.aldavan.app.REMIND".equals(shadowOf(a.operation).getSavedIntent().getAction())) out.add(a);
        return out;
    }
    /**
     * Number of notifications the shadow NotificationManager holds, read as a running total across
     * receiver calls.
     */
    private static int notices() { return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).size(); }

    @Test public void blockAddsEditsSwitchesAndRemoves() {
        PageActivity a = page("remind");
        see(a, "还没有提醒");
        tap(a, "＋ 添加");
        Dialog d = dialog();
        List<EditText> f = edits(d);
        // Saving with every field blank is refused on the title first, and the dialog stays open
        // for the later attempts.
        positive(d);
        assertEquals("请填写提醒标题", toast());
        f.get(0).setText("周挑战");
        f.get(1).setText("25");
        positive(d);
        assertEquals("时间不正确", toast());
        f.get(1).setText("21");
        f.get(2).setText("5");
        tap(find(root(d), "每周"));
        tap(find(root(d), "五"));
        f.get(3).setText("15");
        positive(d);
        assertTrue(toast().startsWith("已设置：每周五 21:05，"));
        assertFalse(d.isShowing());
        see(a, "周挑战");                                       // the page reloads
        assertNotNull(find(a, "每周五 21:05（每周）"));
        Remind.Item it = Remind.all(app()).get(0);
        assertEquals(15, it.advance);
        // The alarm must sit at Remind.triggerAt of the saved item, within one second, which ties
        // the dialog's save to the scheduler.
        assertEquals(Remind.triggerAt(it), reminds().get(0).getTriggerAtMs(), 1000);

        tap(a, "编辑");
        Dialog e = dialog();
        assertEquals("周挑战", edits(e).get(0).getText().toString());
        edits(e).get(1).setText("22");
        positive(e);
        see(a, "每周五 22:05（每周）");
        assertEquals(1, Remind.all(app()).size());

        Switch sw = all(a, Switch.class).get(0);
        // Switching off keeps the item but marks it disabled and cancels its alarm.
        sw.performClick();
        see(a, "已关闭");
        assertFalse(Remind.all(app()).get(0).enabled);
        assertTrue(reminds().isEmpty());
        tap(a, "删除");
        see(a, "还没有提醒");
        assertTrue(Remind.all(app()).isEmpty());
    }

    @Test public void remindActionOpensThePrefilledDialogAndEditsTheSameKey() {
        MainActivity m = main();
        see(m, "世界BOSS");
        dialog().dismiss();                                    // the update offer
        tap(m, "世界BOSS");
        Dialog d = dialog();
        List<EditText> f = edits(d);
        assertEquals("世界BOSS", f.get(0).getText().toString());
        assertEquals("20", f.get(1).getText().toString());
        assertEquals("0", f.get(2).getText().toString());
        assertEquals("10", f.get(3).getText().toString());
        positive(d);
        // Saving stores the item under the key worldboss, which the second tap uses to reopen it
        // as an edit.
        assertEquals("worldboss", Remind.findByKey(app(), "worldboss").key);
        tap(m, "世界BOSS");
        Dialog again = dialog();
        assertNotNull(find(root(again), "编辑提醒"));
        edits(again).get(1).setText("19");
        positive(again);
        // Still one item, now at hour 19: the edit went to the stored key instead of adding a
        // duplicate.
        assertEquals(1, Remind.all(app()).size());
        assertEquals(19, Remind.findByKey(app(), "worldboss").hour);
    }

    @Test public void alarmsNotifyRenewOrSwitchOffAndFollowTheMasterSwitch() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, 5);
        Remind.Item daily = new Remind.Item();
        daily.title = "大冒险"; daily.hour = c.get(Calendar.HOUR_OF_DAY); daily.minute = c.get(Calendar.MINUTE); daily.advance = 15;
        Remind.upsert(app(), daily);
        // Five minutes to go with a 15-minute lead means the window is already open, so the alarm
        // is set about 5 s from now, within 2 s.
        assertEquals(System.currentTimeMillis() + 5000, reminds().get(0).getTriggerAtMs(), 2000);   // inside its advance window
        new RemindReceiver().onReceive(app(), new Intent("com.aldavan.app.REMIND").putExtra("id", daily.id));
        assertEquals(1, notices());
        // nextTarget still returns today's time five minutes ahead, so adding 86,400,000 ms and
        // subtracting 15 × 60,000 ms gives tomorrow's ring 15 minutes before its target.
        assertEquals(Remind.nextTarget(daily, System.currentTimeMillis()) + 86400000L - 15 * 60000L,
                reminds().get(0).getTriggerAtMs());     // renewed to tomorrow's early ring, not again in 5 s
        Remind.Item once = new Remind.Item();
        once.title = "周年庆"; once.repeat = "once"; once.hour = 9;
        once.date = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(System.currentTimeMillis() + 2 * 86400000L);
        Remind.upsert(app(), once);
        assertEquals(2, reminds().size());
        new RemindReceiver().onReceive(app(), new Intent("com.aldavan.app.REMIND").putExtra("id", once.id));
        assertEquals(2, notices());
        // After ringing, a one-off reminder is left disabled in storage.
        assertFalse(Remind.find(app(), once.id).enabled);

        Remind.setMaster(app(), false);
        assertTrue(reminds().isEmpty());
        // With the master switch off, a delivered alarm posts nothing, so the total stays at 2.
        new RemindReceiver().onReceive(app(), new Intent("com.aldavan.app.REMIND").putExtra("id", daily.id));
        assertEquals(2, notices());
        new BootReceiver().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(reminds().isEmpty());
        Remind.setMaster(app(), true);
        assertEquals(1, reminds().size());                      // the daily one; the once one is off
        // Clearing the shadow list mimics alarms lost in a reboot; the boot receiver must put back
        // the enabled daily one.
        alarms().getScheduledAlarms().clear();
        new BootReceiver().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(1, reminds().size());
    }
}
