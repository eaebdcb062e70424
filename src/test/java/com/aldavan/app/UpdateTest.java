/*
 * Tests the update flow in MainActivity and Updater: the offer dialog shown after version.json is
 * read, skipping a version, forced updates, the check's error toasts, and download, verification
 * and install. Between checks, the test server's version map is edited to steer the replies. The
 * downloaded package lands in the app's external update folder. The package manager shadow is
 * given signatures so the signature check can pass or fail.
 */
package com.aldavan.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.aldavan.app.core.Updater;
import com.aldavan.app.ui.MainActivity;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

public class UpdateTest extends Base {
    private static AlertDialog offer() {
        // Waits until the top dialog is an AlertDialog that shows the new-version heading.
        until("the update offer", () -> dialog() instanceof AlertDialog && find(root(dialog()), "发现新版本") != null);
        return (AlertDialog) dialog();
    }
    private static void hits(int n) throws Exception {
        // Waits for n fetches of version.json, then gives the reply 100 ms and runs queued
        // main-thread work, so that any dialog would have had time to appear.
        until("version.json", () -> stub().versionHits.get() >= n);
        Thread.sleep(100);
        idle();
    }
    private static File pkg(MainActivity m) { return new File(m.getExternalFilesDir("update"), "demo-update.apk"); }

    /** The package file carries the installed app's name and signature, as a phone reads them. */
    private static void signed(MainActivity m, String sig) {
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        PackageInfo me = pm.getInternalMutablePackageInfo(app().getPackageName());
        // The installed app is signed with 0a0b0c, and the archive at the download path is given
        // the signature passed in.
        me.signatures = new Signature[]{new Signature("0a0b0c")};
        PackageInfo a = new PackageInfo();
        a.packageName = app().getPackageName();
        a.signatures = new Signature[]{new Signature(sig)};
        pm.setPackageArchiveInfo(pkg(m).getAbsolutePath(), a);
    }

    @Test public void offerSkipThenManualCheck() throws Exception {
        MainActivity m = main();
        AlertDialog d = offer();
        assertNotNull(find(root(d), "当前版本：v1.0.35"));
        assertNotNull(find(root(d), "修复公告推送"));
        // Declining stores 37 under skip_ver in the aldavan preferences.
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(37, app().getSharedPreferences("aldavan", 0).getInt("skip_ver", 0));
        ShadowDialog.reset();
        main();
        hits(2);
        // The automatic check honours skip_ver, but manualCheck shows the offer anyway.
        assertNull(dialog());                                        // skipped on the automatic check
        Updater.manualCheck(m);
        assertNotNull(offer());
    }

    @Test public void forcedSameMissingUrlAndFailedChecks() throws Exception {
        stub().version.put("force", true);
        MainActivity m = main();
        AlertDialog d = offer();
        assertNotNull(find(root(d), "本次为重要更新，完成后才能继续使用。"));
        // A forced offer cannot be cancelled and hides its decline button.
        assertFalse(shadowOf(d).isCancelable());
        assertNotEquals(View.VISIBLE, d.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        ShadowDialog.reset();
        // versionCode 36 is answered as already current; a higher code without url, then ok 0,
        // then a stopped server each give their own toast and no dialog.
        stub().version.put("versionCode", 36);
        Updater.manualCheck(m);
        until("the toast", () -> "已是最新版本 v1.0.35".equals(toast()));
        stub().version.put("versionCode", 40).remove("url");
        Updater.manualCheck(m);
        until("the toast", () -> "发现新版本，但服务器未配置下载地址".equals(toast()));
        stub().version.put("ok", 0);
        Updater.manualCheck(m);
        until("the toast", () -> "服务器未开启更新".equals(toast()));
        stub().stop();
        Updater.manualCheck(m);
        until("the toast", () -> toast().startsWith("检查更新失败："));
        assertNull(dialog());
    }

    @Test public void downloadsChecksAndInstallsThroughFileProvider() throws Exception {
        MainActivity m = main();
        signed(m, "0a0b0c");
        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(true);
        offer().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        final Intent[] i = {null};
        until("the installer", () -> {
            Intent s = shadowOf(app()).getNextStartedActivity();
            if (s != null && Intent.ACTION_VIEW.equals(s.getAction())) i[0] = s;
            return i[0] != null;
        });
        // The install intent uses the FileProvider content URI, the APK MIME type and a read
        // grant.
        assertEquals("content://com.aldavan.app.fileprovider/update/demo-update.apk", i[0].getDataString());
        assertEquals("application/vnd.android.package-archive", i[0].getType());
        assertTrue((i[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(new File("target/update.apk").length(), pkg(m).length());
    }

    @Test public void badMd5OrOtherSignatureIsRefusedAndDeleted() throws Exception {
        MainActivity m = main();
        // The archive's signature 0d0e0f differs from the installed one, so the download is
        // refused and the file deleted.
        signed(m, "0d0e0f");
        offer().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until("the refusal", () -> "更新失败：安装包校验失败，请重试".equals(toast()));
        assertFalse(pkg(m).exists());
        signed(m, "0a0b0c");                                        // now only the md5 is wrong
        stub().version.put("md5", "00000000000000000000000000000000");
        // Toast and dialog records are cleared so the next waits see only the second attempt.
        ShadowToast.reset();
        ShadowDialog.reset();
        Updater.manualCheck(m);
        offer().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until("the refusal", () -> "更新失败：安装包校验失败，请重试".equals(toast()));
        assertFalse(pkg(m).exists());
    }

    @Test public void installAsksForThePermissionFirst() throws Exception {
        MainActivity m = main();
        File f = pkg(m);
        f.getParentFile().mkdirs();
        java.nio.file.Files.copy(new File("target/update.apk").toPath(), f.toPath());
        Updater.install(m, f);
        // Without permission to install unknown apps, install asks the user and opens that
        // settings screen for this package.
        assertEquals("请先打开「允许安装未知应用」，再回来点更新", toast());
        Intent s = shadowOf(m).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, s.getAction());
        assertEquals("package:com.aldavan.app", s.getDataString());
        Updater.install(m, new File(f.getParentFile(), "none.apk"));
        assertEquals("安装包不存在，请重新下载", toast());
    }
}
