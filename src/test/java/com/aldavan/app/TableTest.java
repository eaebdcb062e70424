/*
 * Drives the tables page: paging through twelve rows, keyword search, a row's detail dialog, and
 * the order between a slow page reply and a newer search. Each check reads the visible text and
 * the parameters of the last tbl request the test server saw.
 */
package com.aldavan.app;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.widget.EditText;

import com.aldavan.app.ui.PageActivity;

import org.junit.Test;

public class TableTest extends Base {
    @Test public void searchesPagesAndShowsDetails() {
        PageActivity a = page("tables");
        see(a, "共 12 条　·　第 1/2 页");
        assertNotNull(find(a, "史莱姆"));
        assertNull(find(a, "雷鸟"));
        assertNotNull(find(a, "1 / 2"));
        tap(a, "下一页 ›");
        see(a, "雷鸟");
        assertNotNull(find(a, "第 2/2 页"));
        assertNull(find(a, "史莱姆"));
        // On page 2 of 2 the next button sends nothing, so the last request still asks for page 2.
        tap(a, "下一页 ›");                                   // drawn disabled on the last page
        assertEquals("2", stub().last("tbl").get("page"));
        tap(a, "‹ 上一页");
        see(a, "史莱姆");

        all(a, EditText.class).get(0).setText("雪原");
        tap(a, "🔍 搜索");
        see(a, "关键词「雪原」");
        assertNotNull(find(a, "冰晶狼"));
        assertNotNull(find(a, "铁甲熊"));
        assertNull(find(a, "史莱姆"));
        // A new search restarts at page 1.
        assertEquals("1", stub().last("tbl").get("page"));

        tap(a, "冰晶狼");
        Dialog d = dialog();
        assertNotNull(see(root(d), "狼牙"));
        assertNotNull(find(root(d), "冰属性"));

        all(a, EditText.class).get(0).setText("没有这种怪");
        tap(a, "🔍 搜索");
        see(a, "没有找到相关内容");
        assertNull(find(a, "1 / 1"));
    }

    @Test public void aSearchWinsOverAPageStillLoading() {
        PageActivity a = page("tables");
        see(a, "史莱姆");
        stub().delayMs = 300;
        tap(a, "下一页 ›");
        all(a, EditText.class).get(0).setText("雪原");
        tap(a, "🔍 搜索");                                   // sent while page 2 is loading
        // Three tbl calls are the first load, page 2 and the search; the search's rows must win
        // over page 2's later reply.
        until("the search's reply", () -> calls("tbl") == 3 && find(a, "冰晶狼") != null);
        assertNotNull(find(a, "关键词「雪原」　·　第 1/1 页"));
        assertNull(find(a, "雷鸟"));                          // page 2's late reply is dropped
    }
}
