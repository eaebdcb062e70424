/*
 * Polls the backend for official announcements and shows a high-priority notification for each new
 * one. Periodic wakeup is a chain: schedule() arms a one-shot alarm 30 minutes ahead, and
 * NewsPollReceiver receives it and calls poll() and schedule() again. The chain continues only
 * while the master flag in the "aldavan_news" preferences stays on. poll() keeps two id sets in
 * those preferences as JSON arrays: seen ids are never notified again, and pending ids arrived
 * during quiet hours and are released by the first poll after 08:00.
 */
package com.aldavan.app.core;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.PermissionChecker;

import com.aldavan.app.ui.MainActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 官方公告推送（高优先级系统通知）。
 *
 * 周期唤醒：AlarmManager setExact → NewsPollReceiver → poll() + 续期。
 *
 * 新公告：id 不在 seen 集合且不在 pending → 免打扰时段内推迟、否则通知并记 seen。
 * 表现：高优先级 锁屏可见 震动+声音+指示灯。
 * 全程 try/catch —— 任何异常不影响 App。
 */
public class NewsPush {

    /**
     * Channel id shared by ensureChannel and the notification builder, so announcements always
     * post to the channel that ensureChannel creates.
     */
    public static final String CHANNEL = "aldavan_news";
    private static final String PREFS = "aldavan_news";
    private static final String KEY_SEEN = "seen";
    private static final String KEY_PENDING = "pending";
    private static final String KEY_MASTER = "master";

    /**
     * Fixed request code, so schedule and cancelSchedule resolve the same PendingIntent, and a new
     * alarm replaces the armed one instead of adding a second.
     */
    private static final int ALARM_REQ = 40449;
    private static final long INTERVAL = 30L * 60L * 1000L;  // 30 分钟续期
    /**
     * Quiet hours as minutes since midnight: 1350 up to 480, wrapping past midnight (see
     * quietNow).
     */
    private static final int QUIET_START = 22 * 60 + 30;     // 22:30
    private static final int QUIET_END = 8 * 60;             // 08:00

    /** 建高优先级渠道（幂等） */
    public static void ensureChannel(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        try {
            NotificationManager mgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // Returns early when the channel already exists, so repeated calls leave it as it is.
            if (mgr == null || mgr.getNotificationChannel(CHANNEL) != null) return;
            NotificationChannel ch = new NotificationChannel(CHANNEL, "官方公告", NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("彩虹岛官方公告实时推送");
            ch.enableVibration(true);
            ch.enableLights(true);
            ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            mgr.createNotificationChannel(ch); // HIGH
        } catch (Throwable ignored) { }
    }

    // ===== 总开关 =====
    public static boolean masterOn(Context ctx) {
        // Defaults to on when the key was never written or the preferences cannot be read.
        try { return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_MASTER, true); }
        catch (Throwable e) { return true; }
    }
    public static void setMaster(Context ctx, boolean on) {
        try { ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_MASTER, on).apply(); }
        catch (Throwable ignored) { }
        // Turning on also polls at once instead of waiting for the first alarm 30 minutes later.
        if (on) { schedule(ctx); poll(ctx); } else { cancelSchedule(ctx); }
    }

    // ===== 周期唤醒 =====
    public static void schedule(Context ctx) {
        try {
            // This check is what ends the chain when NewsPollReceiver renews after the switch was
            // turned off.
            if (!masterOn(ctx)) { cancelSchedule(ctx); return; }
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            PendingIntent pi = pi(ctx);
            // Wall-clock based: a run at 10:00 arms the next wakeup for 10:30.
            long triggerAt = System.currentTimeMillis() + INTERVAL;
            // setExactAndAllowWhileIdle：Doze 下也能准时唤醒
            if (Build.VERSION.SDK_INT >= 23) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi);
            else am.set(AlarmManager.RTC_WAKEUP, triggerAt, pi);
        } catch (Throwable ignored) { }
    }
    public static void cancelSchedule(Context ctx) {
        try {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (am != null) am.cancel(pi(ctx));
        } catch (Throwable ignored) { }
    }
    private static PendingIntent pi(Context ctx) {
        Intent it = new Intent(ctx, NewsPollReceiver.class);
        it.setAction("com.aldavan.app.NEWS_POLL");
        // cancelSchedule builds an equal intent with the same request code, which is what lets
        // AlarmManager.cancel find this alarm.
        return PendingIntent.getBroadcast(ctx, ALARM_REQ, it,
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
    }

    /**
     * 拉取最新公告，未读的发通知、记已读。完全离线/异常时安静失败。
     */
    public static void poll(final Context ctx) {
        // With the master flag off, no request is made at all.
        if (!masterOn(ctx)) return;
        Api.io(new Runnable() { public void run() {
            try {
                // Any exception from the request or JSON parsing lands in the outer catch, leaving
                // both sets and the notifications untouched.
                String resp = Api.request("news.latest", null, false, 20000L);
                JSONObject r = new JSONObject(resp);
                // Only a response with ok equal to 1 and an items array is processed.
                if (r.optInt("ok") != 1) return;
                JSONArray items = r.optJSONArray("items");
                if (items == null) return;

                Set<String> seen = loadSet(ctx, KEY_SEEN);
                Set<String> pending = loadSet(ctx, KEY_PENDING);
                // Quiet state is read once, so every item in this poll gets the same decision.
                boolean quiet = quietNow();

                List<JSONObject> toFire = new ArrayList<JSONObject>();
                for (int i = 0; i < items.length(); i++) {
                    JSONObject o = items.optJSONObject(i);
                    if (o == null) continue;
                    String id = o.optString("id");
                    // Items without an id, or already seen or pending, are skipped, so polling the
                    // same list again fires nothing.
                    if (id.length() == 0 || seen.contains(id) || pending.contains(id)) continue;
                    // In quiet hours a new id only goes into pending. Outside them it is marked
                    // seen and queued for a notification.
                    if (quiet) { pending.add(id); }
                    else { seen.add(id); toFire.add(o); }
                }
                // 免打扰结束时，把推延的统一放出
                if (!quiet && !pending.isEmpty()) {
                    // Only pending ids still present in this response are fired. The clear below
                    // drops the rest: with A and B deferred at 23:00, a poll at 08:10 returning
                    // only A fires A and forgets B.
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject o = items.optJSONObject(i);
                        if (o == null) continue;
                        String id = o.optString("id");
                        if (id.length() == 0) continue;
                        if (pending.contains(id) && !seen.contains(id)) { seen.add(id); toFire.add(o); }
                    }
                    pending.clear();
                }
                // Ids are saved as seen before any notification is shown, so a notification that
                // fails is not retried on later polls.
                saveSet(ctx, KEY_SEEN, seen);
                saveSet(ctx, KEY_PENDING, pending);

                for (JSONObject o : toFire) pushNotify(ctx, o);
            } catch (Throwable ignored) { }
        }});
    }

    private static void pushNotify(Context ctx, JSONObject item) {
        try {
            // 通知权限（Android 13+）没授则不弹（poll 仍记 seen，避免反复）
            if (Build.VERSION.SDK_INT >= 33) {
                if (PermissionChecker.checkSelfPermission(ctx, "android.permission.POST_NOTIFICATIONS")
                        != PermissionChecker.PERMISSION_GRANTED) return;
            }
            ensureChannel(ctx);
            NotificationManager mgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (mgr == null) return;

            String id = item.optString("id");
            String title = item.optString("title");
            String cat = item.optString("cat_name");
            String lk = item.optString("lk");

            // 点击 → 开 App 公告 tab
            Intent it = new Intent(ctx, MainActivity.class);
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            it.putExtra("tab", "news");
            it.putExtra("newsId", id);
            it.putExtra("newsLk", lk);
            int piFlags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
            // Per-id request code (3 plus the hash masked to non-negative by 0x7fffff) keeps each
            // tap intent's extras from overwriting another's under FLAG_UPDATE_CURRENT.
            PendingIntent tapPi = PendingIntent.getActivity(ctx, 3 + (id.hashCode() & 0x7fffff), it, piFlags);

            NotificationCompat.Builder nb = new NotificationCompat.Builder(ctx, CHANNEL)
                    .setSmallIcon(android.R.drawable.ic_popup_reminder)
                    .setContentTitle("📢 " + (cat.length() > 0 ? cat : "新公告"))
                    .setContentText(title)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(title))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                    .setAutoCancel(true)
                    .setDefaults(NotificationCompat.DEFAULT_ALL)  // 震动+声音+指示灯
                    .setContentIntent(tapPi);
            // Notification id is 200 plus the masked id hash, so different announcements stack
            // while a repeat of the same id replaces its notification.
            mgr.notify(200 + (id.hashCode() & 0x7fffff), nb.build());
        } catch (Throwable ignored) { }
    }

    /** 免打扰 22:30–08:00 */
    private static boolean quietNow() {
        Calendar c = Calendar.getInstance();
        int m = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        // The range wraps midnight, hence OR: 23:00 is 1380 ≥ 1350 and 07:59 is 479 < 480, both
        // quiet; 08:00 is 480 and not quiet.
        return m < QUIET_END || m >= QUIET_START;
    }

    private static Set<String> loadSet(Context ctx, String key) {
        Set<String> s = new HashSet<String>();
        try {
            // A missing key parses as an empty array; an unparsable stored value also yields an
            // empty set.
            JSONArray a = new JSONArray(ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, "[]"));
            for (int i = 0; i < a.length(); i++) s.add(a.optString(i));
        } catch (Throwable ignored) { }
        return s;
    }
    private static void saveSet(Context ctx, String key, Set<String> s) {
        JSONArray a = new JSONArray();
        for (String x : s) a.put(x);
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, a.toString()).apply();
    }
}
