package com.aldavan.app.ui;

import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.PermissionChecker;

import com.aldavan.app.core.Theme;
import com.aldavan.app.core.Ui;

import org.json.JSONObject;

/**
 * 通知状态卡：显示本应用现在能不能弹通知；没开时给一个按钮跳到系统通知设置（notify 动作）。
 */
public class NotifyCardBlock {
    private final PageHost host;
    private final PageView pv;

    public NotifyCardBlock(PageHost host, PageView pv) { this.host = host; this.pv = pv; }

    /** Android 13+ 要 POST_NOTIFICATIONS 权限，且用户没在系统里关掉本应用通知 */
    static boolean allowed(Context ctx) {
        if (Build.VERSION.SDK_INT >= 33 && PermissionChecker.checkSelfPermission(ctx,
                "android.permission.POST_NOTIFICATIONS") != PermissionChecker.PERMISSION_GRANTED) return false;
        return NotificationManagerCompat.from(ctx).areNotificationsEnabled();
    }

    public View build(JSONObject b) {
        Context ctx = host.ctx();
        boolean on = allowed(ctx);
        LinearLayout card = Ui.card(ctx);
        LinearLayout.LayoutParams lp = Ui.wm();
        lp.topMargin = Ui.dpi(ctx, b.optInt("gap", 8));
        card.setLayoutParams(lp);
        card.addView(Ui.tv(ctx, b.optString("title", "通知权限"), 14.5f, Theme.text, true));
        String sub = b.optString("sub");
        if (sub.length() > 0) {
            TextView st = Ui.tv(ctx, sub, 12, Theme.textMute, false);
            st.setPadding(0, Ui.dpi(ctx, 3), 0, 0);
            card.addView(st);
        }
        TextView state = Ui.tv(ctx, on ? "✅ 通知已开启，公告和提醒会准时弹出" : "⚠️ 通知未开启，收不到公告和提醒",
                13f, on ? Theme.ok : Theme.danger, true);
        state.setPadding(0, Ui.dpi(ctx, 8), 0, 0);
        card.addView(state);
        if (!on) {
            TextView btn = Ui.tv(ctx, "去开启通知", 13.5f, 0xFFFFFFFF, true);
            btn.setGravity(Gravity.CENTER);
            btn.setBackground(Ui.round(Theme.primary, 999, ctx));
            btn.setPadding(0, Ui.dpi(ctx, 10), 0, Ui.dpi(ctx, 10));
            btn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    try { pv.doAction(new JSONObject().put("type", "notify"), null); } catch (Throwable ignored) { }
                }
            });
            LinearLayout.LayoutParams bl = Ui.wm();
            bl.topMargin = Ui.dpi(ctx, 10);
            card.addView(btn, bl);
        }
        return card;
    }
}
