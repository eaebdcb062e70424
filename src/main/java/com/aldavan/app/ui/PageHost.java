package com.aldavan.app.ui;

import android.content.Context;

import java.util.Map;

/**
 * 页面宿主：PageView 和各区块通过它弹提示、跳页、切 tab、开链接、看大图、要求登录、刷新。
 */
public interface PageHost {
    Context ctx();
    void toast(String msg);
    void pushPage(String pageId, Map<String, String> params);
    void switchTab(String tab);
    void openUrl(String url);
    void needLogin();
    void refresh();
    void viewImage(String url);
}
