/*
 * Exercises list blocks: forum paging whose failed load-more is retried for the same page,
 * empty-result and unknown-source texts, and news rows that open absolute or server-relative
 * links. Store.setApi points the app at an unreachable address to force the failure and is
 * restored so the retry reaches the stub again.
 */
package com.aldavan.app;

import static org.junit.Assert.*;

import android.content.Intent;

import com.aldavan.app.core.Store;
import com.aldavan.app.ui.MainActivity;
import com.aldavan.app.ui.PageActivity;
import com.aldavan.app.ui.PageView;

import org.json.JSONObject;
import org.junit.Test;

public class ListTest extends Base {
    @Test public void forumListPagesWithLoadMore() {
        MainActivity m = main();
        tap(m, "论坛");
        see(m, "三转职业选择心得");
        assertNull(find(m, "周末世界BOSS组队"));
        String api = Store.api();
        // Port 1 on localhost has no server, so the next request fails to connect.
        Store.setApi("http://127.0.0.1:1/app/api.php");          // page 2 fails
        tap(m, "↻ 加载更多");
        until("the failure's toast", () -> toast() != null);
        Store.setApi(api);
        tap(m, "↻ 加载更多");                                    // back, for the same page
        see(m, "周末世界BOSS组队");
        boolean page2 = false;
        // The stub's call list is iterated under its own lock, so no other thread that also locks
        // it can add a call mid-loop.
        synchronized (stub().calls) {
            for (java.util.Map<String, String> c : stub().calls)
                page2 |= "forum.list".equals(c.get("m")) && "2".equals(c.get("page")) && "2".equals(c.get("limit"));
        }
        assertTrue(page2);
        assertNotNull(find(m, "【置顶】论坛版规与发帖须知"));
        // Once the last page is in, the load-more row is gone.
        assertNull(find(m, "↻ 加载更多"));
        tap(m, "周末世界BOSS组队");
        assertEquals("3", ((java.util.HashMap<?, ?>) started().getSerializableExtra("params")).get("tid"));
    }

    @Test public void emptyAndErrorTexts() throws Exception {
        PageActivity a = page("search", "kw", "不存在的东西");
        see(a, "没有找到道具");
        assertEquals("不存在的东西", stub().last("item.list").get("kw"));
        // A PageView built directly, with a list block whose src the app does not handle, draws an
        // error naming that source in place of the list.
        PageView pv = new PageView(a, "x", null);
        pv.render(new JSONObject("{\"blocks\":[{\"type\":\"list\",\"src\":\"forum.hot\"}]}"));
        see(pv.view(), "未知接口：forum.hot");
    }

    @Test public void newsListOpensAnnouncementLinks() {
        MainActivity m = main();
        tap(m, "公告");
        see(m, "新职业「星术师」上线");
        assertNotNull(find(m, "12月17日停机维护公告"));
        assertNotNull(find(m, "活动"));
        tap(m, "新职业「星术师」上线");
        Intent i = started();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        // An absolute link is opened unchanged with ACTION_VIEW.
        assertEquals("https://news.example/103", i.getDataString());
        tap(m, "冬季庆典活动开启");
        // A relative link is resolved against the server the stub serves, here the API URL's
        // folder plus news/104.html.
        assertEquals(stub().api().replace("api.php", "news/104.html"), started().getDataString());
    }
}
