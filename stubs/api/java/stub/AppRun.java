/*
 * The start command's host part (README): the api.php stand-in, then under Robolectric the App
 * class and SplashActivity from the manifest through to MainActivity; prints the texts that each
 * tab of the main screen shows. Not a test: surefire runs it only when named with -Dtest=AppRun.
 */
package stub;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldavan.app.ui.MainActivity;
import com.aldavan.app.ui.SplashActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppRun {
    @Test
    public void run() throws Exception {
        System.out.println("api.php stand-in: " + StubbedApp.stub.api());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        System.out.println("== 开屏 ==");
        print(splash.getWindow().getDecorView(), "  ");
        shadowOf(Looper.getMainLooper()).idleFor(1700, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, next).setup();
        MainActivity main = c.get();
        settle();
        String[] tabs = {"home", "news", "forum", "me"};
        for (String t : tabs) {
            main.switchTab(t);
            settle();
            System.out.println("== 主界面 tab " + t + " ==");
            print(main.getWindow().getDecorView(), "  ");
        }
    }

    /** Lets the api calls come back: runs the main looper while the stand-in answers. */
    private static void settle() throws Exception {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    private static void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence s = ((TextView) v).getText();
            CharSequence h = ((TextView) v).getHint();
            if (s.length() > 0) System.out.println(indent + s.toString().replace("\n", " / "));
            else if (h != null) System.out.println(indent + "[" + h + "]");
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), indent);
        }
    }
}
