package com.aldavan.app;

import static org.junit.Assert.*;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.aldavan.app.core.Store;
import com.aldavan.app.ui.PageActivity;

import org.junit.Test;

public class PageTest extends Base {
    private static int pageCalls() {
        int n = 0;
        synchronized (stub().calls) { for (java.util.Map<String, String> c : stub().calls) if ("page".equals(c.get("m"))) n++; }
        return n;
    }

    @Test public void cachesPagesRefreshesAndKeepsContentWhenReloadFails() {
        PageActivity a = page("tables");
        see(a, "怪物图鉴");
        assertTrue(Store.page("tables").contains("\"table\""));
        assertEquals(1, pageCalls());
        PageActivity b = page("tables");             // from memory, no request
        see(b, "怪物图鉴");
        assertEquals(1, pageCalls());
        PageActivity c = page("item", "id", "1002");  // with params: memory only
        see(c, "彩虹药水");
        assertEquals("", Store.page("item|id=1002"));

        SwipeRefreshLayout pull = all(a, SwipeRefreshLayout.class).get(0);
        assertTrue(pull.isEnabled());
        a.refresh();                                  // what pull-to-refresh calls
        until("a second page request", () -> pageCalls() == 3);
        stub().stop();
        a.refresh();
        until("the failed reload's toast", () -> "服务器拒绝连接".equals(toast()));
        assertNotNull(find(a, "怪物图鉴"));
    }

    @Test public void errorCardRetries() {
        PageActivity a = page("nosuch");
        see(a, "⚠️ 页面不存在");
        tap(a, "↻ 重试");
        until("the retry", () -> pageCalls() == 2 && "页面不存在".equals(toast()));
        assertNotNull(find(a, "⚠️ 页面不存在"));
    }
}
