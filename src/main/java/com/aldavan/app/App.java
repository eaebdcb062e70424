/*
 * Installs crash capture as early as possible, then initializes the core components in a fixed
 * order and marks each finished step with Crash.step, so a failed start shows the last step
 * reached. sInst is set in both callbacks and returned by get(). An exception in any component
 * skips the remaining calls in that block but does not stop the Application. JPush setup has its
 * own catch, so its failure still lets the final A8 marker run.
 */
package com.aldavan.app;

import android.app.Application;
import android.content.Context;

import cn.jpush.android.api.JPushInterface;

import com.aldavan.app.core.Api;
import com.aldavan.app.core.Crash;
import com.aldavan.app.core.Img;
import com.aldavan.app.core.NewsPush;
import com.aldavan.app.core.Remind;
import com.aldavan.app.core.Store;
import com.aldavan.app.core.Theme;

/**
 * 应用入口：初始化各组件，并用 Crash.step 打点记录启动进度。
 */
public class App extends Application {
    /**
     * Static instance reference; it stays null until attachBaseContext runs, so get() called
     * earlier returns null.
     */
    private static App sInst;
    public static App get() { return sInst; }

    // attachBaseContext 是 Application 最早被调用的回调（比 onCreate 还早）
    @Override
    protected void attachBaseContext(Context base) {
        try { super.attachBaseContext(base); } catch (Throwable t) {}
        sInst = this;
        // 尽早安装崩溃捕获（比 onCreate 早）
        try { Crash.install(this); } catch (Throwable t) {}
        Crash.step("A1 attachBaseContext 完成（已装崩溃捕获）");
    }

    @Override
    public void onCreate() {
        Crash.step("A2 onCreate 开始");
        try { super.onCreate(); } catch (Throwable t) { Crash.step("A2x super.onCreate 异常：" + t); Crash.saveAndGet(t); }
        Crash.step("A3 super.onCreate 完成");
        sInst = this;
        // 再次确保崩溃捕获装好
        try { Crash.install(this); } catch (Throwable t) {}

        // 组件初始化包在 try-catch 里：挂了不拖死整个 App 启动。
        // 每一步都打点，出问题时能看出最后完成的是哪一步。
        try {
            // Store comes before Api because each request reads the login token, uid and endpoint
            // address from Store.
            Store.init(this);
            Crash.step("A4 Store.init 完成");
            Theme.init();
            Crash.step("A5 Theme.init 完成");
            Api.init(this);
            Crash.step("A6 Api.init 完成");
            Img.init(this);
            Crash.step("A7 Img.init 完成");
            // The same channel-then-schedule calls run again in BootReceiver, without the
            // immediate NewsPush poll.
            Remind.ensureChannel(this);
            Remind.rescheduleAll(this);
            Crash.step("A7r Remind 恢复完成");
            NewsPush.ensureChannel(this);
            NewsPush.schedule(this);
            NewsPush.poll(this);   // 进程起来就扫一次
            Crash.step("A7n NewsPush 恢复完成");
            /** 极光推送SDK初始化 */
            try {
                // SDK debug logging follows the build type, and DEBUG is false in this build.
                JPushInterface.setDebugMode(BuildConfig.DEBUG);
                JPushInterface.init(this);
                Crash.step("A7j JPush init 完成");
            } catch (Throwable t) { Crash.step("A7jx JPush init 异常：" + t); }
        } catch (Throwable t) {
            Crash.step("A7x 初始化异常：" + t);
            Crash.saveAndGet(t);
        }
        Crash.step("A8 Application 初始化全部完成");
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Img.clearMemory();
    }
}
