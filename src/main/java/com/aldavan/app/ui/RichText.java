/*
 * Turns a JSON array of typed fragments into a vertical column of views, in array order. Text,
 * bold, link and break fragments are appended to one shared SpannableStringBuilder. An image or
 * video fragment first flushes that buffer into a TextView, then adds its own block view. flush
 * clears the buffer after each use, and a last flush after the loop emits any trailing text.
 */
package com.aldavan.app.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldavan.app.core.Img;
import com.aldavan.app.core.Store;
import com.aldavan.app.core.Theme;
import com.aldavan.app.core.Ui;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * RichText —— 富文本渲染（控件化富文本）。
 *
 * 把结构化数组 [{ "t":"t","v":"文字" }, { "t":"b","v":"加粗" }, { "t":"a","v":"链接","x":"标题" }]
 * 渲染为可点击的 {@link TextView}。同时提供 {@link #imageView} 加载远程图片、{@link #videoCard} 视频卡片。
 *
 * 能力清单（解析要点）：
 *  - 文字、加粗 (b)、链接 (a，v 为地址，x 为标题) → 渲染为带样式 / 可点击的 Span；
 *  - 换行 (br)；图片 (img，v 为地址，x 为大图地址) → 间插为块级 ImageView（点开大图）；
 *  - 视频 (video，v 为地址，x 为标题) → 间插为视频卡片；
 *  - 连续的文字片段聚合为一个 TextView，避免每段文字单独排版造成断行；
 *  - 只含空白的文字段（如连续 br）被丢弃。
 */
public class RichText {

    /**
     * 把富文本数组渲染为垂直排布的 View。items 每项是 JSONObject。
     * sizeSp 为统一字号。
     */
    public static View render(final PageHost host, JSONArray items, float sizeSp) {
        Context ctx = host.ctx();
        LinearLayout out = Ui.col(ctx);
        SpannableStringBuilder run = new SpannableStringBuilder();
        // A null array gives an empty column; a null entry, or one whose t matches no branch, adds
        // nothing.
        if (items == null) return out;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            String type = item.optString("t");
            if ("t".equals(type)) {
                run.append(item.optString("v"));
            } else if ("b".equals(type)) {
                // Taking the start before appending limits the span to this fragment;
                // SPAN_EXCLUSIVE_EXCLUSIVE keeps later appends, which land right at its end, from
                // inheriting the bold style.
                int start = run.length();
                run.append(item.optString("v"));
                run.setSpan(new StyleSpan(Typeface.BOLD), start, run.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if ("a".equals(type)) {
                final String url = item.optString("v");
                String title = item.optString("x");
                // An empty x falls back to the address as visible text, so {"t":"a","v":"/p/1"}
                // shows /p/1 and still opens it.
                if (title.length() == 0) title = url;
                int start = run.length();
                run.append(title);
                run.setSpan(new ForegroundColorSpan(Theme.primary), start, run.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The address goes through Store.abs only when tapped; updateDrawState paints the
                // link in the primary colour with an underline instead of the default link colour.
                run.setSpan(new ClickableSpan() {
                    public void onClick(View v) { host.openUrl(Store.abs(url)); }
                    public void updateDrawState(TextPaint ds) {
                        ds.setColor(Theme.primary);
                        ds.setUnderlineText(true);
                    }
                }, start, run.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if ("br".equals(type)) {
                // A break stays inside the current run, so text on both sides shares one TextView.
                run.append("\n");
            } else if ("img".equals(type)) {
                // Flushing first puts preceding text above the image.
                flush(out, run, ctx, sizeSp);
                // x is the address opened on tap, falling back to v; it is passed as fullUrl, not
                // shown as a caption.
                String alt = item.optString("x");
                if (alt.length() == 0) alt = item.optString("v");
                out.addView(imageView(host, item.optString("v"), alt));
            } else if ("video".equals(type)) {
                flush(out, run, ctx, sizeSp);
                out.addView(videoCard(host, item.optString("v"), item.optString("x")));
            }
        }
        flush(out, run, ctx, sizeSp);
        return out;
    }

    /**
     * Emits the run as one selectable TextView, then clears it. A run of only whitespace, such as
     * "\n\n" from two breaks, is cleared without a view; otherwise the untrimmed run is shown, so
     * "\nHi" keeps its leading newline.
     */
    private static void flush(LinearLayout out, SpannableStringBuilder run, Context ctx, float sizeSp) {
        if (run.length() == 0) return;
        String s = run.toString().trim();
        if (s.length() == 0) { run.clear(); return; }
        TextView tv = Ui.tv(ctx, "", sizeSp, Theme.text, false);
        tv.setText(run);
        tv.setLineSpacing(Ui.dpi(ctx, 4), 1.0f);
        // setTextIsSelectable sets its own movement method, so it comes before the link one.
        tv.setTextIsSelectable(true);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        // Zero is transparent, so pressed links and selected text get no highlight background.
        tv.setHighlightColor(0);
        LinearLayout.LayoutParams lp = Ui.wm();
        lp.bottomMargin = Ui.dpi(ctx, 2);
        out.addView(tv, lp);
        run.clear();
    }

    /** 创建一个可点击放大查看的图片。url 为原址。 */
    public static View imageView(final PageHost host, String url) {
        return imageView(host, url, url);
    }

    /** 创建一个可点击放大查看的图片。srcUrl 用于加载，fullUrl 用于放大。 */
    public static View imageView(final PageHost host, String srcUrl, final String fullUrl) {
        Context ctx = host.ctx();
        // With adjust-view-bounds on, the 360dp cap scales tall images down while keeping their
        // aspect ratio.
        int h = Ui.dpi(ctx, 360);
        ImageView iv = new ImageView(ctx);
        iv.setAdjustViewBounds(true);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setMaxHeight(h);
        iv.setBackground(Ui.round(Theme.border, 12, ctx));
        LinearLayout.LayoutParams lp = Ui.wm();
        lp.topMargin = Ui.dpi(ctx, 6); lp.bottomMargin = Ui.dpi(ctx, 6);
        iv.setLayoutParams(lp);
        Img.load(srcUrl, iv, Ui.dpi(ctx, 720), 12, false);
        iv.setOnClickListener(new View.OnClickListener() {
            // Only the tap address goes through Store.abs; srcUrl is handed to Img.load as given.
            public void onClick(View v) { host.viewImage(Store.abs(fullUrl)); }
        });
        return iv;
    }

    /** 创建一张视频卡片：深色圆角背景 + ▶ + 两行文字，点击打开视频地址。 */
    public static View videoCard(final PageHost host, final String url, String title) {
        Context ctx = host.ctx();
        LinearLayout card = Ui.row(ctx);
        card.setBackground(Ui.round(0xFF101827, 12, ctx));
        int p = Ui.dpi(ctx, 14);
        card.setPadding(p, p, p, p);
        TextView btn = Ui.tv(ctx, "\u25B6", 20, 0xFFFFFFFF, true);
        btn.setGravity(Gravity.CENTER);
        btn.setBackground(Ui.round(0x33FFFFFF, 999, ctx));
        card.addView(btn, Ui.lpdp(ctx, 40, 40));
        LinearLayout txt = Ui.col(ctx);
        // The separator and title are appended only for a non-null, non-empty title.
        TextView t1 = Ui.tv(ctx, "\uD83C\uDFAC \u89C6\u9891"
                + (title == null || title.length() == 0 ? "" : "\u00B7 " + title),
                13.5f, 0xFFFFFFFF, true);
        TextView t2 = Ui.tv(ctx, "\u70B9\u51FB\u64AD\u653E", 11.5f, 0xFF9FB0CC, false);
        txt.addView(t1); txt.addView(t2);
        LinearLayout.LayoutParams trlp = Ui.wm();
        trlp.leftMargin = Ui.dpi(ctx, 12);
        // Weight 1 gives the text column the row width left after the 40dp button.
        trlp.weight = 1;
        card.addView(txt, trlp);
        LinearLayout.LayoutParams lp = Ui.wm();
        lp.topMargin = Ui.dpi(ctx, 6); lp.bottomMargin = Ui.dpi(ctx, 6);
        card.setLayoutParams(lp);
        card.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { host.openUrl(Store.abs(url)); }
        });
        Ui.ripple(card);
        return card;
    }

    /** 返回一个空白占位 View。 */
    public static View attachable(PageHost host) { return new View(host.ctx()); }

    /** 添加一段指定高度（dp）的空白间距。 */
    public static void addSpacer(LinearLayout parent, Context ctx, float dpHeight) {
        // The height is converted from dp to pixels before Ui.wfill builds the params.
        parent.addView(new View(ctx), Ui.wfill(Ui.dpi(ctx, dpHeight)));
    }
}
