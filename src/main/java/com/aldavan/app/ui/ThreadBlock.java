/*
 * Builds a thread detail view from a JSON props object: it resolves the thread id through the page
 * view's substitution, shows a loading line, then fetches forum.thread and fills one vertical
 * container with the opening-post card, a card listing the replies, and then a login prompt, a
 * lock notice or a reply composer. The same container is reused across loads: each response or
 * error clears it first, and the composer's Runnable clears it again and calls the loader with the
 * same id. Action buttons on the post and on each reply pass their JSON action object to the page
 * view's doAction.
 */
package com.aldavan.app.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldavan.app.core.Api;
import com.aldavan.app.core.Store;
import com.aldavan.app.core.Theme;
import com.aldavan.app.core.Ui;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ThreadBlock —— 帖子详情 block。
 *
 * props：
 *   tid = "$route.tid"  // 支持 $xxx 替换
 *
 * 生命周期：
 *   1. 显示加载提示
 *   2. GET forum.thread?tid=<tid>
 *   3. 渲染 帖子主楼卡片（标题 + 作者 + 正文 + 浏览/回复数 + 操作）
 *   4. 渲染全部回复列表（含每条回复的操作）
 *   5. 渲染 Composer（登录后可见）
 *   6. 回复成功 → 重新 GET 整帖 → 原地刷新
 */
public class ThreadBlock {

    /**
     * host supplies the Context, page navigation and, when it is an Activity, the parent for the
     * reply composer; pv performs the $-substitution and runs the action buttons.
     */
    private final PageHost host;
    private final PageView pv;

    public ThreadBlock(PageHost host, PageView pv) {
        this.host = host; this.pv = pv;
    }

    /**
     * Returns the container at once with only the loading line in it; the thread content arrives
     * later through load, which replaces that line in place.
     */
    public View build(JSONObject props) {
        Context ctx = host.ctx();
        final LinearLayout root = Ui.col(ctx);

        String tidExpr = props.optString("tid", "$route.tid");
        String tidVal = pv.subst(tidExpr, null);
        final int tid;
        // The substituted text must parse as a decimal int after trimming, so " 42 " gives 42;
        // catching Throwable also covers a null substitution result, since trim would then throw,
        // and any unparseable id ends with the missing-parameter notice and no request.
        try { tid = Integer.parseInt(tidVal.trim()); }
        catch (Throwable t) {
            TextView e = Ui.tv(ctx, "帖子参数缺失", 13, Theme.textMute, false);
            e.setGravity(Gravity.CENTER);
            root.addView(e, Ui.wm());
            return root;
        }
        // 加载提示
        TextView load = Ui.tv(ctx, "正在加载帖子…", 12.5f, Theme.textMute, false);
        load.setGravity(Gravity.CENTER); load.setPadding(0, Ui.dpi(ctx, 24), 0, Ui.dpi(ctx, 24));
        root.addView(load, Ui.wm());
        load(tid, root, ctx);
        return root;
    }

    // 抽出来：回复成功后复用（原地刷新）
    private void load(final int tid, final LinearLayout wrap, final Context ctx) {
        // Both ok and err begin by removing all children of wrap, so the loading or refreshing
        // line is replaced by whatever the outcome is; tid is sent as a string parameter.
        Api.get("forum.thread", Api.hash("tid", String.valueOf(tid)), new Api.Cb(){
            @Override public void ok(JSONObject d) {
                wrap.removeAllViews();
                // optInt yields 0 when ok is missing or not numeric, so only an explicit 1 counts
                // as success; otherwise the server's msg is shown, falling back to the fixed
                // not-found text.
                if (d.optInt("ok") != 1) {
                    wrap.addView(msg(ctx, d.optString("msg", "帖子不存在或已删除")));
                    return;
                }
                JSONObject th = d.optJSONObject("thread");
                if (th == null) { wrap.addView(msg(ctx, "帖子不存在")); return; }
                // 主楼
                wrap.addView(threadCard(th, ctx));
                // 回复列表
                JSONArray replies = d.optJSONArray("replies");
                // Replies go into a card of their own, 12 dp below the post card; each reply view
                // adds its own 10 dp top margin inside it.
                LinearLayout replyWrap = Ui.card(ctx);
                LinearLayout.LayoutParams lp = Ui.wm();
                lp.topMargin = Ui.dpi(ctx, 12);
                replyWrap.setLayoutParams(lp);
                replyWrap.addView(Ui.tv(ctx,
                    "💬 全部回复  " + (replies == null ? 0 : replies.length()) + " 条",
                    14, Theme.text, true), Ui.wm());
                if (replies == null || replies.length() == 0) {
                    TextView e = Ui.tv(ctx, "还没有回复，快来抢沙发～",
                        12.5f, Theme.textMute, false);
                    e.setGravity(Gravity.CENTER);
                    e.setPadding(0, Ui.dpi(ctx, 18), 0, Ui.dpi(ctx, 18));
                    replyWrap.addView(e, Ui.wm());
                } else {
                    // Entries that are not JSON objects are skipped without a placeholder.
                    for (int i = 0; i < replies.length(); i++) {
                        JSONObject r = replies.optJSONObject(i);
                        if (r != null) replyWrap.addView(replyView(r, tid, ctx),
                            Ui.wm());
                    }
                }
                wrap.addView(replyWrap);
                // Composer：回复成功后原地刷新
                JSONObject rb = d.optJSONObject("reply_box");
                // The composer area needs a reply_box object; when it is present, show defaults to
                // true, so only an explicit false hides it. The login check runs before the locked
                // check, so a logged-out user sees the login prompt even on a locked thread.
                if (rb != null && rb.optBoolean("show", true)) {
                    if (!Store.isLogin()) {
                        LinearLayout loginBox = Ui.card(ctx);
                        LinearLayout.LayoutParams lp2 = Ui.wm();
                        lp2.topMargin = Ui.dpi(ctx, 12);
                        loginBox.setLayoutParams(lp2);
                        TextView tip = Ui.tv(ctx, "登录后即可参与讨论", 13, Theme.textSoft, false);
                        tip.setGravity(Gravity.CENTER); tip.setPadding(0, Ui.dpi(ctx, 10), 0, Ui.dpi(ctx, 10));
                        loginBox.addView(tip, Ui.wm());
                        TextView go = Ui.tv(ctx, "🔐 去登录", 14, Color.WHITE, true);
                        go.setGravity(Gravity.CENTER);
                        go.setBackground(Ui.round(Theme.primary, 999, ctx));
                        go.setPadding(0, Ui.dpi(ctx, 11), 0, Ui.dpi(ctx, 11));
                        loginBox.addView(go, Ui.wm());
                        go.setOnClickListener(new View.OnClickListener(){
                            @Override public void onClick(View v){
                                // Opens the login page with an empty parameter map.
                                host.pushPage("login", new HashMap<>());
                            }
                        });
                        wrap.addView(loginBox);
                    } else if (rb.optBoolean("locked", false)) {
                        wrap.addView(msg(ctx, "🔒 该帖已锁定，无法回复"));
                    } else {
                        // Composer.replyBox takes an Activity, so when the host is not one, a
                        // logged-in user on an open thread gets neither a composer nor a notice.
                        Activity act = (host instanceof Activity) ? (Activity) host : null;
                        if (act != null) {
                            wrap.addView(Composer.replyBox(act, tid, new Runnable(){
                                @Override public void run() {
                                    // The container is cleared and a refreshing line shown, then
                                    // load runs again with the same tid and container, so the
                                    // whole thread is rebuilt in place rather than appended to.
                                    wrap.removeAllViews();
                                    TextView s = Ui.tv(ctx, "正在刷新…", 12.5f, Theme.textMute, false);
                                    s.setGravity(Gravity.CENTER); s.setPadding(0,Ui.dpi(ctx,20),0,Ui.dpi(ctx,20));
                                    wrap.addView(s, Ui.wm());
                                    load(tid, wrap, ctx);
                                }
                            }));
                        }
                    }
                }
            }
            // The error text m replaces the container's content, so the loading line does not stay
            // behind.
            @Override public void err(String m) { wrap.removeAllViews(); wrap.addView(msg(ctx, m)); }
        });
    }

    /**
     * Shared centred, muted notice used for the error, not-found and lock messages.
     */
    private View msg(Context ctx, String t) {
        TextView tv = Ui.tv(ctx, t, 13, Theme.textMute, false);
        tv.setGravity(Gravity.CENTER); tv.setPadding(0, Ui.dpi(ctx, 22), 0, Ui.dpi(ctx, 22));
        return tv;
    }

    // ---- 帖子主楼卡片 ----
    private View threadCard(JSONObject th, Context ctx) {
        // Builds the card top to bottom: title, meta row, divider, author row, rich-text body and
        // an optional action row; missing string fields come through optString as empty text and
        // missing numbers as 0.
        LinearLayout c = Ui.card(ctx);
        // 标题
        TextView ti = Ui.tv(ctx, th.optString("title"), 17, Theme.text, true);
        ti.setLineSpacing(Ui.dpi(ctx, 4), 1f);
        c.addView(ti, Ui.wm());
        // meta
        LinearLayout meta = Ui.row(ctx);
        meta.setPadding(0, Ui.dpi(ctx, 8), 0, 0);
        c.addView(meta, Ui.wm());
        String fn = th.optString("forum_name");
        // The forum chip is added only when forum_name is non-empty; optString returns an empty
        // string for a missing key.
        if (fn.length()>0) { TextView forumChip = Ui.tv(ctx, fn, 10.5f, Theme.primary, true);
            forumChip.setBackground(Ui.round(Theme.chip, 6, ctx));
            forumChip.setPadding(Ui.dpi(ctx,6),Ui.dpi(ctx,2),Ui.dpi(ctx,6),Ui.dpi(ctx,2));
            LinearLayout.LayoutParams tp = Ui.wwrap(); tp.rightMargin = Ui.dpi(ctx,6);
            meta.addView(forumChip, tp); }
        meta.addView(Ui.tv(ctx,
            th.optString("time") + " · 👁 " + th.optInt("views") + " · 💬 " + th.optInt("replies"),
            11, Theme.textMute, false));
        // A flag counts only when it equals 1. The zero-width, weight-1 spacer takes the free row
        // width and pushes the badge to the right end; when both flags are set, the top badge wins
        // in text and colour, so one badge is shown.
        if (th.optInt("is_top") == 1 || th.optInt("is_essence") == 1) {
            meta.addView(new View(ctx), new LinearLayout.LayoutParams(0, 1, 1));
            TextView b = Ui.tv(ctx, th.optInt("is_top")==1?"置顶":"精华", 10, Color.WHITE, true);
            b.setBackground(Ui.round(th.optInt("is_top")==1?0xFFF43F5E:0xFFF59E0B, 6, ctx));
            b.setPadding(Ui.dpi(ctx,5),Ui.dpi(ctx,1),Ui.dpi(ctx,5),Ui.dpi(ctx,1));
            meta.addView(b);
        }
        // 作者行
        View sp = new View(ctx); sp.setBackgroundColor(Theme.border);
        LinearLayout.LayoutParams spLp = Ui.wfill(1);
        spLp.topMargin = Ui.dpi(ctx,12);
        c.addView(sp, spLp);
        LinearLayout authorRow = Ui.row(ctx);
        LinearLayout.LayoutParams al = Ui.wm(); al.topMargin = Ui.dpi(ctx,12);
        authorRow.setLayoutParams(al);
        authorRow.addView(Avatars.view(ctx, th.optString("avatar"), 40));
        LinearLayout ai = Ui.col(ctx);
        LinearLayout.LayoutParams ail = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); ail.leftMargin = Ui.dpi(ctx,10);
        authorRow.addView(ai, ail);
        ai.addView(Ui.tv(ctx, th.optString("nickname"), 13.5f, Theme.text, true));
        String lv = th.optString("level_name");
        // Example: level_name "Lv3" gives "Lv3 · 楼主"; an empty level gives just "楼主".
        TextView ll = Ui.tv(ctx, (lv.length()>0? lv + " · " : "") + "楼主", 11, Theme.textMute, false);
        ll.setPadding(0, Ui.dpi(ctx,3), 0, 0);
        ai.addView(ll);
        c.addView(authorRow);
        // 正文
        View body = RichText.render(host, th.optJSONArray("content"), 14.5f);
        LinearLayout.LayoutParams bl = Ui.wm();
        bl.topMargin = Ui.dpi(ctx, 12);
        c.addView(body, bl);
        // 操作按钮
        JSONArray acts = th.optJSONArray("actions");
        if (acts != null && acts.length() > 0) {
            LinearLayout ar = Ui.row(ctx);
            ar.setPadding(0, Ui.dpi(ctx, 14), 0, 0);
            c.addView(ar, Ui.wm());
            for (int i = 0; i < acts.length(); i++) {
                JSONObject a = acts.optJSONObject(i);
                if (a == null) continue;
                // aa is captured per iteration so each button dispatches its own action object; it
                // is null when the entry has no action object, and that null is passed on as is.
                // warn selects the danger colour instead of the primary one.
                final JSONObject aa = a.optJSONObject("action");
                TextView ab = Ui.tv(ctx, a.optString("text"), 12.5f,
                    a.optBoolean("warn",false) ? Theme.danger : Theme.primary, true);
                ab.setGravity(Gravity.CENTER);
                ab.setBackground(Ui.round(Theme.chip, 999, ctx));
                ab.setPadding(Ui.dpi(ctx,13),Ui.dpi(ctx,8),Ui.dpi(ctx,13),Ui.dpi(ctx,8));
                LinearLayout.LayoutParams abl = Ui.wwrap(); abl.rightMargin = Ui.dpi(ctx,8);
                ar.addView(ab, abl);
                ab.setOnClickListener(new View.OnClickListener(){
                    @Override public void onClick(View v){ pv.doAction(aa, null); }
                });
            }
        }
        return c;
    }

    // ---- 单条回复卡片 ----
    private View replyView(JSONObject r, final int tid, Context ctx) {
        // Builds one reply card: a header row, then rich-text content and an optional action row,
        // both indented to start where the name column starts.
        LinearLayout c = Ui.card(ctx);
        LinearLayout.LayoutParams cl = Ui.wm();
        cl.topMargin = Ui.dpi(ctx, 10);
        c.setLayoutParams(cl);
        // 头：头像 + 昵称 + 楼层 + 时间
        LinearLayout head = Ui.row(ctx);
        c.addView(head, Ui.wm());
        head.addView(Avatars.view(ctx, r.optString("avatar"), 34));
        LinearLayout hi = Ui.col(ctx);
        // Zero width with weight 1 lets the name column take the free space
        // and pushes the floor number to the right edge.
        LinearLayout.LayoutParams hil = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); hil.leftMargin = Ui.dpi(ctx,9);
        head.addView(hi, hil);
        hi.addView(Ui.tv(ctx, r.optString("nickname"), 13, Theme.text, true));
        TextView tm = Ui.tv(ctx, r.optString("time"), 10.5f, Theme.textMute, false);
        tm.setPadding(0, Ui.dpi(ctx,2), 0, 0);
        hi.addView(tm);
        // The floor label comes after the weight-1 name column, so it sits at the right edge; a
        // missing floor shows as #0.
        head.addView(Ui.tv(ctx, "#" + r.optInt("floor"), 11, Theme.textMute, false));
        // 内容
        View content = RichText.render(host, r.optJSONArray("content"), 14f);
        LinearLayout.LayoutParams contL = Ui.wm();
        contL.topMargin = Ui.dpi(ctx,9);
        // 43 = the 34 given to Avatars.view plus the 9 dp left margin of the name column.
        contL.leftMargin = Ui.dpi(ctx, 43); // 与头像对齐
        c.addView(content, contL);
        // 操作按钮
        JSONArray acts = r.optJSONArray("actions");
        if (acts != null && acts.length() > 0) {
            LinearLayout ar = Ui.row(ctx);
            LinearLayout.LayoutParams arl = Ui.wm();
            arl.topMargin = Ui.dpi(ctx,8); arl.leftMargin = Ui.dpi(ctx,43);
            ar.setLayoutParams(arl);
            c.addView(ar);
            for (int i = 0; i < acts.length(); i++) {
                JSONObject a = acts.optJSONObject(i);
                if (a == null) continue;
                // Same pattern as the post card's buttons, but with smaller text, the soft text
                // colour for normal buttons and no centring.
                final JSONObject aa = a.optJSONObject("action");
                TextView ab = Ui.tv(ctx, a.optString("text"), 11.5f,
                    a.optBoolean("warn",false) ? Theme.danger : Theme.textSoft, true);
                ab.setBackground(Ui.round(Theme.chip, 999, ctx));
                ab.setPadding(Ui.dpi(ctx,10),Ui.dpi(ctx,5),Ui.dpi(ctx,10),Ui.dpi(ctx,5));
                LinearLayout.LayoutParams abl = Ui.wwrap(); abl.rightMargin = Ui.dpi(ctx,7);
                ar.addView(ab, abl);
                ab.setOnClickListener(new View.OnClickListener(){
                    @Override public void onClick(View v){ pv.doAction(aa, null); }
                });
            }
        }
        return c;
    }
}
