/*
 * Tests the thread page and the post composer against the test server. Covered are reading a
 * thread logged out and logged in, replying inline and in dialogs, and rich text with bold, links,
 * images and video. Also covered are the new-thread composer with its link and image tools, and
 * streaming uploads through Api.upload. Results are checked through visible text, started intents,
 * toasts and the server's record of the last request per action. Replies arrive off the main
 * thread, so steps after a send wait with until before asserting.
 */
package com.aldavan.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldavan.app.core.Api;
import com.aldavan.app.ui.ImgViewerActivity;
import com.aldavan.app.ui.PageActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class ThreadTest extends Base {

    @Test public void mainPostRepliesAndReplyBoxStates() throws Exception {
        PageActivity a = page("thread", "tid", "2");
        see(a, "三转职业选择心得");
        // Logged out, the thread shows its category, badge, author, reply count and replies but no
        // edit button.
        for (String s : new String[]{"攻略心得", "精华", "咪咪", "💬 全部回复  2 条", "写得不错，加精了", "#2", "谢谢站长！", "💬 回复"})
            assertNotNull(s, find(a, s));
        assertNull(find(a, "✏️ 编辑"));
        tap(a, "🔐 去登录");
        assertEquals("login", started().getStringExtra("page"));

        login("mimi", "mimi1234");
        // A locked thread, a missing tid and an unknown tid each show their own message.
        see(page("thread", "tid", "1"), "🔒 该帖已锁定，无法回复");
        see(page("thread"), "帖子参数缺失");
        see(page("thread", "tid", "99"), "帖子不存在或已删除");
        PageActivity own = page("thread", "tid", "2");
        assertNotNull(see(own, "✏️ 编辑"));
    }

    @Test public void inlineReplyReloadsTheThread() throws Exception {
        login("mimi", "mimi1234");
        PageActivity a = page("thread", "tid", "3");
        see(a, "还没有回复，快来抢沙发～");
        tap(a, "发布回复（+2 经验）");
        assertNotNull(find(a, "❌ 回复不能为空"));
        EditText box = all(a, EditText.class).get(0);
        box.setText("我来奶");
        tap(a, "发布回复（+2 经验）");
        // Posting reloads the thread: the count goes to 1 and the new reply carries an edit link.
        see(a, "💬 全部回复  1 条");
        assertNotNull(find(a, "我来奶"));
        assertNotNull(find(a, "编辑"));
    }

    /** Taps the word in t as a finger would: down and up through the TextView's own touch path. */
    private static void finger(TextView t, String word) {
        Layout l = t.getLayout();
        // indexOf + 1 aims at the word's second character so the touch lands inside the span, not
        // on its edge; y sits 2 px above the baseline to stay on that line.
        int off = t.getText().toString().indexOf(word) + 1;
        float x = t.getTotalPaddingLeft() + l.getPrimaryHorizontal(off), y = t.getTotalPaddingTop() + l.getLineBaseline(l.getLineForOffset(off)) - 2;
        // Both events are needed, since a clickable span acts on an up that follows a down on the
        // same spot.
        for (int act : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) t.onTouchEvent(MotionEvent.obtain(0, 0, act, x, y, 0));
    }

    @Test public void richTextBoldLinksImagesAndVideo() {
        PageActivity a = page("thread", "tid", "2");
        TextView body = see(a, "先说结论：新手选骑士。");
        ImageView img = null;
        for (ImageView iv : all(a, ImageView.class)) if (iv.hasOnClickListeners()) img = iv;
        tap(img);
        Intent view = started();
        assertEquals(ImgViewerActivity.class.getName(), view.getComponent().getClassName());
        // A relative image path is made absolute against the API address before it reaches the
        // viewer.
        assertEquals(stub().api().replace("api.php", "img/banner.png"), view.getStringExtra("url"));
        tap(a, "🎬 视频");
        assertEquals("https://video.example/zhuan3.mp4", started().getDataString());
        TextView more = find(a, "https://wiki.example/zhuan3");
        finger(more, "https://wiki.example/zhuan3");
        assertEquals("https://wiki.example/zhuan3", started().getDataString());
        assertNotSame(body, more);                              // the video card splits the text

        PageActivity rules = page("thread", "tid", "1");
        TextView t = see(rules, "请友善发言");
        Spanned s = (Spanned) t.getText();
        // The first two characters carry a bold StyleSpan, and the line break between the two
        // sentences is kept as a newline.
        StyleSpan[] bold = s.getSpans(0, 2, StyleSpan.class);
        assertEquals(Typeface.BOLD, bold[0].getStyle());
        assertTrue(s.toString().contains("请友善发言\n图片用工具栏上传"));
        finger(t, "点这里");
        assertEquals(stub().api().replace("api.php", "rules.html"), started().getDataString());
    }

    @Test public void composerChecksInsertsLinkUploadsAndPosts() throws Exception {
        login("mimi", "mimi1234");
        PageActivity a = page("forum");
        tap(a, "✍️ 发新帖");
        Dialog d = dialog();
        List<EditText> f = edits(d);
        f.get(0).setText("好");
        positive(d);
        // A one-character title is refused; then a long enough title with an empty body is refused
        // for the body.
        assertNotNull(find(root(d), "❌ 标题至少 2 个字"));
        f.get(0).setText("求组队刷龙");
        positive(d);
        assertNotNull(find(root(d), "❌ 内容太短了"));

        tap(find(root(d), "🔗 超链接"));
        Dialog link = dialog();
        List<EditText> lf = edits(link);
        lf.get(0).setText("wiki.example/dragon");
        lf.get(1).setText("打法");
        positive(link);
        assertEquals("[url=https://wiki.example/dragon]打法[/url]\n", f.get(1).getText().toString());

        tap(find(root(d), "🖼️ 图片"));
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        File png = new File(a.getCacheDir(), "shot.png");
        Files.copy(new File("stubs/api/data/img/banner.png").toPath(), png.toPath());
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        until("the upload", () -> find(root(d), "✅ 已插入") != null);
        String body = f.get(1).getText().toString();
        // The body gains an [img] tag pointing into the server's up folder and ending in .jpg.
        assertTrue(body, body.matches("(?s).*\\[img\\]http://127\\.0\\.0\\.1:\\d+/app/up/\\d+_up_\\d+\\.jpg\\[/img\\]\n"));
        assertEquals("image", stub().last("upload").get("kind"));

        positive(d);
        until("the new thread", () -> "发帖成功".equals(toast()));
        see(a, "求组队刷龙");                                   // then: refresh
        tap(a, "求组队刷龙");
        // The new thread opens with tid 4 in its params extra.
        assertEquals("4", ((java.util.HashMap<?, ?>) started().getSerializableExtra("params")).get("tid"));
    }

    /** A big video leaves as it is read: while the stand-in is busy and reads nothing, progress stays short of 100. */
    @Test public void uploadStreamsTheFile() throws Exception {
        login("mimi", "mimi1234");
        File big = new File(app().getCacheDir(), "big.mp4");
        try (java.io.RandomAccessFile r = new java.io.RandomAccessFile(big, "rw")) { r.setLength(16 << 20); }
        stub().delayMs = 1500;
        int n = calls("config");
        // A config call in the background, delayed 1.5 s, keeps the server occupied; n lets the
        // wait tell when that call has arrived.
        Api.io(() -> { try { Api.json("config", null, false); } catch (Exception ignored) { } });
        until("the stand-in busy", () -> calls("config") > n);
        final int[] pct = {-1};
        final String[] url = {null};
        Api.upload(big, "video", new Api.UploadCb() {
            public void ok(String u, String k) { url[0] = u; }
            public void progress(int p) { pct[0] = p; }
            public void err(String m) { url[0] = m; }
        });
        // At 800 ms, idle runs queued progress callbacks; a value below 100 shows the file was not
        // read in one go.
        Thread.sleep(800);
        idle();
        assertTrue("progress " + pct[0], pct[0] >= 0 && pct[0] < 100);
        until("the upload", () -> url[0] != null);
        assertTrue(url[0], url[0].endsWith("_big.mp4"));
        // The server received all 16,777,216 bytes.
        assertEquals(16 << 20, stub().last("upload").get("file").length());
    }

    @Test public void editAndReplyDialogs() throws Exception {
        login("mimi", "mimi1234");
        PageActivity a = page("thread", "tid", "2");
        tap(a, "✏️ 编辑");
        Dialog d = dialog();
        List<EditText> f = edits(d);
        assertEquals("三转职业选择心得", f.get(0).getText().toString());
        f.get(0).setText("三转职业选择心得（更新）");
        positive(d);
        until("the edit", () -> "修改成功".equals(toast()));
        see(a, "三转职业选择心得（更新）");
        // The edit request is sent with kind thread.
        assertEquals("thread", stub().last("edit").get("kind"));

        tap(a, "💬 回复");
        Dialog r = dialog();
        assertNotNull(find(root(r), "✍️ 发表回复"));
        edits(r).get(0).setText("补充一点");
        positive(r);
        until("the reply", () -> "回复成功".equals(toast()));
        see(a, "补充一点");
    }
}
