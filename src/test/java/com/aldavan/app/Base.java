package com.aldavan.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import com.aldavan.app.core.Api;
import com.aldavan.app.core.Store;
import com.aldavan.app.ui.MainActivity;
import com.aldavan.app.ui.PageActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.ApiStub;
import stub.StubbedApp;

/** Helpers: the stand-in of this test, waiting for its answers, finding and tapping views. */
@RunWith(RobolectricTestRunner.class)
public abstract class Base {
    /** Lets the replies still on their way come back inside this test, not the next one. */
    @After public void quiesce() throws Exception {
        for (int i = 0; i < 10; i++) { idle(); Thread.sleep(10); }
        stub().stop();
        for (int i = 0; i < 5; i++) { idle(); Thread.sleep(10); }
    }

    static ApiStub stub() { return StubbedApp.stub; }
    /** How many api.php calls of action m the stand-in has had. */
    static int calls(String m) {
        int n = 0;
        synchronized (stub().calls) { for (java.util.Map<String, String> c : stub().calls) if (m.equals(c.get("m"))) n++; }
        return n;
    }
    static Application app() { return RuntimeEnvironment.getApplication(); }
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Runs the main looper until cond holds, while the stand-in answers on its own threads. */
    static void until(String what, Callable<Boolean> cond) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (true) {
                idle();
                if (cond.call()) return;
                if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
                Thread.sleep(5);
            }
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    /** Waits until root shows a text containing s, and returns that view. */
    static TextView see(final View root, final String s) {
        until("\"" + s + "\"", new Callable<Boolean>() { public Boolean call() { return find(root, s) != null; } });
        return find(root, s);
    }
    static TextView see(Activity a, String s) { return see(a.getWindow().getDecorView(), s); }

    /** The visible TextView whose text is s, else the first one whose text holds s. */
    static TextView find(View v, String s) {
        TextView t = find(v, s, true);
        return t != null ? t : find(v, s, false);
    }
    private static TextView find(View v, String s, boolean exact) {
        if (v == null || v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView) {
            String x = ((TextView) v).getText().toString();
            if (exact ? x.equals(s) : x.contains(s)) return (TextView) v;
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), s, exact);
            if (t != null) return t;
        }
        return null;
    }
    static TextView find(Activity a, String s) { return find(a.getWindow().getDecorView(), s); }

    static <T extends View> List<T> all(View v, Class<T> type, List<T> out) {
        if (v.getVisibility() != View.VISIBLE) return out;
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), type, out);
        return out;
    }
    static <T extends View> List<T> all(Activity a, Class<T> type) { return all(a.getWindow().getDecorView(), type, new ArrayList<T>()); }

    /** Taps the view, or the nearest parent that takes taps, as a finger would. */
    static void tap(View v) {
        View t = v;
        while (!t.hasOnClickListeners()) {
            ViewParent p = t.getParent();
            if (!(p instanceof View)) fail("nothing takes a tap on " + v);
            t = (View) p;
        }
        t.performClick();
        idle();
    }
    static void tap(Activity a, String s) { tap(see(a, s)); }

    static String toast() { idle(); return ShadowToast.getTextOfLatestToast(); }
    static Dialog dialog() { idle(); return ShadowDialog.getLatestDialog(); }
    static View root(Dialog d) { return d.getWindow().getDecorView(); }
    static List<android.widget.EditText> edits(Dialog d) { return all(root(d), android.widget.EditText.class, new ArrayList<android.widget.EditText>()); }
    /** Taps the dialog's positive button (save, post, insert). */
    static void positive(Dialog d) { ((android.app.AlertDialog) d).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick(); idle(); }

    /** The main screen, once the site configuration has given it its tabs. */
    static MainActivity main() {
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        see(m, "我的");
        return m;
    }

    static PageActivity page(String id, String... kv) {
        HashMap<String, String> m = new HashMap<String, String>();
        for (int i = 0; i + 1 < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        Intent i = new Intent(app(), PageActivity.class).putExtra("page", id).putExtra("params", m);
        return Robolectric.buildActivity(PageActivity.class, i).setup().get();
    }

    static Intent started() { idle(); return shadowOf(app()).getNextStartedActivity(); }

    /** Logs in through api.php as the app's login does, and stores the user. */
    static void login(String user, String pass) throws Exception {
        JSONObject r = Api.json("login", Api.hash("username", user, "password", pass), true);
        Store.setUser(r.getInt("uid"), r.getString("token"), r.getString("nickname"), r.getString("avatar"),
                r.getString("signature"), r.getInt("exp"), r.getString("level_name"));
    }
}
