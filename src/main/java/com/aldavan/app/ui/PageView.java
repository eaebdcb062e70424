/*
 * Turns server page JSON into native Android views in a pull-to-refresh scrolling column and
 * carries out the actions tapped on them. load takes the page from an access-ordered in-memory
 * cache, from Store for pages with no route entries besides p, or from Api.get. render then clears
 * the column and passes each block object to buildBlock, which dispatches on its type string.
 * Block views route taps to doAction, which navigates, toasts, refreshes or calls the server
 * through the host and Api. The route map is shared state: subst fills $route placeholders from
 * it, the search bar writes to it, and the nested paged ListBlock reads it.
 */
package com.aldavan.app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.aldavan.app.core.Api;
import com.aldavan.app.core.IconRes;
import com.aldavan.app.core.NewsPush;
import com.aldavan.app.core.Store;
import com.aldavan.app.core.Theme;
import com.aldavan.app.core.Ui;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 服务端驱动的页面渲染器：把 page 接口返回的 JSON 渲染成原生控件。
 *
 * 页面缓存：加载成功后写入内存缓存；无路由参数的页面还会持久化到 Store。
 * 非强制加载时命中缓存就直接渲染缓存，不再请求。
 */
public class PageView {
    /** 内存页面缓存（按访问顺序淘汰，上限 80 条）*/
    private static final LinkedHashMap<String, String> MEM =
            new LinkedHashMap<String, String>(16, 0.75f, true) {
                // With access order on, get also moves a key to the newest end. Once an insert
                // makes the size 81, the least recently read or written page is dropped, so the
                // map never keeps more than 80.
                @Override protected boolean removeEldestEntry(Map.Entry<String, String> e) {
                    return size() > 80;
                }
            };
    /** 本视图成功渲染过任何内容；一旦 true，后续加载失败就不再清屏，只土司提示（防页面被刷没）*/
    private boolean renderedOnce = false;

    /**
     * Supplies the context, and receives the navigation, toast, login and refresh requests made by
     * actions and by the block classes.
     */
    private final PageHost host;
    private final Context ctx;
    private final String pageId;
    /** 页面路由参数，供 $route.xxx 替换 */
    private final Map<String, String> route;

    /**
     * Outermost view handed out by view(); the refresh layout fills it.
     */
    private final FrameLayout root;
    private final SwipeRefreshLayout refresh;
    /**
     * Column whose contents render and fail replace; every block view is appended here in block
     * order.
     */
    private final LinearLayout box;

    public PageView(PageHost host, String pageId, Map<String, String> route) {
        this.host = host;
        this.ctx = host.ctx();
        this.pageId = pageId;
        // A null route becomes an empty map; otherwise the caller's map is kept as given, not
        // copied. Later writes, such as a search submit, therefore change it in place and also
        // change cacheKey.
        this.route = route == null ? new HashMap<String, String>() : route;

        root = new FrameLayout(ctx);
        refresh = new SwipeRefreshLayout(ctx);
        // 滚动内容放到 ScrollView 里，外层包 SwipeRefreshLayout 支持下拉刷新
        ScrollView scroll = new ScrollView(ctx);
        // Makes the column at least as tall as the visible area even when the blocks are short.
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        box = Ui.col(ctx);
        int p = Ui.dpi(ctx, 12);
        // 两侧留白 12dp，顶部 8dp，底部留 30dp
        box.setPadding(p, Ui.dpi(ctx, 8), p, Ui.dpi(ctx, 30));
        scroll.addView(box, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        refresh.addView(scroll);
        root.addView(refresh, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        refresh.setColorSchemeColors(Theme.primary, Theme.accent, 0xFF4ADE80);
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            // A pull always forces a network fetch, bypassing both caches.
            @Override public void onRefresh() { load(true); }
        });
    }

    public View view() { return root; }
    public String pageId() { return pageId; }

    /** 页面缓存键：pageId + 路由参数（按键排序，排除页面 id 参数 p）*/
    private String cacheKey() {
        StringBuilder sb = new StringBuilder(pageId);
        // TreeMap sorts the keys, so the same parameters added in any order give the same key.
        java.util.TreeMap<String, String> sorted = new java.util.TreeMap<String, String>(route);
        // p repeats the page id, which already starts the key.
        sorted.remove("p");
        // Example: pageId "forum" with route {p: forum, tid: 9, fid: 2} gives "forum|fid=2|tid=9";
        // with only p present the key is just "forum", which load treats as the persisted case.
        for (Map.Entry<String, String> e : sorted.entrySet()) {
            sb.append('|').append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }

    /**
     * Drops only the in-memory entries; nothing here touches pages persisted through
     * Store.setPage.
     */
    public static synchronized void clearMem() { MEM.clear(); }

    /**
     * Synchronized because a get on an access-ordered map reorders it. On a miss, only home-keyed
     * pages fall back to Store; others get an empty string, which load reads as no cache. A Store
     * hit is returned without being put into MEM.
     */
    private static synchronized String memGet(String key, boolean isHome) {
        String v = MEM.get(key);
        return v != null ? v : (isHome ? Store.page(key) : "");
    }

    private static synchronized void memPut(String key, String json) {
        MEM.put(key, json);
    }

    /**
     * 加载页面：force=false 时有缓存就直接渲染缓存并返回；
     * force=true（下拉/点错误重试）直接拉新。拉新失败且已有内容 → 土司提示，绝不清屏。
     */
    public void load(boolean force) {
        final String ck = cacheKey();
        // The key equals the bare pageId only when the route has no entries besides p, so only
        // such pages are read from and written to Store.
        boolean isHome = ck.equals(pageId);
        // Without force, a cached string that parses and renders ends the call; a parse or render
        // exception falls through to a network fetch instead.
        if (!force) {
            String sc = memGet(ck, isHome);
            if (sc.length() > 0) {
                try {
                    render(new JSONObject(sc));
                    renderedOnce = true;
                    return;
                } catch (Throwable ignored) { }
            }
        }
        // The page id goes in first and the route entries after, so a route value under p
        // overrides pageId in the request while cacheKey ignores it.
        final Map<String, String> params = new HashMap<>();
        params.put("p", pageId);
        params.putAll(route);
        // The spinner shows for every network fetch and is cleared first in both ok and err.
        refresh.setRefreshing(true);
        Api.get("page", params, new Api.Cb() {
            @Override public void ok(JSONObject r) {
                refresh.setRefreshing(false);
                // A reply counts as success only when ok is exactly 1; otherwise its msg, or a
                // default text, goes to fail.
                if (r.optInt("ok") != 1) { fail(r.optString("msg", "页面加载失败")); return; }
                JSONObject page = r.optJSONObject("page");
                if (page == null) { fail("页面数据缺失"); return; }
                // Only a successful page is cached, under the key computed when load began.
                memPut(ck, page.toString());
                if (isHome) Store.setPage(pageId, page.toString());
                render(page);
            }
            @Override public void err(String msg) { refresh.setRefreshing(false); fail(msg); }
        });
    }

    /** 失败：从没渲染过才整页报错卡片（给重试按钮）；否则只土司，绝不清屏 */
    private void fail(String msg) {
        // The error card itself counts as content, so a failed retry from it only toasts and
        // leaves the card in place.
        if (renderedOnce || box.getChildCount() > 0) { host.toast(msg); return; }
        box.removeAllViews();
        LinearLayout c = Ui.card(ctx);
        c.setGravity(Gravity.CENTER);
        TextView err = Ui.tv(ctx, "⚠️ " + msg, 13.5f, Theme.textSoft, false);
        err.setGravity(Gravity.CENTER);
        c.addView(err);
        TextView retry = Ui.tv(ctx, "↻ 重试", 13.5f, 0xFFFFFFFF, true);
        retry.setGravity(Gravity.CENTER);
        retry.setBackground(Ui.round(Theme.primary, 999, ctx));
        retry.setPadding(Ui.dpi(ctx, 22), Ui.dpi(ctx, 10), Ui.dpi(ctx, 22), Ui.dpi(ctx, 10));
        LinearLayout.LayoutParams rlp = Ui.wwrap();
        rlp.topMargin = Ui.dpi(ctx, 14);
        c.addView(retry, rlp);
        retry.setOnClickListener(new View.OnClickListener() {
            // Forces a fetch; a later success replaces the card through render.
            @Override public void onClick(View v) { load(true); }
        });
        box.addView(c, Ui.wm());
    }

    public void render(JSONObject page) {
        // Clearing first means each render fully replaces the previous page or error card.
        // renderedOnce is set even for an empty page, so later failures only toast.
        box.removeAllViews();
        renderedOnce = true;
        JSONArray blocks = page.optJSONArray("blocks");
        // A missing or empty blocks array shows a placeholder line instead of an empty column.
        if (blocks == null || blocks.length() == 0) {
            TextView empty = Ui.tv(ctx, "这个页面还没有内容", 13f, Theme.textMute, false);
            empty.setGravity(Gravity.CENTER);
            box.addView(empty, Ui.wm());
            return;
        }
        for (int i = 0; i < blocks.length(); i++) {
            JSONObject b = blocks.optJSONObject(i);
            // Entries that are not objects are skipped without notice.
            if (b == null) continue;
            try {
                View v = buildBlock(b);
                if (v != null) box.addView(v);
            } catch (Throwable ignored) { /* 单个区块出问题不拖累整页 */ }
        }
    }

    // ------------------------------------------------------------------
    // 区块构建
    // ------------------------------------------------------------------

    private LinearLayout.LayoutParams blockLp(JSONObject b) {
        LinearLayout.LayoutParams lp = Ui.wm();
        lp.topMargin = Ui.dpi(ctx, b.optInt("gap", 10));
        return lp;
    }

    /**
     * Matches the type string exactly and case-sensitively. Each builder returns one view that
     * render appends; an unknown type returns null, and render adds nothing for it.
     */
    private View buildBlock(JSONObject b) {
        String type = b.optString("type");
        if ("banner".equals(type)) return banner(b);
        if ("grid".equals(type)) return grid(b);
        if ("section".equals(type)) return section(b);
        if ("text".equals(type)) return textBlock(b);
        if ("list".equals(type)) return listBlock(b);
        if ("newslist".equals(type)) return new NewsListBlock(host, this, b).view();
        if ("table".equals(type)) return new TableBlock(host, b).view();
        if ("searchbar".equals(type)) return searchBar(b);
        if ("spacer".equals(type)) return spacer(b);
        if ("profile".equals(type)) return new ProfileBlock(host, this).build(b);
        if ("login".equals(type)) return new LoginBlock(host, this).build(b);
        if ("thread".equals(type)) return new ThreadBlock(host, this).build(b);
        if ("kv".equals(type)) return new KvBlock(host, this).build(b);
        if ("poster".equals(type)) return poster(b);
        if ("notice".equals(type)) return notice(b);
        if ("button".equals(type)) return buttonBlock(b);
        if ("remind".equals(type)) return new RemindBlock(host, this).build(b);
        if ("notifycard".equals(type)) return new NotifyCardBlock(host, this).build(b);
        if ("switch".equals(type)) return new SwitchBlock(host, this).build(b);
        // 未知区块类型直接跳过
        return null;
    }

    /** 按钮区块：{primary,text,action} 整宽按钮 */
    private View buttonBlock(final JSONObject b) {
        // primary defaults to true, giving white text on the primary colour; false gives
        // primary-coloured text on the chip colour. A missing action still installs a click
        // handler, which does nothing because doAction returns on null.
        boolean primary = b.optBoolean("primary", true);
        TextView t = Ui.tv(ctx, b.optString("text"),
                (float) b.optDouble("size", 14.5), primary ? 0xFFFFFFFF : Theme.primary, true);
        t.setGravity(Gravity.CENTER);
        t.setBackground(Ui.round(primary ? Theme.primary : Theme.chip, 999, ctx));
        t.setPadding(Ui.dpi(ctx, 16), Ui.dpi(ctx, 13), Ui.dpi(ctx, 16), Ui.dpi(ctx, 13));
        final JSONObject act = b.optJSONObject("action");
        t.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { doAction(act, null); }
        });
        Ui.ripple(t);
        LinearLayout.LayoutParams lp = Ui.wm();
        // Top gap in dp, default 10, as in most blocks.
        lp.topMargin = Ui.dpi(ctx, b.optInt("gap", 10));
        t.setLayoutParams(lp);
        return t;
    }

    /**
     * Trims first and returns 0 for null, blank or non-numeric text: " 12 " gives 12 and "12a"
     * gives 0. compose uses this, so a missing fid or tid becomes 0.
     */
    private static int toInt(String s) {
        try { return Integer.parseInt(s == null ? "" : s.trim()); } catch (Throwable t) { return 0; }
    }

    // ---------------- banner ----------------
    private View banner(JSONObject b) {
        LinearLayout c = Ui.col(ctx);
        int c1 = Theme.primary, c2 = Theme.accent;
        JSONArray gc = b.optJSONArray("colors");
        // Custom colours apply only when at least two entries exist; each is passed to Theme.c
        // with the theme colour as its second argument, and entries past the second are ignored.
        if (gc != null && gc.length() >= 2) {
            c1 = Theme.c(gc.optString(0), c1);
            c2 = Theme.c(gc.optString(1), c2);
        }
        c.setBackground(Ui.gradient(new int[]{c1, c2}, 18f, ctx));
        int p = Ui.dpi(ctx, 18);
        c.setPadding(p, p, p, p);

        String emoji = b.optString("emoji");
        if (emoji.length() > 0) {
            c.addView(Ui.tv(ctx, emoji, 30f, 0xFFFFFFFF, false));
        }
        TextView title = Ui.tv(ctx, b.optString("title"), 20f, 0xFFFFFFFF, true);
        title.setPadding(0, Ui.dpi(ctx, 6), 0, 0);
        c.addView(title);
        String sub = b.optString("subtitle");
        if (sub.length() > 0) {
            TextView s = Ui.tv(ctx, sub, 12.5f, 0xE6FFFFFF, false);
            s.setPadding(0, Ui.dpi(ctx, 4), 0, 0);
            s.setLineSpacing(Ui.dpi(ctx, 2), 1f);
            c.addView(s);
        }
        final JSONObject act = b.optJSONObject("action");
        // The banner is clickable only when an action is present.
        if (act != null) {
            c.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { doAction(act, null); }
            });
        }
        LinearLayout.LayoutParams lp = Ui.wm();
        lp.topMargin = Ui.dpi(ctx, 4);
        c.setLayoutParams(lp);
        return c;
    }

    // ---------------- grid ----------------
    private View grid(JSONObject b) {
        LinearLayout outer = Ui.col(ctx);
        JSONArray items = b.optJSONArray("items");
        int rowGap = Ui.dpi(ctx, 6);
        // The column count is clamped to 2..5, default 4: cols 1 gives 2 and cols 7 gives 5.
        int cols = Math.max(2, Math.min(5, b.optInt("cols", 4)));
        LinearLayout row = null;
        if (items == null) items = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.optJSONObject(i);
            // A new row opens at every multiple of cols, counting null entries too, so each row
            // covers a fixed slice of the array. The row is created before the null check, so row
            // is always set when a cell is added.
            if (i % cols == 0) {
                row = Ui.row(ctx);
                row.setPadding(0, rowGap, 0, 0);
                outer.addView(row, Ui.wm());
            }
            if (it == null) continue;
            // Zero width with weight 1 splits the row evenly among the cells it actually holds, so
            // a short last row stretches: 6 items at 4 columns give rows of 4 and 2, and the last
            // two cells are each half the width.
            row.addView(gridCell(it), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        // card defaults to true; false returns the bare rows.
        if (b.optBoolean("card", true)) {
            LinearLayout card = Ui.card(ctx);
            card.addView(outer, Ui.wm());
            return card;
        }
        return outer;
    }

    private View gridCell(final JSONObject it) {
        LinearLayout cell = Ui.col(ctx);
        cell.setGravity(Gravity.CENTER);
        int vp = Ui.dpi(ctx, 8);
        cell.setPadding(0, vp, 0, vp);
        int bg = Theme.c(it.optString("bg"), Theme.chip);
        int resId = IconRes.res(it.optString("icon_key"));   // 图标名 → 内置 drawable
        if (resId == 0) resId = IconRes.res(it.optString("icon")); // 再按 icon 字段查
        // A non-zero id means a drawable was found. icon_key is tried before icon, so the icon
        // string serves first as a drawable name and, failing that, as literal text.
        if (resId != 0) {
            // 内置图标，放在圆角背景容器里
            android.widget.ImageView iv = new android.widget.ImageView(ctx);
            iv.setImageResource(resId);
            iv.setScaleType(android.widget.ImageView.ScaleType.CENTER_INSIDE);
            // 图标本体按背景色取前景色（onBg）
            iv.setColorFilter(Theme.onBg(bg));
            iv.setBackground(Ui.round(bg, 18f, ctx));
            int pad = Ui.dpi(ctx, 13);
            iv.setPadding(pad, pad, pad, pad);
            cell.addView(iv, Ui.lpdp(ctx, 50, 50));
        } else {
            // 无内置图标 → 退回显示 icon 文字
            TextView ic = Ui.tv(ctx, it.optString("icon"), 22f, Theme.text, false);
            ic.setGravity(Gravity.CENTER);
            ic.setBackground(Ui.round(bg, 18f, ctx));
            cell.addView(ic, Ui.lpdp(ctx, 50, 50));
        }
        TextView label = Ui.tv(ctx, it.optString("label"), 12f, Theme.textSoft, false);
        label.setGravity(Gravity.CENTER);
        label.setPadding(0, Ui.dpi(ctx, 7), 0, 0);
        // One line only, so a long label cannot make its cell taller than its neighbours.
        label.setMaxLines(1);
        cell.addView(label, Ui.wwrap());

        final JSONObject act = it.optJSONObject("action");
        // Every cell gets a click handler, with or without an action. ctxRow is null here, so only
        // $route placeholders in the action are filled.
        cell.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { doAction(act, null); }
        });
        return cell;
    }

    // ---------------- section ----------------
    private View section(JSONObject b) {
        LinearLayout row = Ui.row(ctx);
        LinearLayout.LayoutParams lp = Ui.wm();
        // Sections default to a 12 dp gap, other blocks to 10.
        lp.topMargin = Ui.dpi(ctx, b.optInt("gap", 12));
        row.setLayoutParams(lp);

        View bar = new View(ctx);
        bar.setBackground(Ui.round(Theme.primary, 2f, ctx));
        row.addView(bar, Ui.lpdp(ctx, 4, 14));

        TextView title = Ui.tv(ctx, b.optString("title"), 14.5f, Theme.text, true);
        LinearLayout.LayoutParams tlp = Ui.wwrap();
        tlp.leftMargin = Ui.dpi(ctx, 8);
        row.addView(title, tlp);

        View sp = new View(ctx);
        // This zero-width weighted spacer takes the leftover width and pushes the more link to the
        // right edge.
        row.addView(sp, new LinearLayout.LayoutParams(0, 1, 1f));

        // The more link appears only when a more object exists; its text has a default when none
        // is given.
        JSONObject more = b.optJSONObject("more");
        if (more != null) {
            TextView m = Ui.tv(ctx, more.optString("text", "更多 ›"), 12f, Theme.primary, false);
            final JSONObject act = more.optJSONObject("action");
            m.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { doAction(act, null); }
            });
            row.addView(m);
        }
        return row;
    }

    // ---------------- text ----------------
    private View textBlock(JSONObject b) {
        TextView t = Ui.tv(ctx, b.optString("text"),
                (float) b.optDouble("size", 13.5), Theme.textSoft, false);
        t.setLineSpacing(Ui.dpi(ctx, 4), 1f);
        // card defaults to true; false returns the bare text view.
        if (b.optBoolean("card", true)) {
            LinearLayout c = Ui.card(ctx);
            c.addView(t, Ui.wm());
            return c;
        }
        return t;
    }

    // ---------------- spacer ----------------
    private View spacer(JSONObject b) {
        View v = new View(ctx);
        // Height is h in dp, default 10, converted to pixels before Ui.wfill gets it.
        v.setLayoutParams(Ui.wfill(Ui.dpi(ctx, b.optInt("h", 10))));
        return v;
    }

    // ---------------- notice（公告条）----------------
    private View notice(JSONObject b) {
        LinearLayout card = Ui.row(ctx);
        card.setBackground(Ui.round(Theme.c("#FFF7E0", 0xFFFFF7E0),
                14f, Theme.c("#FFE7A3", 0xFFFFE7A3), 1, ctx));
        int p = Ui.dpi(ctx, 12);
        card.setPadding(p, p, p, p);
        TextView icon = Ui.tv(ctx, b.optString("icon", "📢"), 16f, Theme.text, false);
        card.addView(icon);
        TextView txt = Ui.tv(ctx, b.optString("text"), 13f, 0xFF8A6100, false);
        txt.setLineSpacing(Ui.dpi(ctx, 3), 1f);
        // Weight 1 gives the text the width left beside the icon, so it wraps instead of running
        // past the edge.
        LinearLayout.LayoutParams tlp = Ui.wm();
        tlp.leftMargin = Ui.dpi(ctx, 8);
        tlp.weight = 1f;
        card.addView(txt, tlp);
        LinearLayout.LayoutParams lp = Ui.wm();
        lp.topMargin = Ui.dpi(ctx, 8);
        card.setLayoutParams(lp);

        final JSONObject act = b.optJSONObject("action");
        // Ripple and click are added only when an action is present, so a plain notice gives no
        // touch feedback.
        if (act != null) {
            card.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { doAction(act, null); }
            });
            Ui.ripple(card);
        }
        return card;
    }

    // ---------------- poster（说明牌）----------------
    private View poster(JSONObject b) {
        LinearLayout card = Ui.card(ctx);
        card.addView(Ui.tv(ctx, b.optString("title"), 14.5f, Theme.text, true));
        String sub = b.optString("subtitle");
        if (sub.length() > 0) {
            TextView s = Ui.tv(ctx, sub, 12.5f, Theme.textMute, false);
            s.setPadding(0, Ui.dpi(ctx, 4), 0, 0);
            card.addView(s);
        }
        JSONArray lines = b.optJSONArray("lines");
        // The null check sits in the loop condition, so a missing lines array adds nothing; each
        // line gets a bullet prefix.
        for (int i = 0; lines != null && i < lines.length(); i++) {
            TextView ln = Ui.tv(ctx, "· " + lines.optString(i), 13f, Theme.textSoft, false);
            ln.setLineSpacing(Ui.dpi(ctx, 3), 1f);
            ln.setPadding(0, Ui.dpi(ctx, 6), 0, 0);
            card.addView(ln);
        }
        return card;
    }

    // ---------------- searchbar（搜索条）----------------
    private View searchBar(final JSONObject b) {
        LinearLayout bar = Ui.row(ctx);
        bar.setBackground(Ui.round(Theme.card, 999, Theme.border, 1, ctx));
        int p = Ui.dpi(ctx, 6);
        bar.setPadding(p, p, p, p);

        // param names the route key the query is stored under (default kw); screen is the target
        // page id (default search).
        final String param = b.optString("param", "kw");
        final String screen = b.optString("screen", "search");

        final EditText et = new EditText(ctx);
        et.setHint(b.optString("placeholder", "搜索"));
        et.setTextSize(13.5f);
        et.setTextColor(Theme.text);
        et.setHintTextColor(Theme.textMute);
        et.setBackgroundColor(0x00000000);
        et.setSingleLine(true);
        et.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
        int ep = Ui.dpi(ctx, 8);
        et.setPadding(ep, ep, ep, ep);
        // 回填当前路由参数
        String cur = route.get(param);
        // Prefills from the current route, so a page reached by a search shows its query with the
        // cursor at the end; a selection failure is ignored.
        if (cur != null && cur.length() > 0) {
            et.setText(cur);
            try { et.setSelection(cur.length()); } catch (Throwable ignored) { }
        }
        bar.addView(et, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        TextView btn = Ui.tv(ctx, "🔍 " + b.optString("button", "搜索"), 13f, 0xFFFFFFFF, true);
        btn.setGravity(Gravity.CENTER);
        btn.setBackground(Ui.round(Theme.primary, 999, ctx));
        btn.setPadding(Ui.dpi(ctx, 16), Ui.dpi(ctx, 9), Ui.dpi(ctx, 16), Ui.dpi(ctx, 9));
        bar.addView(btn);

        // 提交逻辑：相同页就地换参数重载；跨页则 push 到目标屏
        final Runnable submit = new Runnable() {
            @Override public void run() {
                // The trimmed text is submitted even when it is empty.
                String v = et.getText().toString().trim();
                hideKeyboard(et);
                // Same page: the query is written into the shared route map and a forced load
                // follows. Because the route changed, cacheKey changes too, so the result is
                // cached under its own key, e.g. "search|kw=cat". Any other page is pushed with a
                // fresh map holding only this parameter.
                if (screen.equals(pageId)) {
                    route.put(param, v);
                    load(true);
                } else {
                    Map<String, String> ps = new HashMap<>();
                    ps.put(param, v);
                    host.pushPage(screen, ps);
                }
            }
        };
        btn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { submit.run(); }
        });
        et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent ev) {
                // Search, Done and Go submit and consume the event; other editor actions keep
                // their default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_GO) {
                    submit.run();
                    return true;
                }
                return false;
            }
        });
        // Asks for a search key on the keyboard, which the listener above handles.
        et.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

        LinearLayout.LayoutParams lp = Ui.wm();
        lp.topMargin = Ui.dpi(ctx, 2);
        bar.setLayoutParams(lp);
        return bar;
    }

    /**
     * Any exception is ignored, so a submit goes on even if the keyboard cannot be hidden.
     */
    private void hideKeyboard(View v) {
        try {
            InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        } catch (Throwable ignored) { }
    }

    // ------------------------------------------------------------------
    // 通用列表区块
    // ------------------------------------------------------------------

    private View listBlock(JSONObject b) {
        return new ListBlock(host, this, b).view();
    }

    /** 通用列表：src 拉列表，item 描述单行，action 描述点击 */
    public static class ListBlock {
        private final PageHost host;
        private final PageView pv;
        private final Context ctx;
        private final JSONObject cfg;

        private final LinearLayout card;
        private final LinearLayout holder;
        /**
         * page is the 1-based page last requested; loading blocks overlapping requests; total is
         * the server's item count, defaulting to the size of the latest batch.
         */
        private int page = 1;
        private boolean loading = false;
        private int total = 0;

        public ListBlock(PageHost host, PageView pv, JSONObject cfg) {
            this.host = host;
            this.pv = pv;
            this.ctx = host.ctx();
            this.cfg = cfg;

            card = Ui.card(ctx);
            card.setPadding(Ui.dpi(ctx, 6), Ui.dpi(ctx, 6), Ui.dpi(ctx, 6), Ui.dpi(ctx, 6));
            holder = Ui.col(ctx);
            card.addView(holder, Ui.wm());
            LinearLayout.LayoutParams lp = Ui.wm();
            lp.topMargin = Ui.dpi(ctx, cfg.optInt("gap", 10));
            card.setLayoutParams(lp);
            // Loading starts as soon as the block is built, before its view is attached anywhere.
            load();
        }

        public View view() { return this.card; }

        /** 请求参数：取整页路由参数（跳过页面 id）+ 区块自带 params + page/limit */
        private Map<String, String> params() {
            Map<String, String> pm = new HashMap<>();
            // Route entries other than p go in first, then block params override them, then page
            // and limit override both. Example: route {p: list, fid: 3} with params {order: new}
            // sends fid=3, order=new, page=1 and limit=20. Null route values are sent as empty
            // strings.
            for (Map.Entry<String, String> e : pv.route().entrySet()) {
                if ("p".equals(e.getKey())) continue;
                pm.put(e.getKey(), e.getValue() == null ? "" : e.getValue());
            }
            // Block params pass through subst with no row, so only $route placeholders are filled.
            pm.putAll(pv.mapFrom(cfg.optJSONObject("params"), null));
            pm.put("page", String.valueOf(page));
            pm.put("limit", String.valueOf(cfg.optInt("limit", 20)));
            return pm;
        }

        public void load() {
            // A call made while a request is still out is dropped.
            if (loading) return;
            loading = true;
            // Only the first page swaps the list for a loading line; later pages append below the
            // rows already shown.
            if (page == 1) {
                holder.removeAllViews();
                TextView ld = Ui.tv(ctx, "加载中…", 12.5f, Theme.textMute, false);
                ld.setGravity(Gravity.CENTER);
                ld.setPadding(0, Ui.dpi(ctx, 18), 0, Ui.dpi(ctx, 18));
                holder.addView(ld, Ui.wm());
            }
            Api.get(cfg.optString("src"), params(), new Api.Cb() {
                @Override public void ok(JSONObject r) {
                    loading = false;
                    if (r.optInt("ok") != 1) { showEmpty(r.optString("msg", "加载失败")); return; }
                    JSONArray items = r.optJSONArray("items");
                    // total falls back to this batch's size when the reply has none.
                    total = r.optInt("total", items == null ? 0 : items.length());
                    // On page 1 this clears the loading line before rows are added.
                    if (page == 1) holder.removeAllViews();
                    // An empty later page ends the list quietly: its more button was removed on
                    // click and is not added again.
                    if (items == null || items.length() == 0) {
                        if (page == 1) showEmpty(cfg.optString("empty", "暂无内容"));
                        return;
                    }
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject it = items.optJSONObject(i);
                        if (it != null) holder.addView(row(it));
                    }
                    // An explicit paging flag wins. Otherwise more pages exist while total exceeds
                    // the rows requested so far. With limit 20 and total 45, page 1 (45 > 20) and
                    // page 2 (45 > 40) show the button, and page 3 (45 > 60) does not.
                    boolean more = cfg.optBoolean("paging", total > page * cfg.optInt("limit", 20));
                    if (more) addMore();
                }
                @Override public void err(String msg) {
                    loading = false;
                    showEmpty(msg);
                }
            });
        }

        private void showEmpty(String msg) {
            // After page 1, errors and empty messages only toast, so rows already shown stay;
            // "load more" comes back for the same page.
            if (page > 1) { host.toast(msg); page--; addMore(); return; }
            // On page 1 the message replaces the loading line or any rows.
            holder.removeAllViews();
            TextView e = Ui.tv(ctx, msg, 12.5f, Theme.textMute, false);
            e.setGravity(Gravity.CENTER);
            e.setPadding(0, Ui.dpi(ctx, 20), 0, Ui.dpi(ctx, 20));
            holder.addView(e, Ui.wm());
        }

        private void addMore() {
            TextView m = Ui.tv(ctx, "↻ 加载更多", 13f, Theme.primary, true);
            m.setGravity(Gravity.CENTER);
            m.setPadding(0, Ui.dpi(ctx, 12), 0, Ui.dpi(ctx, 12));
            m.setOnClickListener(new View.OnClickListener() {
                // The button removes itself before page goes up, so only one is shown at a time.
                // If that page fails, showEmpty steps page back and adds a new button.
                @Override public void onClick(View v) { holder.removeView(v); page++; load(); }
            });
            holder.addView(m, Ui.wm());
        }

        private View row(JSONObject it) {
            // A block without an item template passes an empty object to Cards.row; the
            // block-level action goes with every row.
            JSONObject item = cfg.optJSONObject("item");
            if (item == null) item = new JSONObject();
            return Cards.row(host, pv, item, it, cfg.optJSONObject("action"));
        }
    }

    // ------------------------------------------------------------------
    // 动作分发
    // ------------------------------------------------------------------

    /**
     * 执行动作。ctxRow 为触发动作的那一行数据（列表行 / grid 项），可 null。
     * 动作 JSON 字段里的 $字段名 会先替换成该行字段。
     */
    public void doAction(JSONObject actJson, JSONObject ctxRow) {
        // A null action does nothing, so builders can attach handlers whether or not an action
        // exists.
        if (actJson == null) return;
        String type = actJson.optString("type");
        // All branches run inside one catch, so a bad action shows a failure toast instead of
        // throwing out of a click handler.
        try {
            if ("push".equals(type)) {
                // push fills placeholders in the page id and in each param from the tapped row and
                // the route.
                String id = subst(actJson.optString("page"), ctxRow);
                Map<String, String> ps = mapFrom(actJson.optJSONObject("params"), ctxRow);
                host.pushPage(id, ps);
            } else if ("tab".equals(type)) {
                // The tab name is used as written, without substitution.
                host.switchTab(actJson.optString("tab"));
            } else if ("url".equals(type)) {
                // Store.abs receives the substituted URL before the host opens it.
                host.openUrl(Store.abs(subst(actJson.optString("url"), ctxRow)));
            } else if ("toast".equals(type)) {
                host.toast(subst(actJson.optString("text"), ctxRow));
            } else if ("login".equals(type)) {
                host.needLogin();
            } else if ("compose".equals(type)) {
                // compose needs the host itself to be an Activity; with any other host the action
                // does nothing.
                Activity a = (host instanceof Activity) ? (Activity) host : null;
                if (a == null) return;
                // then is read literally; only "refresh" has an effect, making the host refresh
                // after a successful post.
                final String then = actJson.optString("then");
                Composer.show(a,
                        actJson.optString("mode", "reply"),
                        toInt(subst(actJson.optString("fid"), ctxRow)),
                        toInt(subst(actJson.optString("tid"), ctxRow)),
                        subst(actJson.optString("title"), ctxRow),
                        subst(actJson.optString("content"), ctxRow),
                        new Composer.Done() {
                            @Override public void ok(JSONObject r) {
                                host.toast(r.optString("msg", "发布成功"));
                                if ("refresh".equals(then)) host.refresh();
                            }
                        });
            } else if ("remind".equals(type)) {
                // 打开「自动提醒」设置弹窗，动作的各字段先做占位替换
                try {
                    // Every top-level field is copied as its substituted string, so the remind
                    // dialog sees row and route values in place of placeholders.
                    JSONObject cfg = new JSONObject();
                    java.util.Iterator<String> it = actJson.keys();
                    while (it.hasNext()) {
                        String k = it.next();
                        cfg.put(k, subst(actJson.optString(k), ctxRow));
                    }
                    new RemindBlock(host, PageView.this).openFromAction(cfg);
                } catch (Throwable e) {
                    host.toast("打开提醒设置失败：" + e);
                }
            } else if ("notify".equals(type)) {
                // 跳到系统的应用通知设置页；打不开就提示用户手动开启
                try {
                    Context app = host.ctx();
                    // Opens the system notification settings for this package; the channel extra
                    // is added only on API 26 and later.
                    Intent i = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    i.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, app.getPackageName());
                    if (Build.VERSION.SDK_INT >= 26) {
                        try { i.putExtra(android.provider.Settings.EXTRA_CHANNEL_ID, NewsPush.CHANNEL); } catch (Throwable ignored) { }
                    }
                    // host.ctx() need not be an Activity, and starting an activity from a
                    // non-Activity context requires NEW_TASK.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    app.startActivity(i);
                } catch (Throwable e) {
                    // Any failure to start the settings screen falls back to a toast.
                    host.toast("请到系统设置里手动开启通知");
                }
            } else if ("api".equals(type)) {
                // All values are resolved now, at tap time, so a route change while the confirm
                // dialog is open does not alter the call.
                final String m = subst(actJson.optString("m"), ctxRow);
                final Map<String, String> pm = mapFrom(actJson.optJSONObject("params"), ctxRow);
                // post defaults to true.
                final boolean post = actJson.optBoolean("post", true);
                final String toast = subst(actJson.optString("toast"), ctxRow);
                final String confirm = subst(actJson.optString("confirm"), ctxRow);
                final String then = actJson.optString("then");
                final Runnable run = new Runnable() {
                    @Override public void run() {
                        Api.call(m, pm, post, new Api.Cb() {
                            @Override public void ok(JSONObject r) {
                                // Success needs ok to be exactly 1. The configured toast text wins
                                // over the server msg, and "refresh" in then refreshes the host.
                                if (r.optInt("ok") == 1) {
                                    host.toast(toast.length() > 0 ? toast : r.optString("msg", "操作成功"));
                                    if ("refresh".equals(then)) host.refresh();
                                } else {
                                    host.toast(r.optString("msg", "操作失败"));
                                }
                            }
                            @Override public void err(String msg) {
                                host.toast(msg);
                            }
                        });
                    }
                };
                // A non-empty confirm text shows a dialog and runs the call only on the positive
                // button; cancelling does nothing.
                if (confirm.length() > 0) {
                    new android.app.AlertDialog.Builder(ctx)
                            .setMessage(confirm)
                            .setNegativeButton("取消", null)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface d, int w) { run.run(); }
                            }).show();
                } else {
                    run.run();
                }
            }
        } catch (Throwable e) {
            host.toast("操作失败：" + e.getMessage());
        }
    }

    /** 替换 $字段 / $route.参数 为实际值；替换后残留的未匹配 $占位清成空，不把 "$fid" 之类的字面量漏到界面/接口 */
    public String subst(String s, JSONObject ctxRow) {
        // Null input gives an empty string.
        if (s == null) return "";
        // Route values go first, then row fields, then leftovers are cleared. Pattern.quote keeps
        // $ and . literal in the search, and quoteReplacement stops a $ or backslash in a value
        // from being read as a group reference.
        for (Map.Entry<String, String> e : route.entrySet()) {
            s = s.replaceAll(java.util.regex.Pattern.quote("$route." + e.getKey()) + "(?![A-Za-z0-9_])",
                    java.util.regex.Matcher.quoteReplacement(e.getValue() == null ? "" : e.getValue()));
        }
        if (ctxRow != null) {
            // Example: with route {fid: 3} and row {id: 7, idx: 2},
            // "fid=$route.fid&a=$id&b=$idx&c=$name" becomes "fid=3&a=7&b=2&c=". The lookahead
            // keeps $id off $idx, and $name, having no value, is removed by the final pass.
            java.util.Iterator<String> it = ctxRow.keys();
            while (it.hasNext()) {
                String k = it.next();
                // A placeholder ends where the name does, so "$id" does not match inside "$idx".
                s = s.replaceAll(java.util.regex.Pattern.quote("$" + k) + "(?![A-Za-z0-9_])",
                        java.util.regex.Matcher.quoteReplacement(ctxRow.optString(k)));
            }
        }
        // 兜底：残留的 $xxx（可带 .点路径）占位清空；$ 后不是字母或下划线（如 "v$1"）不动
        if (s.indexOf('$') >= 0) s = s.replaceAll("\\$[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)*", "");
        return s;
    }

    /** JSONObject → Map<String,String>，值都过 subst（含 $route / $行字段）*/
    public Map<String, String> mapFrom(JSONObject o, JSONObject ctxRow) {
        // A null object gives an empty map, so callers can pass an absent params field directly.
        // Each value is read with optString, so numbers and booleans become their text.
        Map<String, String> m = new HashMap<>();
        if (o == null) return m;
        java.util.Iterator<String> it = o.keys();
        while (it.hasNext()) {
            String k = it.next();
            m.put(k, subst(o.optString(k), ctxRow));
        }
        return m;
    }

    /**
     * Returns the live map, not a copy: ListBlock reads it for request parameters, and the search
     * bar writes to it.
     */
    public Map<String, String> route() { return route; }
    public PageHost host() { return host; }
    public Context ctx() { return ctx; }
}
