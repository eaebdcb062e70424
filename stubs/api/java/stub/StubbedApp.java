/*
 * The host's part for the tests and the start command, not the app's: each test is a fresh
 * process (Robolectric keeps the app's static state between tests, so the crash handler and the
 * page cache of the last test are dropped, and the platform's default crash handler is in place)
 * whose api setting already points at a new api.php stand-in on 127.0.0.1; then the App class
 * starts as usual. robolectric.properties names it.
 */
package stub;

import com.aldavan.app.App;
import com.aldavan.app.core.Store;
import com.aldavan.app.ui.PageView;

import android.content.Context;

import com.aldavan.app.core.Crash;

import java.io.File;
import java.lang.reflect.Field;

public class StubbedApp extends App {
    /** The api.php stand-in of the running test. */
    public static ApiStub stub;
    /** What reached the platform's default handler, which on a phone ends the process. */
    public static Throwable uncaught;

    @Override
    protected void attachBaseContext(Context base) {
        uncaught = null;
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override public void uncaughtException(Thread t, Throwable e) { uncaught = e; }
        });
        try {
            Field installed = Crash.class.getDeclaredField("installed");
            Field ctx = Crash.class.getDeclaredField("ctx");
            installed.setAccessible(true);
            ctx.setAccessible(true);
            installed.set(null, false);
            ctx.set(null, null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        try {
            if (stub != null) stub.stop();
            stub = new ApiStub(new File("target/update.apk"));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        PageView.clearMem();
        Store.init(this);
        Store.setApi(stub.api());
        super.onCreate();
    }
}
