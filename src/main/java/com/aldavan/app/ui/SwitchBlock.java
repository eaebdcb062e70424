/*
 * Builds one settings card with a title, optional subtitle and a switch bound to a notification
 * master flag. The key field picks the store: news uses NewsPush, and any other value, including
 * the default remind, uses Remind; each toggle saves the new state at once and shows a toast.
 */
package com.aldavan.app.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.aldavan.app.core.NewsPush;
import com.aldavan.app.core.Remind;
import com.aldavan.app.core.Theme;
import com.aldavan.app.core.Ui;

import org.json.JSONObject;

/**
 * 带开关的设置卡片 —— 通知总开关。
 *
 * key 为 news 时用 NewsPush.masterOn / setMaster 驱动开关，否则用 Remind.masterOn / setMaster；
 * 切换后立即保存并提示。
 */
public class SwitchBlock {

    private final PageHost host;
    private final PageView pv;
    private final Context ctx;

    public SwitchBlock(PageHost host, PageView pv) {
        this.host = host; this.pv = pv; this.ctx = host.ctx();
    }

    public View build(final JSONObject b) {
        String key = b.optString("key", "remind");
        // The flag is read once when the card is built and only seeds the switch; the card does
        // not refresh if the flag changes elsewhere.
        final boolean init = "news".equals(key) ? NewsPush.masterOn(ctx) : Remind.masterOn(ctx);

        LinearLayout card = Ui.card(ctx);
        int p = Ui.dpi(ctx, 13); card.setPadding(p, p, p, p);
        LinearLayout.LayoutParams lp = Ui.wm();
        // gap is a top margin in dp, 8 when absent.
        lp.topMargin = Ui.dpi(ctx, b.optInt("gap", 8));
        card.setLayoutParams(lp);
        LinearLayout row = Ui.row(ctx); row.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout texts = Ui.col(ctx);
        // Zero width with weight 1 gives the text column all free width, pushing the switch to the
        // right edge.
        texts.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        texts.addView(Ui.tv(ctx, b.optString("title", "通知"), 14.5f, Theme.text, true));
        String sub = b.optString("sub");
        if (sub.length() > 0) {
            TextView st = Ui.tv(ctx, sub, 12, Theme.textMute, false);
            st.setLineSpacing(Ui.dpi(ctx, 2), 1f);
            st.setPadding(0, Ui.dpi(ctx, 3), 0, 0);
            texts.addView(st);
        }
        row.addView(texts);

        Switch sw = new Switch(ctx);
        sw.setText("");
        sw.setSingleLine(true);
        // Checking before the listener is attached keeps the initial state from being saved again
        // and toasted.
        sw.setChecked(init);
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if ("news".equals(key)) NewsPush.setMaster(ctx, isChecked);
                else Remind.setMaster(ctx, isChecked);
                host.toast(b.optString("title", "通知") + "已" + (isChecked ? "开启" : "关闭"));
            }
        });
        row.addView(sw, Ui.wwrap());
        card.addView(row, Ui.wm());
        return card;
    }
}
