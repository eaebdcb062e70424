/*
 * Stores user reminders as a JSON array in the "aldavan_remind" preferences and drives each
 * enabled one with its own one-shot alarm keyed by reminder id. upsert, remove and setMaster edit
 * the list and arm or cancel alarms. When an alarm arrives, RemindReceiver calls fire, which posts
 * the notification and then arms the next occurrence (daily, weekly) or disables the reminder
 * (once). Timing runs nextTarget → triggerAt → schedule: find the next target, subtract the
 * advance minutes, and keep the result at least five seconds ahead. Every lookup re-reads the list
 * through all(), so no cached copy can go stale.
 */
package com.aldavan.app.core;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.aldavan.app.ui.MainActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 活动/日常定时提醒（游戏内到点提醒）。本地 AlarmManager 驱动，离线可用、Doze 可唤醒。
 *
 * 每条提醒 {title,text,repeat(once/daily/weekly),hour,minute,wd,advance,date,enabled,key}。
 *  - advance 提前若干分钟响。
 *  - key 预设标识，用于去重。
 *
 * 触发：setExactAndAllowWhileIdle + RemindReceiver → 系统通知（震动/铃声/弹窗+锁屏可见）。
 * 周期({daily/weekly})触发后自动续期到下一个目标点；一次性({once})触发后自动关闭。
 * 全程 try/catch，绝不影响 App。
 */
public class Remind {

    public static final String CHANNEL = "aldavan_remind";
    private static final String PREFS = "aldavan_remind";
    private static final String KEY_LIST = "list";
    private static final String KEY_MASTER = "master";

    /**
     * One day in ms; daily period, and seven of them for weekly.
     */
    private static final long DAY = 24L * 3600L * 1000L;

    /** wd 周一=1..周日=7 → '一'..'日'，越界为'一' */
    public static String wdName(int wd) {
        String[] n = {"一","二","三","四","五","六","日"};
        // Index is wd - 1, so wd 7 gives 日; 0, 8 or negatives all fall back to 一.
        int idx = wd - 1;
        return (idx >= 0 && idx < 7) ? n[idx] : "一";
    }

    // ===== 总开关 =====
    public static boolean masterOn(Context ctx) {
        try { return sp(ctx).getBoolean(KEY_MASTER, true); } catch (Throwable e) { return true; }
    }
    public static void setMaster(Context ctx, boolean on) {
        // On re-arms every enabled reminder; off cancels the alarms of all reminders, enabled or
        // not, but keeps the list itself.
        sp(ctx).edit().putBoolean(KEY_MASTER, on).apply();
        if (on) rescheduleAll(ctx);
        else { for (Item it : all(ctx)) cancel(ctx, it); }
    }

    // ===== 列表 CRUD =====
    private static SharedPreferences sp(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** 全部提醒 */
    public static List<Item> all(Context ctx) {
        List<Item> out = new ArrayList<Item>();
        try {
            // An unparsable list gives an empty result; a null entry becomes a default Item
            // through Item.from.
            JSONArray a = new JSONArray(sp(ctx).getString(KEY_LIST, "[]"));
            for (int i = 0; i < a.length(); i++) out.add(Item.from(a.optJSONObject(i)));
        } catch (Throwable ignored) { }
        return out;
    }
    private static void saveAll(Context ctx, List<Item> list) {
        JSONArray a = new JSONArray();
        for (Item it : list) a.put(it.toJson());
        sp(ctx).edit().putString(KEY_LIST, a.toString()).apply();
    }
    /** 按 id 取 */
    public static Item find(Context ctx, String id) {
        // Linear search over a fresh read; null when no id matches.
        for (Item it : all(ctx)) if (it.id.equals(id)) return it;
        return null;
    }
    /** 按预设 key 取（去重入口） */
    public static Item findByKey(Context ctx, String key) {
        // An empty key never matches, so reminders without a preset key are never treated as
        // duplicates.
        if (key == null || key.length() == 0) return null;
        for (Item it : all(ctx)) if (key.equals(it.key)) return it;
        return null;
    }

    /** 新增或按 id 更新一条，并(重)排 */
    public static Item upsert(Context ctx, Item it) {
        List<Item> list = all(ctx);
        // An empty id becomes "r" followed by the current epoch milliseconds.
        if (it.id.length() == 0) it.id = "r" + System.currentTimeMillis();
        boolean replaced = false;
        for (int i = 0; i < list.size(); i++) {
            Item e = list.get(i);
            // 按 id 替换；或新建项 key 与某条同 key → 也替换（防重复堆叠）
            if (e.id.equals(it.id) || (it.key.length() > 0 && it.key.equals(e.key))) {
                list.set(i, it); replaced = true; break;
            }
        }
        if (!replaced) list.add(it);
        saveAll(ctx, list);
        // Arms an enabled reminder (replacing any alarm for the same id) or cancels a disabled
        // one's alarm.
        if (it.enabled) schedule(ctx, it); else cancel(ctx, it);
        return it;
    }

    public static void remove(Context ctx, String id) {
        // Cancels first, using the stored item to rebuild its PendingIntent. An unknown id skips
        // the cancel and rewrites the list unchanged.
        Item it = find(ctx, id);
        if (it != null) cancel(ctx, it);
        List<Item> list = all(ctx);
        List<Item> keep = new ArrayList<Item>();
        for (Item e : list) if (!e.id.equals(id)) keep.add(e);
        saveAll(ctx, keep);
    }

    // ===== 时间计算 =====
    /** 单条的"周期毫秒"：daily=24h / weekly=7d / once=不续期 */
    private static long periodMs(Item it) {
        // Any repeat value other than weekly or once counts as daily.
        if ("weekly".equals(it.repeat)) return 7L * DAY;
        if ("once".equals(it.repeat)) return 0L;
        return DAY;
    }

    /**
     * 第一个晚于 now 的目标触发时间戳（毫秒），用于排下一次；一次性已过期返回 -1。
     *  - 一次性：date+hour:minute 一次性目标
     *  - 周：本周 wd 的 hour:minute
     *  - 每日：今天 hour:minute
     */
    public static long nextTarget(Item it, long nowMs) {
        Calendar c = Calendar.getInstance();
        // Seconds and milliseconds are zeroed so every target lands exactly on the minute.
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // A once item whose date fails to parse or is shorter than 8 chars falls through. It then
        // uses today's hour:minute and, with period 0, returns that only if still ahead, else -1.
        if ("once".equals(it.repeat) && it.date.length() >= 8) {
            try {
                Date d = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(it.date);
                if (d != null) {
                    Calendar cc = Calendar.getInstance();
                    cc.setTime(d);
                    cc.set(Calendar.HOUR_OF_DAY, it.hour);
                    cc.set(Calendar.MINUTE, it.minute);
                    cc.set(Calendar.SECOND, 0);
                    cc.set(Calendar.MILLISECOND, 0);
                    long t = cc.getTimeInMillis();
                    return t > nowMs ? t : -1;  // 一次性过期返回 -1(不再排)
                }
            } catch (Throwable ignored) { }
        }
        c.set(Calendar.HOUR_OF_DAY, it.hour);
        c.set(Calendar.MINUTE, it.minute);
        if ("weekly".equals(it.repeat)) {
            // Calendar.DAY_OF_WEEK: 周日=1..周六=7；我们 wd: 周一=1..周日=7
            int cdw = c.get(Calendar.DAY_OF_WEEK);
            // Example: on Wednesday cdw is 4. wd 5 (Friday) gives target 6 and delta (6-4+7)%7 =
            // 2; wd 7 (Sunday) gives target 1 and delta 4.
            int target = (it.wd % 7) + 1;          // wd7(日)→1
            int delta = (target - cdw + 7) % 7;    // 0..6
            c.add(Calendar.DAY_OF_YEAR, delta);
        }
        long t = c.getTimeInMillis();
        long p = periodMs(it);
        if (p <= 0) return t > nowMs ? t : -1;     // 一次性
        // 周期性：推到第一个 > now 的点
        while (t <= nowMs) t += p;
        return t;
    }

    /** 含提前量：实际响铃点 = nextTarget - advance */
    public static long triggerAt(Item it) { return triggerAt(it, false); }
    /** renew：刚响过(含提前量) → 排本次目标之后的下一个目标 */
    private static long triggerAt(Item it, boolean renew) {
        long now = System.currentTimeMillis();
        // Renew shifts now by the advance so the target just announced is skipped. Example: daily
        // 20:00 with advance 10 fires at 19:50; 19:50+10 = 20:00 is not later than today's 20:00,
        // so tomorrow 20:00 is chosen and the alarm lands at 19:50 tomorrow.
        long tgt = nextTarget(it, renew ? now + (long) it.advance * 60000L : now);
        if (tgt < 0) return -1;
        long at = tgt - (long) it.advance * 60000L;
        // 已过的提前窗仍未到原目标 → 立刻响(不漏报)
        if (at < now + 5000L) at = now + 5000L;
        return at;
    }

    private static PendingIntent pi(Context ctx, Item it) {
        Intent intent = new Intent(ctx, RemindReceiver.class);
        intent.setAction("com.aldavan.app.REMIND");
        intent.putExtra("id", it.id);
        // Request code is the id hash masked with 0x7ffffff to stay non-negative. The id also
        // travels as the extra RemindReceiver reads, and cancel rebuilds this same intent to find
        // the alarm.
        return PendingIntent.getBroadcast(ctx, it.id.hashCode() & 0x7ffffff, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
    }

    /** 排一次闹钟（精确+允许低功耗）。总开关关/已过期返回 false */
    public static boolean schedule(Context ctx, Item it) { return schedule(ctx, it, false); }
    private static boolean schedule(Context ctx, Item it, boolean renew) {
        try {
            if (!masterOn(ctx)) return false;
            long at = triggerAt(it, renew);
            if (at < 0) return false;
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return false;
            PendingIntent pi = pi(ctx, it);
            // Android 12+ 无精确闹钟授权时降级到 5 分钟窗口
            if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms()) {
                // setWindow lets the system deliver anywhere within 5 minutes after at.
                am.setWindow(AlarmManager.RTC_WAKEUP, at, 5L * 60 * 1000L, pi);
            } else if (Build.VERSION.SDK_INT >= 23) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
            } else {
                am.set(AlarmManager.RTC_WAKEUP, at, pi);
            }
            // True means the alarm was armed, not that it has been delivered.
            return true;
        } catch (Throwable e) { return false; }
    }

    /** 取消闹钟 */
    public static void cancel(Context ctx, Item it) {
        try {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (am != null) am.cancel(pi(ctx, it));
        } catch (Throwable ignored) { }
    }

    /** 重排全部 */
    public static void rescheduleAll(Context ctx) {
        if (!masterOn(ctx)) {
            // 总开关关 → 确保清掉所有闹钟
            for (Item it : all(ctx)) cancel(ctx, it);
            return;
        }
        // Disabled reminders are left untouched; schedule replaces any alarm already armed for the
        // same id.
        for (Item it : all(ctx)) if (it.enabled) schedule(ctx, it);
    }

    // ===== 触发(系统通知) =====
    public static void ensureChannel(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        try {
            NotificationManager mgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (mgr == null || mgr.getNotificationChannel(CHANNEL) != null) return;
            NotificationChannel ch = new NotificationChannel(CHANNEL,
                    "活动提醒", NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("大冒险 / 周挑战 / 世界BOSS / 周常任务 等到点提醒");
            ch.enableVibration(true);
            ch.enableLights(true);
            ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            mgr.createNotificationChannel(ch);
        } catch (Throwable ignored) { }
    }

    /** RemindReceiver 收到后调：发通知 + 周期性续期 */
    public static void fire(Context ctx, String id) {
        Item it = find(ctx, id);
        // A reminder deleted after its alarm was armed produces nothing.
        if (it == null) return;
        if (!masterOn(ctx)) return;   // 总开关关：不发不续
        ensureChannel(ctx);
        try {
            NotificationManager mgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (mgr == null) return;
            // 点击 → 开 App 首页
            Intent tap = new Intent(ctx, MainActivity.class);
            tap.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            tap.putExtra("tab", "home");
            int piFlags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
            // Tap request code 1 plus the masked hash and notification id 100 plus the masked
            // hash, so each reminder's notification stays separate.
            PendingIntent tapPi = PendingIntent.getActivity(ctx, 1 + (id.hashCode() & 0x7ffffff), tap, piFlags);

            // With advance 0 the body is the text, or whenText when the text is empty. With
            // advance above 0 it is, e.g., 每天 20:00（提前 10 分钟） followed by the text on a new line.
            String body = it.text != null && it.text.length() > 0 ? it.text : it.whenText();
            if (it.advance > 0) body = it.whenText() + "（提前 " + it.advance + " 分钟）" + (it.text != null && it.text.length() > 0 ? "\n" + it.text : "");

            NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL)
                    .setSmallIcon(android.R.drawable.ic_popup_reminder)
                    .setContentTitle("⏰ " + it.title)
                    .setContentText(body)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setCategory(NotificationCompat.CATEGORY_REMINDER)
                    .setAutoCancel(true)
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .setContentIntent(tapPi);
            mgr.notify(100 + (id.hashCode() & 0x7ffffff), b.build());
        } catch (Throwable ignored) { }
        // 续期(一次性不续；周/日 → 排下一个目标)
        try {
            if (!"once".equals(it.repeat)) {
                // renew is true so the occurrence just announced is skipped (see triggerAt).
                schedule(ctx, it, true);
            } else {
                // 一次性触发后自动关闭(更新存储 enabled=false，不删，留作记录)
                it.enabled = false;
                List<Item> list = all(ctx);
                // Writes the disabled copy back by id. The one-shot alarm has already fired, so
                // nothing is cancelled.
                for (int i = 0; i < list.size(); i++) if (list.get(i).id.equals(it.id)) list.set(i, it);
                saveAll(ctx, list);
            }
        } catch (Throwable ignored) { }
    }

    /** 列表上"下次 xx 后"副标（已过期时显示"已过期"） */
    public static String untilText(Item it) {
        long at = triggerAt(it);
        if (at < 0) return "已过期";
        // Example: 93784 s gives 1 day, (93784 % 86400)/3600 = 2 hours and (93784 % 3600)/60 = 3
        // minutes, so 1天2小时后.
        long d = (at - System.currentTimeMillis()) / 1000;
        if (d <= 0) return "马上";
        long days = d / 86400;
        long hrs = (d % 86400) / 3600;
        long mins = (d % 3600) / 60;
        if (days > 0) return days + "天" + hrs + "小时后";
        if (hrs > 0) return hrs + "小时" + mins + "分后";
        return mins + "分钟后";
    }

    /** 单条提醒 */
    public static class Item {
        public String id = "";          // 唯一 id
        public String title = "";
        public String text = "";
        public String key = "";         // 预设 key(去重用)
        public String repeat = "daily"; // once / daily / weekly
        /**
         * Used directly as Calendar fields; values are not range-checked here.
         */
        public int hour = 12, minute = 0;
        public int wd = 4;              // 周一=1..周日=7
        /**
         * Minutes subtracted from each target by triggerAt.
         */
        public int advance = 10;        // 提前几分钟
        public String date = "";        // once 用 yyyy-MM-dd
        public boolean enabled = true;

        public JSONObject toJson() {
            JSONObject o = new JSONObject();
            try {
                o.put("id", id); o.put("title", title); o.put("text", text); o.put("key", key);
                o.put("repeat", repeat);
                o.put("hour", hour); o.put("minute", minute); o.put("wd", wd);
                o.put("advance", advance); o.put("date", date); o.put("enabled", enabled);
            } catch (Throwable ignored) { }
            return o;
        }
        public static Item from(JSONObject o) {
            Item it = new Item();
            // A null object gives a default Item: daily at 12:00, wd 4, advance 10, enabled, with
            // an empty id.
            if (o == null) return it;
            it.id = o.optString("id"); it.title = o.optString("title"); it.text = o.optString("text");
            it.key = o.optString("key");
            it.repeat = o.optString("repeat", "daily");
            it.hour = o.optInt("hour", 12); it.minute = o.optInt("minute", 0);
            it.wd = o.optInt("wd", 4); it.advance = o.optInt("advance", 10);
            it.date = o.optString("date"); it.enabled = o.optBoolean("enabled", true);
            return it;
        }
        public String whenText() {
            // Zero-padded: hour 9, minute 5 gives 09:05.
            String t = (hour < 10 ? "0" : "") + hour + ":" + (minute < 10 ? "0" : "") + minute;
            if ("once".equals(repeat)) return (date.length() > 0 ? date + " " : "") + t;
            if ("weekly".equals(repeat)) return "每周" + wdName(wd) + " " + t;
            return "每天 " + t;
        }
        public String repeatText() {
            if ("once".equals(repeat)) return "一次";
            if ("weekly".equals(repeat)) return "每周";
            return "每天";
        }
    }
}
