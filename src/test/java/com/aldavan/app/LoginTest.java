/*
 * Covers the login page's field checks, server refusals and success, registration with its extra
 * fields, the profile tab showing a cached user before the me request refreshes it, and logout
 * followed by a new login. Client-side checks show their toast at once, while server answers come
 * back asynchronously, so those cases wait with until. Store holds the session that each step
 * reads after the page finishes.
 */
package com.aldavan.app;

import static org.junit.Assert.*;

import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;

import com.aldavan.app.core.Store;
import com.aldavan.app.ui.MainActivity;
import com.aldavan.app.ui.PageActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class LoginTest extends Base {
    /**
     * Waits for the 忘记密码 link so the form is drawn, then returns its fields in view order: user
     * name first, password second.
     */
    private static List<EditText> fields(PageActivity a) { see(a, "忘记密码？"); return all(a, EditText.class); }

    /** The form's button, below the tab of the same name. */
    private static void submit(PageActivity a) {
        TextView b = null;
        // The pattern covers both the login and register labels, so one helper submits either
        // mode, and keeping the last match picks the button over the tab that is found before it.
        for (TextView t : all(a, TextView.class)) if (t.getText().toString().matches("登 录|注册并登录")) b = t;
        tap(b);
    }

    @Test public void checksFieldsThenLogsInAndClosesTheLoginPage() {
        PageActivity a = page("login");
        List<EditText> f = fields(a);
        // A one-character name breaks the two-character minimum and is refused before any request.
        f.get(0).setText("x");
        submit(a);
        assertEquals("用户名至少 2 个字符", toast());
        f.get(0).setText("mimi");
        // Five characters breaks the six-character password minimum.
        f.get(1).setText("12345");
        submit(a);
        assertEquals("密码至少 6 位", toast());
        f.get(1).setText("wrong-pass");
        submit(a);
        until("the refusal", () -> "用户名或密码错误".equals(toast()));
        assertFalse(Store.isLogin());
        assertFalse(a.isFinishing());
        tap(a, "👁");
        // Tapping the eye switches the password field to visible text input.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, f.get(1).getInputType());
        f.get(1).setText("mimi1234");
        submit(a);
        // A successful login finishes the page, so isFinishing marks the end of the request.
        until("the login", () -> a.isFinishing());
        assertTrue(Store.isLogin());
        assertEquals("咪咪", Store.nick());
        assertEquals("登录成功", toast());
    }

    @Test public void registersANewAccount() throws Exception {
        PageActivity a = page("login");
        List<EditText> f = fields(a);
        tap(a, "注 册");
        // The register tab redraws the form, so the fields are collected again: name, password,
        // confirmation and nickname.
        f = all(a, EditText.class);
        assertEquals(4, f.size());
        see(a, "🎉 注册新账号");
        f.get(0).setText("mimi");
        f.get(1).setText("secret99");
        f.get(2).setText("secret98");
        submit(a);
        assertEquals("两次输入的密码不一致", toast());
        f.get(2).setText("secret99");
        submit(a);
        // A name that already exists is refused by the server, and the toast carries its message.
        until("the refusal", () -> "用户名已被注册".equals(toast()));
        f.get(0).setText("newbie");
        f.get(3).setText("新人");
        submit(a);
        until("the registration", () -> a.isFinishing());
        assertEquals("新人", Store.nick());
        // The nickname typed in the fourth field is the one sent with the register call.
        assertEquals("新人", stub().last("register").get("nickname"));
        Store.logout();
        login("newbie", "secret99");                               // the stand-in keeps the account
        assertEquals("新人", Store.nick());
    }

    @Test public void profileShowsPromptThenCachedUserRefreshedByMe() throws Exception {
        MainActivity m = main();
        tap(m, "我的");
        tap(m, "🔐 去登录 / 注册");
        assertEquals("login", started().getStringExtra("page"));
        login("xinghai", "rainbow6");
        // An old nickname is stored so the test can see the cached user drawn before the server's
        // copy arrives.
        Store.setUser(Store.uid(), Store.token(), "旧昵称", "🌟", "", 0, "");
        // Delaying the stub's replies by 300 ms keeps the cached nickname on screen long enough
        // for see to catch it.
        stub().delayMs = 300;
        m.refresh();
        see(m, "旧昵称");
        see(m, "星海站长");                                      // then refreshed by m=me
        assertNotNull(find(m, "🏅 传奇冒险者 · 经验 1250"));
        assertNotNull(find(m, "资料有误欢迎指正"));
        assertEquals(1250, Store.exp());
        login("quiet", "quiet123");                              // a profile with no nickname
        Store.setUser(Store.uid(), Store.token(), "", "🌙", "", 0, "");
        m.refresh();
        see(m, "只看不说");                                      // refreshed by m=me
        // With no nickname, the profile falls back to 用户 followed by the uid.
        assertNotNull(find(m, "用户" + Store.uid()));
    }

    @Test public void logoutClearsTheLoginAndTheNextLoginWorks() throws Exception {
        login("mimi", "mimi1234");
        String first = Store.token();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity m = c.get();
        tap(m, "我的");
        see(m, "咪咪");
        tap(m, "重新登录");                                     // the login action: Store.logout
        assertFalse(Store.isLogin());
        assertEquals("", Store.token());
        PageActivity a = page("login");
        List<EditText> f = fields(a);
        f.get(0).setText("mimi");
        f.get(1).setText("mimi1234");
        submit(a);
        until("the login", () -> a.isFinishing());
        assertTrue(Store.isLogin());
        // Each login issues a new token.
        assertNotEquals(first, Store.token());
        // Pausing and resuming brings the main screen back to the front, which redraws the profile
        // with the new session.
        c.pause().resume();                                    // back in front, logged in again
        see(m, "🏅 见习冒险者");
    }
}
