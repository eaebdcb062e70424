/*
 * Shows one server table as a searchable, paged list of cards inside a PageHost. The constructor
 * builds a fixed view tree (title and stats card, search capsule, card list, pager), and view()
 * starts the first load. fetch() sends the table key, page, limit and keyword to the "tbl"
 * endpoint, and the reply is drawn either by tip() as a single message or by render(). render()
 * splits the reply's columns into main and other lists, which rowCard() and detail() share to lay
 * out each card and its dialog. The fields page, pages, total and keyword are shared state that
 * the search box, the pager buttons and render() all read and write.
 */
package com.aldavan.app.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.aldavan.app.core.Api;
import com.aldavan.app.core.Theme;
import com.aldavan.app.core.Ui;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 业务表格块
 * ============================================
 * 卡片式分页列表；
 * 简化搜索框（胶囊+单按钮）；
 * 防重复加载 + 请求序号防乱序；
 * 上下翻页按钮，无数据时显示提示。
 */
public class TableBlock {
    private final PageHost host;
    private final Context  ctx;
    private final JSONObject config;

    // ---------- 状态 ----------
    private int page  = 1;
    private int pages = 1;
    private int total = 0;
    /**
     * Rows requested per page; the constructor clamps the configured value into 10..200.
     */
    private int limit = 60;
    private String keyword = "";
    /**
     * Table key sent as the t parameter; it is set once from the config and never changes
     * afterwards.
     */
    private String table = "";

    private boolean loading = false;       // 防重复加载
    /**
     * Each fetch takes the next value, and a reply is drawn only if its value is still the latest
     * one.
     */
    private long    reqSeq  = 0;           // 请求序号（防乱序）

    // ---------- 视图 ----------
    private final LinearLayout wrap;
    private final TextView titleView;
    private final TextView statView;
    private final EditText   search;
    private final LinearLayout listBox;
    private final LinearLayout pager;

    public TableBlock(PageHost host, JSONObject cfg) {
        this.host   = host;
        this.ctx    = host.ctx();
        // A null config is treated as empty, so every opt lookup below falls back to its default.
        this.config = cfg != null ? cfg : new JSONObject();

        this.table   = config.optString("t", "");
        // Clamped into 10..200: a configured 5 becomes 10, 500 becomes 200, and a missing or
        // non-numeric value gives 60.
        this.limit = Math.max(10, Math.min(200, config.optInt("limit", 60)));
        this.keyword = config.optString("kw", "").trim();

        wrap = Ui.col(ctx);

        // --- 顶部标题/统计卡 ---
        LinearLayout head = Ui.card(ctx);
        titleView = Ui.tv(ctx, "加载中…", 15.5f, Theme.text, true);
        head.addView(titleView);
        statView = Ui.tv(ctx, "", 12f, Theme.textMute, false);
        LinearLayout.LayoutParams slp = Ui.wwrap();
        slp.topMargin = Ui.dpi(ctx, 5f);
        head.addView(statView, slp);
        wrap.addView(head, Ui.wm());

        // --- 简化搜索（胶囊+单按钮）---
        LinearLayout barRow = Ui.row(ctx);
        barRow.setBackground(Ui.round(Theme.card, 999f, Theme.border, 1f, ctx));
        int rowPad = Ui.dpi(ctx, 6f);
        barRow.setPadding(rowPad, rowPad, rowPad, rowPad);

        search = new EditText(ctx);
        search.setHint("搜索…");
        search.setTextSize(13.5f);
        search.setTextColor(Theme.text);
        search.setHintTextColor(Theme.textMute);
        search.setBackgroundColor(0);
        search.setSingleLine(true);
        search.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        int ip = Ui.dpi(ctx, 8f);
        search.setPadding(ip, ip, ip, ip);
        // A preset keyword from the config is shown in the box with the cursor after its last
        // character; a failure to place the cursor is ignored.
        if (keyword.length() > 0) {
            search.setText(keyword);
            try { search.setSelection(keyword.length()); } catch (Throwable ig) { }
        }
        barRow.addView(search, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        TextView searchBtn = Ui.tv(ctx, "🔍 搜索", 13f, 0xFFFFFFFF, true);
        searchBtn.setGravity(Gravity.CENTER);
        searchBtn.setBackground(Ui.round(Theme.primary, 999f, ctx));
        searchBtn.setPadding(Ui.dpi(ctx, 16f), Ui.dpi(ctx, 9f), Ui.dpi(ctx, 16f), Ui.dpi(ctx, 9f));
        barRow.addView(searchBtn);
        searchBtn.setOnClickListener(new View.OnClickListener() {
            // A new keyword always restarts from page 1. Otherwise the old page number could point
            // past the end of the new result set. A search is sent even while another fetch is
            // running; that older reply is then dropped by its sequence number.
            public void onClick(View v) { page = 1; keyword = search.getText().toString().trim(); loading = false; fetch(); }
        });
        search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent ev) {
                // Reacts to the keyboard's search action or to an Enter key event and does the
                // same reset and fetch as the button; any other action returns false so the system
                // handles it.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                    || (ev != null && ev.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    page = 1; keyword = search.getText().toString().trim(); loading = false; fetch(); return true;
                }
                return false;
            }
        });

        LinearLayout.LayoutParams srlp = Ui.wm();
        srlp.topMargin = Ui.dpi(ctx, 10f);
        wrap.addView(barRow, srlp);

        // --- 卡片列表 ---
        listBox = Ui.col(ctx);
        LinearLayout.LayoutParams llp = Ui.wm();
        llp.topMargin = Ui.dpi(ctx, 10f);
        wrap.addView(listBox, llp);

        // --- 分页条 ---
        pager = Ui.row(ctx);
        pager.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams plp = Ui.wm();
        plp.topMargin = Ui.dpi(ctx, 14f);
        wrap.addView(pager, plp);
    }

    /**
     * Each call starts a new fetch and returns the same root view, which is built once in the
     * constructor and reused.
     */
    public View view() {
        fetch();
        return wrap;
    }

    // ------------------------------------------------------------------
    //  数据加载
    // ------------------------------------------------------------------
    private void fetch() {
        // While a request is outstanding, a further call returns here without sending anything,
        // so a page change made during that time is not fetched. A search clears the flag first
        // and is always sent.
        if (loading) return;                  // 防重复加载
        loading = true;
        final long seq = ++reqSeq;            // 防乱序
        // The loading message also empties the pager, so no page button can be pressed until this
        // request's reply is drawn.
        tip("加载中…");

        // The keyword is sent even when empty, and page is the value current at call time, which
        // the pager buttons change just before calling here.
        Api.get("tbl", Api.hash("t", table,
                "page", String.valueOf(page),
                "limit", String.valueOf(limit),
                "kw", keyword),
            new Api.Cb() {
                public void ok(JSONObject d) {
                    // The flag is cleared before the sequence check, so a reply that is then
                    // dropped still releases the guard.
                    loading = false;
                    if (seq != reqSeq) return;   // 已过期，丢弃
                    // A reply counts as success only when its ok field equals 1; otherwise its
                    // msg, or a default text, replaces the list.
                    if (d.optInt("ok") != 1) { tip(d.optString("msg", "加载失败")); return; }
                    render(d);
                }
                public void err(String m) {
                    loading = false;
                    if (seq != reqSeq) return;
                    tip(m);
                }
            });
    }

    /**
     * Replaces the list and the pager with one centred message card; the title and the stats line
     * keep their current text.
     */
    private void tip(String msg) {
        listBox.removeAllViews();
        pager.removeAllViews();
        LinearLayout c = Ui.card(ctx);
        TextView t = Ui.tv(ctx, msg, 13f, Theme.textMute, false);
        t.setGravity(Gravity.CENTER);
        c.addView(t);
        listBox.addView(c, Ui.wm());
    }

    private void render(JSONObject data) {
        String title = data.optString("title", "");
        // An empty title keeps the previous text, which on the first load is the loading label.
        if (title.length() > 0) titleView.setText(title);

        total = data.optInt("total", 0);
        // Page numbers from the reply replace the local ones and are floored at 1, so a reply with
        // 0 pages still shows 1/1.
        page  = Math.max(1, data.optInt("page", 1));
        pages = Math.max(1, data.optInt("pages", 1));
        if (title.length() > 0) search.setHint("搜索" + title + "…");

        JSONArray cols = data.optJSONArray("columns");
        JSONArray rows = data.optJSONArray("rows");
        if (cols == null) cols = new JSONArray();
        if (rows == null) rows = new JSONArray();

        // For total 125, keyword abc, page 2 and pages 3 this reads 共 125 条, then 关键词「abc」, then 第
        // 2/3 页, joined by the separator; without a keyword the middle part is left out.
        StringBuilder st = new StringBuilder();
        st.append("共 ").append(total).append(" 条");
        if (keyword.length() > 0) st.append("　·　关键词「").append(keyword).append("」");
        st.append("　·　第 ").append(page).append("/").append(pages).append(" 页");
        statView.setText(st.toString());

        listBox.removeAllViews();
        if (rows.length() == 0) {
            // 无数据：有搜索词时提示"没有找到相关内容"，否则"暂无数据"
            LinearLayout c = Ui.card(ctx);
            String none = keyword.length() > 0 ? "没有找到相关内容" : "暂无数据";
            TextView t = Ui.tv(ctx, none, 13f, Theme.textMute, false);
            t.setGravity(Gravity.CENTER);
            c.addView(t);
            listBox.addView(c, Ui.wm());
        } else {
            List<JSONObject> mains = new ArrayList<JSONObject>();
            List<JSONObject> others = new ArrayList<JSONObject>();
            // Columns flagged main feed the card title and the coloured lines, the rest become
            // key-value lines; entries that are not objects are skipped.
            for (int i = 0; i < cols.length(); i++) {
                JSONObject c = cols.optJSONObject(i);
                if (c == null) continue;
                if (c.optBoolean("main", false)) mains.add(c); else others.add(c);
            }
            // With no flagged column, the first column becomes the title column while also staying
            // in others; if that entry is not an object, mains stays empty and each card title
            // shows a dash.
            if (mains.isEmpty() && cols.length() > 0) {
                JSONObject first = cols.optJSONObject(0);
                if (first != null) mains.add(first);
            }
            for (int i = 0; i < rows.length(); i++) {
                final JSONObject row = rows.optJSONObject(i);
                if (row == null) continue;
                // A row whose card fails to build is left out and the remaining rows are still
                // added.
                try {
                    View card = rowCard(row, mains, others, i);
                    listBox.addView(card, rowLp(i));
                } catch (Throwable ig) { }
            }
        }
        buildPager();
    }

    /** 上下翻页按钮 */
    private void buildPager() {
        pager.removeAllViews();
        // An empty result shows no pager at all, only the no-data card.
        if (total == 0) return;
        // On page 1 of 3 the previous button is drawn disabled and the next button enabled; on
        // page 3 of 3 it is the other way round.
        TextView prev = pageBtn("‹ 上一页", page > 1);
        prev.setOnClickListener(new View.OnClickListener() {
            // The bound is checked again on click because a button drawn as disabled still carries
            // this listener.
            public void onClick(View v) { if (page > 1) { page--; fetch(); } }
        });
        pager.addView(prev);

        TextView info = Ui.tv(ctx, page + " / " + pages, 12.5f, Theme.textSoft, false);
        info.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams ilp = Ui.wwrap();
        ilp.leftMargin = Ui.dpi(ctx, 14f);
        ilp.rightMargin = Ui.dpi(ctx, 14f);
        pager.addView(info, ilp);

        TextView next = pageBtn("下一页 ›", page < pages);
        next.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { if (page < pages) { page++; fetch(); } }
        });
        pager.addView(next);
    }

    /**
     * Enabled buttons get the primary colour, bold text, a chip background and a ripple; disabled
     * ones get muted text on a light grey fill and no ripple.
     */
    private TextView pageBtn(String text, boolean enabled) {
        int color = enabled ? Theme.primary : Theme.textMute;
        TextView b = Ui.tv(ctx, text, 12.5f, color, enabled);
        b.setGravity(Gravity.CENTER);
        b.setBackground(Ui.round(enabled ? Theme.chip : 0xFFF4F6FA, 999f, ctx));
        b.setPadding(Ui.dpi(ctx, 16f), Ui.dpi(ctx, 9f), Ui.dpi(ctx, 16f), Ui.dpi(ctx, 9f));
        if (enabled) Ui.ripple(b);
        return b;
    }

    // ------------------------------------------------------------------
    //  卡片渲染
    // ------------------------------------------------------------------
    private LinearLayout.LayoutParams rowLp(int index) {
        LinearLayout.LayoutParams lp = Ui.wm();
        // The first card has no top margin and every later one has 8 dp, so the gap sits only
        // between cards.
        lp.topMargin = Ui.dpi(ctx, index == 0 ? 0f : 8f);
        return lp;
    }

    private View rowCard(final JSONObject row, final List<JSONObject> mains,
                         final List<JSONObject> others, final int index) {
        LinearLayout card = Ui.col(ctx);
        card.setBackground(Ui.round(Theme.card, 14f, Theme.border, 1f, ctx));
        int pad = Ui.dpi(ctx, 13f);
        card.setPadding(pad, pad, pad, pad);

        // 主标题
        String title = mains.isEmpty() ? "" : val(row, mains.get(0));
        // The title comes from the first main column, falls back to a dash when empty, and is cut
        // to three lines with an ellipsis.
        TextView t = Ui.tv(ctx, title.length() == 0 ? "—" : title, 14.5f, Theme.text, true);
        t.setMaxLines(3);
        t.setEllipsize(TextUtils.TruncateAt.END);
        t.setLineSpacing(Ui.dpi(ctx, 2f), 1f);
        card.addView(t, Ui.wm());

        // 其他 main 列（主色）
        for (int i = 1; i < mains.size(); i++) {
            String v = val(row, mains.get(i));
            if (v.length() == 0 || "-".equals(v)) continue;
            card.addView(kv(mains.get(i).optString("label"), v, Theme.primary, 3), kvLp(6));
        }
        // 其他列作为键值对（最多展示 3 项）
        int shown = 0;
        // Only the first three non-empty other columns appear: with values empty, A, hyphen, B, C
        // and D the card shows A with an 8 dp gap, then B and C with 5 dp, and D is dropped.
        for (int i = 0; i < others.size() && shown < 3; i++) {
            JSONObject c = others.get(i);
            String v = val(row, c);
            if (v.length() == 0 || "-".equals(v)) continue;
            card.addView(kv(c.optString("label"), v), kvLp(shown == 0 ? 8 : 5));
            shown++;
        }

        // Tapping opens the full dialog with the same column lists, where nothing is cut to three
        // lines.
        card.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { detail(row, mains, others); }
        });
        Ui.ripple(card);
        return card;
    }

    private LinearLayout.LayoutParams kvLp(int topDp) {
        LinearLayout.LayoutParams lp = Ui.wm();
        lp.topMargin = Ui.dpi(ctx, topDp);
        return lp;
    }

    private View kv(String label, String value) {
        return kv(label, value, Theme.textSoft, 4);
    }

    /**
     * The label column is held between 54 and 104 dp wide and two lines high; the value takes the
     * remaining width through weight 1 and is cut to valueLines lines.
     */
    private View kv(String label, String value, int color, int valueLines) {
        LinearLayout line = Ui.row(ctx);
        line.setGravity(Gravity.TOP);
        TextView k = Ui.tv(ctx, label, 12f, Theme.textMute, false);
        k.setMaxLines(2);
        k.setEllipsize(TextUtils.TruncateAt.END);
        k.setMinWidth(Ui.dpi(ctx, 54f));
        k.setMaxWidth(Ui.dpi(ctx, 104f));
        line.addView(k, Ui.wwrap());

        TextView v = Ui.tv(ctx, value, 12.8f, color, false);
        v.setMaxLines(valueLines);
        v.setEllipsize(TextUtils.TruncateAt.END);
        v.setLineSpacing(Ui.dpi(ctx, 3f), 1f);
        LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        vlp.leftMargin = Ui.dpi(ctx, 10f);
        line.addView(v, vlp);
        return line;
    }

    /**
     * Looks up the row field named by the column's k key and trims it; a missing field or column
     * gives an empty string.
     */
    private static String val(JSONObject row, JSONObject col) {
        if (row == null || col == null) return "";
        String s = row.optString(col.optString("k"), "");
        return s == null ? "" : s.trim();
    }

    // ------------------------------------------------------------------
    //  详情弹层
    // ------------------------------------------------------------------
    private void detail(final JSONObject row,
                        final List<JSONObject> mains,
                        final List<JSONObject> others) {
        // Any failure while building or showing the dialog is swallowed, so the tap then does
        // nothing.
        try {
            ScrollView sv = new ScrollView(ctx);
            LinearLayout col = Ui.col(ctx);
            int pad = Ui.dpi(ctx, 16f);
            col.setPadding(pad, pad, pad, pad);

            // Every non-empty main value is shown and selectable, the first one larger and bold,
            // the others in the primary colour; a lone hyphen is skipped as on the card.
            for (int i = 0; i < mains.size(); i++) {
                String v = val(row, mains.get(i));
                if (v.length() == 0 || "-".equals(v)) continue;
                TextView t = Ui.tv(ctx, v, i == 0 ? 16f : 13.5f,
                                   i == 0 ? Theme.text : Theme.primary, i == 0);
                t.setTextIsSelectable(true);
                LinearLayout.LayoutParams lp = Ui.wm();
                lp.topMargin = Ui.dpi(ctx, i == 0 ? 0f : 6f);
                col.addView(t, lp);
            }
            View divider = new View(ctx);
            divider.setBackgroundColor(Theme.border);
            LinearLayout.LayoutParams dlp = Ui.wfill(1);
            dlp.topMargin = Ui.dpi(ctx, 14f);
            dlp.bottomMargin = Ui.dpi(ctx, 6f);
            col.addView(divider, dlp);

            // Unlike the card, every other column is listed here, and a hyphen value is shown as a
            // dash instead of being skipped.
            for (int i = 0; i < others.size(); i++) {
                JSONObject c = others.get(i);
                String v = val(row, c);
                if (v.length() == 0) continue;
                LinearLayout line = Ui.row(ctx);
                line.setGravity(Gravity.TOP);
                TextView k = Ui.tv(ctx, c.optString("label"), 12.5f, Theme.textMute, false);
                k.setMinWidth(Ui.dpi(ctx, 68f));
                k.setMaxWidth(Ui.dpi(ctx, 130f));
                line.addView(k, Ui.wwrap());
                TextView val = Ui.tv(ctx, "-".equals(v) ? "—" : v, 13.2f, Theme.textSoft, false);
                val.setTextIsSelectable(true);
                val.setLineSpacing(Ui.dpi(ctx, 4f), 1f);
                LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                vlp.leftMargin = Ui.dpi(ctx, 10f);
                line.addView(val, vlp);
                LinearLayout.LayoutParams lp = Ui.wm();
                lp.topMargin = Ui.dpi(ctx, 12f);
                col.addView(line, lp);
            }

            sv.addView(col);
            // The dialog title is the first main column's value as it stands, even if empty; with
            // no main columns the fixed 详情 label is used.
            new AlertDialog.Builder(ctx)
                .setTitle(mains.isEmpty() ? "详情" : val(row, mains.get(0)))
                .setView(sv)
                .setPositiveButton("知道了", null)
                .show();
        } catch (Throwable t) { }
    }
}
