/*
 * Holds the app palette as mutable static colours with built-in defaults, which apply(JSONObject)
 * overwrites key by key through c(). c() keeps the current value whenever a key is missing or its
 * string fails to parse. onBg and statusBar both choose readable foregrounds from the contrast
 * ratio computed by contrast, luminance and channel. Other code reads the fields directly at build
 * time (Ui.card, for example), so apply must run before views are created for them to pick up the
 * new colours.
 */
package com.aldavan.app.core;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;

import org.json.JSONObject;

/**
 * 主题色：带默认值，可由 JSON 对象覆盖。
 * 解析 #RGB / #RRGGBB 等常见写法。
 */
public class Theme {

    // 默认值
    public static int primary = 0xFF3F7BF6;
    public static int primaryDark = 0xFF2B62D8;
    public static int accent = 0xFF8B5CF6;
    public static int bg = 0xFFEEF5FF;
    public static int card = 0xFFFFFFFF;
    public static int text = 0xFF1E2A44;
    public static int textSoft = 0xFF56617A;
    public static int textMute = 0xFF93A0BA;
    public static int border = 0xFFE3ECFA;
    public static int navBg = 0xFFFFFFFF;
    public static int chip = 0xFFE8F1FF;
    public static int danger = 0xFFE23B5F;
    public static int ok = 0xFF15803D;

    /**
     * "abc" becomes "#abc", then "#aabbcc". A leading '#' is always added, so a colour name like
     * "red" turns into "#red", expands to "#rreedd" and falls back to def. Any other string
     * Color.parseColor rejects also returns def.
     */
    public static int c(String c, int def) {
        if (c == null) return def;
        c = c.trim();
        if (c.isEmpty()) return def;
        try {
            if (c.charAt(0) != '#') c = "#" + c;
            if (c.length() == 4) { // #RGB -> #RRGGBB
                StringBuilder sb = new StringBuilder("#");
                for (int i = 1; i < 4; i++) { sb.append(c.charAt(i)).append(c.charAt(i)); }
                c = sb.toString();
            }
            return Color.parseColor(c);
        } catch (Throwable t) {
            return def;
        }
    }

    /** 用 JSON 对象覆盖主题色 */
    public static void apply(JSONObject t) {
        if (t == null) return;
        // optString gives "" for a missing key, and c() then returns the current value, so omitted
        // keys keep their previous colour.
        primary = c(t.optString("primary"), primary);
        primaryDark = c(t.optString("primaryDark"), primaryDark);
        accent = c(t.optString("accent"), accent);
        bg = c(t.optString("bg"), bg);
        card = c(t.optString("card"), card);
        text = c(t.optString("text"), text);
        textSoft = c(t.optString("textSoft"), textSoft);
        textMute = c(t.optString("textMute"), textMute);
        border = c(t.optString("border"), border);
        navBg = c(t.optString("navBg"), navBg);
        chip = c(t.optString("chip"), chip);
        danger = c(t.optString("danger"), danger);
        ok = c(t.optString("ok"), ok);
    }

    /** 设置 ARGB alpha（0~1）到颜色 */
    public static int alpha(int color, float a) {
        // Clamps a to 0..1 before scaling; a = 0.5 gives round(127.5) = 128, an alpha byte of
        // 0x80.
        int al = Math.round(Math.max(0f, Math.min(1f, a)) * 255f);
        // The colour's original alpha is discarded, not multiplied.
        return (color & 0x00FFFFFF) | (al << 24);
    }

    /** 挑一个与背景对比明显的颜色（给标题/文字用，避免"白底白字"） */
    public static int onBg(int bg) {
        float[] hsv = new float[3];
        Color.colorToHSV(bg, hsv);
        // 背景较暗或饱和度较高 → 白字
        if (hsv[2] < 0.82f || hsv[1] > 0.35f) return 0xFFFFFFFF;
        // 背景亮且接近无彩 → 加深同色相，保证对比度
        float[] dk = {hsv[0], hsv[1] < 0.02f ? 0.62f : Math.min(1f, Math.max(0.62f, hsv[1] + 0.5f)), 0.72f};
        // For a white background the hue is 0, so the starting colour has saturation 0.62 and
        // value 0.72. A light tint with saturation 0.2 starts at saturation 0.7.
        int c = Color.HSVToColor(dk);
        // 兜底：对比度不够（没到 4.5:1）就再压暗直到够
        while (dk[2] > 0.3f && contrast(c, bg) < 4.5f) {
            dk[2] -= 0.03f;
            c = Color.HSVToColor(dk);
        }
        return c;
    }

    /**
     * Returns a ratio from 1 (same luminance) to 21 (black on white).
     */
    private static float contrast(int a, int b) {
        float la = luminance(a), lb = luminance(b);
        float hi = Math.max(la, lb), lo = Math.min(la, lb);
        return (hi + 0.05f) / (lo + 0.05f);
    }

    /**
     * Weighted relative luminance of the linearised red, green and blue channels, from 0 to 1.
     */
    private static float luminance(int c) {
        float r = channel(Color.red(c)), g = channel(Color.green(c)), b = channel(Color.blue(c));
        return 0.2126f * r + 0.7152f * g + 0.0722f * b;
    }

    private static float channel(int v) {
        float x = v / 255f;
        // Converts an 8-bit sRGB channel to linear light: a straight division near black, a 2.4
        // power curve above.
        return x <= 0.03928f ? x / 12.92f : (float) Math.pow((x + 0.055f) / 1.055f, 2.4);
    }

    /** 系统栏着色：状态栏用给定颜色，导航栏用 navBg；状态栏图标按 lightBar、导航栏图标按 navBg 明暗切换 */
    public static void statusBar(Activity a, int bgColor, boolean lightBar) {
        if (a == null) return;
        // Any failure while styling the bars is swallowed, so the caller never sees an exception
        // from here.
        try {
            Window w = a.getWindow();
            w.setStatusBarColor(bgColor);
            w.setNavigationBarColor(navBg);
            if (Build.VERSION.SDK_INT >= 23) {
                View d = w.getDecorView();
                int f = d.getSystemUiVisibility();
                // lightBar = true → 底色较亮 → 深色图标
                if (lightBar) f |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                else f &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                // The navigation bar is painted navBg, so its icons follow navBg: dark icons where
                // black reads better on it, light ones otherwise.
                if (Build.VERSION.SDK_INT >= 26) {
                    // With navBg white, black contrasts at 21 and white at 1, so the
                    // light-navigation flag is set and the icons turn dark.
                    if (contrast(0xFF000000, navBg) > contrast(0xFFFFFFFF, navBg)) {
                        f |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                    } else {
                        f &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                    }
                }
                // Writes back the flags read earlier, with only the two light-bar bits changed.
                d.setSystemUiVisibility(f);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Does nothing; the defaults are assigned when the class loads.
     */
    public static void init() { /* 占位，默认值已就绪 */ }
}
