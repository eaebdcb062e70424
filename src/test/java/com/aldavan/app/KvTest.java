/*
 * Checks item detail pages built by PageActivity from the stub's data: a head with rows and
 * groups, buttons that open other pages, share and reminder actions, tabs with sub-tabs,
 * comparison colours, and an upgrade panel whose totals and rates change with the chosen level and
 * bonuses. Content arrives asynchronously, so each test waits with see for one known text before
 * asserting on the rest with find, which returns null for absent text.
 */
package com.aldavan.app;

import static org.junit.Assert.*;

import android.widget.EditText;

import com.aldavan.app.ui.PageActivity;

import java.util.HashMap;

import org.junit.Test;

public class KvTest extends Base {
    @Test public void detailCardWithHeadRowsGroupsAndButtons() {
        PageActivity a = page("item", "id", "1002");
        see(a, "彩虹药水");
        for (String s : new String[]{"热门", "消耗品 · 可交易", "500 点生命", "50 金币", "获取途径", "杂货商人", "红蘑菇", "彩虹平原", "3%", "冰晶狼"})
            assertNotNull(s, find(a, s));
        tap(a, "合成");
        // The button pushes a new page, and the id it targets is read from the params HashMap sent
        // as a Serializable extra.
        assertEquals("1004", ((HashMap<?, ?>) started().getSerializableExtra("params")).get("id"));
        tap(a, "分享");
        assertEquals("已复制链接", toast());
        tap(a, "⏰ 提醒我");
        // The reminder dialog's first field is prefilled with a title that starts with the item's
        // name.
        assertEquals("彩虹药水限时特卖", edits(dialog()).get(0).getText().toString());
    }

    @Test public void tabsSubTabsFlagsAndCompare() {
        PageActivity a = page("item", "id", "1001");
        see(a, "120~150");
        for (String s : new String[]{"词条", "暴击", "吸血", "同类对比", "寒铁剑", "130"}) assertNotNull(s, find(a, s));
        // Both cells are the same red because the colour marks whichever side holds the higher
        // value in its row.
        assertEquals(0xFFE5413B, find(a, "95").getCurrentTextColor());   // ▲: B is the higher one
        assertEquals(0xFFE5413B, find(a, "150").getCurrentTextColor());  // ▼: A
        tap(a, "镶嵌");
        see(a, "每把武器最多 2 个孔");
        assertNotNull(find(a, "红宝石"));
        // Only the first sub-tab's gems are listed until 防御孔 is picked.
        assertNull(find(a, "蓝宝石"));
        // Switching tabs removes the previous tab's rows from the view, not just hides them from
        // find.
        assertNull(find(a, "120~150"));
        tap(a, "防御孔");
        see(a, "蓝宝石");
        assertNull(find(a, "红宝石"));
        tap(a, "说明");
        see(a, "传说由星海工匠锻造。");
        tap(a, "镶嵌");
        see(a, "蓝宝石");                                     // the chosen sub-tab is kept
    }

    @Test public void upgradePanelTotalsBonusesAndFailures() {
        PageActivity a = page("item", "id", "1001");
        tap(a, "强化");
        see(a, "强化失败可能降级，请备好保护券");
        assertNotNull(find(a, "10"));                          // 2 + 3 + 5 up to the last level
        assertNotNull(find(a, "合计"));
        assertNotNull(find(a, "失败：降 1 级"));
        assertNotNull(find(a, "+3 (45%)"));
        // Choosing +1 limits the total to the first level's cost, 2, so the full-range total of 10
        // disappears.
        tap(a, "+1");
        assertNull(find(a, "10"));
        assertNotNull(find(a, "2"));
        tap(a, "祝福");
        assertNotNull(find(a, "100%"));                        // 95 + 10, capped
        assertNotNull(find(a, "55%"));
        assertEquals(0xFFE8920C, find(a, "55%").getCurrentTextColor());
        tap(a, "幸运符");
        assertNotNull(find(a, "75%"));
        // With the luck charm added, the capped 100% turns green, so the colour follows the
        // boosted rate.
        assertEquals(0xFF2E9E5B, find(a, "100%").getCurrentTextColor());
        tap(a, "祝福");
        assertNotNull(find(a, "65%"));
        // Toggling 祝福 off again takes its 10 points away, from 75% back to 65%.
        assertNull(find(a, "75%"));
        assertNotNull(find(a, "+3 (45%)"));                    // the legend keeps the base rate
        tap(a, "失败补偿 ×2（点击查看）");
        assertEquals("1004", ((HashMap<?, ?>) started().getSerializableExtra("params")).get("id"));
    }

    @Test public void unknownItemShowsTheMessage() {
        see(page("item", "id", "9"), "没有这个道具");
    }
}
