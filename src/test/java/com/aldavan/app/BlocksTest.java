package com.aldavan.app;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.aldavan.app.core.Store;
import com.aldavan.app.ui.MainActivity;
import com.aldavan.app.ui.PageActivity;

import java.util.HashMap;

import org.junit.Test;

public class BlocksTest extends Base {
    @Test public void homeDrawsPlainBlocksAndRunsTheirActions() {
        MainActivity m = main();
        see(m, "✅ 每日签到");
        dialog().dismiss();                                   // the update offer
        for (String s : new String[]{"彩虹岛玩家的资料库与论坛", "12月17日 8:00~10:00 停机维护", "热门帖子",
                "· 每天签到领经验", "资料来自玩家整理，仅供参考。", "🎁"}) assertNotNull(s, find(m, s));
        int icons = 0;
        for (ImageView iv : all(m, ImageView.class)) if (iv.getDrawable() != null && iv.getColorFilter() != null) icons++;
        assertTrue(icons >= 6 + 4);                           // grid's built-in icons and the tab bar's
        ViewGroup first = (ViewGroup) find(m, "道具").getParent().getParent(), second = (ViewGroup) find(m, "世界BOSS").getParent().getParent();
        assertNotSame(first, second);                         // rows break on the raw index, the null items included
        assertEquals(3, first.getChildCount());
        assertEquals(3, second.getChildCount());

        tap(m, "兑换码");
        assertEquals("兑换码活动未开始", toast());
        tap(m, "官网");
        Intent url = started();
        assertEquals(Intent.ACTION_VIEW, url.getAction());
        assertEquals(stub().api().replace("api.php", "index.html"), url.getDataString());
        tap(m, "道具");
        Intent push = started();
        assertEquals(PageActivity.class.getName(), push.getComponent().getClassName());
        assertEquals("search", push.getStringExtra("page"));
        tap(m, "12月17日 8:00~10:00 停机维护");                   // notice → tab news
        see(m, "冬季庆典活动开启");
        tap(m, "首页");
        tap(m, "更多 ›");                                       // section more → tab forum
        see(m, "✍️ 发新帖");
    }

    @Test public void rowActionsGetTheRowsDataAndRouteParams() {
        MainActivity m = main();
        tap(m, "三转职业选择心得");
        Intent t = started();
        assertEquals("thread", t.getStringExtra("page"));
        assertEquals("2", ((HashMap<?, ?>) t.getSerializableExtra("params")).get("tid"));
        PageActivity item = page("item", "id", "1002");
        see(item, "彩虹药水");
        assertEquals("1002", stub().last("item.detail").get("id"));
    }

    @Test public void apiActionConfirmsCallsToastsAndRefreshes() throws Exception {
        login("mimi", "mimi1234");
        MainActivity m = main();
        tap(m, "我的");
        see(m, "经验 60");
        tap(m, "✅ 签到");                                       // no confirm, its own toast
        until("the check-in", () -> "签到成功".equals(toast()));
        see(m, "经验 70");
        tap(m, "首页");
        tap(m, "✅ 每日签到");                                   // confirm first
        Dialog d = dialog();
        see(root(d), "签到领取 10 点经验？");
        positive(d);
        until("the second check-in", () -> "今天已经签到过了".equals(toast()));
    }

    @Test public void loginNotifyAndComposeActions() throws Exception {
        login("mimi", "mimi1234");
        MainActivity m = main();
        tap(m, "我的");
        tap(m, "去开启通知");
        Intent s = started();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, s.getAction());
        assertEquals("com.aldavan.app", s.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        tap(m, "重新登录");
        assertFalse(Store.isLogin());
        assertEquals("login", started().getStringExtra("page"));
        tap(m, "论坛");
        tap(m, "✍️ 发新帖");
        assertNotNull(see(root(dialog()), "✍️ 发表新帖"));
    }

    @Test public void searchBarPushesOrReloadsInPlace() {
        MainActivity m = main();
        see(m, "热门帖子");
        EditText kw = all(m, EditText.class).get(0);
        kw.setText("长剑");
        tap(m, "🔍 搜索");
        Intent i = started();
        assertEquals("search", i.getStringExtra("page"));
        assertEquals("长剑", ((HashMap<?, ?>) i.getSerializableExtra("params")).get("kw"));

        PageActivity a = page("search");
        see(a, "彩虹药水");
        EditText box = all(a, EditText.class).get(0);
        box.setText("狼牙");
        tap(a, "🔍 搜索");
        until("the search", () -> find(a, "彩虹药水") == null && find(a, "冰晶狼牙") != null);
        assertEquals("狼牙", stub().last("item.list").get("kw"));
    }
}
