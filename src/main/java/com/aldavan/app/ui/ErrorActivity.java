/*
 * Shows crash text on a screen of its own. The text comes from the intent's crash extra, else from
 * Crash.last(), else from a placeholder. It appears as selectable text in a scrolling view, a
 * button copies it to the clipboard, and the close button calls Crash.clear before finishing.
 */
package com.aldavan.app.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.aldavan.app.core.Crash;

/**
 * 崩溃兜底页：把错误信息显示在可选择文本里 + 复制按钮，用户可直接粘贴给站长。
 */
public class ErrorActivity extends Activity {
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // A missing intent and an empty extra both fall back to Crash.last().
        String crash = getIntent() == null ? null : getIntent().getStringExtra("crash");
        if (crash == null || crash.length() == 0) {
            // Errors while reading the stored crash are swallowed so that this page still opens.
            try { crash = Crash.last(); } catch (Throwable t) {}
        }
        if (crash == null || crash.length() == 0) crash = "(没有捕获到错误信息)";
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        // Converts 12 dp to pixels; the value is reused for the root padding and the gap below the
        // tip.
        int p = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        root.setBackgroundColor(0xFFFFFFFF); root.setPadding(p, p, p, p);
        TextView tip = new TextView(this); tip.setText("⚠ 应用出错了，请把本页截图发给站长"); tip.setTextSize(16); tip.setTextColor(0xFFB91C1C);
        tip.setPadding(0, 0, 0, p); root.addView(tip);
        ScrollView sv = new ScrollView(this); TextView tv = new TextView(this);
        // Selectable text lets the user copy parts of the trace by hand as well.
        tv.setText(crash); tv.setTextSize(11); tv.setTextColor(0xFF1E2A44); tv.setTextIsSelectable(true);
        sv.addView(tv);
        // Height 0 with weight 1 gives the scroll view the remaining space, so the buttons below
        // stay on screen.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1); root.addView(sv, lp);
        // Final copy so the click listener can capture the resolved text, placeholder included.
        final String text = crash;
        Button copy = new Button(this); copy.setText("复制错误信息");
        copy.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            try {
                ClipboardManager cb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // A null clipboard service skips the copy, but the confirmation toast is still
                // shown.
                if (cb != null) cb.setPrimaryClip(ClipData.newPlainText("crash", text));
                Toast.makeText(ErrorActivity.this, "已复制，粘贴发给站长即可", Toast.LENGTH_LONG).show();
            } catch (Throwable t) {}
        } });
        root.addView(copy);
        Button close = new Button(this); close.setText("关闭");
        close.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // finish runs even when Crash.clear throws, because that error is swallowed first.
            try { Crash.clear(); } catch (Throwable t) {} finish();
        } });
        root.addView(close);
        setContentView(root);
    }
}
