/*
 * Builds views entirely in code: it converts dp and sp to pixels, makes rounded and gradient
 * backgrounds, adds ripples, creates TextViews and LinearLayouts, supplies layout params, and
 * parses colours and integers. Sizes are passed in dp and converted through dpi with the display
 * density of the given Context. card() reads Theme's colours when it is called, so a card built
 * before Theme.apply keeps the old palette. parseColor only forwards to Theme.c, so it follows the
 * same fallback rules.
 */
package com.aldavan.app.core;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 原生 UI 工具：圆角卡片、渐变、文字、布局参数，全部纯代码。
 */
public class Ui {

    /* ---------------- 尺寸换算 ---------------- */
    public static int dpi(Context c, float v) {
        // At density 2.75, 16dp gives round(44.0) = 44 px.
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }
    public static int sp2px(Context c, float sp) {
        // Unlike dpi, this includes the user's font scale.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                c.getResources().getDisplayMetrics()));
    }

    /* ---------------- 圆角背景 ---------------- */
    public static GradientDrawable round(int fill, float radiusDp, Context c) {
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.RECTANGLE);
        g.setColor(fill);
        // The radius is fixed in pixels when the drawable is made, from this Context's density.
        g.setCornerRadius(dpi(c, radiusDp));
        return g;
    }
    public static GradientDrawable round(int fill, float radiusDp, int stroke, float strokeDp, Context c) {
        GradientDrawable g = round(fill, radiusDp, c);
        // A width of zero or less skips the stroke, and the stroke colour is then ignored.
        if (strokeDp > 0) g.setStroke(dpi(c, strokeDp), stroke);
        return g;
    }
    public static GradientDrawable gradient(int c1, int c2, float radiusDp, Context c) {
        // Runs from c1 at the top-left to c2 at the bottom-right.
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{c1, c2});
        g.setCornerRadius(dpi(c, radiusDp));
        return g;
    }
    public static GradientDrawable gradient(int[] cols, float radiusDp, Context c) {
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR, cols);
        g.setCornerRadius(dpi(c, radiusDp));
        return g;
    }

    /** 给任意 View 加按压水波纹 */
    public static void ripple(View v) {
        Drawable bg = v.getBackground();
        // The existing background becomes the ripple content so it still draws underneath, and
        // the ripple is clipped to it. With no background the content is a transparent
        // placeholder, which would clip the ripple away, so an opaque mask bounds it to the view
        // instead. Calling this twice wraps a ripple in another ripple.
        Drawable mask = null;
        if (bg == null) { bg = new ColorDrawable(0x00000000); mask = new ColorDrawable(0xFFFFFFFF); }
        try {
            // The translucent black press colour is the same whatever the background colour is.
            v.setBackground(new RippleDrawable(ColorStateList.valueOf(0x22000000),
                    bg, mask));
        } catch (Throwable ignored) {}
    }

    /* ---------------- 文字 ---------------- */
    /** 创建文字视图 */
    public static TextView tv(Context c, CharSequence s, float sp, int color, boolean bold) {
        TextView tv = new TextView(c);
        tv.setText(s);
        // The float overload takes the size in sp.
        tv.setTextSize(sp);
        tv.setTextColor(color);
        // Keeps the current typeface family and only adds the bold style.
        if (bold) tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
        // Drops the extra font padding so that dp spacing set by callers measures from the text
        // itself.
        tv.setIncludeFontPadding(false);
        return tv;
    }

    public static LinearLayout row(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    public static LinearLayout col(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    public static LinearLayout.LayoutParams lp(int w, int h) {
        return new LinearLayout.LayoutParams(w, h);
    }
    public static LinearLayout.LayoutParams lpdp(Context c, float wDp, float hDp) {
        return new LinearLayout.LayoutParams(dpi(c, wDp), dpi(c, hDp));
    }
    public static LinearLayout.LayoutParams wfill(int hPx) {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, hPx);
    }
    public static LinearLayout.LayoutParams wwrap() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    public static LinearLayout.LayoutParams wm() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /** 卡片容器 */
    public static LinearLayout card(Context c) {
        LinearLayout card = new LinearLayout(c);
        card.setOrientation(LinearLayout.VERTICAL);
        // 16dp corners and a 1dp Theme.border stroke, with colours read at the moment of the call.
        card.setBackground(round(Theme.card, 16, Theme.border, 1, c));
        int p = dpi(c, 14);
        card.setPadding(p, p, p, p);
        // Zero elevation leaves the card flat; only the border separates it from the background.
        card.setElevation(dpi(c, 0));
        return card;
    }

    /** 16 进制颜色解析 #RGB / #RRGGBB（带 # 或不带） */
    public static int parseColor(String c, int def) { return Theme.c(c, def); }

    /** 颜色亮度判断，决定字用黑还是白 */
    public static boolean isDark(int color) {
        // Uses a simple weighted average of the channels, not the contrast math in Theme. White
        // scores 1.0 and is not dark; a mid grey of 128 scores about 0.50 and is dark. Anything
        // under 153 on this scale counts as dark.
        double lum = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
        return (lum / 255.0) < 0.6;
    }

    /** 字符串非空包装（null 安全） */
    public static CharSequence nz(String s) { return s == null ? "" : s; }

    /** 取字符串开头的整数（可带正负号，如 "12px" → 12）；解析失败返回 def */
    public static int pxi(String v, int def) {
        if (v == null) return def;
        v = v.trim();
        if (v.isEmpty()) return def;
        StringBuilder sb = new StringBuilder();
        int start = 0;
        char c0 = v.charAt(0);
        // Only a minus sign is kept; a plus sign is skipped, so "+7" gives 7.
        if (c0 == '-' || c0 == '+') { if (c0 == '-') sb.append('-'); start = 1; }
        for (int i = start; i < v.length(); i++) {
            char c = v.charAt(i);
            if (c >= '0' && c <= '9') sb.append(c);
            else break;
        }
        // Catches input with no digits, such as "px" or "-", and a sign followed by a space, such
        // as "- 5". Each of these gives def.
        if (sb.length() == 0 || sb.toString().equals("-")) return def;
        // Digit runs too large for an int, such as "99999999999", throw inside parseInt and return
        // def.
        try { return Integer.parseInt(sb.toString()); } catch (Throwable t) { return def; }
    }
}
