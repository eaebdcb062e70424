package com.aldavan.app.ui;

import android.content.Intent;
import android.os.Bundle;

import com.aldavan.app.core.Theme;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 子页面：显示一个 PageView（pushPage 打开；登录页登录成功后由 LoginBlock 关闭）。
 */
public class PageActivity extends HostActivity {
    private PageView pv;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String page = getIntent().getStringExtra("page");
        Serializable ps = getIntent().getSerializableExtra("params");
        Map<String, String> route = ps instanceof Map ? (Map<String, String>) ps : new HashMap<String, String>();
        pv = new PageView(this, page == null ? "home" : page, route);
        pv.view().setBackgroundColor(Theme.bg);
        setContentView(pv.view());
        Theme.statusBar(this, Theme.bg, true);
        markDrawn();
        pv.load(false);
    }

    /** 切 tab：回到主界面并选中该 tab */
    @Override public void switchTab(String tab) {
        Intent i = new Intent(this, MainActivity.class);
        i.putExtra("tab", tab);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
        finish();
    }

    @Override public void refresh() { pv.load(true); }
}
