/*
 * Keeps the app's local state in one private SharedPreferences file: the API endpoint, the login
 * session, a site config string, cached page JSON with a cache version, and free-form string keys.
 * init must run before any other method, because prefs stays null until then and every accessor
 * uses it. host() and abs() derive absolute URLs from the stored endpoint. Every write goes
 * through apply(), so it lands in memory at once and reaches disk asynchronously.
 */
package com.aldavan.app.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地存储（SharedPreferences）：管理 API 地址 / 登录态 / 配置 / 页面缓存。
 */
public class Store {

    public static final String DEFAULT_API = "https://www.site.example/app/api.php";
    /**
     * Shared by all methods; null until init runs.
     */
    private static SharedPreferences prefs;

    public static void init(Context ctx) {
        // Uses the application context so the static field never holds on to an Activity.
        prefs = ctx.getApplicationContext()
                .getSharedPreferences("aldavan", Context.MODE_PRIVATE);
    }

    public static SharedPreferences p() { return prefs; }

    /* ---------------- API 地址 ---------------- */
    public static String api() {
        String v = prefs.getString("api", DEFAULT_API);
        // A blank stored value falls back too, so setApi("") effectively restores DEFAULT_API.
        return (v == null || v.trim().isEmpty()) ? DEFAULT_API : v;
    }
    public static void setApi(String a) { prefs.edit().putString("api", a).apply(); }

    /** 站点根地址（协议 + 主机，用于拼相对 URL） */
    public static String host() {
        String a = api();
        int i = a.indexOf("://");
        if (i < 0) return "";
        int j = a.indexOf('/', i + 3);
        return j > 0 ? a.substring(0, j) : a;
    }

    /** 相对地址转绝对地址 */
    public static String abs(String url) {
        if (url == null) return "";
        url = url.trim();
        if (url.isEmpty()) return "";
        if (url.startsWith("http://") || url.startsWith("https://")) return url;
        // Protocol-relative addresses are always given https.
        if (url.startsWith("//")) return "https:" + url;
        if (url.startsWith("/")) return host() + url;
        // When host() is "", a relative "x" becomes "/x".
        return host() + "/" + url;
    }

    /* ---------------- 登录态 ---------------- */
    public static String token() { return prefs.getString("token", ""); }
    public static int uid() { return prefs.getInt("uid", 0); }
    public static String nick() { return prefs.getString("nick", ""); }
    public static String avatar() { return prefs.getString("avatar", "\uD83C\uDF08"); }
    public static String sig() { return prefs.getString("sig", ""); }
    public static int exp() { return prefs.getInt("exp", 0); }
    public static String lvName() { return prefs.getString("lvname", ""); }

    public static void setUser(int uid, String token, String nick, String avatar,
                               String sig, int exp, String lvName) {
        prefs.edit()
                .putInt("uid", uid)
                .putString("token", token == null ? "" : token)
                .putString("nick", nick == null ? "" : nick)
                .putString("avatar", avatar == null ? "\uD83C\uDF08" : avatar)
                .putString("sig", sig == null ? "" : sig)
                .putInt("exp", exp)
                .putString("lvname", lvName == null ? "" : lvName)
                .apply();
    }
    /**
     * A session needs both a positive uid and a non-empty token; either alone counts as logged
     * out.
     */
    public static boolean isLogin() { return uid() > 0 && token().length() > 0; }
    public static void logout() {
        // Removes only the session keys; api, cfg, page caches and generic keys survive a logout.
        prefs.edit().remove("token").remove("uid").remove("nick")
                .remove("avatar").remove("sig").remove("exp").remove("lvname").apply();
    }

    /* ---------------- 全站配置 ---------------- */
    public static String cfg() { return prefs.getString("cfg", ""); }
    public static void setCfg(String json) { prefs.edit().putString("cfg", json).apply(); }

    /* ---------------- 页面缓存 ---------------- */
    public static String page(String key) { return prefs.getString("pg_" + key, ""); }
    public static void setPage(String key, String json) {
        prefs.edit().putString("pg_" + key, json).apply();
    }

    /**
     * -1 means no version has been stored yet.
     */
    public static int cacheVer() { return prefs.getInt("cache_ver", -1); }
    public static void setCacheVer(int v) { prefs.edit().putInt("cache_ver", v).apply(); }

    /** 清掉所有 pg_ 开头的页面缓存 */
    public static void clearPages() {
        // Removals are collected on one editor while iterating and applied once at the end.
        SharedPreferences.Editor e = prefs.edit();
        for (String k : prefs.getAll().keySet()) {
            if (k.startsWith("pg_")) e.remove(k);
        }
        e.apply();
    }

    /* ---------------- 通用 KV ---------------- */
    public static String get(String k, String def) { return prefs.getString(k, def); }
    /**
     * Generic keys share the file with the named keys above, so set("token", ...) would overwrite
     * the session token.
     */
    public static void set(String k, String v) { prefs.edit().putString(k, v).apply(); }
}
