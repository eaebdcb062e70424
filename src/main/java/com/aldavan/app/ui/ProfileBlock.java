/*
 * Builds a profile card view, first filled from the user fields cached in Store. With no login it
 * returns a short card whose button pushes the "login" page through the host. Otherwise it lays
 * out avatar, nickname, level line, progress bar, signature and an optional row of action buttons.
 * It then sends an asynchronous "me" request whose success callback saves the fresh user to Store
 * and rewrites the views captured as finals.
 */
package com.aldavan.app.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.aldavan.app.core.Api;
import com.aldavan.app.core.Img;
import com.aldavan.app.core.Store;
import com.aldavan.app.core.Theme;
import com.aldavan.app.core.Ui;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileBlock {
    /**
     * Supplies the Context and the page navigation.
     */
    private final PageHost host;
    /**
     * Receives the "action" object of each configured button.
     */
    private final PageView pv;

    public ProfileBlock(PageHost host, PageView pv) {
        this.host = host;
        this.pv = pv;
    }

    /**
     * Only the "buttons" array of the block JSON is read; the card is returned before the network
     * refresh arrives.
     */
    public View build(final JSONObject j) {
        final Context ctx = host.ctx();
        LinearLayout card = Ui.card(ctx);
        LinearLayout.LayoutParams cp0 = Ui.wm();
        cp0.topMargin = Ui.dpi(ctx, 6f);
        card.setLayoutParams(cp0);

        // Logged-out users get only the prompt and the login button, and no "me" request is sent.
        if (!Store.isLogin()) {
            TextView tip = Ui.tv(ctx, "还没登录，登录后可以发帖、回复、签到", 13f, Theme.textSoft, false);
            tip.setGravity(Gravity.CENTER);
            tip.setPadding(0, Ui.dpi(ctx, 14f), 0, Ui.dpi(ctx, 14f));
            card.addView(tip, Ui.wm());
            TextView btn = Ui.tv(ctx, "🔐 去登录 / 注册", 14.5f, 0xFFFFFFFF, true);
            btn.setGravity(Gravity.CENTER);
            btn.setBackground(Ui.round(Theme.primary, 999f, ctx));
            btn.setPadding(0, Ui.dpi(ctx, 12f), 0, Ui.dpi(ctx, 12f));
            btn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    host.pushPage("login", new HashMap<>());
                }
            });
            card.addView(btn, Ui.wm());
            return card;
        }

        LinearLayout head = Ui.row(ctx);
        final ImageView av = new ImageView(ctx);
        String avatar = Store.avatar();
        // A value with a slash or a dot counts as an image reference, so "a/b.png" is loaded while
        // a bare word takes the text branch; av is added to the layout only here.
        if (avatar.contains("/") || avatar.contains(".")) {
            Img.load(avatar, av, Ui.dpi(ctx, 56f), 18f, false);
            head.addView(av, Ui.lpdp(ctx, 56f, 56f));
        } else {
            // Avatar without a path or extension is shown as text (e.g. an emoji)
            TextView emo = Ui.tv(ctx, avatar, 26f, Theme.text, false);
            emo.setGravity(Gravity.CENTER);
            emo.setBackground(Ui.gradient(new int[] { 0xFFFFE9F1, 0xFFE8F1FF }, 18f, ctx));
            head.addView(emo, Ui.lpdp(ctx, 56f, 56f));
        }
        LinearLayout right = Ui.col(ctx);
        // Zero width with weight 1 gives the text column all the row width left after the fixed 56
        // dp avatar.
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        rp.leftMargin = Ui.dpi(ctx, 12f);
        head.addView(right, rp);
        // An empty cached nickname falls back to a label built from the uid.
        final TextView nick = Ui.tv(ctx, Store.nick().length() > 0 ? Store.nick() : ("用户" + Store.uid()), 16.5f, Theme.text, true);
        right.addView(nick);
        String lvName = Store.lvName();
        final TextView lv = Ui.tv(ctx, "🏅 " + (lvName.length() > 0 ? lvName : "见习冒险者") + " · 经验 " + Store.exp(), 11.5f, Theme.primary, false);
        lv.setPadding(0, Ui.dpi(ctx, 4f), 0, 0);
        right.addView(lv);
        // Horizontal bar on a 0 to 100 scale that starts at zero; only the callback fills it, from
        // level_percent.
        final ProgressBar pb = new ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal);
        pb.setMax(100);
        head.setPadding(0, 0, 0, 0);
        LinearLayout.LayoutParams pbp = Ui.wm();
        pbp.topMargin = Ui.dpi(ctx, 7f);
        pb.setProgress(0);
        right.addView(pb, pbp);
        card.addView(head, Ui.wm());

        final TextView sig = Ui.tv(ctx, Store.sig().length() > 0 ? Store.sig() : "这个人很懒，什么都没写…", 12f, Theme.textMute, false);
        sig.setPadding(0, Ui.dpi(ctx, 12f), 0, 0);
        card.addView(sig, Ui.wm());

        JSONArray btns = j.optJSONArray("buttons");
        // A missing or non-array "buttons" value becomes an empty array, so the whole row is
        // skipped.
        if (btns == null) btns = new JSONArray();
        if (btns.length() > 0) {
            LinearLayout br = Ui.row(ctx);
            br.setPadding(0, Ui.dpi(ctx, 12f), 0, 0);
            card.addView(br, Ui.wm());
            for (int i = 0; i < btns.length(); i++) {
                // Non-object entries are skipped; an entry without "action" is still shown and
                // passes null to doAction on click.
                final JSONObject b = btns.optJSONObject(i);
                if (b == null) continue;
                final JSONObject ba = b.optJSONObject("action");
                // Icon and text are joined by a space, and optString yields an empty string for a
                // missing key.
                TextView sb = Ui.tv(ctx, b.optString("icon") + " " + b.optString("text"), 12.5f, Theme.primary, true);
                sb.setGravity(Gravity.CENTER);
                sb.setBackground(Ui.round(Theme.chip, 999f, ctx));
                sb.setPadding(Ui.dpi(ctx, 12f), Ui.dpi(ctx, 9f), Ui.dpi(ctx, 12f), Ui.dpi(ctx, 9f));
                LinearLayout.LayoutParams lp = Ui.wwrap();
                lp.rightMargin = Ui.dpi(ctx, 8f);
                br.addView(sb, lp);
                sb.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        pv.doAction(ba, null);
                    }
                });
            }
        }

        // Refresh the cached profile from the server and update the views
        Api.get("me", null, new Api.Cb() {
            @Override public void ok(JSONObject r) {
                // A response whose ok field is not 1, or that has no user object, leaves both
                // Store and the views unchanged.
                if (r.optInt("ok") != 1) return;
                JSONObject u = r.optJSONObject("user");
                if (u == null) return;
                // The token is carried over from Store, since only profile fields are read from
                // the response.
                Store.setUser(u.optInt("uid"), Store.token(), u.optString("nickname"),
                        u.optString("avatar"), u.optString("signature"),
                        u.optInt("exp"), u.optString("level_name"));
                // Empty names fall back as they do at build time.
                String nn = u.optString("nickname"), ln = u.optString("level_name");
                nick.setText(nn.length() > 0 ? nn : ("用户" + Store.uid()));
                // Experience is read from the response object rather than from Store.
                lv.setText("🏅 " + (ln.length() > 0 ? ln : "见习冒险者") + " · 经验 " + u.optInt("exp"));
                pb.setProgress(u.optInt("level_percent", 0));
                String s = u.optString("signature");
                sig.setText(s.length() > 0 ? s : "这个人很懒，什么都没写…");
                String a2 = u.optString("avatar");
                // Only an image-like avatar is reloaded, into av; a text avatar is not updated
                // here.
                if (a2.contains("/") || a2.contains(".")) Img.load(a2, av, Ui.dpi(ctx, 56f), 18f, false);
            }
            // Errors are ignored, so the card keeps the cached values and an empty progress bar.
            @Override public void err(String m) {}
        });
        return card;
    }
}
