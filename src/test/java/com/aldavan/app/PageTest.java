/*
 * Checks page caching and reloads: a page without params is stored in Store and served from memory
 * on a second open, a page with params is kept in memory only, a refresh requests again, and a
 * failed refresh keeps the drawn content. An error card's retry requests the page again and keeps
 * the card when it fails once more.
 */
package com.aldavan.app;

import static org.junit.Assert.*;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.aldavan.app.core.Store;
import com.aldavan.app.ui.PageActivity;

import org.junit.Test;

public class PageTest extends Base {
    @Test public void cachesPagesRefreshesAndKeepsContentWhenReloadFails() {
        PageActivity a = page("tables");
        see(a, "怪物图鉴");
        assertTrue(Store.page("tables").contains("\"table\""));
        // One page request so far, for the tables page.
        assertEquals(1, calls("page"));
        PageActivity b = page("tables");             // from memory, no request
        see(b, "怪物图鉴");
        assertEquals(1, calls("page"));
        PageActivity c = page("item", "id", "1002");  // with params: memory only
        see(c, "彩虹药水");
        // Pages with params are not written to Store; the key combines the name and params as
        // item|id=1002.
        assertEquals("", Store.page("item|id=1002"));

        SwipeRefreshLayout pull = all(a, SwipeRefreshLayout.class).get(0);
        assertTrue(pull.isEnabled());
        a.refresh();                                  // what pull-to-refresh calls
        // The page count of 3 is the tables page, the item page and this refresh.
        until("the page drawn again", () -> calls("page") == 3 && calls("tbl") == 3);
        see(a, "怪物图鉴");
        stub().stop();
        a.refresh();
        until("the failed reload's toast", () -> toast() != null);
        // After a failed reload the old content stays on screen and only a toast reports the
        // error.
        assertNotNull(find(a, "怪物图鉴"));
    }

    @Test public void errorCardRetries() {
        PageActivity a = page("nosuch");
        see(a, "⚠️ 页面不存在");
        tap(a, "↻ 重试");
        // The second page request comes from the retry, and the server's message is shown as a
        // toast.
        until("the retry", () -> calls("page") == 2 && "页面不存在".equals(toast()));
        assertNotNull(find(a, "⚠️ 页面不存在"));
    }
}
