/*
 * Checks the core rules the screens rely on: how Api builds requests and reads noisy replies, how
 * Store resolves addresses, colour and size parsing in Theme and Ui, PageView's substitution and
 * reply cache, and Remind's time arithmetic. Most tests call static helpers and compare results
 * directly. The Api and PageView tests also read the last request the test server recorded for an
 * action. Login state set in one step carries into the requests of the next, so step order inside
 * a test matters.
 */
package com.aldavan.app;

import static org.junit.Assert.*;

import android.graphics.drawable.RippleDrawable;
import android.view.View;

import com.aldavan.app.core.Api;
import com.aldavan.app.core.Remind;
import com.aldavan.app.core.Store;
import com.aldavan.app.core.Theme;
import com.aldavan.app.core.Ui;
import com.aldavan.app.ui.PageActivity;
import com.aldavan.app.ui.PageView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class RulesTest extends Base {
    @Test public void apiSendsLoginOnlyWhenLoggedInStripsPlaceholdersAndNoise() throws Exception {
        // Logged out, the $user.name placeholder is removed from the keyword while $100 is kept as
        // text, and no token is sent.
        Api.json("tbl", Api.hash("t", "mobs", "kw", "$user.name狼$100"), false);
        Map<String, String> p = stub().last("tbl");
        assertEquals("狼$100", p.get("kw"));
        assertEquals("36", p.get("vc"));
        assertFalse(p.containsKey("token"));
        login("mimi", "mimi1234");
        // A byte-order mark and a PHP warning come before the JSON; the reply must still parse.
        stub().noise = "\uFEFFWarning: Undefined index in api.php on line 3\n";
        JSONObject me = Api.json("me", null, true);
        assertEquals("咪咪", me.getJSONObject("user").getString("nickname"));
        assertEquals(Store.token(), stub().last("me").get("token"));
        assertEquals(String.valueOf(Store.uid()), stub().last("me").get("uid"));
        Store.setUser(0, "x", "", null, null, 0, null);          // a token without a uid is logged out
        Api.json("news.latest", null, false);
        assertFalse(stub().last("news.latest").containsKey("token"));
    }

    @Test public void storeMakesUrlsAbsolute() {
        // The host is the scheme, address and port of the API address, without its path or query.
        Store.setApi("http://127.0.0.1:8080/app/api.php?x=1");
        assertEquals("http://127.0.0.1:8080", Store.host());
        assertEquals("http://127.0.0.1:8080/a.png", Store.abs("/a.png"));
        // Relative paths, with or without a leading slash and padded with spaces, are joined to
        // that host; protocol-relative ones gain https, and full URLs pass through unchanged.
        assertEquals("http://127.0.0.1:8080/a.png", Store.abs(" a.png "));
        assertEquals("https://cdn.example/a.png", Store.abs("//cdn.example/a.png"));
        assertEquals("http://other.example/a", Store.abs("http://other.example/a"));
        assertEquals("", Store.abs(null));
        Store.setApi("   ");
        assertEquals(Store.DEFAULT_API, Store.api());
    }

    @Test public void themeColoursAndNumbers() {
        assertEquals(0xFFFF00AA, Theme.c("f0a", 1));
        assertEquals(0x80FF0000, Theme.c("#80FF0000", 1));
        assertEquals(7, Theme.c("red", 7));
        assertEquals(7, Theme.c(" ", 7));
        // onBg picks white over a saturated blue, and over a near-white grey picks a colour that
        // Ui.isDark accepts as dark.
        assertEquals(0xFFFFFFFF, Theme.onBg(0xFF3F7BF6));
        int dark = Theme.onBg(0xFFEEEEEE);
        assertTrue(Ui.isDark(dark));
        assertEquals(0x80123456, Theme.alpha(0xFF123456, 0.5f));
        // pxi reads an optional sign and leading digits and ignores a px suffix; text starting
        // with letters, a sign with no digits, null, or a number past int range like 99999999999
        // gives the fallback.
        assertEquals(12, Ui.pxi("12px", 0));
        assertEquals(-5, Ui.pxi("-5", 0));
        assertEquals(7, Ui.pxi("+7", 0));
        assertEquals(3, Ui.pxi("px12", 3));
        assertEquals(3, Ui.pxi("-px", 3));
        assertEquals(3, Ui.pxi("99999999999", 3));
        assertEquals(3, Ui.pxi(null, 3));
        View plain = new View(app());
        Ui.ripple(plain);                                         // no background: a mask bounds the ripple
        assertNotNull(((RippleDrawable) plain.getBackground()).findDrawableByLayerId(android.R.id.mask));
    }

    @Test public void navigationIconsFollowTheNavigationBarColour() {
        android.app.Activity a = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
        View d = a.getWindow().getDecorView();
        // Theme.navBg is static shared state, so its value is saved here and put back for the
        // second half.
        int nav = Theme.navBg;
        Theme.navBg = 0xFF1E2A44;                                 // dark bar under a light status bar
        Theme.statusBar(a, 0xFFFFFFFF, true);
        // The light-navigation flag follows navBg alone: it stays clear for the dark bar even
        // though the status colour is white.
        assertEquals(0, d.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        Theme.navBg = nav;                                        // white bar under a dark status bar
        Theme.statusBar(a, 0xFF1E2A44, false);
        assertNotEquals(0, d.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        assertEquals(0, d.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    @Test public void substitutionAndTheCacheKey() throws Exception {
        PageActivity a = page("item", "id", "1002", "from", "home");
        see(a, "彩虹药水");
        PageView pv = new PageView(a, "item", new HashMap<String, String>(Api.hash("id", "1002", "from", "home")));
        JSONObject row = new JSONObject().put("name", "剑").put("lv", 30);
        // Row fields and route parameters are replaced, $1 stays as written, and the unknown
        // $missing.field becomes empty, leaving the trailing space.
        assertEquals("剑 Lv30 1002 v$1 ", pv.subst("$name Lv$lv $route.id v$1 $missing.field", row));
        assertEquals("1002", pv.mapFrom(new JSONObject().put("id", "$route.id"), null).get("id"));
        Map<String, String> first = stub().last("page");
        Map<String, String> swapped = new java.util.LinkedHashMap<String, String>();
        swapped.put("from", "home");
        swapped.put("id", "1002");
        // assertSame below proves no new page request was made: the same parameters in another
        // insertion order give the same cache key.
        new PageView(a, "item", swapped).load(false);           // the same key: from memory
        idle();
        assertSame(first, stub().last("page"));
        new PageView(a, "item", new HashMap<String, String>(Api.hash("id", "1001"))).load(false);
        until("another page", () -> "1001".equals(stub().last("page").get("id")));
    }

    @Test public void reminderTimes() throws Exception {
        long now = System.currentTimeMillis();
        Calendar c = Calendar.getInstance();
        Remind.Item daily = new Remind.Item();
        daily.hour = c.get(Calendar.HOUR_OF_DAY);
        daily.minute = c.get(Calendar.MINUTE);
        long t = Remind.nextTarget(daily, now);                    // this minute has begun: tomorrow
        assertTrue(t > now && t <= now + 86400000L);
        assertEquals(daily.minute, minuteOf(t));

        Remind.Item weekly = new Remind.Item();
        weekly.repeat = "weekly";
        // Calendar counts Sunday as 1; the formula maps Sunday 1 to 7 and Monday 2 to 1, giving
        // today in Monday-first numbering.
        weekly.wd = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;    // today, Monday = 1
        weekly.hour = daily.hour; weekly.minute = daily.minute;
        long w = Remind.nextTarget(weekly, now);
        // Today's minute has already begun, so the next weekly target is six to seven days away.
        assertTrue(w > now + 6 * 86400000L && w <= now + 7 * 86400000L);
        weekly.wd = weekly.wd % 7 + 1;                            // tomorrow
        assertTrue(Remind.nextTarget(weekly, now) < now + 86400000L + 60000L);
        assertEquals("每周" + Remind.wdName(weekly.wd) + " " + String.format("%02d:%02d", daily.hour, daily.minute), weekly.whenText());

        Remind.Item once = new Remind.Item();
        once.repeat = "once";
        once.date = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(now - 86400000L);
        assertEquals(-1, Remind.nextTarget(once, now));
        assertEquals("已过期", Remind.untilText(once));
        once.date = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(now + 3 * 86400000L);
        once.advance = 0;
        // Three days ahead, the countdown shows 2 or 3 whole days depending on the current hour.
        assertTrue(Remind.untilText(once).matches("[23]天\\d+小时后"));

        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.MINUTE, 5);
        Remind.Item near = new Remind.Item();
        near.hour = soon.get(Calendar.HOUR_OF_DAY);
        near.minute = soon.get(Calendar.MINUTE);
        near.advance = 10;                                        // the advance window has begun
        long at = Remind.triggerAt(near);
        // The target is five minutes away with a ten-minute lead, so the window is open: triggerAt
        // falls within the next five seconds and the countdown reads as immediate.
        assertTrue(at - System.currentTimeMillis() <= 5000L && at - System.currentTimeMillis() > 0);
        assertTrue(Remind.untilText(near).matches("马上|0分钟后"));
    }

    private static int minuteOf(long t) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(t);
        return c.get(Calendar.MINUTE);
    }
}
