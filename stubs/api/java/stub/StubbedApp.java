/*
 * The host's part for the tests and the start command, not the app's: a fresh process whose api
 * setting already points at a new api.php stand-in on 127.0.0.1, then the App class starts as
 * usual. robolectric.properties names it.
 */
package stub;

import com.aldavan.app.App;
import com.aldavan.app.core.Store;
import com.aldavan.app.ui.PageView;

import java.io.File;

public class StubbedApp extends App {
    /** The api.php stand-in of the running test. */
    public static ApiStub stub;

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
