/*
 * Maps short icon-name strings to drawable resource ids with a fixed switch. A null, empty or
 * unlisted name yields 0, and callers must treat that as "no icon" rather than pass it on as a
 * resource. To add an icon, add both a drawable and a matching case here.
 */
package com.aldavan.app.core;

import com.aldavan.app.R;

/**
 * 图标名 → drawable 资源 id；未知名返回 0。
 */
public final class IconRes {
    /**
     * The private constructor stops instantiation; the class is only a static lookup.
     */
    private IconRes() {}

    /**
     * Matching uses String.equals inside the switch, so it is exact and case-sensitive: "news"
     * gives R.drawable.ic_news, while "News" or " news" give 0. Each case returns the drawable
     * whose name is "ic_" followed by the key.
     */
    public static int res(String name) {
        // The guard is needed because a switch on a null String throws NullPointerException; the
        // empty string is rejected here as well, so it never reaches the default branch.
        if (name == null || name.length() == 0) return 0;
        switch (name) {
            case "news":        return R.drawable.ic_news;
            case "home":        return R.drawable.ic_home;
            case "schedule":    return R.drawable.ic_schedule;
            case "fashion":     return R.drawable.ic_fashion;
            case "adventure":   return R.drawable.ic_adventure;
            case "me":          return R.drawable.ic_me;
            case "quest":       return R.drawable.ic_quest;
            case "activity":    return R.drawable.ic_activity;
            case "awaken":      return R.drawable.ic_awaken;
            case "upgrade":     return R.drawable.ic_upgrade;
            case "rp":          return R.drawable.ic_rp;
            case "title":       return R.drawable.ic_title;
            case "guild":       return R.drawable.ic_guild;
            case "set":         return R.drawable.ic_set;
            case "codex":       return R.drawable.ic_codex;
            case "npc":         return R.drawable.ic_npc;
            case "job":         return R.drawable.ic_job;
            case "fishing":     return R.drawable.ic_fishing;
            case "pets":        return R.drawable.ic_pets;
            case "jobq":        return R.drawable.ic_jobq;
            case "ver":         return R.drawable.ic_ver;
            case "limit":       return R.drawable.ic_limit;
            case "adv":         return R.drawable.ic_adv;
            case "exp":         return R.drawable.ic_exp;
            case "relic":       return R.drawable.ic_relic;
            case "items":       return R.drawable.ic_items;
            case "guide":       return R.drawable.ic_guide;
            case "portal":      return R.drawable.ic_portal;
            case "create":      return R.drawable.ic_create;
            case "web":         return R.drawable.ic_web;
            case "remind":      return R.drawable.ic_remind;
            case "forum":       return R.drawable.ic_forum;
            case "search":      return R.drawable.ic_search;
            case "classs":      return R.drawable.ic_classs;
            case "compare":     return R.drawable.ic_compare;
            case "worldboss":   return R.drawable.ic_worldboss;
            case "wedding":     return R.drawable.ic_wedding;
            case "mobs":        return R.drawable.ic_mobs;
            case "gift":        return R.drawable.ic_gift;
            case "lineage":     return R.drawable.ic_lineage;
            case "treasure":    return R.drawable.ic_treasure;
            case "zhuan3":      return R.drawable.ic_zhuan3;
            case "beauty":      return R.drawable.ic_beauty;
            case "zhatu":       return R.drawable.ic_zhatu;
            case "zodiac":      return R.drawable.ic_zodiac;
            case "battlepass":  return R.drawable.ic_battlepass;
            case "legend":      return R.drawable.ic_legend;
            case "indun":       return R.drawable.ic_indun;
            case "mentor":      return R.drawable.ic_mentor;
            // Android never assigns 0 as a resource id, so 0 works as a "not found" sentinel that
            // callers can test before calling setImageResource or similar.
            default:            return 0;
        }
    }
}
