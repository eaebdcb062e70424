/*
 * Covers push registration and opened-push handling through JPushReceiver, and the crash path from
 * the default uncaught-exception handler to ErrorActivity. Each handled event turns into a started
 * MainActivity or ErrorActivity intent that the tests inspect through started. It also reads the
 * start log written while the app initialised.
 */
package com.aldavan.app;

import static org.junit.Assert.*;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import com.aldavan.app.core.Crash;
import com.aldavan.app.core.JPushReceiver;
import com.aldavan.app.ui.ErrorActivity;
import com.aldavan.app.ui.MainActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;

import stub.StubbedApp;

public class PushCrashTest extends Base {
    @Test public void registrationIdIsSentAndAnOpenedPushOpensItsTab() {
        Intent sdk = new Intent("cn.jpush.android.intent.RECEIVE_MESSAGE").setPackage(app().getPackageName()).addCategory(app().getPackageName());
        // The push SDK's receive action, sent to this package, resolves to JPushReceiver.
        assertEquals(JPushReceiver.class.getName(), app().getPackageManager().queryBroadcastReceivers(sdk, 0).get(0).activityInfo.name);
        String rid = app().getSharedPreferences("jpush", 0).getString("rid", "");
        // The registration id saved in the jpush preferences is 18 characters long and must reach
        // the server through push.register.
        assertEquals(18, rid.length());
        until("push.register", () -> stub().pushIds.contains(rid));
        started();
        // An opened push with JSON data becomes a MainActivity intent carrying tab, newsId and
        // newsLk as extras; FLAG_ACTIVITY_SINGLE_TOP lets a running main screen take it as a new
        // intent.
        app().sendBroadcast(new Intent(sdk)
                .putExtra("kind", "opened").putExtra("data", "{\"tab\":\"news\",\"newsId\":\"n104\",\"newsLk\":\"/app/news/104.html\"}"));
        Intent i = started();
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("news", i.getStringExtra("tab"));
        assertEquals("n104", i.getStringExtra("newsId"));
        assertEquals("/app/news/104.html", i.getStringExtra("newsLk"));
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);

        app().sendBroadcast(new Intent(sdk)
                .putExtra("kind", "opened").putExtra("data", "not json"));
        Intent plain = started();
        assertEquals(MainActivity.class.getName(), plain.getComponent().getClassName());
        assertNull(plain.getStringExtra("tab"));
    }

    @Test public void crashIsSavedShownCopiedAndClearedOnClose() throws Exception {
        // The start log in the external files dir records each init step as it completes.
        String log = new String(Files.readAllBytes(new File(app().getExternalFilesDir(null), "start.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(log.contains("A4 Store.init 完成"));
        assertTrue(log.contains("A8 Application 初始化全部完成"));

        IllegalStateException boom = new IllegalStateException("炸了");
        // Calls the installed default handler directly, as an uncaught exception on this thread
        // would.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
        assertSame(boom, StubbedApp.uncaught);                     // then handed to the platform's handler
        assertTrue(Crash.last().contains("java.lang.IllegalStateException: 炸了"));
        Intent i = started();
        assertEquals(ErrorActivity.class.getName(), i.getComponent().getClassName());
        // The crash text saved by Crash is passed to ErrorActivity as the crash extra.
        assertEquals(Crash.last(), i.getStringExtra("crash"));

        ErrorActivity e = Robolectric.buildActivity(ErrorActivity.class, i).setup().get();
        see(e, "⚠ 应用出错了");
        assertNotNull(find(e, "炸了"));
        tap(e, "复制错误信息");
        ClipboardManager cb = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(Crash.last(), cb.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已复制，粘贴发给站长即可", toast());
        tap(e, "关闭");
        assertTrue(e.isFinishing());
        // Closing the error page clears the saved crash.
        assertEquals("", Crash.last());

        // Started with no crash extra, the page shows a placeholder instead.
        ErrorActivity empty = Robolectric.buildActivity(ErrorActivity.class).setup().get();
        assertNotNull(find(empty, "(没有捕获到错误信息)"));
    }
}
