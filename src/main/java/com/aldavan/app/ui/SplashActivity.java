/*
 * Shows a splash screen built in code for a fixed hold, then opens MainActivity and finishes.
 * onCreate builds the view tree with buildUi and posts a delayed timer; the timer and the back key
 * both call jump, whose jumped flag lets the switch happen once. Each stage is logged through
 * Crash.step. A failure while building the screen is saved and goes straight to jump, so startup
 * never stalls on the splash.
 */
package com.aldavan.app.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.aldavan.app.core.Crash;
import com.aldavan.app.core.Theme;
import com.aldavan.app.core.Ui;

/**
 * SplashActivity —— 开屏页。
 *
 * 视觉：
 *  - 顶部 5 色彩块（蓝/紫/粉/橙/绿）
 *  - 居中白底圆角大卡片（Logo「🌈」）
 *  - 标题渐变蓝→紫→粉→橙
 *  - 副标题「彩虹岛玩家论坛」/ 域名
 *
 * 实现要点：
 *  - 纯 View 代码构建（不依赖 XML 布局文件）；
 *  - 用 Crash.step 打点 S1..S3，若出错记 Sx 后直接进主界面，绝不卡死在开屏；
 *  - 停留 HOLD_MS 后或按返回键时进入 MainActivity 并 finish。
 */
public class SplashActivity extends AppCompatActivity {

    /**
     * Milliseconds the splash stays up before the timer calls jump.
     */
    private static final long HOLD_MS = 1700;
    /**
     * Set on the first jump, so a later timer or back press does nothing and MainActivity is
     * started at most once per instance.
     */
    private boolean jumped = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Crash.step("S1 Splash.onCreate 开始");
        // A failure in the base onCreate is only recorded, so building the screen is still
        // attempted.
        try { super.onCreate(savedInstanceState); }
        catch (Throwable t) { Crash.saveAndGet(t); }
        try {
            View root = buildUi();
            setContentView(root);
            // 状态栏顶色与开屏一致（浅色）
            Theme.statusBar(this, 0xFFF3F9FF, true);
            Crash.step("S2 开屏界面已显示");
        } catch (Throwable t) {
            Crash.step("Sx 开屏构建失败：" + t);
            Crash.saveAndGet(t);
            // Returning here skips posting the timer, since the screen is already finishing.
            jump(); return;
        }
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            // A screen recreated during the hold posts its own timer, so the destroyed one's does
            // nothing.
            public void run() { if (!isDestroyed()) jump(); }
        }, HOLD_MS);
    }

    private void jump() {
        if (jumped) return;
        jumped = true;
        Crash.step("S3 开屏结束，进入主界面");
        // A failure to start the next screen is swallowed so finish still runs.
        try {
            startActivity(new Intent(SplashActivity.this, MainActivity.class));
        } catch (Throwable t) { }
        try { finish(); } catch (Throwable t) { }
    }

    /**
     * Back does not just close the splash; it moves on to the main screen at once, as the timer
     * does.
     */
    @Override
    public void onBackPressed() { jump(); }

    private View buildUi() {
        Context c = this;
        FrameLayout root = new FrameLayout(c);
        GradientDrawable bg = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFFF4FAFF, 0xFFEAF3FF, 0xFFF8F0FF});
        root.setBackground(bg);

        LinearLayout col = Ui.col(c);
        col.setGravity(Gravity.CENTER);
        int p = Ui.dpi(c, 26);
        col.setPadding(p, p, p, p);
        root.addView(col, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // 5 色彩块
        LinearLayout strip = Ui.row(c);
        strip.setGravity(Gravity.CENTER);
        int[] cs = {0xFF5B8CFF, 0xFF9B6BFF, 0xFFFF7BA9, 0xFFFFB86B, 0xFF63D2A6};
        for (int i = 0; i < 5; i++) {
            View bar = new View(c);
            bar.setBackground(Ui.round(cs[i], 3, c));
            LinearLayout.LayoutParams lpb = new LinearLayout.LayoutParams(Ui.dpi(c, 20), Ui.dpi(c, 6));
            // A 6dp gap follows each of the first four bars and none follows the last, so the
            // centred strip has no trailing space.
            lpb.rightMargin = Ui.dpi(c, i < 4 ? 6 : 0);
            strip.addView(bar, lpb);
        }
        col.addView(strip, Ui.wwrap());

        // Logo 白底卡片
        FrameLayout logoCard = new FrameLayout(c);
        logoCard.setBackground(Ui.round(0xFFFFFFFF, 32, c));
        logoCard.setElevation(Ui.dpi(c, 6));
        LinearLayout.LayoutParams lpl = new LinearLayout.LayoutParams(Ui.dpi(c, 106), Ui.dpi(c, 106));
        lpl.topMargin = Ui.dpi(c, 22);
        TextView logo = Ui.tv(c, "🌈", 50, 0xFF1E2A44, false);
        logo.setGravity(Gravity.CENTER);
        // MATCH_PARENT makes the emoji centre in the full 106dp card.
        logoCard.addView(logo, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        col.addView(logoCard, lpl);

        // 标题（先深色填充，等 post 取真实文字宽后再设渐变）
        final TextView title = Ui.tv(c, "星河资料馆-论坛", 21.5f, 0xFF1E2A44, true);
        title.setGravity(Gravity.CENTER);
        // Letter spacing needs API 21; any failure is ignored and leaves default spacing.
        try { title.setLetterSpacing(0.02f); } catch (Throwable e) {}
        LinearLayout.LayoutParams lpt = Ui.wwrap();
        lpt.topMargin = Ui.dpi(c, 20);
        col.addView(title, lpt);
        // The shader is set in a posted runnable; measureText gives the text width, floored at 1px
        // so the gradient never has zero length, and CLAMP holds the end colours beyond it.
        title.post(new Runnable() { public void run() {
            try {
                float w = Math.max(1f, title.getPaint().measureText(title.getText().toString()));
                title.getPaint().setShader(new LinearGradient(
                        0, 0, w, 0,
                        new int[]{0xFF4B7BF5, 0xFF8B5CF6, 0xFFE96BA8, 0xFFF5934B},
                        null, Shader.TileMode.CLAMP));
                title.invalidate();
            } catch (Throwable e) { /* 渐变失败保留默认深色，不影响主流程 */ }
        }});

        TextView sub = Ui.tv(c, "彩虹岛玩家论坛", 14, 0xFF3F7BF6, true);
        sub.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lps = Ui.wwrap();
        lps.topMargin = Ui.dpi(c, 9);
        col.addView(sub, lps);

        TextView dom = Ui.tv(c, "www.forum.example", 13.5f, 0xFF93A0BA, false);
        dom.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lpd = Ui.wwrap();
        lpd.topMargin = Ui.dpi(c, 6);
        col.addView(dom, lpd);

        // 底部「正在进入…」提示
        TextView hint = Ui.tv(c, "正在进入…", 11.5f, 0xFFB6C2D6, false);
        hint.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams lph = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        // The hint goes into the frame, not the column, so it stays near the bottom edge apart
        // from the centred content.
        lph.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        lph.bottomMargin = Ui.dpi(c, 34);
        root.addView(hint, lph);

        return root;
    }
}
