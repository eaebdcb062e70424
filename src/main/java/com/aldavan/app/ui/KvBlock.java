/*
 * Builds one display-only card from a block description: it shows a loading line, fetches data
 * with Api.get, then replaces that line with either a flat card or a tabbed layout. renderCard
 * handles the flat case and stacks header, image, rich body, key/value table, groups and buttons
 * in that order. A non-empty "tabs" array switches to renderTabbed, where each tab pane is built
 * by renderTabPane from renderRows, renderGroup or renderEncPane, and renderBody. Clickable parts
 * hand their action JSON to PageView.doAction. The only instance state is encSub, the remembered
 * sub-tab of the enchant pane; the upgrade panel keeps its state in arrays and lists that
 * renderUpg shares with an UpgController, so those lists must be filled before the controller
 * runs.
 */
package com.aldavan.app.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldavan.app.core.Api;
import com.aldavan.app.core.Img;
import com.aldavan.app.core.Theme;
import com.aldavan.app.core.Ui;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 纯展示块（kv）：标题/详情/小卡片（Api.get 拉取后渲染）。
 * 依赖只经 PageHost + 持有 pv 引用（点击区块内的动作转调 {@link PageView#doAction}）。
 */
public class KvBlock {
    /**
     * host supplies the Context through ctx() and is handed to RichText.render; pv maps request
     * params and runs every click action built here.
     */
    private final PageHost host;
    private final PageView pv;
    public KvBlock(PageHost host, PageView pv) { this.host = host; this.pv = pv; }

    /**
     * Index of the selected sub-tab in renderEncPane. It is an instance field, not a local, so the
     * choice survives when the pane is rebuilt after switching first-level tabs. renderEncPane
     * resets it to 0 when it is not below the current subtab count.
     */
    private int encSub = 0; // 精化分类子页记忆
    // 升级面板用色
    private static final int UPG_ACCENT = 0xFFEAF1FF;
    /**
     * The three rate colours below are picked by upgRateColor from the clamped success rate;
     * UPG_SUCCESS also colours the totals row and UPG_WARN the warning lines.
     */
    private static final int UPG_SUCCESS = 0xFF2E9E5B;
    private static final int UPG_WARN = 0xFFE8920C;
    private static final int UPG_DANGER = 0xFFE5413B;

    /**
     * Returns the card at once, holding only a loading line; the Api.get callback later clears it
     * and fills in the real content, so callers must not expect children to be present on return.
     * "gap" (default 10) becomes the card's top margin in dp.
     */
    public View build(JSONObject blk) {
        Context ctx = host.ctx();
        final LinearLayout card = Ui.card(ctx);
        LinearLayout.LayoutParams cp = Ui.wm();
        cp.topMargin = Ui.dpi(ctx, blk.optInt("gap", 10));
        card.setLayoutParams(cp);
        final TextView loading = Ui.tv(ctx, "加载中…", 12.5f, Theme.textMute, false);
        loading.setGravity(Gravity.CENTER); loading.setPadding(0, Ui.dpi(ctx, 20f), 0, Ui.dpi(ctx, 20f));
        card.addView(loading, Ui.wm());
        // The request goes to the block's "src" with its "params" object converted by pv.mapFrom;
        // the anonymous callback captures card and ctx, which is why both are final.
        Api.get(blk.optString("src"), pv.mapFrom(blk.optJSONObject("params"), null), new Api.Cb() {
            public void ok(JSONObject res) {
                // Clearing first removes the loading line before any outcome is drawn. Only "ok"
                // equal to exactly 1 counts as success; anything else shows the server's "msg" or
                // the default failure text and stops.
                card.removeAllViews();
                if (res.optInt("ok") != 1) { card.addView(msg(ctx, res.optString("msg", "加载失败"))); return; }
                renderCard(ctx, card, res);
            }
            // A failed request shows the error text in the same centered style as the loading
            // line.
            public void err(String m) { card.removeAllViews(); card.addView(msg(ctx, m)); }
        });
        return card;
    }

    /**
     * Centered muted message with 20dp padding above and below, matching the loading placeholder
     * built in build().
     */
    private View msg(Context ctx, String m) {
        TextView t = Ui.tv(ctx, m, 12.5f, Theme.textMute, false);
        t.setGravity(Gravity.CENTER); t.setPadding(0, Ui.dpi(ctx, 20f), 0, Ui.dpi(ctx, 20f));
        return t;
    }

    /** result → 卡片：可选 icon + 标题 + 副标 + 图片 + 正文 + rows 表格 + groups 分组 + buttons */
    private void renderCard(Context ctx, LinearLayout card, JSONObject r) {
        // 分层展示：有 tabs 时走标签页
        JSONArray blkTabs = r.optJSONArray("tabs");
        // With a non-empty "tabs" array only the header and the tab strip are drawn; the return
        // skips the top-level image, body, rows, groups and buttons, so in this mode that content
        // has to come from each tab object.
        if (blkTabs != null && blkTabs.length() > 0) { renderHead(ctx, card, r); renderTabbed(ctx, card, blkTabs); return; }
        String title = r.optString("title"), sub = r.optString("subtitle"), badge = r.optString("badge");
        String iconUrl = r.optString("icon_url");
        // The header appears only when there is a title or an icon URL; a badge or subtitle alone,
        // without either, is not shown.
        if (title.length() > 0 || iconUrl.length() > 0) {
            LinearLayout head = Ui.row(ctx);
            if (iconUrl.length() > 0) {
                ImageView iv = new ImageView(ctx); iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // Both crop sizes are parsed with a fallback of 0.
                int cw = Ui.pxi(r.optString("icon_w", ""), 0), ch = Ui.pxi(r.optString("icon_h", ""), 0);
                // A sprite cell is cut only when icon_w and icon_h both resolve above zero, using
                // icon_x and icon_y as the offset; otherwise the whole image is loaded into the
                // 52dp slot.
                if (cw > 0 && ch > 0) Img.loadSprite(iconUrl, Ui.pxi(r.optString("icon_x", ""), 0), Ui.pxi(r.optString("icon_y", ""), 0), cw, ch, iv);
                else Img.load(iconUrl, iv, Ui.dpi(ctx, 52f), 12f, false);
                head.addView(iv, Ui.lpdp(ctx, 52f, 52f));
            }
            LinearLayout txt = Ui.col(ctx);
            // Zero width with weight 1 lets the text column take whatever the icon leaves.
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            // The 12dp gap is added only when an icon was placed, so a header without an icon
            // starts at the card edge.
            if (head.getChildCount() > 0) tp.leftMargin = Ui.dpi(ctx, 12f);
            head.addView(txt, tp);
            LinearLayout trow = Ui.row(ctx);
            // The badge is a small white-on-red label placed to the left of the title in the same
            // row.
            if (badge.length() > 0) {
                TextView b = Ui.tv(ctx, badge, 10f, 0xFFFFFFFF, true);
                b.setBackground(Ui.round(0xFFF43F5E, 6f, ctx)); b.setPadding(Ui.dpi(ctx, 5f), Ui.dpi(ctx, 1f), Ui.dpi(ctx, 5f), Ui.dpi(ctx, 1f));
                LinearLayout.LayoutParams bp = Ui.wwrap(); bp.rightMargin = Ui.dpi(ctx, 6f); trow.addView(b, bp);
            }
            // The title view is added even when title is empty, which happens when only an icon
            // URL is present.
            trow.addView(Ui.tv(ctx, title, 15.5f, Theme.text, true));
            txt.addView(trow, Ui.wm());
            // Subtitle goes under the title row, with 4dp top padding and extra line spacing for
            // wrapped text.
            if (sub.length() > 0) { TextView s = Ui.tv(ctx, sub, 12f, Theme.textMute, false); s.setPadding(0, Ui.dpi(ctx, 4f), 0, 0); s.setLineSpacing(Ui.dpi(ctx, 2f), 1f); txt.addView(s, Ui.wm()); }
            card.addView(head, Ui.wm());
        }
        String imgUrl = r.optString("image");
        if (imgUrl.length() > 0) {
            // adjustViewBounds with FIT_CENTER keeps the picture's aspect ratio, while the max
            // height caps it at 220dp.
            ImageView iv = new ImageView(ctx); iv.setAdjustViewBounds(true); iv.setScaleType(ImageView.ScaleType.FIT_CENTER); iv.setMaxHeight(Ui.dpi(ctx, 220f));
            Img.load(imgUrl, iv, Ui.dpi(ctx, 600f), 12f, false);
            LinearLayout.LayoutParams ip = Ui.wm(); ip.topMargin = Ui.dpi(ctx, 12f); card.addView(iv, ip);
        }
        // 正文（结构化富文本，走 RichText.render）
        JSONArray body = r.optJSONArray("body");
        // Rich body nodes are turned into a view by RichText.render at a base size of 13.5 and
        // placed 10dp below what came before.
        if (body != null && body.length() > 0) { View rich = RichText.render(host, body, 13.5f); LinearLayout.LayoutParams rp = Ui.wm(); rp.topMargin = Ui.dpi(ctx, 10f); card.addView(rich, rp); }
        JSONArray rows = r.optJSONArray("rows");
        // Key/value table: each row splits width 36% key and 64% value through weights, and "bold"
        // applies to the value only.
        if (rows != null && rows.length() > 0) {
            LinearLayout box = Ui.col(ctx);
            box.setBackground(Ui.round(Theme.c("#F7FAFF", 0xFFF7FAFF), 12f, Theme.border, 1f, ctx));
            LinearLayout.LayoutParams bp = Ui.wm(); bp.topMargin = Ui.dpi(ctx, 12f); card.addView(box, bp);
            for (int i = 0; i < rows.length(); i++) {
                JSONObject e = rows.optJSONObject(i); if (e == null) continue;
                LinearLayout line = Ui.row(ctx); line.setPadding(Ui.dpi(ctx, 11f), Ui.dpi(ctx, 11f), Ui.dpi(ctx, 11f), Ui.dpi(ctx, 11f));
                // Rows after the first get an explicit transparent background so the box's rounded
                // fill shows through.
                if (i > 0) line.setBackgroundColor(0);
                TextView k = Ui.tv(ctx, e.optString("k"), 12.5f, Theme.textMute, false);
                line.addView(k, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.36f));
                TextView v = Ui.tv(ctx, e.optString("v"), 13f, Theme.text, e.optBoolean("bold", false));
                v.setLineSpacing(Ui.dpi(ctx, 3f), 1f);
                line.addView(v, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.64f));
                box.addView(line, Ui.wm());
                // A 1px divider is inserted only between rows, judged by index, so none follows
                // the final index.
                if (i < rows.length() - 1) { View div = new View(ctx); div.setBackgroundColor(Theme.border); box.addView(div, Ui.wfill(1)); }
            }
        }
        JSONArray groups = r.optJSONArray("groups");
        // The null check sits in the loop condition, so a missing "groups" array simply skips the
        // section.
        for (int g = 0; groups != null && g < groups.length(); g++) {
            JSONObject grp = groups.optJSONObject(g); if (grp == null) continue;
            // In this flat path only "upg" is sent to its own renderer; every other style,
            // including flag, cmp and empty, is drawn as a titled list (pill or default).
            if ("upg".equals(grp.optString("style"))) { renderUpg(ctx, card, grp); continue; }
            // Group title row: a 4x14dp primary-colour bar followed by the bold title, 16dp below
            // the previous content.
            LinearLayout gt = Ui.row(ctx); LinearLayout.LayoutParams gp = Ui.wm(); gp.topMargin = Ui.dpi(ctx, 16f); gt.setLayoutParams(gp);
            View bar = new View(ctx); bar.setBackground(Ui.round(Theme.primary, 2f, ctx)); gt.addView(bar, Ui.lpdp(ctx, 4f, 14f));
            TextView gtt = Ui.tv(ctx, grp.optString("title"), 13.5f, Theme.text, true);
            LinearLayout.LayoutParams ttp = Ui.wwrap(); ttp.leftMargin = Ui.dpi(ctx, 8f); gt.addView(gtt, ttp);
            card.addView(gt);
            JSONArray items = grp.optJSONArray("items");
            boolean pill = "pill".equals(grp.optString("style"));
            for (int gi = 0; items != null && gi < items.length(); gi++) {
                JSONObject it = items.optJSONObject(gi); if (it == null) continue;
                // Pill items are added straight to the card, not to a sub-container, so each one
                // sits as its own rounded row.
                if (pill) { // 圆角灰底整条卡，左 t1 + 右 right，有 action 时整条可点
                    LinearLayout prow = Ui.row(ctx); prow.setBackground(Ui.round(0xFFF1F5FE, 10f, ctx));
                    int pp = Ui.dpi(ctx, 11f); prow.setPadding(pp, pp, pp, pp);
                    // The first pill in a group gets 8dp above it and later ones 6dp, so the first
                    // is spaced from the group title.
                    LinearLayout.LayoutParams lp2 = Ui.wm(); lp2.topMargin = Ui.dpi(ctx, gi == 0 ? 8f : 6f);
                    prow.addView(Ui.tv(ctx, it.optString("t1"), 13f, Theme.text, false), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                    String rt = it.optString("right"); if (rt.length() > 0) { TextView rv = Ui.tv(ctx, rt, 13f, Theme.primary, true); LinearLayout.LayoutParams rp2 = Ui.wwrap(); rp2.leftMargin = Ui.dpi(ctx, 8f); prow.addView(rv, rp2); }
                    final JSONObject pact = it.optJSONObject("action");
                    // Only items with an "action" become clickable and get ripple feedback; others
                    // stay inert.
                    if (pact != null) { prow.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { pv.doAction(pact, null); } }); Ui.ripple(prow); }
                    card.addView(prow, lp2);
                } else {
                // Default item row, left to right: optional text chip from "icon", optional image
                // from "icon_url", a weighted text column with t1 and t2, and an optional "right"
                // label.
                LinearLayout row = Ui.row(ctx); row.setPadding(0, Ui.dpi(ctx, 8f), 0, Ui.dpi(ctx, 8f));
                String ic = it.optString("icon");
                if (ic.length() > 0) { TextView iv = Ui.tv(ctx, ic, 12f, Theme.textSoft, true); iv.setGravity(Gravity.CENTER); iv.setBackground(Ui.round(Theme.chip, 8f, ctx)); iv.setPadding(Ui.dpi(ctx, 7f), Ui.dpi(ctx, 3f), Ui.dpi(ctx, 7f), Ui.dpi(ctx, 3f)); LinearLayout.LayoutParams ip2 = Ui.wwrap(); ip2.rightMargin = Ui.dpi(ctx, 8f); row.addView(iv, ip2); }
                // 子项图标 URL；有 icon_w/h 即从精灵图裁对应格
                String iu = it.optString("icon_url");
                // Same sprite rule as the header: icon_w and icon_h both above zero select a crop
                // at icon_x/icon_y, otherwise the full image fills a 34dp square.
                if (iu.length() > 0) { ImageView div = new ImageView(ctx); div.setScaleType(ImageView.ScaleType.FIT_CENTER); int cw = Ui.pxi(it.optString("icon_w", ""), 0), ch = Ui.pxi(it.optString("icon_h", ""), 0); if (cw > 0 && ch > 0) Img.loadSprite(iu, Ui.pxi(it.optString("icon_x", ""), 0), Ui.pxi(it.optString("icon_y", ""), 0), cw, ch, div); else Img.load(iu, div, Ui.dpi(ctx, 34f), 8f, false); LinearLayout.LayoutParams dp = Ui.lpdp(ctx, 34f, 34f); dp.rightMargin = Ui.dpi(ctx, 8f); row.addView(div, dp); }
                LinearLayout txt = Ui.col(ctx); row.addView(txt, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                // t1 is limited to two lines and ends with an ellipsis when longer.
                TextView t1 = Ui.tv(ctx, it.optString("t1"), 13f, Theme.text, false); t1.setMaxLines(2); t1.setEllipsize(TextUtils.TruncateAt.END); txt.addView(t1, Ui.wm());
                String t2 = it.optString("t2");
                if (t2.length() > 0) { TextView t2v = Ui.tv(ctx, t2, 11.5f, Theme.textMute, false); t2v.setPadding(0, Ui.dpi(ctx, 2f), 0, 0); t2v.setLineSpacing(Ui.dpi(ctx, 2f), 1f); txt.addView(t2v, Ui.wm()); }
                String right = it.optString("right");
                if (right.length() > 0) { TextView rv = Ui.tv(ctx, right, 12f, Theme.primary, true); LinearLayout.LayoutParams rp2 = Ui.wwrap(); rp2.leftMargin = Ui.dpi(ctx, 8f); row.addView(rv, rp2); }
                final JSONObject act = it.optJSONObject("action");
                // The row-wide click passes the item's action JSON unchanged to pv.doAction.
                if (act != null) { row.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { pv.doAction(act, null); } }); Ui.ripple(row); }
                card.addView(row, Ui.wm());
                } // end else（非 pill）
            }
        }
        JSONArray buttons = r.optJSONArray("buttons");
        // Buttons share one horizontal row with 16dp padding on top; a row that does not fit is
        // not wrapped.
        if (buttons != null && buttons.length() > 0) {
            LinearLayout br = Ui.row(ctx); br.setPadding(0, Ui.dpi(ctx, 16f), 0, 0); card.addView(br, Ui.wm());
            for (int i = 0; i < buttons.length(); i++) {
                JSONObject b = buttons.optJSONObject(i); if (b == null) continue;
                final JSONObject act = b.optJSONObject("action");
                // "primary" true gives white text on the primary colour; otherwise
                // primary-coloured text on the chip colour.
                TextView btn = Ui.tv(ctx, b.optString("text"), 13f, b.optBoolean("primary", false) ? 0xFFFFFFFF : Theme.primary, true);
                btn.setGravity(Gravity.CENTER); btn.setBackground(Ui.round(b.optBoolean("primary", false) ? Theme.primary : Theme.chip, 999f, ctx));
                btn.setPadding(Ui.dpi(ctx, 16f), Ui.dpi(ctx, 10f), Ui.dpi(ctx, 16f), Ui.dpi(ctx, 10f));
                LinearLayout.LayoutParams bp = Ui.wwrap(); bp.rightMargin = Ui.dpi(ctx, 8f); br.addView(btn, bp);
                // Every button gets a listener, whether or not it has an "action"; the value is
                // passed on as found.
                btn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { pv.doAction(act, null); } });
            }
        }
    }

    /** 卡片头部：icon + 标题 + 副标（分层时使用） */
    private void renderHead(Context ctx, ViewGroup card, JSONObject r) {
        // Same header as the flat path in renderCard, reused for the tabbed layout; it adds
        // nothing when both title and icon URL are empty.
        String title = r.optString("title"), sub = r.optString("subtitle"), badge = r.optString("badge");
        String iconUrl = r.optString("icon_url");
        if (title.length() == 0 && iconUrl.length() == 0) return;
        LinearLayout head = Ui.row(ctx);
        if (iconUrl.length() > 0) {
            ImageView iv = new ImageView(ctx); iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            int cw = Ui.pxi(r.optString("icon_w", ""), 0), ch = Ui.pxi(r.optString("icon_h", ""), 0);
            if (cw > 0 && ch > 0) Img.loadSprite(iconUrl, Ui.pxi(r.optString("icon_x", ""), 0), Ui.pxi(r.optString("icon_y", ""), 0), cw, ch, iv);
            else Img.load(iconUrl, iv, Ui.dpi(ctx, 52f), 12f, false);
            head.addView(iv, Ui.lpdp(ctx, 52f, 52f));
        }
        LinearLayout txt = Ui.col(ctx);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        // Left margin only after an icon, as in renderCard.
        if (head.getChildCount() > 0) tp.leftMargin = Ui.dpi(ctx, 12f);
        head.addView(txt, tp);
        LinearLayout trow = Ui.row(ctx);
        // Badge label before the title, built as in the flat header.
        if (badge.length() > 0) { TextView b = Ui.tv(ctx, badge, 10f, 0xFFFFFFFF, true); b.setBackground(Ui.round(0xFFF43F5E, 6f, ctx)); b.setPadding(Ui.dpi(ctx, 5f), Ui.dpi(ctx, 1f), Ui.dpi(ctx, 5f), Ui.dpi(ctx, 1f)); LinearLayout.LayoutParams bp = Ui.wwrap(); bp.rightMargin = Ui.dpi(ctx, 6f); trow.addView(b, bp); }
        trow.addView(Ui.tv(ctx, title, 15.5f, Theme.text, true));
        txt.addView(trow, Ui.wm());
        if (sub.length() > 0) { TextView s = Ui.tv(ctx, sub, 12f, Theme.textMute, false); s.setPadding(0, Ui.dpi(ctx, 4f), 0, 0); s.setLineSpacing(Ui.dpi(ctx, 2f), 1f); txt.addView(s, Ui.wm()); }
        card.addView(head, Ui.wm());
    }

    /** 键值表（rows → {k,v,bold}）直接渲染进 parent（本身已是个圆角卡） */
    private void renderRows(Context ctx, ViewGroup parent, JSONArray rows) {
        // Key/value box for a tab pane, built like the flat-card table but with a fixed light-blue
        // fill instead of a Theme.c lookup.
        LinearLayout box = Ui.col(ctx);
        box.setBackground(Ui.round(0xFFF7FAFF, 12f, Theme.border, 1f, ctx));
        LinearLayout.LayoutParams bp = Ui.wm(); bp.topMargin = Ui.dpi(ctx, 12f); parent.addView(box, bp);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject e = rows.optJSONObject(i); if (e == null) continue;
            LinearLayout line = Ui.row(ctx); line.setPadding(Ui.dpi(ctx, 11f), Ui.dpi(ctx, 11f), Ui.dpi(ctx, 11f), Ui.dpi(ctx, 11f));
            // Later rows are made transparent so the box's own fill stays visible.
            if (i > 0) line.setBackgroundColor(0);
            line.addView(Ui.tv(ctx, e.optString("k"), 12.5f, Theme.textMute, false), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.36f));
            TextView v = Ui.tv(ctx, e.optString("v"), 13f, Theme.text, e.optBoolean("bold", false));
            v.setLineSpacing(Ui.dpi(ctx, 3f), 1f);
            line.addView(v, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.64f));
            box.addView(line, Ui.wm());
            // Divider only between rows, never after the last index.
            if (i < rows.length() - 1) { View div = new View(ctx); div.setBackgroundColor(Theme.border); box.addView(div, Ui.wfill(1)); }
        }
    }

    /** body → 正文富文本块（结构化节点，走 RichText.render） */
    private void renderBody(Context ctx, ViewGroup parent, JSONArray body) {
        // Wraps RichText.render at size 13.5 and adds the result 10dp below the previous child.
        View rich = RichText.render(host, body, 13.5f); LinearLayout.LayoutParams rp = Ui.wm(); rp.topMargin = Ui.dpi(ctx, 10f); parent.addView(rich, rp);
    }

    /**
     * 按 style 分发渲染一个 group（upg/flag/cmp/empty/pill/默认列表）。
     */
    private void renderGroup(Context ctx, ViewGroup parent, JSONObject grp) {
        // A null group is ignored, so callers can pass optJSONObject results straight through.
        if (grp == null) return;
        String style = grp.optString("style");
        // renderUpg needs a LinearLayout; both callers (renderTabPane and renderEncPane) pass
        // LinearLayouts, so the cast holds for them.
        if ("upg".equals(style)) { renderUpg(ctx, (LinearLayout) parent, grp); return; } // 升级面板独立组件
        if ("flag".equals(style)) { renderFlags(ctx, parent, grp); return; }
        if ("cmp".equals(style)) { renderCmp(ctx, parent, grp); return; }
        // "empty" draws only a muted line, "text" or a default, and no title bar.
        if ("empty".equals(style)) {
            TextView e = Ui.tv(ctx, grp.optString("text", "暂无数据"), 12.5f, Theme.textMute, false);
            e.setLineSpacing(Ui.dpi(ctx, 3f), 1f);
            LinearLayout.LayoutParams ep = Ui.wm(); ep.topMargin = Ui.dpi(ctx, 14f);
            parent.addView(e, ep); return;
        }
        // Everything that reaches this point is drawn like renderCard's group list, with the title
        // bar first.
        LinearLayout gt = Ui.row(ctx); LinearLayout.LayoutParams gp = Ui.wm(); gp.topMargin = Ui.dpi(ctx, 16f); gt.setLayoutParams(gp);
        View bar = new View(ctx); bar.setBackground(Ui.round(Theme.primary, 2f, ctx)); gt.addView(bar, Ui.lpdp(ctx, 4f, 14f));
        TextView gtt = Ui.tv(ctx, grp.optString("title"), 13.5f, Theme.text, true);
        LinearLayout.LayoutParams ttp = Ui.wwrap(); ttp.leftMargin = Ui.dpi(ctx, 8f); gt.addView(gtt, ttp);
        parent.addView(gt);
        JSONArray items = grp.optJSONArray("items");
        // Any style other than the ones handled above, and other than "pill", falls through to the
        // default row layout.
        boolean pill = "pill".equals(style);
        for (int gi = 0; items != null && gi < items.length(); gi++) {
            JSONObject it = items.optJSONObject(gi); if (it == null) continue;
            // Pill rows mirror the flat-card version: the first is spaced 8dp from the title and
            // the rest 6dp apart.
            if (pill) { // 灰底胶囊，有 action 时整条可点
                LinearLayout prow = Ui.row(ctx); prow.setBackground(Ui.round(0xFFF1F5FE, 10f, ctx));
                int pp = Ui.dpi(ctx, 11f); prow.setPadding(pp, pp, pp, pp);
                LinearLayout.LayoutParams lp2 = Ui.wm(); lp2.topMargin = Ui.dpi(ctx, gi == 0 ? 8f : 6f);
                prow.addView(Ui.tv(ctx, it.optString("t1"), 13f, Theme.text, false), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                String rt = it.optString("right"); if (rt.length() > 0) { TextView rv = Ui.tv(ctx, rt, 13f, Theme.primary, true); LinearLayout.LayoutParams rp2 = Ui.wwrap(); rp2.leftMargin = Ui.dpi(ctx, 8f); prow.addView(rv, rp2); }
                final JSONObject pact = it.optJSONObject("action");
                if (pact != null) { prow.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { pv.doAction(pact, null); } }); Ui.ripple(prow); }
                parent.addView(prow, lp2);
            } else {
                // Default row layout, identical to the one in renderCard's non-pill branch.
                LinearLayout row = Ui.row(ctx); row.setPadding(0, Ui.dpi(ctx, 8f), 0, Ui.dpi(ctx, 8f));
                String ic = it.optString("icon");
                if (ic.length() > 0) { TextView iv = Ui.tv(ctx, ic, 12f, Theme.textSoft, true); iv.setGravity(Gravity.CENTER); iv.setBackground(Ui.round(Theme.chip, 8f, ctx)); iv.setPadding(Ui.dpi(ctx, 7f), Ui.dpi(ctx, 3f), Ui.dpi(ctx, 7f), Ui.dpi(ctx, 3f)); LinearLayout.LayoutParams ip2 = Ui.wwrap(); ip2.rightMargin = Ui.dpi(ctx, 8f); row.addView(iv, ip2); }
                String iu = it.optString("icon_url");
                // Crop from a sprite when both icon sizes are positive, else load the whole image
                // into the 34dp slot.
                if (iu.length() > 0) { ImageView div = new ImageView(ctx); div.setScaleType(ImageView.ScaleType.FIT_CENTER); int cw = Ui.pxi(it.optString("icon_w", ""), 0), ch = Ui.pxi(it.optString("icon_h", ""), 0); if (cw > 0 && ch > 0) Img.loadSprite(iu, Ui.pxi(it.optString("icon_x", ""), 0), Ui.pxi(it.optString("icon_y", ""), 0), cw, ch, div); else Img.load(iu, div, Ui.dpi(ctx, 34f), 8f, false); LinearLayout.LayoutParams dp = Ui.lpdp(ctx, 34f, 34f); dp.rightMargin = Ui.dpi(ctx, 8f); row.addView(div, dp); }
                LinearLayout txt = Ui.col(ctx); row.addView(txt, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                TextView t1 = Ui.tv(ctx, it.optString("t1"), 13f, Theme.text, false); t1.setMaxLines(2); t1.setEllipsize(TextUtils.TruncateAt.END); txt.addView(t1, Ui.wm());
                String t2 = it.optString("t2");
                if (t2.length() > 0) { TextView t2v = Ui.tv(ctx, t2, 11.5f, Theme.textMute, false); t2v.setPadding(0, Ui.dpi(ctx, 2f), 0, 0); t2v.setLineSpacing(Ui.dpi(ctx, 2f), 1f); txt.addView(t2v, Ui.wm()); }
                String right = it.optString("right");
                if (right.length() > 0) { TextView rv = Ui.tv(ctx, right, 12f, Theme.primary, true); LinearLayout.LayoutParams rp2 = Ui.wwrap(); rp2.leftMargin = Ui.dpi(ctx, 8f); row.addView(rv, rp2); }
                final JSONObject act = it.optJSONObject("action");
                // Only items carrying an "action" get a click handler and ripple.
                if (act != null) { row.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { pv.doAction(act, null); } }); Ui.ripple(row); }
                parent.addView(row, Ui.wm());
            }
        }
    }

    /** —— style=flag（亮/灭词条标签，每项 [文字, 是否点亮]） —— */
    private void renderFlags(Context ctx, ViewGroup parent, JSONObject grp) {
        // Flag groups draw a title bar and then one horizontal row of labels, each "flags" entry
        // being an array of [text, lit].
        LinearLayout gt = Ui.row(ctx); LinearLayout.LayoutParams gp = Ui.wm(); gp.topMargin = Ui.dpi(ctx, 16f); gt.setLayoutParams(gp);
        View bar = new View(ctx); bar.setBackground(Ui.round(Theme.primary, 2f, ctx)); gt.addView(bar, Ui.lpdp(ctx, 4f, 14f));
        TextView gtt = Ui.tv(ctx, grp.optString("title"), 13.5f, Theme.text, true);
        LinearLayout.LayoutParams ttp = Ui.wwrap(); ttp.leftMargin = Ui.dpi(ctx, 8f); gt.addView(gtt, ttp);
        parent.addView(gt);
        LinearLayout fl = Ui.row(ctx); fl.setPadding(0, Ui.dpi(ctx, 8f), 0, 0);
        JSONArray flags = grp.optJSONArray("flags");
        for (int i = 0; flags != null && i < flags.length(); i++) {
            // Entries that are not arrays are skipped; a missing second element reads as false, so
            // the label shows unlit.
            JSONArray f = flags.optJSONArray(i); if (f == null) continue;
            String txt = f.optString(0); boolean active = f.optBoolean(1);
            TextView tg = Ui.tv(ctx, txt, 12f, active ? 0xFFFFFFFF : Theme.textMute, true);
            // Lit labels are white on green and unlit ones muted on light grey.
            tg.setGravity(Gravity.CENTER); tg.setBackground(Ui.round(active ? 0xFF2E9E5B : 0xFFEDEFF3, 999f, ctx));
            tg.setPadding(Ui.dpi(ctx, 12f), Ui.dpi(ctx, 6f), Ui.dpi(ctx, 12f), Ui.dpi(ctx, 6f));
            LinearLayout.LayoutParams lp2 = Ui.wwrap(); lp2.rightMargin = Ui.dpi(ctx, 8f); fl.addView(tg, lp2);
        }
        // All labels sit in a single LinearLayout row, so a long list is not wrapped onto a second
        // line.
        parent.addView(fl);
    }

    /** —— style=cmp（三列对比表，头 + 行，柔和边框） —— */
    private void renderCmp(Context ctx, ViewGroup parent, JSONObject grp) {
        // Comparison table: title bar, a three-column header and one row per "rows" entry, all
        // inside one rounded box.
        LinearLayout gt = Ui.row(ctx); LinearLayout.LayoutParams gp = Ui.wm(); gp.topMargin = Ui.dpi(ctx, 16f); gt.setLayoutParams(gp);
        View bar = new View(ctx); bar.setBackground(Ui.round(Theme.primary, 2f, ctx)); gt.addView(bar, Ui.lpdp(ctx, 4f, 14f));
        TextView gtt = Ui.tv(ctx, grp.optString("title"), 13.5f, Theme.text, true);
        LinearLayout.LayoutParams ttp = Ui.wwrap(); ttp.leftMargin = Ui.dpi(ctx, 8f); gt.addView(gtt, ttp);
        parent.addView(gt);
        JSONArray cmpRows = grp.optJSONArray("rows");
        // With no rows, a placeholder replaces the whole table, header included.
        if (cmpRows == null || cmpRows.length() == 0) {
            // 无行 → 不渲染表头，给个占位
            TextView e = Ui.tv(ctx, "暂无数据", 12.5f, Theme.textMute, false);
            LinearLayout.LayoutParams ep = Ui.wm(); ep.topMargin = Ui.dpi(ctx, 12f);
            parent.addView(e, ep); return;
        }
        JSONArray head = grp.optJSONArray("head");
        // Header cells come from "head" by position, with defaults for any that are missing; for
        // example head ["名称"] gives the columns 名称, A, B.
        String c0 = (head != null && head.length() > 0) ? head.optString(0) : "属性";
        String c1 = (head != null && head.length() > 1) ? head.optString(1) : "A";
        String c2 = (head != null && head.length() > 2) ? head.optString(2) : "B";
        int pad = Ui.dpi(ctx, 10f);
        LinearLayout tbl = Ui.col(ctx);
        tbl.setBackground(Ui.round(0xFFF7FAFF, 12f, Theme.border, 1f, ctx));
        LinearLayout.LayoutParams tp = Ui.wm(); tp.topMargin = Ui.dpi(ctx, 8f);
        parent.addView(tbl, tp);
        LinearLayout hr = Ui.row(ctx); hr.setPadding(pad, Ui.dpi(ctx, 9f), pad, Ui.dpi(ctx, 9f));
        String[] ct = {c0, c1, c2};
        // The first column has weight 1.5 and is start-aligned, the other two weight 1 and
        // centered; the data rows use the same weights so the columns line up.
        for (int i = 0; i < 3; i++) {
            TextView hc = Ui.tv(ctx, ct[i], 12f, Theme.textMute, true);
            hc.setGravity(i == 0 ? Gravity.START : Gravity.CENTER);
            hc.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, i == 0 ? 1.5f : 1f));
            hr.addView(hc);
        }
        tbl.addView(hr, Ui.wm());
        // A full-width 1px line separates the header from the data rows.
        View hs = new View(ctx); hs.setBackgroundColor(Theme.border); tbl.addView(hs, Ui.wfill(1));
        for (int i = 0; i < cmpRows.length(); i++) {
            JSONArray r = cmpRows.optJSONArray(i); if (r == null) continue;
            // Each row is an array [attribute, A value, B value, marker]; missing positions read
            // as empty strings.
            String a = r.optString(0), av1 = r.optString(1), av2 = r.optString(2), mk = r.optString(3);
            // Only the marker's first character counts: ▲ makes the B value red and bold, ▼ does
            // the same for the A value, ＝ mutes both, and anything else leaves both plain. For
            // example ["攻击","10","12","▲"] shows 12 in red bold.
            boolean up = mk.startsWith("▲"), dn = mk.startsWith("▼"), eq = mk.startsWith("＝");
            LinearLayout lr = Ui.row(ctx); lr.setGravity(Gravity.CENTER_VERTICAL);
            lr.setPadding(pad, Ui.dpi(ctx, 9f), pad, Ui.dpi(ctx, 9f));
            TextView an = Ui.tv(ctx, a, 12.8f, Theme.text, false);
            // The attribute name can wrap to three lines before it is ellipsized.
            an.setMaxLines(3); an.setEllipsize(TextUtils.TruncateAt.END); an.setLineSpacing(Ui.dpi(ctx, 2f), 1f);
            an.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.5f));
            lr.addView(an);
            TextView av = Ui.tv(ctx, av1, 13f, dn ? 0xFFE5413B : (eq ? Theme.textMute : Theme.text), dn);
            av.setGravity(Gravity.CENTER); av.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            lr.addView(av);
            TextView bv = Ui.tv(ctx, av2, 13f, up ? 0xFFE5413B : (eq ? Theme.textMute : Theme.text), up);
            bv.setGravity(Gravity.CENTER); bv.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            lr.addView(bv);
            tbl.addView(lr, Ui.wm());
            // Separators go between data rows only, judged by index.
            if (i < cmpRows.length() - 1) { View s = new View(ctx); s.setBackgroundColor(Theme.border); tbl.addView(s, Ui.wfill(1)); }
        }
    }

    /** —— 分层展示：tabs（一级 tab，面板内可含 subtabs 二级） —— */
    private void renderTabbed(Context ctx, LinearLayout card, JSONArray tabs) {
        // 一级 tab：滚动胶囊
        HorizontalScrollView tsc = new HorizontalScrollView(ctx); tsc.setHorizontalScrollBarEnabled(false);
        // Tab buttons sit in a row inside a horizontal scroll view with the scroll bar hidden, so
        // tabs beyond the screen width can be scrolled to.
        final LinearLayout trow = Ui.row(ctx); trow.setPadding(0, Ui.dpi(ctx, 12f), 0, 0);
        tsc.addView(trow, Ui.wwrap());
        card.addView(tsc);
        // pane holds the body of the selected tab and is cleared and rebuilt on every switch.
        final LinearLayout pane = Ui.col(ctx);
        LinearLayout.LayoutParams pp = Ui.wm(); pp.topMargin = Ui.dpi(ctx, 6f);
        card.addView(pane, pp);
        // At most eight first-level tabs are drawn; with ten tabs only the first eight get buttons
        // and the rest are ignored.
        final int n = Math.min(tabs.length(), 8);
        final TextView[] btns = new TextView[n];
        // One-element array so the anonymous listener and Runnable can change the selection.
        final int[] sel = {0};
        for (int i = 0; i < n; i++) {
            TextView b = Ui.tv(ctx, tabs.optJSONObject(i).optString("label"), 13f, Theme.textMute, true);
            b.setGravity(Gravity.CENTER); b.setPadding(Ui.dpi(ctx, 18f), Ui.dpi(ctx, 8f), Ui.dpi(ctx, 18f), Ui.dpi(ctx, 8f));
            b.setBackground(Ui.round(0xFFF1F5FE, 999f, ctx));
            LinearLayout.LayoutParams lp2 = Ui.wwrap(); lp2.rightMargin = Ui.dpi(ctx, 8f);
            trow.addView(b, lp2);
            btns[i] = b;
        }
        // apply restyles every button (selected: white on primary; others: muted on light blue)
        // and rebuilds pane from scratch for the selected tab.
        final Runnable apply = new Runnable() { public void run() {
            for (int k = 0; k < n; k++) {
                boolean on = (k == sel[0]);
                btns[k].setTextColor(on ? 0xFFFFFFFF : Theme.textMute);
                btns[k].setBackground(Ui.round(on ? Theme.primary : 0xFFF1F5FE, 999f, ctx));
            }
            pane.removeAllViews();
            renderTabPane(ctx, pane, tabs.optJSONObject(sel[0]));
        }};
        View.OnClickListener cl = new View.OnClickListener() { public void onClick(View v) {
            // The clicked button is found by reference among btns, and its index becomes the
            // selection.
            for (int k = 0; k < n; k++) if (btns[k] == v) sel[0] = k;
            apply.run();
        }};
        for (int i = 0; i < n; i++) btns[i].setOnClickListener(cl);
        // The first run selects tab 0, so the card never shows an empty pane after loading.
        apply.run();
    }

    /** 一级 tab 的面板：键值 + 扁平 groups 或精化（subtabs）+ 正文 */
    private void renderTabPane(Context ctx, LinearLayout pane, JSONObject tab) {
        // Pane order is rows, then groups or the enchant sub-pane, then body; when none of these
        // adds anything, a placeholder is shown.
        if (tab == null) return;
        JSONArray rows = tab.optJSONArray("rows");
        if (rows != null && rows.length() > 0) renderRows(ctx, pane, rows);
        JSONArray groups = tab.optJSONArray("groups");
        JSONArray subtabs = tab.optJSONArray("subtabs");
        // When "subtabs" is present the groups are filtered per sub-tab by renderEncPane;
        // otherwise every group is drawn through renderGroup.
        if (subtabs != null && subtabs.length() > 0) renderEncPane(ctx, pane, groups, subtabs);
        else for (int g = 0; groups != null && g < groups.length(); g++) renderGroup(ctx, pane, groups.optJSONObject(g));
        JSONArray body = tab.optJSONArray("body");
        if (body != null && body.length() > 0) renderBody(ctx, pane, body);
        // The count is checked after all sections, so the placeholder appears only when the tab
        // produced no views at all.
        if (pane.getChildCount() == 0) {
            TextView e = Ui.tv(ctx, "暂无数据", 12.5f, Theme.textMute, false);
            e.setGravity(Gravity.CENTER); e.setPadding(0, Ui.dpi(ctx, 20f), 0, Ui.dpi(ctx, 20f));
            pane.addView(e, Ui.wm());
        }
    }

    /** —— 精化：二级横滑 chip，组按 _et 标签过滤（_always 的组常显） —— */
    private void renderEncPane(Context ctx, LinearLayout pane, JSONArray groups, JSONArray subtabs) {
        // encSub may come from a previous tab with more sub-tabs, so an index that is out of range
        // falls back to the first sub-tab.
        if (encSub >= subtabs.length()) encSub = 0;
        HorizontalScrollView sc = new HorizontalScrollView(ctx);
        sc.setHorizontalScrollBarEnabled(false);
        final LinearLayout subrow = Ui.row(ctx);
        subrow.setPadding(0, Ui.dpi(ctx, 2f), 0, 0);
        sc.addView(subrow, Ui.wwrap());
        pane.addView(sc);
        // content holds the filtered groups and is cleared on each sub-tab change; the chip row
        // above it stays.
        final LinearLayout content = Ui.col(ctx);
        LinearLayout.LayoutParams cp2 = Ui.wm(); cp2.topMargin = Ui.dpi(ctx, 4f);
        pane.addView(content, cp2);
        final int n = subtabs.length();
        final TextView[] btns = new TextView[n];
        for (int i = 0; i < n; i++) {
            // Each subtab is an array [category id, label]; the label is read from position 1.
            TextView b = Ui.tv(ctx, subtabs.optJSONArray(i).optString(1), 12.5f, Theme.textMute, true);
            b.setGravity(Gravity.CENTER);
            b.setPadding(Ui.dpi(ctx, 14f), Ui.dpi(ctx, 6f), Ui.dpi(ctx, 14f), Ui.dpi(ctx, 6f));
            b.setBackground(Ui.round(Theme.chip, 999f, ctx));
            LinearLayout.LayoutParams lp2 = Ui.wwrap(); lp2.rightMargin = Ui.dpi(ctx, 6f);
            subrow.addView(b, lp2);
            btns[i] = b;
        }
        final Runnable apply = new Runnable() { public void run() {
            // The category id at position 0 of the selected sub-tab is the filter key. A group is
            // shown when "_always" is true or its "_et" equals that id, with "_et" defaulting to
            // -1. For example subtabs [[3,"A"],[5,"B"]] with encSub 1 give id 5, so groups with
            // _et 5 and any _always group are drawn and _et 3 is hidden.
            int selEt = subtabs.optJSONArray(encSub).optInt(0);
            for (int k = 0; k < n; k++) {
                boolean on = (k == encSub);
                btns[k].setTextColor(on ? Theme.primary : Theme.textMute);
                // Selected chip: primary text on light blue; others muted text on the chip colour.
                btns[k].setBackground(Ui.round(on ? 0xFFEAF1FF : Theme.chip, 999f, ctx));
            }
            content.removeAllViews();
            if (groups != null) for (int g = 0; g < groups.length(); g++) {
                JSONObject grp = groups.optJSONObject(g);
                if (grp == null) continue;
                if (grp.optBoolean("_always", false) || grp.optInt("_et", -1) == selEt)
                    renderGroup(ctx, content, grp);
            }
            // Shows a fixed "no data in this category" message when the filter left content empty.
            if (content.getChildCount() == 0) {
                TextView e = Ui.tv(ctx, "该分类下没有镶嵌数据。", 12.5f, Theme.textMute, false);
                e.setPadding(0, Ui.dpi(ctx, 16f), 0, Ui.dpi(ctx, 16f));
                content.addView(e, Ui.wm());
            }
        }};
        View.OnClickListener cl = new View.OnClickListener() { public void onClick(View v) {
            // Writing the field rather than a local keeps the chosen sub-tab for the next time
            // this pane is built.
            for (int k = 0; k < n; k++) if (btns[k] == v) encSub = k;
            apply.run();
        }};
        for (int i = 0; i < n; i++) btns[i].setOnClickListener(cl);
        apply.run();
    }

    /**
     * Only the upper end is clamped: 130 prints "100%", while a negative value prints unchanged.
     */
    private static String upgRateStr(int r) { return Math.min(r, 100) + "%"; }
    /**
     * Bands after clamping: 100 is success, 51 to 99 warning, and 50 or below danger; 120 becomes
     * 100 and shows as success.
     */
    private static int upgRateColor(int r) { r = Math.min(r, 100); if (r >= 100) return UPG_SUCCESS; if (r > 50) return UPG_WARN; return UPG_DANGER; }

    /** 材料 chip：小标签「名 ×N」，有 action 时可点 */
    private TextView upgMatChip(Context ctx, String name, int c, int bg, int fg, final JSONObject act) {
        // Label text is the name, a space, "×" and the count, e.g. "铁 ×3".
        TextView t = Ui.tv(ctx, name + " ×" + c, 12f, fg, false);
        t.setGravity(Gravity.CENTER);
        t.setBackground(Ui.round(bg, 8f, ctx));
        t.setPadding(Ui.dpi(ctx, 10f), Ui.dpi(ctx, 5f), Ui.dpi(ctx, 10f), Ui.dpi(ctx, 5f));
        if (act != null) {
            t.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { pv.doAction(act, null); } });
            Ui.ripple(t);
        }
        return t;
    }

    /** 等级行短名 = name 去「[觉醒]」前缀 + 去系列前缀 base */
    private String upgShortName(String name, String base) {
        if (name == null) return "";
        // The awakened prefix is four characters long, so substring(4) removes exactly that
        // prefix.
        if (name.startsWith("[觉醒]")) name = name.substring(4);
        if (base != null && base.length() > 0 && name.startsWith(base)) name = name.substring(base.length());
        return name.trim();
    }

    /**
     * 阶梯升级面板（style=upg）：等级表（点选终点）+ 累计合计 + chips 加成 + 失败后果。
     * rows:[{name,rate,mats:[{n,c,id}],fail,failEtc,failEtcC}]（升序）
     * warn:[文案]  chips:[tag]（可多选）  chipBonus:对应成功率加成
     * failMap:{失败 id: "失败后果文案"}  base:系列前缀
     */
    private void renderUpg(final Context ctx, LinearLayout parent, JSONObject grp) {
        // rows must be in ascending level order, because setCur adds up materials from index 0 to
        // the chosen row.
        JSONArray rows = grp.optJSONArray("rows");
        JSONArray warn = grp.optJSONArray("warn");
        JSONArray chips = grp.optJSONArray("chips");
        JSONArray chipBonus = grp.optJSONArray("chipBonus");
        JSONObject failMap = grp.optJSONObject("failMap");
        final String base = grp.optString("base", ""); // 系列前缀（等级短名去前缀用）
        // Without rows nothing is drawn, not even the title or warnings.
        if (rows == null || rows.length() == 0) return;
        final int N = rows.length();
        final int last = N - 1;
        // cur and bonus are one-element arrays so the controller and the click listeners can share
        // and change them; the default end point is the last row.
        final int[] cur = {last};   // 默认选终点
        final int[] bonus = {0};

        // 材料 id 集（表列）：按首次出现顺序
        final ArrayList<Integer> colIds = new ArrayList<>();
        ArrayList<String> colNames = new ArrayList<>();
        // Material columns are collected in the order each id first appears across all rows; later
        // duplicates are skipped, and a missing name becomes "#" plus the id. For example rows
        // with mats ids [7] and [7,9] give the columns 7 and 9.
        for (int i = 0; i < N; i++) {
            JSONArray ms = rows.optJSONObject(i).optJSONArray("mats");
            if (ms == null) continue;
            for (int j = 0; j < ms.length(); j++) {
                JSONObject m = ms.optJSONObject(j); if (m == null) continue;
                int id = m.optInt("id");
                if (!colIds.contains(id)) { colIds.add(id); colNames.add(m.optString("n", "#" + id)); }
            }
        }
        // M is the number of material columns and sizes both the header and the totals row.
        final int M = colIds.size();
        final ArrayList<TextView> rateViews = new ArrayList<>();
        final ArrayList<Integer> baseRates = new ArrayList<>();
        final ArrayList<JSONObject> lvObjs = new ArrayList<>();
        final ArrayList<LinearLayout> rowViews = new ArrayList<>();
        final ArrayList<TextView> totalCells = new ArrayList<>();
        final TextView[] totalLabel = {null};
        // The controller gets the lists while they are still empty; the row loop fills them later
        // and the controller reads them live, so its methods run only at the end of this method.
        final UpgController ctl = new UpgController(ctx, rateViews, baseRates, lvObjs, rowViews, colIds, totalCells, totalLabel, bonus, cur, base);

        // 标题
        TextView title = Ui.tv(ctx, grp.optString("title", "升级材料"), 15.5f, Theme.text, true);
        title.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tp = Ui.wm();
        tp.topMargin = Ui.dpi(ctx, 4f);
        parent.addView(title, tp);
        // 警告：居中、可换行
        if (warn != null) for (int i = 0; i < warn.length(); i++) {
            TextView w = Ui.tv(ctx, warn.optString(i), 12.5f, UPG_WARN, false);
            w.setGravity(Gravity.CENTER);
            w.setLineSpacing(Ui.dpi(ctx, 2f), 1f);
            LinearLayout.LayoutParams wp = Ui.wm();
            wp.topMargin = Ui.dpi(ctx, i == 0 ? 8f : 3f);
            wp.leftMargin = Ui.dpi(ctx, 15f); wp.rightMargin = Ui.dpi(ctx, 15f);
            parent.addView(w, wp);
        }

        // chips（可多选，选中项的加成累加到成功率）
        LinearLayout chipRow = Ui.row(ctx);
        chipRow.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams crp = Ui.wm();
        crp.topMargin = Ui.dpi(ctx, 10f);
        parent.addView(chipRow, crp);
        final ArrayList<TextView> chipViews = new ArrayList<>();
        final ArrayList<Boolean> chipSel = new ArrayList<>();
        // chipB runs parallel to chips; a missing chipBonus array or entry leaves that bonus at 0.
        final int[] chipB = new int[chips != null ? chips.length() : 0];
        if (chips != null && chipBonus != null) for (int i = 0; i < chips.length(); i++) chipB[i] = chipBonus.optInt(i);
        if (chips != null) for (int i = 0; i < chips.length(); i++) {
            TextView t = Ui.tv(ctx, chips.optString(i), 12.5f, Theme.textSoft, false);
            t.setGravity(Gravity.CENTER);
            t.setBackground(Ui.round(Theme.chip, 999f, ctx));
            t.setPadding(Ui.dpi(ctx, 14f), Ui.dpi(ctx, 6f), Ui.dpi(ctx, 14f), Ui.dpi(ctx, 6f));
            chipSel.add(false);
            LinearLayout.LayoutParams wp = Ui.wwrap();
            wp.leftMargin = Ui.dpi(ctx, 4f); wp.rightMargin = Ui.dpi(ctx, 4f);
            chipRow.addView(t, wp);
            chipViews.add(t);
            final int idx = i;
            // Each tap flips one chip and then sums the bonuses of all selected chips again from
            // scratch; with bonuses [5,10], selecting both gives 15 and deselecting the first
            // leaves 10.
            t.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                boolean on = !chipSel.get(idx);
                chipSel.set(idx, on);
                TextView self = chipViews.get(idx);
                self.setBackground(Ui.round(on ? Theme.primary : Theme.chip, 999f, ctx));
                self.setTextColor(on ? 0xFFFFFFFF : Theme.textSoft);
                int sum = 0;
                for (int k = 0; k < chipSel.size(); k++) if (chipSel.get(k)) sum += chipB[k];
                bonus[0] = sum;
                // Only the rate cells in the table are refreshed; the totals and the row highlight
                // do not depend on the bonus.
                ctl.refreshRates();
            }});
        }

        // ===== 等级表：名 | 成功率 | 材料列… =====
        LinearLayout tbl = Ui.col(ctx);
        tbl.setBackground(Ui.round(0xFFF7FAFF, 12f, Theme.border, 1f, ctx));
        LinearLayout.LayoutParams tblp = Ui.wm();
        tblp.topMargin = Ui.dpi(ctx, 10f); parent.addView(tbl, tblp);
        // The same horizontal padding is used for header, level rows and totals so their weighted
        // columns line up.
        int pad = Ui.dpi(ctx, 11f);
        // 表头
        LinearLayout hr = Ui.row(ctx);
        hr.setPadding(pad, Ui.dpi(ctx, 9f), pad, Ui.dpi(ctx, 9f));
        // Weights 1 for level, 0.8 for rate and 1 per material are repeated in every row and in
        // the totals.
        TextView h0 = Ui.tv(ctx, "等级", 12.5f, Theme.textMute, true);
        h0.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        hr.addView(h0);
        TextView h1 = Ui.tv(ctx, "成功率", 12.5f, Theme.textMute, true);
        h1.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.8f));
        hr.addView(h1);
        for (int c = 0; c < M; c++) {
            TextView hc = Ui.tv(ctx, colNames.get(c), 10.5f, Theme.textMute, true);
            hc.setMaxLines(1); hc.setEllipsize(TextUtils.TruncateAt.END);
            hc.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            hr.addView(hc);
        }
        tbl.addView(hr, Ui.wm());
        View hsep = new View(ctx); hsep.setBackgroundColor(Theme.border); tbl.addView(hsep, Ui.wfill(1));
        // 等级行
        for (int i = 0; i < N; i++) {
            // Entries added to lvObjs, baseRates, rateViews and rowViews share index i, which the
            // controller relies on.
            final JSONObject g = rows.optJSONObject(i);
            final int ri = i;
            lvObjs.add(g);
            final LinearLayout rv = Ui.row(ctx);
            rv.setPadding(pad, Ui.dpi(ctx, 9f), pad, Ui.dpi(ctx, 9f));
            TextView n0 = Ui.tv(ctx, upgShortName(g.optString("name"), base), 13f, Theme.text, true);
            n0.setMaxLines(1); n0.setEllipsize(TextUtils.TruncateAt.END);
            n0.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            rv.addView(n0);
            int br = g.optInt("rate");
            baseRates.add(br);
            // Built with the current bonus, which is still 0 here; refreshRates rewrites these
            // cells later.
            TextView rt = Ui.tv(ctx, upgRateStr(br + bonus[0]), 13f, upgRateColor(br + bonus[0]), true);
            rt.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.8f));
            rv.addView(rt);
            rateViews.add(rt);
            JSONArray mats = g.optJSONArray("mats");
            // Each cell uses the count of the first material entry whose id matches the column; a
            // material a row does not need shows a muted 0.
            for (int c = 0; c < M; c++) {
                int cnt = 0;
                if (mats != null) for (int j = 0; j < mats.length(); j++) {
                    JSONObject m = mats.optJSONObject(j);
                    if (m != null && m.optInt("id") == colIds.get(c)) { cnt = m.optInt("c"); break; }
                }
                TextView mc = Ui.tv(ctx, String.valueOf(cnt), 13f, cnt > 0 ? Theme.text : Theme.textMute, cnt > 0);
                mc.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                rv.addView(mc);
            }
            // Tapping a row makes it the end point, which re-highlights the rows and recomputes
            // the totals.
            rv.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { ctl.setCur(ri); }});
            Ui.ripple(rv);
            rowViews.add(rv);
            tbl.addView(rv, Ui.wm());
            // Separators go between level rows; the totals row gets its own separator below.
            if (i < last) { View s = new View(ctx); s.setBackgroundColor(Theme.border); tbl.addView(s, Ui.wfill(1)); }
        }
        // 合计行
        View fsep = new View(ctx); fsep.setBackgroundColor(Theme.border); tbl.addView(fsep, Ui.wfill(1));
        // Totals row: a label, the end-point name in the rate column, and one running sum per
        // material column.
        LinearLayout tr = Ui.row(ctx);
        tr.setBackground(Ui.round(0xFFE6F7EE, 0f, ctx));
        tr.setPadding(pad, Ui.dpi(ctx, 10f), pad, Ui.dpi(ctx, 10f));
        TextView tl = Ui.tv(ctx, "合计", 13.5f, UPG_SUCCESS, true);
        tl.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        tr.addView(tl);
        TextView tlab = Ui.tv(ctx, "", 12f, UPG_SUCCESS, false);
        tlab.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.8f));
        tr.addView(tlab);
        // Stored so setCur can write the selected level's short name; the cells show "0" until
        // setCur fills them.
        totalLabel[0] = tlab;
        for (int c = 0; c < M; c++) {
            TextView tcell = Ui.tv(ctx, "0", 13f, Theme.text, true);
            tcell.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            tr.addView(tcell);
            totalCells.add(tcell);
        }
        tbl.addView(tr, Ui.wm());

        // ===== 失败后果：图例 =====
        LinearLayout fbox = Ui.col(ctx);
        LinearLayout.LayoutParams fp = Ui.wm(); fp.topMargin = Ui.dpi(ctx, 12f);
        parent.addView(fbox, fp);
        for (int i = 0; i < N; i++) {
            JSONObject g = rows.optJSONObject(i);
            // failMap is looked up with the row's "fail" id as a string key; a row without a
            // matching text gets no legend entry.
            String ft = failMap != null ? failMap.optString(String.valueOf(g.optInt("fail")), "") : "";
            if (ft == null || ft.length() == 0) continue;
            // The legend is built once at this point, while bonus is still 0, so it shows the base
            // rate unclamped and refreshRates never changes it.
            int r = g.optInt("rate") + bonus[0];
            TextView ln = Ui.tv(ctx, upgShortName(g.optString("name"), base) + " (" + r + "%)", 12.5f, Theme.text, true);
            LinearLayout.LayoutParams lp = Ui.wm(); lp.topMargin = Ui.dpi(ctx, 8f);
            fbox.addView(ln, lp);
            TextView lf = Ui.tv(ctx, ft, 11.5f, UPG_DANGER, false);
            lf.setLineSpacing(Ui.dpi(ctx, 2f), 1f);
            LinearLayout.LayoutParams lfp = Ui.wm(); lfp.topMargin = Ui.dpi(ctx, 3f);
            fbox.addView(lf, lfp);
            int fe = g.optInt("failEtc");
            // A positive failEtc adds a tappable line that opens the item page for that id through
            // a push action; the count comes from failEtcC.
            if (fe > 0) {
                final JSONObject act = new JSONObject();
                // JSONObject.put with these string values is not expected to throw; any exception
                // is ignored and a partly filled action is kept.
                try { act.put("type", "push"); act.put("page", "item"); JSONObject pp = new JSONObject(); pp.put("id", String.valueOf(fe)); act.put("params", pp); } catch (Exception ignored) {}
                TextView bud = Ui.tv(ctx, "失败补偿 ×" + g.optInt("failEtcC") + "（点击查看）", 11.5f, UPG_DANGER, false);
                bud.setLineSpacing(Ui.dpi(ctx, 2f), 1f);
                LinearLayout.LayoutParams bp2 = Ui.wm(); bp2.topMargin = Ui.dpi(ctx, 2f);
                bud.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { pv.doAction(act, null); } });
                Ui.ripple(bud);
                fbox.addView(bud, bp2);
            }
        }
        // Runs only after every list is filled; setCur(last) then computes the totals up to the
        // final level and highlights that row.
        ctl.refreshRates();
        ctl.setCur(last); // 默认选终点：合计显示到该等级为止的累计材料
    }

    /** 升级面板的选中态控制（成功率刷新 + 终点变更高亮/合计重算） */
    private class UpgController {
        final Context ctx;
        final ArrayList<TextView> rateViews;
        final ArrayList<Integer> baseRates;
        final ArrayList<JSONObject> lvObjs;
        final ArrayList<LinearLayout> rowViews;
        final ArrayList<Integer> colIds;
        final ArrayList<TextView> totalCells;
        final TextView[] totalLabel;
        final int[] bonus;
        final int[] cur;
        final String base;
        /**
         * Maps material id to column index so setCur can place a count without searching colIds.
         */
        final HashMap<Integer, Integer> colPos;
        UpgController(Context ctx, ArrayList<TextView> rateViews, ArrayList<Integer> baseRates, ArrayList<JSONObject> lvObjs,
                      ArrayList<LinearLayout> rowViews, ArrayList<Integer> colIds, ArrayList<TextView> totalCells,
                      TextView[] totalLabel, int[] bonus, int[] cur, String base) {
            this.ctx = ctx; this.rateViews = rateViews; this.baseRates = baseRates; this.lvObjs = lvObjs; this.rowViews = rowViews;
            this.colIds = colIds; this.totalCells = totalCells; this.totalLabel = totalLabel; this.bonus = bonus; this.cur = cur; this.base = base;
            this.colPos = new HashMap<>();
            // colIds holds no duplicates, so each id maps to exactly one column.
            for (int i = 0; i < colIds.size(); i++) colPos.put(colIds.get(i), i);
        }
        /**
         * Rates are base rate plus the shared chip bonus, formatted and coloured by the clamped
         * helpers.
         */
        void refreshRates() {
            for (int i = 0; i < rateViews.size(); i++) {
                int r = baseRates.get(i) + bonus[0];
                rateViews.get(i).setText(upgRateStr(r));
                rateViews.get(i).setTextColor(upgRateColor(r));
            }
        }
        /**
         * Sums every material over rows 0 through i. For example with columns [7,9], row 0 mats
         * {7:2} and row 1 mats {7:3, 9:1}, setCur(1) gives totals 5 and 1, while setCur(0) gives 2
         * and 0.
         */
        void setCur(int i) {
            cur[0] = i;
            int[] sums = new int[colIds.size()];
            for (int k = 0; k <= i; k++) {
                JSONArray ms = lvObjs.get(k).optJSONArray("mats");
                if (ms == null) continue;
                for (int j = 0; j < ms.length(); j++) {
                    JSONObject m = ms.optJSONObject(j); if (m == null) continue;
                    Integer cIdx = colPos.get(m.optInt("id"));
                    // Ids that are not in colPos are skipped.
                    if (cIdx != null) sums[cIdx] += m.optInt("c");
                }
            }
            for (int c = 0; c < totalCells.size(); c++) {
                totalCells.get(c).setText(String.valueOf(sums[c]));
                // A zero total is shown muted, matching the zero cells in the table.
                totalCells.get(c).setTextColor(sums[c] > 0 ? Theme.text : Theme.textMute);
            }
            // totalLabel is non-null only after renderUpg has built the totals row.
            if (totalLabel[0] != null) totalLabel[0].setText(upgShortName(lvObjs.get(i).optString("name", ""), base));
            for (int k = 0; k < rowViews.size(); k++) {
                // The chosen row gets the accent background and every other row is cleared to
                // transparent, so exactly one row is highlighted.
                rowViews.get(k).setBackgroundColor(k == i ? UPG_ACCENT : 0);
            }
        }
    }
}
