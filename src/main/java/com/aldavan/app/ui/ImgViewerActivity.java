/*
 * Shows one image full screen on a dark background, inside a ZoomImageView; the image comes from
 * the launching intent's "url" extra. A round close button sits at top left, and a bottom bar
 * holds a gesture hint plus a button that hands the same URL to whatever app handles ACTION_VIEW.
 * The whole view tree is built in code in onCreate. Tapping the image (through its close callback)
 * or the ✕ button finishes the activity.
 */
package com.aldavan.app.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.aldavan.app.core.Img;
import com.aldavan.app.core.Ui;

/** 全屏看图，支持双指缩放与双击放大。 */
public class ImgViewerActivity extends AppCompatActivity {

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no intent the URL is empty. With an intent that lacks the extra, getStringExtra
        // returns null, and that null is what reaches Img.load and Uri.parse.
        final String url = getIntent() == null ? "" : getIntent().getStringExtra("url");

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF0B0F18);

        ZoomImageView iv = new ZoomImageView(this);
        iv.setBackgroundColor(0xFF0B0F18);
        FrameLayout.LayoutParams ivLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The 52dp top and bottom margins keep the image clear of the close button, which ends
        // 46dp from the top (10dp margin plus 36dp height), and of the bottom bar.
        ivLp.setMargins(0, Ui.dpi(this, 52), 0, Ui.dpi(this, 52));
        // The image is added first, so the close button and bar added later are drawn above it in
        // the FrameLayout.
        root.addView(iv, ivLp);
        iv.setOnTapClose(new ZoomImageView.OnTapClose() {
            @Override public void onTapClose() { finish(); }
        });
        Img.load(url, iv, 0, 0, false);

        TextView close = Ui.tv(this, "✕", 15, 0xFFFFFFFF, true);
        close.setGravity(Gravity.CENTER);
        close.setBackground(Ui.round(0x66000000, 999, this));
        close.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });
        FrameLayout.LayoutParams cl = new FrameLayout.LayoutParams(Ui.dpi(this, 36), Ui.dpi(this, 36));
        cl.gravity = Gravity.TOP | Gravity.LEFT;
        cl.leftMargin = Ui.dpi(this, 12); cl.topMargin = Ui.dpi(this, 10);
        root.addView(close, cl);

        LinearLayout bar = Ui.row(this);
        bar.setBackgroundColor(0xCC101827);
        bar.setPadding(Ui.dpi(this, 14), Ui.dpi(this, 12), Ui.dpi(this, 14), Ui.dpi(this, 12));
        bar.setGravity(Gravity.CENTER_VERTICAL);
        TextView tip = Ui.tv(this, "🔍 双指缩放 · 双击放大 · 拖动查看", 12, 0xFF9FB0CC, false);
        bar.addView(tip, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView orig = Ui.tv(this, "↗ 原图", 13, 0xFFFFFFFF, true);
        orig.setBackground(Ui.round(0x33FFFFFF, 999, this));
        orig.setPadding(Ui.dpi(this, 12), Ui.dpi(this, 7), Ui.dpi(this, 12), Ui.dpi(this, 7));
        orig.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Any failure, such as no installed app being able to view the URL, is swallowed,
                // so the tap simply does nothing.
                try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Throwable e) {}
            }
        });
        bar.addView(orig);
        FrameLayout.LayoutParams bl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        bl.gravity = Gravity.BOTTOM;
        root.addView(bar, bl);

        setContentView(root);
    }
}
