/*
 * Checks start-up: the application object runs its initialisation steps, logged under the ALDAVAN
 * tag, and the splash screen opens MainActivity and finishes. Time moves only by idling the main
 * looper by fixed amounts, which pins the splash delay between 1600 and 1700 ms.
 */
package com.aldavan.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.aldavan.app.core.IconRes;
import com.aldavan.app.ui.MainActivity;
import com.aldavan.app.ui.SplashActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class StartTest extends Base {
    @Test public void appStartsAndSplashOpensMainAfterHold() {
        assertTrue(app() instanceof App);
        List<String> steps = new ArrayList<String>();
        // The log messages name each init step; the last one must be the step that reports
        // completion.
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("ALDAVAN")) steps.add(l.msg);
        assertTrue(steps.toString(), steps.contains("STEP A7j JPush init 完成"));
        assertEquals("STEP A8 Application 初始化全部完成", steps.get(steps.size() - 1));
        assertNotNull(app().getDrawable(IconRes.res("home")));

        SplashActivity s = Robolectric.buildActivity(SplashActivity.class).setup().get();
        see(s, "彩虹岛玩家论坛");
        shadowOf(Looper.getMainLooper()).idleFor(1600, TimeUnit.MILLISECONDS);
        // Nothing starts at 1600 ms; 100 ms more must start MainActivity and finish the splash.
        assertNull(shadowOf(s).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(s).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(s.isFinishing());
    }

    @Test public void backOnSplashOpensMainOnce() {
        SplashActivity s = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Back opens MainActivity at once, and two seconds later the pending timer must not open
        // it a second time.
        s.onBackPressed();
        assertNotNull(shadowOf(s).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertNull(shadowOf(s).getNextStartedActivity());
    }
}
