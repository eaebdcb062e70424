/*
 * Builds the post, reply and edit editors, both as a dialog (show) and as an inline card
 * (replyBox), and submits their text through Api.post. The image and video toolbar buttons call
 * pick, which stores a callback and the activity in static fields and opens a system file chooser.
 * The hosting Activity must forward onActivityResult to handleResult. handleResult copies the
 * chosen content into the cache directory and then runs the stored callback. That callback checks
 * the file size, uploads it with Api.upload and inserts a tag at the cursor through insert. A new
 * pick replaces any pick still waiting.
 */
package com.aldavan.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.aldavan.app.core.Api;
import com.aldavan.app.core.Theme;
import com.aldavan.app.core.Ui;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 发帖/回复编辑器：工具栏支持插入超链接 / 图片 / 视频。
 *   图片和视频上传后以 [img]url[/img]／[video]url[/video] 插入正文。
 */
public class Composer {

    /**
     * Called with the server's JSON reply, only after a submission from show returns ok equal to
     * 1.
     */
    public interface Done { void ok(JSONObject r); }
    /**
     * kind is derived in handleResult from the copied file's extension, not from the toolbar
     * button that was pressed.
     */
    public interface PickCb { void onPicked(File f, String kind); /* kind: image/video */ }

    /**
     * Callback of the latest pick; the first handleResult with REQ_PICK consumes and clears it,
     * whatever the result.
     */
    private static PickCb pendingPick;
    /**
     * Supplies the content resolver, cache directory and toast context in handleResult; every call
     * to show, replyBox and pick overwrites it.
     */
    private static Activity pendingActivity;
    /**
     * Request code given to startActivityForResult in pick; handleResult ignores results that
     * carry any other code.
     */
    public static final int REQ_PICK = 0x5101;

    /** 由各 Activity 的 onActivityResult 转发到这里。 */
    public static void handleResult(int req, int res, Intent data) {
        // Results with other request codes belong to the host Activity and pass through untouched.
        if (req != REQ_PICK) return;
        // The callback is cleared before any check, so a cancelled or empty result also drops it
        // and a later result cannot fire a stale callback.
        PickCb cb = pendingPick; pendingPick = null;
        if (cb == null || res != Activity.RESULT_OK || data == null || data.getData() == null) return;
        final Activity act = pendingActivity;
        if (act == null) return;
        final Uri uri = data.getData();
        // Copies the picked content into a real file, so its size can be read with File.length and
        // the file handed to Api.upload.
        Api.io(new Runnable() { public void run() {
            File out = null;
            try {
                // The name is up_ plus the current milliseconds, e.g. up_<millis>.png when the
                // content type contains png.
                String name = "up_" + System.currentTimeMillis();
                String ext = guessExt(act, uri);
                File f = new File(act.getCacheDir(), name + "." + ext);
                try (InputStream in = act.getContentResolver().openInputStream(uri);
                     FileOutputStream fos = new FileOutputStream(f)) {
                    // Uses a 16 KiB buffer; the loop ends when read returns 0 or -1 at end of
                    // stream.
                    byte[] buf = new byte[16384]; int n;
                    while ((n = in.read(buf)) > 0) fos.write(buf, 0, n);
                    fos.flush();
                }
                out = f;
            } catch (Throwable e) { out = null; }
            final File picked = out;
            // The callback and the toast touch views, so they are posted through Api.ui.
            Api.ui(new Runnable() { public void run() {
                // guessExt yields only png, gif, webp, mp4 or jpg, so a picked video gets .mp4 and
                // is reported as video; every other file is reported as image.
                if (picked != null && picked.exists()) cb.onPicked(picked, (picked.getName().endsWith(".mp4") || picked.getName().endsWith(".webm") || picked.getName().endsWith(".mov")) ? "video" : "image");
                else Toast.makeText(act, "读取文件失败", Toast.LENGTH_SHORT).show();
            }});
        }});
    }

    /**
     * Maps the resolver's MIME type to an extension by substring match, checked in order:
     * image/png gives png, video/quicktime gives mp4, and a null or unmatched type gives jpg.
     */
    private static String guessExt(Context c, Uri uri) {
        String t = c.getContentResolver().getType(uri); if (t == null) t = "";
        if (t.contains("png")) return "png";
        if (t.contains("gif")) return "gif";
        if (t.contains("webp")) return "webp";
        if (t.contains("video")) return "mp4";
        return "jpg";
    }

    /**
     * 弹出发帖/回复/编辑对话框。
     * @param mode "newthread"(fid) / "reply"(tid) / 其它为编辑（tid 作 id，"editthread" 编辑主题）
     * @param initTitle 仅 newthread / editthread 用
     * @param initBody 正文初始内容
     */
    public static void show(final Activity act, final String mode, final int fid, final int tid,
                            final String initTitle, final String initBody, final Done done) {
        // Recorded so that handleResult has an activity if a pick is started from this dialog.
        pendingActivity = act;
        ScrollView sv = new ScrollView(act);
        LinearLayout col = Ui.col(act); int pad = Ui.dpi(act, 16); col.setPadding(pad, pad, pad, pad);
        sv.addView(col); sv.setBackgroundColor(Theme.card);

        col.addView(Ui.tv(act, "newthread".equals(mode) ? "✍️ 发表新帖" : ("reply".equals(mode) ? "✍️ 发表回复" : "✏️ 编辑内容"), 16, Theme.text, true), Ui.wm());

        final EditText etTitle = new EditText(act);
        // etTitle is created in every mode but only added to the layout here; in other modes its
        // text stays empty.
        if ("newthread".equals(mode) || "editthread".equals(mode)) {
            etTitle.setHint("标题（2~60 字）"); etTitle.setText(initTitle == null ? "" : initTitle); etTitle.setTextSize(15); etTitle.setSingleLine(true);
            etTitle.setTextColor(Theme.text); etTitle.setHintTextColor(Theme.textMute);
            etTitle.setBackground(Ui.round(0xFFF7FAFF, 12, Theme.border, 1, act));
            int p = Ui.dpi(act, 12); etTitle.setPadding(p, Ui.dpi(act, 11), p, Ui.dpi(act, 11));
            LinearLayout.LayoutParams lp = Ui.wm(); lp.topMargin = Ui.dpi(act, 12);
            col.addView(etTitle, lp);
        }

        final EditText etBody = new EditText(act);
        etBody.setHint("正文内容…"); etBody.setText(initBody == null ? "" : initBody); etBody.setTextSize(14); etBody.setGravity(Gravity.TOP | Gravity.START);
        // The multi-line flag lets Enter insert newlines instead of ending input.
        etBody.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        etBody.setTextColor(Theme.text); etBody.setHintTextColor(Theme.textMute);
        etBody.setBackground(Ui.round(0xFFF7FAFF, 12, Theme.border, 1, act));
        int p2 = Ui.dpi(act, 12); etBody.setPadding(p2, p2, p2, p2); etBody.setMinLines(6);
        LinearLayout.LayoutParams bl = Ui.wm(); bl.topMargin = Ui.dpi(act, 10);
        col.addView(etBody, bl);

        // 工具栏：设置超链接 / 图片 / 视频
        LinearLayout tools = Ui.row(act); tools.setBackground(Ui.round(Theme.c("#F2F7FF", 0xFFF2F7FF), 12, act));
        int tp = Ui.dpi(act, 8); tools.setPadding(tp, tp, tp, tp);
        LinearLayout.LayoutParams tlp = Ui.wm(); tlp.topMargin = Ui.dpi(act, 10); col.addView(tools, tlp);
        // One label carries validation errors, submit progress and upload progress; its weight of
        // 1 fills the row to the left of the buttons.
        final TextView status = Ui.tv(act, "", 11.5f, Theme.textMute, false);
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); slp.leftMargin = Ui.dpi(act, 8);
        tools.addView(status, slp);
        tools.addView(btn(act, "🔗 超链接", new View.OnClickListener() { public void onClick(View v) { linkDialog(act, etBody); } }));
        tools.addView(gap(act));
        tools.addView(btn(act, "🖼️ 图片", new View.OnClickListener() { public void onClick(View v) { pick(act, "image", status, etBody); } }));
        tools.addView(gap(act));
        tools.addView(btn(act, "🎬 视频", new View.OnClickListener() { public void onClick(View v) { pick(act, "video", status, etBody); } }));

        TextView hint = Ui.tv(act, "图片 ≤ 2MB · 视频 ≤ 20MB · 直接粘贴网址会自动变成链接", 11, Theme.textMute, false);
        LinearLayout.LayoutParams hl = Ui.wm(); hl.topMargin = Ui.dpi(act, 8); col.addView(hint, hl);

        // The positive button gets a null listener here and is wired after show(), as the comment
        // below explains.
        final AlertDialog dlg = new AlertDialog.Builder(act).setView(sv).setNegativeButton("取消", null).setPositiveButton("发布", null).create();
        dlg.show();
        // 显示后再接管确定按钮，校验失败时对话框不会自动关闭
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Both fields are trimmed before they are validated and sent, so a body of " a "
                // has length 1 and is rejected.
                String title = etTitle.getText().toString().trim();
                String content = etBody.getText().toString().trim();
                // The 2-character title minimum applies only in modes that show the title field.
                if (("newthread".equals(mode) || "editthread".equals(mode)) && title.length() < 2) { status.setText("❌ 标题至少 2 个字"); status.setTextColor(Theme.danger); return; }
                if (content.length() < 2) { status.setText("❌ 内容太短了"); status.setTextColor(Theme.danger); return; }
                Map<String, String> p = new HashMap<String, String>(); String action;
                // newthread sends fid, title and content; reply sends tid and content. Any other
                // mode becomes action edit, with kind thread for editthread and reply otherwise.
                // It also sends tid as id, and the title, which is empty when the field was
                // hidden.
                if ("newthread".equals(mode)) { p.put("fid", String.valueOf(fid)); p.put("title", title); p.put("content", content); action = "newthread"; }
                else if ("reply".equals(mode)) { p.put("tid", String.valueOf(tid)); p.put("content", content); action = "reply"; }
                else { p.put("kind", "editthread".equals(mode) ? "thread" : "reply"); p.put("id", String.valueOf(tid)); p.put("title", title); p.put("content", content); action = "edit"; }
                // The status color is reset first so that an earlier red error does not tint the
                // progress text.
                status.setTextColor(Theme.textMute); status.setText("⏳ 正在提交…");
                Api.post(action, p, new Api.Cb() {
                    public void ok(JSONObject r) {
                        // Any reply whose ok is not 1 keeps the dialog open and shows the server
                        // msg, or a default text when msg is absent.
                        if (r.optInt("ok") != 1) { status.setTextColor(Theme.danger); status.setText("❌ " + r.optString("msg", "提交失败")); return; }
                        // The dialog closes before done runs, so done sees the editor already
                        // gone.
                        dlg.dismiss(); if (done != null) done.ok(r);
                    }
                    public void err(String m) { status.setTextColor(Theme.danger); status.setText("❌ " + m); }
                });
            }
        });
    }

    /** 内联回复框：在指定 tid 下直接回复，不开对话框。 */
    public static View replyBox(final Activity act, final int tid, final Runnable onPosted) {
        // Recorded so that picks started from this card resolve against this activity.
        pendingActivity = act;
        // The card gets its own top margin and is returned for the caller to place; nothing here
        // attaches it.
        LinearLayout col = Ui.card(act);
        LinearLayout.LayoutParams cl = Ui.wm(); cl.topMargin = Ui.dpi(act, 12); col.setLayoutParams(cl);
        col.addView(Ui.tv(act, "✍️ 发表回复", 14, Theme.text, true), Ui.wm());
        // Unlike show, this field starts empty; it has no initial-body parameter.
        final EditText et = new EditText(act); et.setHint("友善发言，理性讨论…"); et.setTextSize(14); et.setGravity(Gravity.TOP | Gravity.START);
        et.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        et.setTextColor(Theme.text); et.setHintTextColor(Theme.textMute);
        et.setBackground(Ui.round(0xFFF7FAFF, 12, Theme.border, 1, act));
        int p = Ui.dpi(act, 12); et.setPadding(p, p, p, p); et.setMinLines(3);
        LinearLayout.LayoutParams el = Ui.wm(); el.topMargin = Ui.dpi(act, 10); col.addView(et, el);
        LinearLayout tools = Ui.row(act);
        LinearLayout.LayoutParams tl = Ui.wm(); tl.topMargin = Ui.dpi(act, 8); col.addView(tools, tl);
        final TextView status = Ui.tv(act, "", 11.5f, Theme.textMute, false);
        LinearLayout.LayoutParams sl = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); sl.leftMargin = Ui.dpi(act, 8);
        tools.addView(status, sl);
        tools.addView(btn(act, "🔗 链接", new View.OnClickListener() { public void onClick(View v) { linkDialog(act, et); } }));
        tools.addView(gap(act));
        tools.addView(btn(act, "🖼️ 图片", new View.OnClickListener() { public void onClick(View v) { pick(act, "image", status, et); } }));
        tools.addView(gap(act));
        tools.addView(btn(act, "🎬 视频", new View.OnClickListener() { public void onClick(View v) { pick(act, "video", status, et); } }));
        // The send button promises +2 experience only in its label; nothing here computes it.
        final TextView send = Ui.tv(act, "发布回复（+2 经验）", 14.5f, Color.WHITE, true);
        send.setGravity(Gravity.CENTER); send.setBackground(Ui.round(Theme.primary, 999, act));
        send.setPadding(0, Ui.dpi(act, 12), 0, Ui.dpi(act, 12));
        LinearLayout.LayoutParams sl2 = Ui.wm(); sl2.topMargin = Ui.dpi(act, 12);
        col.addView(send, sl2);
        send.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            String c = et.getText().toString().trim();
            // Requires at least 1 non-blank character, looser than the dialog's 2-character
            // minimum.
            if (c.length() < 1) { status.setTextColor(Theme.danger); status.setText("❌ 回复不能为空"); return; }
            status.setTextColor(Theme.textMute); status.setText("⏳ 提交中…");
            Map<String, String> pp = new HashMap<String, String>(); pp.put("tid", String.valueOf(tid)); pp.put("content", c);
            Api.post("reply", pp, new Api.Cb() {
                public void ok(JSONObject r) { if (r.optInt("ok") != 1) { status.setTextColor(Theme.danger); status.setText("❌ " + r.optString("msg", "回复失败")); return; }
                    // After success the field is cleared and onPosted runs, so the caller can
                    // refresh the thread.
                    et.setText(""); status.setText("✅ 回复成功"); status.setTextColor(Theme.ok); if (onPosted != null) onPosted.run(); }
                public void err(String m) { status.setTextColor(Theme.danger); status.setText("❌ " + m); }
            });
        } });
        // The returned card stays usable for further replies, since only the text is cleared after
        // a post.
        return col;
    }

    /**
     * Spacer placed between toolbar buttons; its size comes from Ui.lpdp.
     */
    private static View gap(Context c) { View v = new View(c); v.setLayoutParams(Ui.lpdp(c, 6, 1)); return v; }
    /**
     * Shared toolbar button: bold primary-colored text on a white background with a border and
     * corner radius 999.
     */
    private static TextView btn(Context c, String txt, View.OnClickListener l) {
        TextView t = Ui.tv(c, txt, 12f, Theme.primary, true);
        t.setGravity(Gravity.CENTER); t.setBackground(Ui.round(Color.WHITE, 999, Theme.border, 1, c));
        t.setPadding(Ui.dpi(c, 10), Ui.dpi(c, 7), Ui.dpi(c, 10), Ui.dpi(c, 7));
        t.setOnClickListener(l); return t;
    }

    /** 插入 [url=..]文字[/url] 或纯 URL。 */
    private static void linkDialog(final Activity act, final EditText et) {
        LinearLayout col = Ui.col(act); int p = Ui.dpi(act, 16); col.setPadding(p, p, p, p); col.setBackgroundColor(Theme.card);
        // Both fields come from LoginBlock.input; the second one may stay empty.
        final EditText eu = LoginBlock.input(act, "链接地址（https://…）", false);
        final EditText et2 = LoginBlock.input(act, "显示文字（可留空）", false);
        col.addView(eu, Ui.wm());
        col.addView(new View(act), Ui.wfill(Ui.dpi(act, 10)));
        col.addView(et2, Ui.wm());
        new AlertDialog.Builder(act).setTitle("插入超链接").setView(col).setNegativeButton("取消", null)
            .setPositiveButton("插入", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                String u = eu.getText().toString().trim(); String t = et2.getText().toString().trim();
                // An empty address inserts nothing; the dialog still closes, because the builder's
                // positive button dismisses it.
                if (u.length() == 0) return;
                if (!u.startsWith("http")) u = "https://" + u;
                String ins = t.length() > 0 ? ("[url=" + u + "]" + t + "[/url]") : u;
                insert(et, ins);
            } }).show();
    }

    /**
     * kind is image or video and sets the chooser's MIME filter, the size limit and the upload
     * kind.
     */
    private static void pick(final Activity act, final String kind, final TextView status, final EditText et) {
        // Set again here because handleResult reads the activity only when the chooser returns.
        pendingActivity = act;
        // handleResult calls this callback later, on the UI thread, with the cached copy of the
        // picked file.
        pendingPick = new PickCb() { public void onPicked(File f, String kind2) {
            // The limits are 20 × 1024 × 1024 = 20971520 bytes for video and 2 × 1024 × 1024 =
            // 2097152 for images, matching the hint text. They follow the button that was pressed
            // (kind), not the kind derived from the file name.
            long max = "video".equals(kind) ? 20971520L : 2097152L;
            if (f.length() > max) { status.setTextColor(Theme.danger); status.setText("❌ " + (("video".equals(kind)) ? "视频不能超过 20MB" : "图片不能超过 2MB")); return; }
            // Progress starts at 0% and is then updated from the upload's progress callbacks.
            status.setTextColor(Theme.textMute); status.setText("⏳ 上传中… 0%");
            // The upload is tagged with the button's kind, not with kind2 from the file name.
            Api.upload(f, kind, new Api.UploadCb() {
                public void progress(int pct) { status.setText("⏳ 上传中… " + pct + "%"); }
                public void ok(String url, String kind3) {
                    // The tag follows kind3 as returned by the upload, e.g. [video]url[/video] or
                    // [img]url[/img].
                    String ins = "video".equals(kind3) ? ("[video]" + url + "[/video]") : ("[img]" + url + "[/img]");
                    insert(et, ins);
                    status.setTextColor(Theme.ok); status.setText("✅ 已插入");
                }
                public void err(String m) { status.setTextColor(Theme.danger); status.setText("❌ " + m); }
            });
        } };
        Intent it = new Intent(Intent.ACTION_GET_CONTENT);
        it.setType("video".equals(kind) ? "video/*" : "image/*");
        // CATEGORY_OPENABLE limits the results to content that openInputStream in handleResult can
        // read.
        it.addCategory(Intent.CATEGORY_OPENABLE);
        // If no chooser can be started, a toast is shown and the callback stays stored in
        // pendingPick.
        try { act.startActivityForResult(Intent.createChooser(it, "选择文件"), REQ_PICK); } catch (Throwable t) { Toast.makeText(act, "无法打开文件选择器", Toast.LENGTH_SHORT).show(); }
    }

    /**
     * Puts ins on its own line at the cursor, inserting a newline before it only when needed and
     * always one after it.
     */
    private static void insert(EditText et, String ins) {
        // 简单策略：插到当前光标或末尾
        String cur = et.getText().toString();
        // getSelectionStart returns -1 when there is no selection; that value, or any value out of
        // range, falls back to the end of the text.
        int pos = et.getSelectionStart(); if (pos < 0 || pos > cur.length()) pos = cur.length();
        // No leading newline is added at position 0 or right after an existing newline.
        String before = pos > 0 ? (cur.charAt(pos - 1) == '\n' ? "" : "\n") : "";
        // Example: cur "ab", pos 2, ins "[img]u[/img]" (12 chars) gives "ab\n[img]u[/img]\n".
        String newText = cur.substring(0, pos) + before + ins + "\n" + cur.substring(pos);
        et.setText(newText);
        // The cursor lands after the trailing newline; in the example, 2 + 1 + 12 + 1 = 16.
        et.setSelection(pos + before.length() + ins.length() + 1);
    }
}
