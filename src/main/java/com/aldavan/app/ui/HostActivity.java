package com.aldavan.app.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.aldavan.app.core.Store;

import java.util.HashMap;
import java.util.Map;

/**
 * MainActivity 与子页面共用的 PageHost 实现：提示、跳子页、开链接、看大图、要求登录，
 * 并把 onActivityResult 转给 Composer；回到前台时登录态或通知开关变了就刷新当前页。
 */
public abstract class HostActivity extends AppCompatActivity implements PageHost {

    /** 当前页面绘制时的登录态、通知开关 */
    private boolean drawnLogin, drawnNotify;

    /** 记下页面按哪种登录态、通知开关绘制 */
    protected void markDrawn() { drawnLogin = Store.isLogin(); drawnNotify = NotifyCardBlock.allowed(this); }

    @Override
    protected void onResume() {
        super.onResume();
        if (drawnLogin != Store.isLogin() || drawnNotify != NotifyCardBlock.allowed(this)) { markDrawn(); refresh(); }
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        Composer.handleResult(req, res, data);
    }

    @Override public Context ctx() { return this; }

    @Override public void toast(String msg) {
        Toast.makeText(this, msg == null ? "" : msg, Toast.LENGTH_SHORT).show();
    }

    @Override public void pushPage(String pageId, Map<String, String> params) {
        Intent i = new Intent(this, PageActivity.class);
        i.putExtra("page", pageId);
        i.putExtra("params", params == null ? new HashMap<String, String>() : new HashMap<String, String>(params));
        startActivity(i);
    }

    @Override public void openUrl(String url) {
        if (url == null || url.length() == 0) return;
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Throwable t) {
            toast("没有可以打开链接的应用");
        }
    }

    @Override public void needLogin() {
        Store.logout();
        pushPage("login", null);
    }

    @Override public void viewImage(String url) {
        Intent i = new Intent(this, ImgViewerActivity.class);
        i.putExtra("url", url);
        startActivity(i);
    }
}
