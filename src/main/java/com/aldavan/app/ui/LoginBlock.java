/*
 * Builds a login/register card from a JSON block: a gradient header, a two-tab segment, username
 * and password fields, confirm-password and nickname fields shown only in register mode, and a
 * submit button. The tab listener flips a shared one-element flag. The submit runnable and the
 * request callbacks read that flag to choose between the "login" and "register" API actions and to
 * pick the button label. A successful response is saved through Store; then the host activity is
 * finished when the page id is "login", and otherwise the host refreshes. Each build call creates
 * a fresh, independent set of views and state.
 */
package com.aldavan.app.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldavan.app.core.Api;
import com.aldavan.app.core.Store;
import com.aldavan.app.core.Theme;
import com.aldavan.app.core.Ui;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 登录 / 注册区块：
 * 登录 / 注册 分段切换、密码可见切换、忘记密码提示、错误提示。
 * 登录成功后写入 {@link Store}，再关闭登录页或刷新当前页。
 */
public class LoginBlock {

    /**
     * Supplies the Context, toasts and refresh. When it is also an Activity on the "login" page,
     * it is finished after a successful submit.
     */
    private final PageHost host;
    /**
     * Only its pageId() is consulted, to decide between finishing the host and refreshing it.
     */
    private final PageView pv;

    public LoginBlock(PageHost host, PageView pv) { this.host = host; this.pv = pv; }

    public View build(final JSONObject b) {
        final Context ctx = host.ctx();
        // Defaults to true when the key is absent. When false, the register tab is hidden and the
        // tab listener also refuses to switch.
        final boolean allowReg = b.optBoolean("register", true);

        LinearLayout wrap = Ui.card(ctx);
        LinearLayout.LayoutParams clp = Ui.wm();
        clp.topMargin = Ui.dpi(ctx, 8);
        wrap.setLayoutParams(clp);
        wrap.setPadding(Ui.dpi(ctx, 14), Ui.dpi(ctx, 14), Ui.dpi(ctx, 14), Ui.dpi(ctx, 16));

        // ---- 顶部彩色渐变头 ----
        LinearLayout hero = Ui.col(ctx);
        hero.setBackground(Ui.gradient(new int[]{Theme.primary, Theme.accent}, 14, ctx));
        hero.setGravity(Gravity.CENTER_HORIZONTAL);
        hero.setPadding(Ui.dpi(ctx, 16), Ui.dpi(ctx, 16), Ui.dpi(ctx, 16), Ui.dpi(ctx, 16));
        // Every configurable text goes through txt, so a missing or blank key (optString gives "")
        // falls back to the built-in default.
        hero.addView(Ui.tv(ctx, txt(b.optString("emoji"), "🌈"), 30, 0xFFFFFFFF, false));
        final TextView title = Ui.tv(ctx, txt(b.optString("title"), "登录示例社区"), 17.5f, 0xFFFFFFFF, true);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, Ui.dpi(ctx, 8), 0, 0);
        hero.addView(title, Ui.wm());
        final TextView sub = Ui.tv(ctx, txt(b.optString("subtitle"), "登录后可发帖、回复、签到、收藏"), 12, 0xE6FFFFFF, false);
        sub.setGravity(Gravity.CENTER);
        sub.setLineSpacing(Ui.dpi(ctx, 2), 1f);
        sub.setPadding(0, Ui.dpi(ctx, 5), 0, 0);
        hero.addView(sub, Ui.wm());
        wrap.addView(hero, Ui.wm());

        // ---- 登录 / 注册 分段控件 ----
        LinearLayout seg = Ui.row(ctx);
        seg.setBackground(Ui.round(Theme.chip, 999, ctx));
        seg.setPadding(Ui.dpi(ctx, 4), Ui.dpi(ctx, 4), Ui.dpi(ctx, 4), Ui.dpi(ctx, 4));
        LinearLayout.LayoutParams slp = Ui.wm();
        slp.topMargin = Ui.dpi(ctx, 14);
        wrap.addView(seg, slp);
        final TextView tabLogin = segBtn(ctx, "登 录");
        final TextView tabReg = segBtn(ctx, "注 册");
        seg.addView(tabLogin, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        seg.addView(tabReg, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        // ---- 输入框 ----
        final EditText etUser = input(ctx, "请输入用户名", false);
        final EditText etPass = input(ctx, "请输入密码", true);
        final EditText etPass2 = input(ctx, "请再次输入密码", true);
        final EditText etNick = input(ctx, "昵称（可选，默认同用户名）", false);

        // 密码右侧的“显示/隐藏”眼睛
        final TextView eye = Ui.tv(ctx, "👁", 15, Theme.textMute, false);
        eye.setGravity(Gravity.CENTER);
        eye.setPadding(Ui.dpi(ctx, 10), Ui.dpi(ctx, 12), Ui.dpi(ctx, 2), Ui.dpi(ctx, 12));
        // A one-element array lets the anonymous listener flip state that it captures as a final
        // variable.
        final boolean[] pwdShow = new boolean[]{false};
        eye.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            pwdShow[0] = !pwdShow[0];
            // Only the first password field is toggled; the confirm field stays masked.
            showPassword(etPass, pwdShow[0]);
            eye.setTextColor(pwdShow[0] ? Theme.primary : Theme.textMute);
        }});

        View fUser = field(ctx, "👤", etUser, null);
        View fPass = field(ctx, "🔒", etPass, eye);
        View fPass2 = field(ctx, "🔒", etPass2, null);
        View fNick = field(ctx, "🏷", etNick, null);
        // The card starts in login mode, so the register-only fields begin hidden; the tab
        // listener shows them.
        fPass2.setVisibility(View.GONE);
        fNick.setVisibility(View.GONE);
        addField(wrap, fUser, 14);
        addField(wrap, fPass, 10);
        addField(wrap, fPass2, 10);
        addField(wrap, fNick, 10);

        // “忘记密码？”
        TextView forgot = Ui.tv(ctx, "忘记密码？", 11.5f, Theme.primary, false);
        forgot.setGravity(Gravity.END);
        LinearLayout.LayoutParams flp = Ui.wm();
        flp.topMargin = Ui.dpi(ctx, 8);
        wrap.addView(forgot, flp);
        forgot.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            host.toast("请联系站长重置密码（社区 QQ 群内 @ 管理员）");
        }});

        // ---- 主按钮 ----
        final TextView btn = Ui.tv(ctx, "登 录", 15.5f, 0xFFFFFFFF, true);
        btn.setGravity(Gravity.CENTER);
        btn.setBackground(Ui.gradient(new int[]{Theme.primary, Theme.accent}, 999, ctx));
        btn.setPadding(0, Ui.dpi(ctx, 14), 0, Ui.dpi(ctx, 14));
        LinearLayout.LayoutParams blp = Ui.wm();
        blp.topMargin = Ui.dpi(ctx, 14);
        wrap.addView(btn, blp);
        Ui.ripple(btn);

        TextView disp = Ui.tv(ctx, txt(b.optString("tip"), "登录即代表同意《用户协议》与《隐私政策》"), 10.5f, Theme.textMute, false);
        disp.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams dlp = Ui.wm();
        dlp.topMargin = Ui.dpi(ctx, 14);
        wrap.addView(disp, dlp);

        // ---- 行为 ----
        final boolean[] isReg = new boolean[]{false};
        View.OnClickListener tabListener = new View.OnClickListener() { public void onClick(View v) {
            boolean toReg = v == tabReg;
            // This returns before any state changes, so the card stays in login mode and the flag
            // stays false.
            if (toReg && !allowReg) { host.toast("暂未开放注册"); return; }
            isReg[0] = toReg;
            paintSeg(tabLogin, tabReg, ctx, !toReg);
            title.setText(toReg ? txt(b.optString("titleReg"), "🎉 注册新账号") : txt(b.optString("title"), "登录示例社区"));
            sub.setText(toReg ? "注册即可发帖、回复、签到、收藏" : txt(b.optString("subtitle"), "登录后可发帖、回复、签到、收藏"));
            btn.setText(toReg ? "注册并登录" : "登 录");
            fPass2.setVisibility(toReg ? View.VISIBLE : View.GONE);
            fNick.setVisibility(toReg ? View.VISIBLE : View.GONE);
            forgot.setVisibility(toReg ? View.GONE : View.VISIBLE);
            eye.setVisibility(View.VISIBLE);
        }};
        tabLogin.setOnClickListener(tabListener);
        tabReg.setOnClickListener(tabListener);
        if (!allowReg) tabReg.setVisibility(View.GONE);
        // Paints the login tab as active to match the initial flag value of false.
        paintSeg(tabLogin, tabReg, ctx, true);

        final Runnable submit = new Runnable() { public void run() {
            // The keyboard's Done also submits, so while a request is pending (button disabled)
            // nothing more is sent.
            if (!btn.isEnabled()) return;
            // The username is trimmed but the password is not. For example, "  a " becomes "a",
            // has length 1, and is rejected, while a password with spaces keeps them and they
            // count toward the six.
            String u = etUser.getText().toString().trim();
            String p = etPass.getText().toString();
            // The checks run in order and each returns early, so the user sees at most one toast
            // per attempt, with focus moved to the first bad field.
            if (u.length() < 2) { host.toast("用户名至少 2 个字符"); etUser.requestFocus(); return; }
            if (p.length() < 6) { host.toast("密码至少 6 位"); etPass.requestFocus(); return; }
            Map<String, String> q = new HashMap<String, String>();
            q.put("username", u); q.put("password", p);
            String action = "login";
            if (isReg[0]) {
                // The confirm and nickname fields are read only in register mode; in login mode
                // their contents are ignored even if they are filled.
                if (!p.equals(etPass2.getText().toString())) { host.toast("两次输入的密码不一致"); etPass2.requestFocus(); return; }
                q.put("nickname", etNick.getText().toString().trim());
                action = "register";
            }
            // Disabling the button here is what the guard at the top of the runnable relies on to
            // block a second submit from the keyboard while this request is pending.
            btn.setEnabled(false); btn.setText("请稍候…");
            Api.post(action, q, new Api.Cb() { public void ok(JSONObject res) {
                // Both ok and err re-enable the button and restore its label, so the form becomes
                // usable again whatever the outcome.
                btn.setEnabled(true);
                btn.setText(isReg[0] ? "注册并登录" : "登 录");
                // Only ok == 1 counts as success. A missing "ok" reads as 0 and is treated as
                // failure, with "操作失败" shown when there is no msg.
                if (res.optInt("ok") != 1) { host.toast(res.optString("msg", "操作失败")); return; }
                // Missing fields fall back to optString's "" or optInt's 0. Only the avatar gets
                // its own default, "🌈".
                Store.setUser(res.optInt("uid"), res.optString("token"),
                        res.optString("nickname"), res.optString("avatar", "🌈"),
                        res.optString("signature"), res.optInt("exp"),
                        res.optString("level_name"));
                host.toast(res.optString("msg", "登录成功"));
                // 登录成功后：若当前是独立的「登录页」就关闭它，否则按普通区块刷新当前页。
                if ("login".equals(pv.pageId()) && host instanceof Activity) {
                    ((Activity) host).finish();
                } else {
                    host.refresh();
                }
            }public void err(String m) {
                btn.setEnabled(true);
                btn.setText(isReg[0] ? "注册并登录" : "登 录");
                host.toast(m);
            }});
        }};
        btn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { submit.run(); } });
        // Done, Go and Send on the password keyboard all submit; returning true consumes the
        // action.
        etPass.setOnEditorActionListener(new TextView.OnEditorActionListener() { public boolean onEditorAction(TextView v, int id, KeyEvent e) {
            if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_ACTION_GO || id == EditorInfo.IME_ACTION_SEND) { submit.run(); return true; }
            return false;
        }}); etPass.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_ACTION_GO);
        etPass2.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // The confirm field submits only on Done, the one action it is configured for.
        etPass2.setOnEditorActionListener(new TextView.OnEditorActionListener() { public boolean onEditorAction(TextView v, int id, KeyEvent e) {
            if (id == EditorInfo.IME_ACTION_DONE) { submit.run(); return true; }
            return false;
        }});

        return wrap;
    }

    // ---- 样式 ----

    private static String txt(String s, String d) { return s == null || s.trim().length() == 0 ? d : s; }

    /**
     * Builds a segment tab with the inactive text colour; paintSeg later decides which tab looks
     * selected.
     */
    private TextView segBtn(Context ctx, String t) {
        TextView tv = Ui.tv(ctx, t, 13.5f, Theme.textSoft, true);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(0, Ui.dpi(ctx, 9), 0, Ui.dpi(ctx, 9));
        return tv;
    }
    /**
     * The active tab gets a rounded card fill and primary-coloured text; the other gets a
     * transparent fill and soft text.
     */
    private void paintSeg(TextView a, TextView b, Context ctx, boolean aActive) {
        a.setBackground(aActive ? Ui.round(Theme.card, 999, ctx) : Ui.round(Color.TRANSPARENT, 999, ctx));
        a.setTextColor(aActive ? Theme.primary : Theme.textSoft);
        b.setBackground(aActive ? Ui.round(Color.TRANSPARENT, 999, ctx) : Ui.round(Theme.card, 999, ctx));
        b.setTextColor(aActive ? Theme.textSoft : Theme.primary);
    }

    /**
     * The row draws the bordered rounded frame, so the EditText's own background from input is
     * cleared to avoid a frame inside a frame. The optional right view, such as the eye, is
     * appended after the input.
     */
    private View field(Context ctx, String icon, EditText et, View right) {
        LinearLayout row = Ui.row(ctx);
        row.setBackground(Ui.round(0xFFF7FAFF, 12, Theme.border, 1, ctx));
        row.setPadding(Ui.dpi(ctx, 12), 0, Ui.dpi(ctx, 12), 0);
        TextView ic = Ui.tv(ctx, icon, 15, Theme.textMute, false);
        ic.setGravity(Gravity.CENTER); ic.setPadding(0, 0, Ui.dpi(ctx, 8), 0);
        row.addView(ic, Ui.wwrap());
        et.setBackground(null);
        et.setPadding(0, Ui.dpi(ctx, 12), 0, Ui.dpi(ctx, 12));
        row.addView(et, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (right != null) row.addView(right, Ui.wwrap());
        return row;
    }
    /**
     * Adds the view full width with the given top margin in dp, converted through Ui.dpi.
     */
    private void addField(LinearLayout wrap, View v, int topDp) {
        LinearLayout.LayoutParams lp = Ui.wm();
        lp.topMargin = Ui.dpi(wrap.getContext(), topDp);
        wrap.addView(v, lp);
    }
    private View line(Context ctx) { View v = new View(ctx); v.setBackgroundColor(Theme.border); return v; }

    private TextView thirdBtn(Context ctx, String t, int color) {
        TextView tv = Ui.tv(ctx, t, 13, color, true);
        tv.setGravity(Gravity.CENTER);
        tv.setBackground(Ui.round(Theme.chip, 12, Theme.border, 1, ctx));
        tv.setPadding(0, Ui.dpi(ctx, 11), 0, Ui.dpi(ctx, 11));
        Ui.ripple(tv);
        return tv;
    }

    /**
     * setInputType moves the cursor, so the selection end is saved first and restored afterwards,
     * clamped to the text length. A missing selection (-1) puts the cursor at the end.
     */
    private static void showPassword(EditText et, boolean show) {
        int sel = et.getSelectionEnd();
        et.setInputType(show ? (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
                             : (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
        et.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Resetting the typeface keeps the text from switching font between the masked and visible
        // variations.
        et.setTypeface(Typeface.DEFAULT);
        try { et.setSelection(sel >= 0 ? Math.min(sel, et.getText().length()) : et.getText().length()); } catch (Throwable e) {}
    }

    /**
     * Fields are single-line. Password fields start masked through TYPE_TEXT_VARIATION_PASSWORD,
     * and all others are plain text.
     */
    static EditText input(Context ctx, String hint, boolean pwd) {
        EditText et = new EditText(ctx);
        et.setHint(hint);
        et.setHintTextColor(Theme.textMute);
        et.setTextColor(Theme.text);
        et.setTextSize(14);
        et.setSingleLine(true);
        et.setBackground(Ui.round(Theme.c("#F7FAFF", 0xFFF7FAFF), 12, Theme.border, 1, ctx));
        int p = Ui.dpi(ctx, 12);
        et.setPadding(p, Ui.dpi(ctx, 11), p, Ui.dpi(ctx, 11));
        if (pwd) et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        else et.setInputType(InputType.TYPE_CLASS_TEXT);
        return et;
    }
}
