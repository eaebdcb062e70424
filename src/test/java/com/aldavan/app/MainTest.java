/*
 * Tests the main screen's start-up: loading the configuration, dropping an outdated page cache,
 * tab colours, the update dialog, switching tabs, and following an intent that names a tab and a
 * news link. It also covers a launch straight to the news tab before any configuration is stored,
 * and a launch with the stub stopped, where only the home tab is shown.
 */
package com.aldavan.app;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Intent;

import com.aldavan.app.core.Store;
import com.aldavan.app.core.Theme;
import com.aldavan.app.ui.MainActivity;
import com.aldavan.app.ui.PageActivity;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MainTest extends Base {
    @Test public void loadsConfigShowsTabsSwitchesAndFollowsNotifications() throws Exception {
        // A cached home page is stored before launch so the test can tell whether it survives the
        // configuration load.
        Store.setPage("home", "{\"blocks\":[{\"type\":\"text\",\"text\":\"旧缓存\"}]}");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity m = c.get();
        see(m, "星海资料站");                        // the old cache was dropped for cache_ver 3
        assertEquals(3, Store.cacheVer());
        assertEquals(4, new JSONObject(Store.cfg()).getJSONArray("tabs").length());
        assertEquals(0xFF3F7BF6, Theme.primary);
        // The selected tab is drawn in Theme.primary and the others in Theme.textMute.
        assertEquals(Theme.primary, see(m, "首页").getCurrentTextColor());
        assertEquals(Theme.textMute, find(m, "公告").getCurrentTextColor());
        Dialog update = dialog();                    // the automatic update check
        assertNotNull(update);
        assertNotNull(see(root(update), "发现新版本 v1.0.36"));
        update.dismiss();

        tap(m, "我的");
        see(m, "还没登录");
        assertNull(find(m, "彩虹岛玩家的资料库与论坛"));

        // Takes any intent already queued so the next call returns the one caused by the new
        // intent.
        started();
        c.newIntent(new Intent(app(), MainActivity.class).putExtra("tab", "news").putExtra("newsLk", "/app/news/105.html"));
        see(m, "冬季庆典活动开启");
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The relative newsLk is joined to the server root, which is the API URL without
        // /app/api.php.
        assertEquals(stub().api().replace("/app/api.php", "") + "/app/news/105.html", view.getDataString());

        // An unknown tab name leaves the current tab shown.
        m.switchTab("nosuch");
        assertNotNull(find(m, "冬季庆典活动开启"));
        m.pushPage("item", Collections.singletonMap("id", "1002"));
        Intent sub = started();
        assertEquals(PageActivity.class.getName(), sub.getComponent().getClassName());
        assertEquals("item", sub.getStringExtra("page"));
    }

    @Test public void aNotificationsTabWaitsForTheFirstConfiguration() {
        // Store.cfg is empty on a fresh start, so the news tab is asked for before any
        // configuration exists.
        assertEquals("", Store.cfg());
        MainActivity m = Robolectric.buildActivity(MainActivity.class, new Intent(app(), MainActivity.class).putExtra("tab", "news")).setup().get();
        see(m, "冬季庆典活动开启");
        assertEquals(Theme.primary, find(m, "公告").getCurrentTextColor());
    }

    @Test public void withoutConfigShowsHomeAlone() {
        stub().stop();
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no server, the home tab shows a warning and no other tabs are added.
        see(m, "⚠️");
        assertEquals("", Store.cfg());
        assertNotNull(find(m, "首页"));
        assertNull(find(m, "论坛"));
    }
}
