package com.aldavan.app.ui;

import android.view.View;

import org.json.JSONObject;

/**
 * 官方公告列表：按 src（默认 news.latest）拉取，每行标题 + 分类 + 时间，点开公告链接。
 * 加载、分页、空态与出错提示都交给 PageView.ListBlock。
 */
public class NewsListBlock {
    private final PageView.ListBlock list;

    public NewsListBlock(PageHost host, PageView pv, JSONObject b) {
        JSONObject cfg = new JSONObject();
        try {
            cfg.put("src", b.optString("src", "news.latest"));
            cfg.put("params", b.optJSONObject("params"));
            cfg.put("limit", b.optInt("limit", 20));
            cfg.put("gap", b.optInt("gap", 10));
            cfg.put("empty", b.optString("empty", "暂无公告"));
            cfg.put("item", new JSONObject().put("icon", "📢").put("title", "$title")
                    .put("sub", "$cat_name").put("right_sub", "$time"));
            cfg.put("action", new JSONObject().put("type", "url").put("url", "$lk"));
        } catch (Throwable ignored) { }
        list = new PageView.ListBlock(host, pv, cfg);
    }

    public View view() { return list.view(); }
}
