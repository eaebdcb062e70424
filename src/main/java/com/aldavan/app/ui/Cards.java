/*
 * Builds list-row views from a JSON spec p and an item row. Each display string first goes through
 * pageView.subst with the item, and a field whose result is empty adds no view. A row holds an
 * optional leading icon, then a weighted column with the title row, sub text and extra lines, then
 * an optional right-hand column. A tap sends the chosen action and the same item back to
 * pageView.doAction. divider supplies an inset separator line to place between rows.
 */
package com.aldavan.app.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldavan.app.core.Img;
import com.aldavan.app.core.Theme;
import com.aldavan.app.core.Ui;

import org.json.JSONArray;
import org.json.JSONObject;

public class Cards {

    /** actionOverride != null -> used as the action instead of p.action. item = the data row used for placeholders. */
    public static View row(PageHost host, PageView pageView, JSONObject p, final JSONObject item, final JSONObject actionOverride) {
        // The context comes from the host, and every dp size below is converted with it.
        Context ctx = host.ctx();
        LinearLayout row = Ui.row(ctx);
        int pad = Ui.dpi(ctx, 10);
        row.setPadding(pad, pad, pad, pad);

        // icon: icon_url (image or sprite cell) > img > icon (text, at most 3 characters)
        String iconUrlRaw = pageView.subst(p.optString("icon_url"), item);
        String imgRaw = pageView.subst(p.optString("img"), item);
        String iconRaw = pageView.subst(p.optString("icon"), item);
        // Only the first non-empty source is shown, in the order icon_url, img, icon. An icon
        // longer than 3 chars leaves the row with no leading view.
        if (iconUrlRaw.length() > 0) {
            ImageView iv = new ImageView(ctx);
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Having any one of the four keys, even with an empty value, selects sprite mode.
            // Missing coordinates fall back to 0 for x and y and to 32 for w and h through Ui.pxi.
            boolean hasXy = p.has("icon_x") || p.has("icon_y") || p.has("icon_w") || p.has("icon_h");
            if (hasXy) {
                int sx = Ui.pxi(pageView.subst(p.optString("icon_x"), item), 0);
                int sy = Ui.pxi(pageView.subst(p.optString("icon_y"), item), 0);
                int sw = Ui.pxi(pageView.subst(p.optString("icon_w"), item), 32);
                int sh = Ui.pxi(pageView.subst(p.optString("icon_h"), item), 32);
                Img.loadSprite(iconUrlRaw, sx, sy, sw, sh, iv);
                // A sprite cell always sits in a fixed 40dp box and ignores icon_size.
                row.addView(iv, Ui.lpdp(ctx, 40, 40));
            } else {
                Img.load(iconUrlRaw, iv, Ui.dpi(ctx, 40), 10, false);
                // The bitmap is requested at 40dp, but the box defaults to 44dp and can be changed
                // by icon_size.
                int iz = Ui.dpi(ctx, p.optInt("icon_size", 44));
                row.addView(iv, new LinearLayout.LayoutParams(iz, iz));
            }
        } else if (imgRaw.length() > 0) {
            ImageView iv = new ImageView(ctx);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Img.load(imgRaw, iv, Ui.dpi(ctx, 60), 10, false);
            row.addView(iv, Ui.lpdp(ctx, 60, 60));
        } else if (iconRaw.length() > 0 && iconRaw.length() <= 3) {
            TextView ic = Ui.tv(ctx, iconRaw, 17f, Theme.text, false);
            ic.setGravity(Gravity.CENTER);
            ic.setBackground(Ui.round(Theme.c(p.optString("icon_bg"), Theme.chip), 12, ctx));
            row.addView(ic, Ui.lpdp(ctx, 40, 40));
        }

        LinearLayout col = Ui.col(ctx);
        // Zero width with weight 1 gives this column all the space left after the icon and the
        // right column.
        LinearLayout.LayoutParams pc = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        // The gap is added only when a leading view exists, so a row without an icon starts its
        // text flush with the padding.
        if (row.getChildCount() > 0) {
            pc.leftMargin = Ui.dpi(ctx, 10);
        }
        row.addView(col, pc);

        // title row
        String titleRaw = pageView.subst(p.optString("title"), item);
        // When the title is empty, the badge and the inline icon are dropped along with it.
        if (titleRaw.length() > 0) {
            LinearLayout tr = Ui.row(ctx);
            String badgeRaw = pageView.subst(p.optString("badge"), item);
            if (badgeRaw.length() > 0) {
                TextView b = Ui.tv(ctx, badgeRaw, 10f, 0xFFFFFFFF, true);
                b.setGravity(Gravity.CENTER);
                b.setBackground(Ui.round(0xFFF43F5E, 6, ctx));
                b.setPadding(Ui.dpi(ctx, 5), Ui.dpi(ctx, 1), Ui.dpi(ctx, 5), Ui.dpi(ctx, 1));
                LinearLayout.LayoutParams pb = Ui.wwrap();
                pb.rightMargin = Ui.dpi(ctx, 5);
                tr.addView(b, pb);
            }
            // The same 1–3 char icon appears inline here. It can also appear as the leading icon
            // when neither icon_url nor img is set.
            if (p.optBoolean("icon_in_title", false) && iconRaw.length() > 0 && iconRaw.length() <= 3) {
                tr.addView(Ui.tv(ctx, iconRaw + " ", 13.5f, Theme.text, false));
            }
            TextView t = Ui.tv(ctx, titleRaw, (float) p.optDouble("title_size", 14f),
                    Theme.text, true);
            // title_lines defaults to 2, and longer titles end in an ellipsis.
            t.setMaxLines(p.optInt("title_lines", 2));
            t.setEllipsize(TextUtils.TruncateAt.END);
            tr.addView(t);
            col.addView(tr, Ui.wm());
        }
        // sub
        String subRaw = pageView.subst(p.optString("sub"), item);
        if (subRaw.length() > 0) {
            TextView s = Ui.tv(ctx, subRaw, 11.8f, Theme.textMute, false);
            s.setMaxLines(2);
            s.setEllipsize(TextUtils.TruncateAt.END);
            s.setLineSpacing(Ui.dpi(ctx, 2), 1f);
            s.setPadding(0, Ui.dpi(ctx, 3), 0, 0);
            col.addView(s, Ui.wm());
        }
        // lines
        JSONArray lines = p.optJSONArray("lines");
        // The null check in the condition covers a spec without "lines". Lines that substitute to
        // empty are skipped, so they leave no padding gap.
        for (int i = 0; lines != null && i < lines.length(); i++) {
            String ln = pageView.subst(lines.optString(i), item);
            if (ln.length() == 0) {
                continue;
            }
            TextView lt = Ui.tv(ctx, ln, 12f, Theme.textSoft, false);
            lt.setPadding(0, Ui.dpi(ctx, 3), 0, 0);
            lt.setLineSpacing(Ui.dpi(ctx, 2), 1f);
            col.addView(lt, Ui.wm());
        }

        // right
        String rightRaw = pageView.subst(p.optString("right"), item);
        String rightSubRaw = pageView.subst(p.optString("right_sub"), item);
        if (rightRaw.length() > 0 || rightSubRaw.length() > 0) {
            LinearLayout rc = Ui.col(ctx);
            rc.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            // right_width, 118dp by default, caps the width of both right-side texts so long
            // values ellipsize instead of squeezing the column.
            int rw = Ui.dpi(ctx, p.optInt("right_width", 118));
            if (rightRaw.length() > 0) {
                TextView r = Ui.tv(ctx, rightRaw, 12f, Theme.c(p.optString("right_color"), Theme.primary), true);
                r.setMaxLines(1);
                r.setEllipsize(TextUtils.TruncateAt.END);
                r.setMaxWidth(rw);
                rc.addView(r);
            }
            if (rightSubRaw.length() > 0) {
                TextView r2 = Ui.tv(ctx, rightSubRaw, 10.5f, Theme.textMute, false);
                r2.setPadding(0, Ui.dpi(ctx, 2), 0, 0);
                r2.setMaxLines(1);
                r2.setEllipsize(TextUtils.TruncateAt.END);
                r2.setMaxWidth(rw);
                rc.addView(r2);
            }
            LinearLayout.LayoutParams prc = Ui.wwrap();
            prc.leftMargin = Ui.dpi(ctx, 8);
            row.addView(rc, prc);
        }

        // An override replaces p's action even when p has one. With no action from either source,
        // the row gets no listener and no ripple.
        final JSONObject action = actionOverride != null ? actionOverride : p.optJSONObject("action");
        if (action != null) {
            // The listener captures the item, so a tap acts on the data this row was built from.
            row.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { pageView.doAction(action, item); } });
            Ui.ripple(row);
        }
        return row;
    }

    /** Divider: border-coloured line, inset 10dp on both sides. */
    public static View divider(Context ctx) {
        View v = new View(ctx);
        v.setBackgroundColor(Theme.border);
        // The line fills the width with a thickness of 1. The 10dp side margins inset it from both
        // edges.
        LinearLayout.LayoutParams lp = Ui.wfill(1);
        lp.leftMargin = Ui.dpi(ctx, 10);
        lp.rightMargin = Ui.dpi(ctx, 10);
        v.setLayoutParams(lp);
        return v;
    }
}
