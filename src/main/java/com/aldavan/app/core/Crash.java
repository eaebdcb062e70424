/*
 * Keeps a startup trace and catches crashes that nothing else handles. Each step() call adds a
 * timestamped line to an in-memory trace and rewrites the whole trace to logcat, to an
 * app-specific external file and, on Android 10+, to the shared Downloads folder. install() sets
 * the shared context and replaces the process-wide uncaught-exception handler. That handler
 * renders a report, stores it under "last_crash" and in crash files, starts ErrorActivity with the
 * report, then hands the exception to the previous handler or kills the process. File writes are
 * skipped while the context is still null, so step() calls made before install() only reach
 * logcat.
 */
package com.aldavan.app.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.aldavan.app.App;
import com.aldavan.app.ui.ErrorActivity;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 全局崩溃捕获。
 * 任何未捕获异常都会被写入 SharedPreferences「last_crash」并启动 ErrorActivity，
 * 之后交给系统默认处理器；没有默认处理器时结束进程。
 */
public class Crash {
    public static final String TAG = "ALDAVAN";
    public static final String VER = "1.0.7";

    /**
     * Holds every step since the process started and is never trimmed, so each step rewrites the
     * full history; it also serves as the lock for appending and writing.
     */
    private static final StringBuilder TRACE = new StringBuilder();
    /**
     * A single shared formatter; step() locks on it because SimpleDateFormat keeps mutable state.
     */
    private static final SimpleDateFormat TF = new SimpleDateFormat("HH:mm:ss.SSS", Locale.CHINA);
    /**
     * Only guards against a second install(); later calls return without wrapping the handler
     * again.
     */
    private static volatile boolean installed = false;
    /**
     * Set by install(), or lazily by prefs() from App.get(); every file write returns early while
     * it is null.
     */
    private static Context ctx;

    /** 启动过程节点记录。可复现的闪退在 logcat / Download/aldavan_start.txt 留下最后一行即可定位。
     *  每一步同步落盘，进程被杀都能保留现场。*/
    public static void step(String what) {
        String line;
        // If formatting throws, the step is still recorded, just without a timestamp.
        // SimpleDateFormat is not thread-safe, so steps from several threads take turns with it.
        try { synchronized (TF) { line = TF.format(new Date()) + "  " + what + "\n"; } } catch (Throwable t) { line = what + "\n"; }
        synchronized (TRACE) {
            // The header is written only by the first step, when the trace is still empty.
            if (TRACE.length() == 0) {
                TRACE.append("==== 星海资料站-论坛 v").append(VER).append(" 启动记录 ====\n");
            }
            TRACE.append(line);
        }
        String snap;
        // The copy and the file writes share the lock, so a later, fuller snapshot is never
        // overwritten by an older one. Another thread may append between the two blocks, so the
        // snapshot can already include its line.
        synchronized (TRACE) {
            snap = TRACE.toString();
            try { Log.i(TAG, "STEP " + what); } catch (Throwable ignore) {}
            try { writeInternal("start.txt", snap); } catch (Throwable ignore) {}
            try { saveToDownload("aldavan_start.txt", snap); } catch (Throwable ignore) {}
        }
    }

    /** 安装全局异常捕获，只生效一次。*/
    public static void install(Context app) {
        if (installed) return;
        installed = true;
        // Any failure here leaves ctx null, and the fallback below then uses the passed context
        // itself.
        try { ctx = app.getApplicationContext(); } catch (Throwable ignore) {}
        // From attachBaseContext the application context is still null; the Application itself is one.
        if (ctx == null) ctx = app;
        // The current handler is captured before being replaced, so the new handler can chain to
        // it afterwards.
        Thread.UncaughtExceptionHandler def = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                // 先把异常报告写入本地，并存到 SharedPreferences
                String report = "";
                // If saving fails, the report stays empty, but ErrorActivity is still started with
                // an empty "crash" extra.
                try { report = saveAndGet(e); } catch (Throwable ignore) {}
                // 在同一进程启动 ErrorActivity，稍等片刻再交给系统默认处理
                try {
                    if (ctx != null) {
                        Intent i = new Intent(ctx, ErrorActivity.class);
                        // NEW_TASK is required to start an activity from a non-activity context;
                        // CLEAR_TASK drops the activities already in that task.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        i.putExtra("crash", report);
                        ctx.startActivity(i);
                        // The 1800 ms pause gives the error screen time to come up before the
                        // previous handler ends the process.
                        try { Thread.sleep(1800); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
                    }
                } catch (Throwable ignore) {}
                if (def != null) def.uncaughtException(t, e);
                else {
                    // This runs only when no earlier handler existed; the process ends itself with
                    // exit status 10.
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(10);
                }
            }
        });
    }

    /** 把异常堆栈渲染成纯文本。*/
    public static String dump(Throwable e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        pw.println("==== 星海资料站-论坛 · 错误报告 ====");
        // A new formatter is created on each call, so dump() does not need TF's lock.
        pw.println("时间: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date()));
        pw.println("机型: " + Build.MANUFACTURER + " " + Build.MODEL);
        pw.println("系统: Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
        pw.println("架构: " + TextUtils.join(",", Build.SUPPORTED_ABIS));
        pw.println("----------------------------------------");
        // A null throwable still produces the device header, followed by a placeholder line.
        if (e == null) pw.println("(无异常信息)");
        else e.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    /** 写报告（SP + 应用外部文件目录 + 共享 Download），返回报告文本。 */
    public static String saveAndGet(Throwable e) {
        // A null throwable writes nothing, so an earlier "last_crash" report survives.
        if (e == null) return "";
        String report = dump(e);
        // commit() writes synchronously, which matters because the process is about to die.
        try { prefs().edit().putString("last_crash", report).commit(); } catch (Throwable ignore) {}
        // 应用专属外部目录：固定名覆盖
        try { writeInternal("crash.txt", report); } catch (Throwable ignore) {}
        // 共享 Download：固定文件名，新报告覆盖，只留最新一份
        try { saveToDownload("aldavan_crash.txt", report); } catch (Throwable ignore) {}
        return report;
    }

    private static void writeInternal(String name, String content) throws Exception {
        if (ctx == null) return;
        // getExternalFilesDir can return null when storage is unavailable; the write is then
        // skipped.
        java.io.File dir = ctx.getExternalFilesDir(null);
        if (dir == null) return;
        if (!dir.exists()) dir.mkdirs();
        java.io.File f = new java.io.File(dir, name);
        // The file name is fixed and the stream truncates it, so only the latest content remains.
        java.io.FileOutputStream fos = new java.io.FileOutputStream(f);
        try {
            fos.write(content.getBytes("UTF-8"));
            fos.flush();
        } finally { fos.close(); }
    }

    /** 写到共享 Download 目录（用户可见）。仅 Android 10+ 通过 MediaStore 写入，低版本跳过。 */
    private static void saveToDownload(String displayName, String content) {
        // MediaStore.Downloads exists only from API 29, hence the version check.
        if (ctx == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;
        try {
            android.net.Uri coll = android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI;
            // 已存在 → 复用原 Uri 覆盖写入；没有则新建。固定名只留最新一份，绝不堆积。
            android.net.Uri uri = null;
            android.database.Cursor c = null;
            try {
                // Looks up an existing entry by display name; ordering by descending ID reuses the
                // newest entry when several exist.
                c = ctx.getContentResolver().query(coll, new String[]{android.provider.MediaStore.MediaColumns._ID},
                        android.provider.MediaStore.MediaColumns.DISPLAY_NAME + "=?",
                        new String[]{displayName}, android.provider.MediaStore.MediaColumns._ID + " DESC");
                if (c != null && c.moveToFirst()) uri = android.content.ContentUris.withAppendedId(coll, c.getLong(0));
            } finally { if (c != null) c.close(); }
            if (uri == null) {
                android.content.ContentValues cv = new android.content.ContentValues();
                cv.put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, displayName);
                cv.put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "text/plain");
                cv.put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH, android.os.Environment.DIRECTORY_DOWNLOADS);
                uri = ctx.getContentResolver().insert(coll, cv);
            }
            // Insert can return null, for example when the provider refuses the entry; the write
            // is then abandoned silently.
            if (uri == null) return;
            // "wt" = write+truncate，覆盖写入而非续写
            java.io.OutputStream os = ctx.getContentResolver().openOutputStream(uri, "wt");
            if (os != null) try { os.write(content.getBytes("UTF-8")); os.flush(); } finally { os.close(); }
        } catch (Throwable ignore) {}
    }

    /** 立即保存一份异常报告。*/
    public static void saveNow(Throwable e) {
        saveAndGet(e);
    }

    /** 取最近一次崩溃堆栈文本（无则空）。*/
    public static String last() {
        // Any failure, including a missing context, reads as an empty report.
        try { String s = prefs().getString("last_crash", ""); return s == null ? "" : s; }
        catch (Throwable t) { return ""; }
    }

    /** 清除记录。*/
    public static void clear() {
        try { prefs().edit().remove("last_crash").commit(); } catch (Throwable ignore) {}
    }

    private static SharedPreferences prefs() {
        // When install() was never called, the App instance becomes ctx, which also enables later
        // file writes.
        if (ctx == null) ctx = App.get();
        return ctx.getSharedPreferences("aldavan", Context.MODE_PRIVATE);
    }
}
