/*
 * Checks a version.json that sits beside the configured API script. When it advertises a higher
 * versionCode, a dialog offers to download the APK, verify it and open the system installer. check
 * fetches the JSON inside an Api.io runnable, then handle runs inside an Api.ui runnable and
 * decides whether to prompt. The update button calls download, which streams the file under a
 * progress dialog, checks its size, an optional MD5, and the package name and signatures through
 * sameApp, and then calls install. A static busy flag drops overlapping checks, and the skip_ver
 * preference remembers a version the user postponed.
 */
package com.aldavan.app.core;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.aldavan.app.BuildConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

public class Updater {

    /**
     * Preference key holding the versionCode the user postponed with the later button; only
     * automatic, non-forced checks read it.
     */
    private static final String KEY_SKIP = "skip_ver";
    private static final String VERSION_FILE = "version.json";
    /**
     * Set before the fetch and cleared once it returns or fails, so a second check during the
     * network call is dropped. A manual one gets a toast. volatile makes the cleared value visible
     * to the next caller.
     */
    private static volatile boolean busy = false;

    /**
     * Silent variant: failures, the up-to-date case and a skipped version produce no toast;
     * manualCheck reports each of them.
     */
    public static void autoCheck(Activity act) { check(act, false); }
    public static void manualCheck(Activity act) { check(act, true); }

    private static void check(final Activity act, final boolean manual) {
        // A finishing activity can host neither toasts nor dialogs, so nothing is started.
        if (act == null || act.isFinishing()) return;
        if (busy) { if (manual) toast(act, "正在检查更新，请稍候…"); return; }
        busy = true;
        final String url = versionUrl();
        Api.io(new Runnable() {
            @Override public void run() {
                JSONObject data = null; String err = null;
                try { data = fetch(url); } catch (Throwable e) {
                    err = e.getMessage(); if (err == null || err.length() == 0) err = "网络异常";
                }
                // Cleared before the result is posted, so a new check may begin while this one's
                // dialog is still being built.
                busy = false;
                final JSONObject fd = data; final String fe = err;
                Api.ui(new Runnable() {
                    @Override public void run() {
                        // The activity may have closed during the network call, in which case the
                        // result is dropped.
                        if (act.isFinishing()) return;
                        if (fd == null) { if (manual) toast(act, "检查更新失败：" + fe); return; }
                        // Any parse or dialog exception is swallowed; only a manual check reports
                        // it.
                        try { handle(act, fd, manual); }
                        catch (Throwable t) { if (manual) toast(act, "更新信息解析失败"); }
                    }
                });
            }
        });
    }

    // version.json 与 api.php 位于同一目录
    private static String versionUrl() {
        // Derives the JSON location from the API address. For example, …/app/api.php?x=1 drops the
        // query, keeps everything up to the last slash, and yields …/app/version.json.
        String api = Store.api();
        if (api == null || api.length() == 0) api = "https://www.demo-app.example/app/api.php";
        int q = api.indexOf('?'); if (q > 0) api = api.substring(0, q);
        int s = api.lastIndexOf('/'); String base;
        // When no slash appears after index 0, the whole string is taken as the directory and a
        // slash is appended.
        if (s > 0) base = api.substring(0, s + 1); else base = api + "/";
        return base + VERSION_FILE;
    }

    private static JSONObject fetch(String u) throws Exception {
        // A timestamp parameter, joined with & or ? depending on whether a query already exists,
        // keeps caches from serving an old version.json.
        String url = u + (u.indexOf('?') >= 0 ? "&" : "?") + "t=" + System.currentTimeMillis();
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(12000); c.setReadTimeout(15000);
        c.setRequestProperty("User-Agent", "DemoApp/" + BuildConfig.VERSION_NAME + " (Android)");
        c.setRequestProperty("Accept", "application/json, text/plain, */*");
        // Asks for an uncompressed body, since the bytes are decoded as they arrive.
        c.setRequestProperty("Accept-Encoding", "identity");
        c.setRequestProperty("Cache-Control", "no-cache");
        c.connect();
        int code = c.getResponseCode();
        // Error responses are read too, so a JSON body sent with an error status still parses;
        // only a missing stream fails with the status code.
        InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
        if (in == null) throw new Exception("HTTP " + code);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] b = new byte[4096]; int n;
        try {
            while ((n = in.read(b)) > 0) bo.write(b, 0, n);
        } finally { in.close(); c.disconnect(); }
        String s = new String(bo.toByteArray(), "UTF-8").trim();
        if (s.startsWith("\uFEFF")) s = s.substring(1);   // 去 BOM，防 JSONObject 解析失败
        int k = s.indexOf('{');                           // 砍掉 JSON 前的脏字符
        // k of 0 already starts at the brace; k of -1 leaves the text unchanged, and the
        // JSONObject constructor then throws.
        if (k > 0) s = s.substring(k);
        if (s.length() == 0) throw new Exception("服务器返回为空");
        return new JSONObject(s);
    }

    private static boolean handle(final Activity act, final JSONObject d, final boolean manual) {
        // ok defaults to 1, so only an explicit 0 switches updates off.
        int ok = d.optInt("ok", 1);
        if (ok == 0) { if (manual) toast(act, "服务器未开启更新"); return false; }

        final int vc = d.optInt("versionCode", 0);
        final String vn = d.optString("versionName", "");
        String note = d.optString("note", "");
        // The download address comes from url, else apk, passed through Store.abs; an empty result
        // ends the prompt a few steps below.
        final String apk = Store.abs(d.optString("url", d.optString("apk", "")));
        // Normalised here; download checks it only when it is exactly 32 characters long.
        final String md5 = d.optString("md5", "").trim().toLowerCase();
        final long size = d.optLong("size", 0);
        boolean forced = d.optBoolean("force", false);

        // Only a versionCode above this build's counts as newer; a missing field reads as 0 and
        // never prompts.
        if (vc <= BuildConfig.VERSION_CODE) { if (manual) toast(act, "已是最新版本 v" + BuildConfig.VERSION_NAME); return false; }
        if (apk.length() == 0) { if (manual) toast(act, "发现新版本，但服务器未配置下载地址"); return false; }

        // Automatic optional checks stay quiet for the postponed versionCode, and a higher code
        // later prompts again. Manual and forced checks ignore the stored value.
        if (!manual && !forced) {
            if (Store.p().getInt(KEY_SKIP, 0) == vc) return false;
        }

        // The title uses versionName when present, else the bare code, so 42 shows as v42.
        final String ver = vn.length() > 0 ? vn : String.valueOf(vc);
        StringBuilder msg = new StringBuilder();
        msg.append("当前版本：v").append(BuildConfig.VERSION_NAME);
        if (size > 0) msg.append("　·　").append(sizeText(size));
        if (note.length() > 0) { msg.append("\n\n").append(note); }
        if (forced) msg.append("\n\n本次为重要更新，完成后才能继续使用。");

        // A forced update cannot be cancelled and gets no later button, leaving only the update
        // button.
        AlertDialog.Builder b = new AlertDialog.Builder(act)
                .setTitle("发现新版本 v" + ver)
                .setMessage(msg.toString())
                .setCancelable(!forced)
                .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                    // The captured values are the ones parsed above; the prompt closes and the
                    // progress dialog takes over.
                    @Override public void onClick(DialogInterface d2, int w) { download(act, apk, ver, md5, size); }
                });
        if (!forced) b.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface d2, int w) {
                // Stored only from this button; skipping is keyed by versionCode, not by name.
                Store.p().edit().putInt(KEY_SKIP, vc).apply();
            }
        });
        b.show();
        return true;
    }

    /** 后台下载安装包（带进度条），校验 md5/大小后拉起安装 */
    private static void download(final Activity act, final String url, final String ver,
                                 final String md5, final long sizeHint) {
        if (act == null || act.isFinishing()) return;
        LinearLayout col = Ui.col(act);
        int pad = Ui.dpi(act, 20); col.setPadding(pad, Ui.dpi(act, 16), pad, Ui.dpi(act, 8));
        final TextView tv = Ui.tv(act, "正在下载…", 13, Theme.textSoft, false);
        final ProgressBar pb = new ProgressBar(act, null, android.R.attr.progressBarStyleHorizontal);
        pb.setMax(100);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dpi(act, 8));
        lp.topMargin = Ui.dpi(act, 12);
        col.addView(tv); col.addView(pb, lp);

        // Not cancellable, so it stays up until the background work dismisses it on success or on
        // failure.
        final AlertDialog dlg = new AlertDialog.Builder(act)
                .setTitle("正在更新 v" + ver).setView(col).setCancelable(false).create();
        // show can throw if the window is gone; the download still proceeds, and later dismiss
        // calls are guarded the same way.
        try { dlg.show(); } catch (Throwable ig) {}

        Api.io(new Runnable() {
            @Override public void run() {
                File dir = dir(act);
                // Fixed file name, so each download first deletes and then replaces the previous
                // file.
                File out = new File(dir, "demo-update.apk");
                try {
                    if (out.exists()) out.delete();
                    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                    c.setConnectTimeout(20000); c.setReadTimeout(120000);
                    c.setRequestProperty("User-Agent", "DemoApp/" + BuildConfig.VERSION_NAME + " (Android)");
                    c.setRequestProperty("Accept-Encoding", "identity");
                    c.connect();
                    int code = c.getResponseCode();
                    if (code >= 400) throw new Exception("HTTP " + code);
                    InputStream in = c.getInputStream();
                    // An unknown Content-Length (-1) falls back to the size from version.json;
                    // with neither, the bar stays at zero and no percentage is shown.
                    long total = c.getContentLength(); if (total <= 0) total = sizeHint;
                    FileOutputStream fos = new FileOutputStream(out);
                    byte[] b = new byte[32768]; int n; long done = 0; int last = -1;
                    try {
                        while ((n = in.read(b)) > 0) {
                            fos.write(b, 0, n); done += n;
                            if (total > 0) {
                                // For example, 5,242,880 of 10,485,760 bytes gives 50. A UI update
                                // is posted only when the integer percent changes, which avoids
                                // one post per 32 KB block.
                                final int pc = (int) (done * 100 / total);
                                if (pc != last) { last = pc;
                                    Api.ui(new Runnable() { @Override public void run() { pb.setProgress(pc); tv.setText("正在下载… " + pc + "%"); } });
                                }
                            }
                        }
                        fos.flush();
                    } finally { fos.close(); in.close(); c.disconnect(); }
                    // Files under 50 KB (51,200 bytes) are rejected as truncated or as an error
                    // page saved to disk.
                    if (out.length() < 50 * 1024) throw new Exception("安装包不完整");
                    // An MD5 of any other length, empty included, skips the hash check; md5Of
                    // returns an empty string on a read failure, which never matches.
                    if (md5.length() == 32) {
                        String m = md5Of(out);
                        if (!md5.equalsIgnoreCase(m)) throw new Exception("安装包校验失败，请重试");
                    }
                    // Required even when the MD5 passes: the archive's package name and signing
                    // certificates must match the running app.
                    if (!sameApp(act, out)) throw new Exception("安装包校验失败，请重试");
                    Api.ui(new Runnable() { @Override public void run() {
                        try { dlg.dismiss(); } catch (Throwable ig) {}
                        install(act, out);
                    }});
                } catch (Throwable e) {
                    // The partial or rejected file is removed so that install never sees it.
                    try { if (out.exists()) out.delete(); } catch (Throwable ig) {}
                    final String msg = e.getMessage(); final String em = (msg == null || msg.length() == 0) ? "下载失败" : msg;
                    Api.ui(new Runnable() { @Override public void run() {
                        try { dlg.dismiss(); } catch (Throwable ig) {}
                        toast(act, "更新失败：" + em);
                    }});
                }
            }
        });
    }

    public static void install(Activity act, File f) {
        if (act == null) return;
        if (f == null || !f.exists()) { toast(act, "安装包不存在，请重新下载"); return; }
        try {
            // From Android 8 the user must allow this app to install packages. Without that
            // permission the settings screen opens instead, and the downloaded file is left in
            // place.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                PackageManager pm = act.getPackageManager();
                if (pm != null && !pm.canRequestPackageInstalls()) {
                    toast(act, "请先打开「允许安装未知应用」，再回来点更新");
                    openInstallPermission(act);
                    return;
                }
            }
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(act, act.getPackageName() + ".fileprovider", f);
            } else uri = Uri.fromFile(f);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            // The read grant lets the installer open the content URI; NEW_TASK starts it in its
            // own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            act.startActivity(intent);
        } catch (Throwable e) {
            String m = e.getMessage();
            toast(act, "无法唤起安装程序：" + (m == null ? "" : m));
        }
    }

    private static void openInstallPermission(Activity act) {
        try {
            Intent i = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
            i.setData(Uri.parse("package:" + act.getPackageName()));
            act.startActivity(i);
        } catch (Throwable e) {
            // Falls back to the general security settings where the per-app screen cannot be
            // opened.
            try { act.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS)); } catch (Throwable ignore) {}
        }
    }

    /**
     * Prefers the app's external files directory and falls back to an update folder in the cache
     * directory. If mkdirs fails, the FileOutputStream in download throws and its catch reports
     * the error.
     */
    private static File dir(Context ctx) {
        File d = null;
        try { d = ctx.getExternalFilesDir("update"); } catch (Throwable ignore) {}
        if (d == null) d = new File(ctx.getCacheDir(), "update");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /** 安装包须与当前应用包名一致、签名一致 */
    private static boolean sameApp(Context ctx, File f) {
        try {
            PackageManager pm = ctx.getPackageManager();
            // Reads the archive's signatures without installing it, then the installed app's, for
            // comparison.
            PackageInfo a = pm.getPackageArchiveInfo(f.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            PackageInfo me = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
            if (a == null || me == null || a.signatures == null || me.signatures == null) return false;
            // An unsigned archive or a different package name fails before comparison;
            // Arrays.equals needs the same certificates in the same order.
            if (a.signatures.length == 0 || !ctx.getPackageName().equals(a.packageName)) return false;
            return Arrays.equals(a.signatures, me.signatures);
        } catch (Throwable e) { return false; }
    }

    private static String md5Of(File f) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            FileInputStream in = new FileInputStream(f);
            byte[] b = new byte[32768]; int n;
            while ((n = in.read(b)) > 0) md.update(b, 0, n);
            in.close();
            byte[] d = md.digest();
            StringBuilder sb = new StringBuilder();
            for (byte x : d) {
                // Masking with 0xff maps a negative byte to 0–255, and the leading 0 keeps two hex
                // digits per byte, so 0x0a becomes 0a and the result has 32 characters.
                String h = Integer.toHexString(x & 0xff);
                if (h.length() == 1) sb.append('0');
                sb.append(h);
            }
            return sb.toString();
        } catch (Throwable e) { return ""; }
    }

    private static String sizeText(long bytes) {
        if (bytes <= 0) return "";
        // For example, 15,728,640 bytes shows as 15.0 MB, while 524,288 bytes is under 1 MB and
        // shows as 512 KB.
        double mb = bytes / 1048576.0;
        if (mb >= 1.0) return String.format(Locale.CHINA, "%.1f MB", mb);
        return (bytes / 1024) + " KB";
    }

    /**
     * Toast failures are swallowed so that a UI error never escapes the callbacks that call this.
     */
    private static void toast(Activity a, String s) {
        try { Toast.makeText(a, s == null ? "" : s, Toast.LENGTH_LONG).show(); } catch (Throwable ig) {}
    }
}
