/*
 * Stand-in for the site's api.php, which can't be had here: a small HTTP server on 127.0.0.1
 * that serves what the app calls. Content (configuration, pages, tables, item details,
 * announcements, seed users and threads, images) comes from the data files in stubs/api/data;
 * users, tokens, threads, replies, uploads and push ids live in memory for the run.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiStub {
    public static final File DATA = new File("stubs/api/data");
    private static final String[] LEVELS = {"见习冒险者", "冒险者", "资深冒险者", "传奇冒险者"};
    private static final int[] LEVEL_EXP = {0, 100, 500, 1000, 2000};

    private final HttpServer http;
    private final File pkg;
    /** Every api.php call's parameters, in order (the "m" action included). */
    public final List<Map<String, String>> calls = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    /** Text sent before each JSON reply, as a PHP warning or a BOM would be. */
    public volatile String noise = "";
    /** How long api.php takes to answer, in milliseconds. */
    public volatile int delayMs = 0;
    /** version.json as served: md5 and size are filled from the package unless set here. */
    public final JSONObject version;
    /** The announcements that news.latest lists, newest first. */
    public final JSONArray news;
    /** How often version.json was asked for. */
    public final java.util.concurrent.atomic.AtomicInteger versionHits = new java.util.concurrent.atomic.AtomicInteger();
    public final Set<String> pushIds = Collections.synchronizedSet(new LinkedHashSet<String>());

    private final Map<String, JSONObject> users = new HashMap<String, JSONObject>();
    private final Map<String, String> tokens = new HashMap<String, String>();
    private final List<JSONObject> threads = new ArrayList<JSONObject>();
    private final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
    private final JSONObject forums;
    private int nextUid = 1, nextTid = 1, nextRid = 1;

    public ApiStub(File pkg) throws Exception {
        this.pkg = pkg;
        version = json("version.json");
        news = json("news.json").getJSONArray("items");
        JSONArray us = new JSONArray(read("users.json"));
        for (int i = 0; i < us.length(); i++) addUser(us.getJSONObject(i));
        JSONObject seed = json("threads.json");
        forums = seed.getJSONObject("forums");
        JSONArray ts = seed.getJSONArray("threads");
        for (int i = 0; i < ts.length(); i++) {
            JSONObject t = ts.getJSONObject(i);
            t.put("tid", nextTid++);
            JSONArray rs = t.optJSONArray("replies");
            if (rs == null) t.put("replies", rs = new JSONArray());
            for (int j = 0; j < rs.length(); j++) rs.getJSONObject(j).put("id", nextRid++);
            threads.add(t);
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", new HttpHandler() {
            @Override public void handle(HttpExchange ex) {
                try { route(ex); } catch (Throwable t) {
                    try { send(ex, 500, "text/plain", String.valueOf(t).getBytes(StandardCharsets.UTF_8)); } catch (Throwable ignored) { }
                }
            }
        });
        http.start();
    }

    public int port() { return http.getAddress().getPort(); }
    public String api() { return "http://127.0.0.1:" + port() + "/app/api.php"; }
    public void stop() { http.stop(0); }

    /** The parameters of the last call of action m, or null. */
    public Map<String, String> last(String m) {
        synchronized (calls) {
            for (int i = calls.size() - 1; i >= 0; i--) if (m.equals(calls.get(i).get("m"))) return calls.get(i);
        }
        return null;
    }

    // ---------------------------------------------------------------- HTTP

    private void route(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        if (path.equals("/app/api.php")) {
            Map<String, String> p = params(ex);
            calls.add(p);
            if (delayMs > 0) Thread.sleep(delayMs);
            JSONObject r;
            synchronized (this) { r = act(p); }
            byte[] body = (noise + r.toString()).getBytes(StandardCharsets.UTF_8);
            String ae = ex.getRequestHeaders().getFirst("Accept-Encoding");
            if (ae != null && ae.contains("gzip")) {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                GZIPOutputStream gz = new GZIPOutputStream(bo);
                gz.write(body); gz.close();
                body = bo.toByteArray();
                ex.getResponseHeaders().set("Content-Encoding", "gzip");
            }
            send(ex, 200, "application/json; charset=utf-8", body);
        } else if (path.equals("/app/version.json")) {
            versionHits.incrementAndGet();
            send(ex, 200, "application/json", versionJson().toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/app/update.apk") && pkg.isFile()) {
            send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(pkg.toPath()));
        } else if (path.startsWith("/app/img/") && new File(DATA, path.substring(5)).isFile()) {
            send(ex, 200, "image/png", Files.readAllBytes(new File(DATA, path.substring(5)).toPath()));
        } else if (path.startsWith("/app/up/") && uploads.containsKey(path.substring(8))) {
            send(ex, 200, "application/octet-stream", uploads.get(path.substring(8)));
        } else {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }

    private Map<String, String> params(HttpExchange ex) throws Exception {
        Map<String, String> p = new HashMap<String, String>();
        form(ex.getRequestURI().getRawQuery(), p);
        if ("POST".equals(ex.getRequestMethod())) {
            InputStream in = ex.getRequestBody();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] b = new byte[8192]; int n;
            while ((n = in.read(b)) > 0) bo.write(b, 0, n);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) multipart(bo.toByteArray(), type.substring(type.indexOf("boundary=") + 9), p);
            else form(new String(bo.toByteArray(), StandardCharsets.UTF_8), p);
        }
        return p;
    }

    private static void form(String q, Map<String, String> p) throws Exception {
        if (q == null || q.isEmpty()) return;
        for (String kv : q.split("&")) {
            int i = kv.indexOf('=');
            if (i < 0) p.put(URLDecoder.decode(kv, "UTF-8"), "");
            else p.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
    }

    /** Fields become parameters; the file part is kept under "file" as ISO-8859-1 text of its bytes. */
    private static void multipart(byte[] body, String boundary, Map<String, String> p) {
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + Pattern.quote(boundary))) {
            int h = part.indexOf("\r\n\r\n");
            if (h < 0) continue;
            Matcher m = Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?").matcher(part.substring(0, h));
            if (!m.find()) continue;
            String v = part.substring(h + 4);
            if (v.endsWith("\r\n")) v = v.substring(0, v.length() - 2);
            if (m.group(3) != null) { p.put("filename", m.group(3)); p.put(m.group(1), v); }
            else p.put(m.group(1), new String(v.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
    }

    // ---------------------------------------------------------------- api.php actions

    private JSONObject act(Map<String, String> p) throws Exception {
        String m = str(p, "m");
        String who = tokens.get(str(p, "token"));
        JSONObject me = who != null && str(p, "uid").equals(uidOf(who)) ? users.get(who) : null;
        if (m.equals("config")) return ok().put("cfg", json("config.json"));
        if (m.equals("page")) {
            JSONObject page = json("pages.json").optJSONObject(str(p, "p"));
            return page == null ? fail("页面不存在") : ok().put("page", page);
        }
        if (m.equals("login")) {
            JSONObject u = users.get(str(p, "username"));
            if (u == null || !u.getString("password").equals(str(p, "password"))) return fail("用户名或密码错误");
            return session(u, "登录成功");
        }
        if (m.equals("register")) {
            String name = str(p, "username");
            if (name.length() < 2 || str(p, "password").length() < 6) return fail("用户名至少 2 个字符，密码至少 6 位");
            if (users.containsKey(name)) return fail("用户名已被注册");
            String nick = str(p, "nickname");
            JSONObject u = addUser(new JSONObject().put("username", name).put("password", str(p, "password"))
                    .put("nickname", nick.isEmpty() ? name : nick));
            return session(u, "注册成功");
        }
        if (m.equals("news.latest")) return page(news, p);
        if (m.equals("tbl")) return table(p);
        if (m.equals("item.list")) return page(filter(json("items.json").getJSONArray("list"), str(p, "kw")), p);
        if (m.equals("item.detail")) {
            JSONObject d = json("items.json").getJSONObject("detail").optJSONObject(str(p, "id"));
            if (d == null) return fail("没有这个道具");
            d.put("ok", 1);
            return d;
        }
        if (m.equals("forum.list")) return forumList(p);
        if (m.equals("forum.thread")) return thread(p, me);
        if (m.equals("push.register")) {
            if (str(p, "rid").isEmpty()) return fail("缺少 rid");
            pushIds.add(str(p, "rid"));
            return ok();
        }
        // the rest needs a login
        if (!m.equals("me") && !m.equals("checkin") && !m.equals("newthread") && !m.equals("reply")
                && !m.equals("edit") && !m.equals("upload")) return fail("未知接口：" + m);
        if (me == null) return fail("请先登录");
        if (m.equals("me")) return ok().put("user", user(me));
        if (m.equals("checkin")) {
            String today = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
            if (today.equals(me.optString("checkin"))) return fail("今天已经签到过了");
            me.put("checkin", today).put("exp", me.optInt("exp") + 10);
            return ok().put("msg", "签到成功，经验 +10");
        }
        if (m.equals("newthread")) {
            String title = str(p, "title"), content = str(p, "content");
            if (!forums.has(str(p, "fid"))) return fail("版块不存在");
            if (title.length() < 2 || content.length() < 2) return fail("标题或内容太短");
            JSONObject t = new JSONObject().put("tid", nextTid++).put("fid", Integer.parseInt(str(p, "fid")))
                    .put("title", title).put("content", content).put("author", me.getString("username"))
                    .put("time", now()).put("views", 0).put("replies", new JSONArray());
            threads.add(0, t);
            me.put("exp", me.optInt("exp") + 5);
            return ok().put("msg", "发帖成功").put("tid", t.getInt("tid"));
        }
        if (m.equals("reply")) {
            JSONObject t = findThread(str(p, "tid"));
            if (t == null) return fail("帖子不存在或已删除");
            if (t.optBoolean("locked")) return fail("该帖已锁定");
            if (str(p, "content").isEmpty()) return fail("回复不能为空");
            t.getJSONArray("replies").put(new JSONObject().put("id", nextRid++).put("author", me.getString("username"))
                    .put("content", str(p, "content")).put("time", now()));
            me.put("exp", me.optInt("exp") + 2);
            return ok().put("msg", "回复成功");
        }
        if (m.equals("edit")) {
            JSONObject target = null;
            if ("thread".equals(str(p, "kind"))) target = findThread(str(p, "id"));
            else for (JSONObject t : threads) {
                JSONArray rs = t.getJSONArray("replies");
                for (int i = 0; i < rs.length(); i++) if (str(p, "id").equals(String.valueOf(rs.getJSONObject(i).getInt("id")))) target = rs.getJSONObject(i);
            }
            if (target == null) return fail("内容不存在");
            if (!me.getString("username").equals(target.getString("author"))) return fail("只能编辑自己的内容");
            if (str(p, "content").length() < 2) return fail("内容太短了");
            if (target.has("title")) {
                if (str(p, "title").length() < 2) return fail("标题至少 2 个字");
                target.put("title", str(p, "title"));
            }
            target.put("content", str(p, "content"));
            return ok().put("msg", "修改成功");
        }
        // upload
        String kind = "video".equals(str(p, "kind")) ? "video" : "image";
        if (!p.containsKey("file")) return fail("没有收到文件");
        String name = (nextRid++) + "_" + str(p, "filename").replaceAll("[^A-Za-z0-9._-]", "");
        uploads.put(name, p.get("file").getBytes(StandardCharsets.ISO_8859_1));
        return ok().put("url", "http://127.0.0.1:" + port() + "/app/up/" + name).put("kind", kind);
    }

    private JSONObject forumList(Map<String, String> p) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject t : threads) {
            if (!str(p, "fid").isEmpty() && !str(p, "fid").equals(String.valueOf(t.getInt("fid")))) continue;
            JSONObject a = users.get(t.getString("author"));
            out.put(new JSONObject().put("tid", t.getInt("tid")).put("title", t.getString("title"))
                    .put("nickname", a.getString("nickname")).put("time", t.getString("time"))
                    .put("replies", t.getJSONArray("replies").length()).put("views", t.optInt("views"))
                    .put("badge", t.optInt("is_top") == 1 ? "置顶" : (t.optInt("is_essence") == 1 ? "精华" : "")));
        }
        return page(out, p);
    }

    private JSONObject thread(Map<String, String> p, JSONObject me) throws Exception {
        JSONObject t = findThread(str(p, "tid"));
        if (t == null) return fail("帖子不存在或已删除");
        t.put("views", t.optInt("views") + 1);
        JSONObject a = users.get(t.getString("author"));
        boolean mine = me != null && me.getString("username").equals(t.getString("author"));
        JSONArray acts = new JSONArray().put(new JSONObject().put("text", "💬 回复").put("action",
                new JSONObject().put("type", "compose").put("mode", "reply").put("tid", String.valueOf(t.getInt("tid"))).put("then", "refresh")));
        if (mine) acts.put(new JSONObject().put("text", "✏️ 编辑").put("action", new JSONObject().put("type", "compose")
                .put("mode", "editthread").put("tid", String.valueOf(t.getInt("tid"))).put("title", t.getString("title"))
                .put("content", t.getString("content")).put("then", "refresh")));
        JSONObject th = new JSONObject().put("title", t.getString("title")).put("forum_name", forums.optString(String.valueOf(t.getInt("fid"))))
                .put("time", t.getString("time")).put("views", t.getInt("views")).put("replies", t.getJSONArray("replies").length())
                .put("is_top", t.optInt("is_top")).put("is_essence", t.optInt("is_essence"))
                .put("avatar", a.optString("avatar")).put("nickname", a.getString("nickname")).put("level_name", level(a.optInt("exp")))
                .put("content", rich(t.getString("content"))).put("actions", acts);
        JSONArray replies = new JSONArray();
        JSONArray rs = t.getJSONArray("replies");
        for (int i = 0; i < rs.length(); i++) {
            JSONObject r = rs.getJSONObject(i);
            JSONObject ra = users.get(r.getString("author"));
            JSONArray racts = new JSONArray();
            if (me != null && me.getString("username").equals(r.getString("author"))) racts.put(new JSONObject().put("text", "编辑")
                    .put("action", new JSONObject().put("type", "compose").put("mode", "edit").put("tid", String.valueOf(r.getInt("id")))
                            .put("content", r.getString("content")).put("then", "refresh")));
            replies.put(new JSONObject().put("avatar", ra.optString("avatar")).put("nickname", ra.getString("nickname"))
                    .put("time", r.getString("time")).put("floor", i + 1).put("content", rich(r.getString("content"))).put("actions", racts));
        }
        return ok().put("thread", th).put("replies", replies)
                .put("reply_box", new JSONObject().put("show", true).put("locked", t.optBoolean("locked")));
    }

    private JSONObject table(Map<String, String> p) throws Exception {
        JSONObject t = json("tables.json").optJSONObject(str(p, "t"));
        if (t == null) return fail("数据表不存在");
        JSONArray rows = filter(t.getJSONArray("rows"), str(p, "kw"));
        int limit = Math.max(1, num(p, "limit", 20));
        int pages = Math.max(1, (rows.length() + limit - 1) / limit);
        int page = Math.min(pages, Math.max(1, num(p, "page", 1)));
        JSONArray slice = new JSONArray();
        for (int i = (page - 1) * limit; i < Math.min(rows.length(), page * limit); i++) slice.put(rows.get(i));
        return ok().put("title", t.getString("title")).put("total", rows.length()).put("page", page).put("pages", pages)
                .put("columns", t.getJSONArray("columns")).put("rows", slice);
    }

    /** Rows with kw in any of their values (case-insensitive); all rows for an empty kw. */
    private static JSONArray filter(JSONArray rows, String kw) {
        if (kw.isEmpty()) return rows;
        JSONArray out = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject r = rows.optJSONObject(i);
            for (java.util.Iterator<String> it = r.keys(); it.hasNext(); ) {
                if (r.optString(it.next()).toLowerCase(Locale.ROOT).contains(kw.toLowerCase(Locale.ROOT))) { out.put(r); break; }
            }
        }
        return out;
    }

    /** A list reply: items of page/limit and the total. */
    private static JSONObject page(JSONArray all, Map<String, String> p) throws Exception {
        int limit = Math.max(1, num(p, "limit", 20)), page = Math.max(1, num(p, "page", 1));
        JSONArray items = new JSONArray();
        for (int i = (page - 1) * limit; i < Math.min(all.length(), page * limit); i++) items.put(all.get(i));
        return ok().put("items", items).put("total", all.length());
    }

    /** The bbcode that Composer writes, as RichText's array. */
    static JSONArray rich(String s) throws Exception {
        JSONArray out = new JSONArray();
        Matcher m = Pattern.compile("\\[img\\](.*?)\\[/img\\]|\\[video\\](.*?)\\[/video\\]|\\[url=(.*?)\\](.*?)\\[/url\\]|\\[b\\](.*?)\\[/b\\]|(https?://[^\\s\\[]+)|(\\n)").matcher(s);
        int at = 0;
        while (m.find()) {
            if (m.start() > at) out.put(new JSONObject().put("t", "t").put("v", s.substring(at, m.start())));
            if (m.group(1) != null) out.put(new JSONObject().put("t", "img").put("v", m.group(1)));
            else if (m.group(2) != null) out.put(new JSONObject().put("t", "video").put("v", m.group(2)));
            else if (m.group(3) != null) out.put(new JSONObject().put("t", "a").put("v", m.group(3)).put("x", m.group(4)));
            else if (m.group(5) != null) out.put(new JSONObject().put("t", "b").put("v", m.group(5)));
            else if (m.group(6) != null) out.put(new JSONObject().put("t", "a").put("v", m.group(6)));
            else out.put(new JSONObject().put("t", "br"));
            at = m.end();
        }
        if (at < s.length()) out.put(new JSONObject().put("t", "t").put("v", s.substring(at)));
        return out;
    }

    private JSONObject versionJson() throws Exception {
        JSONObject v = new JSONObject(version.toString());
        if (pkg.isFile()) {
            byte[] b = Files.readAllBytes(pkg.toPath());
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(b)) sb.append(String.format("%02x", x));
            if (!v.has("md5")) v.put("md5", sb.toString());
            if (!v.has("size")) v.put("size", b.length);
        }
        return v;
    }

    // ---------------------------------------------------------------- users

    private JSONObject addUser(JSONObject u) throws Exception {
        u.put("uid", nextUid++);
        users.put(u.getString("username"), u);
        return u;
    }

    private String uidOf(String username) { return String.valueOf(users.get(username).optInt("uid")); }

    private JSONObject session(JSONObject u, String msg) throws Exception {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u.getString("username"));
        JSONObject r = user(u);
        return ok().put("msg", msg).put("token", token).put("uid", r.get("uid")).put("nickname", r.get("nickname"))
                .put("avatar", r.get("avatar")).put("signature", r.get("signature")).put("exp", r.get("exp"))
                .put("level_name", r.get("level_name"));
    }

    private static JSONObject user(JSONObject u) throws Exception {
        int exp = u.optInt("exp");
        int lv = 0;
        while (lv + 1 < LEVELS.length && exp >= LEVEL_EXP[lv + 1]) lv++;
        int pct = Math.min(100, (exp - LEVEL_EXP[lv]) * 100 / (LEVEL_EXP[lv + 1] - LEVEL_EXP[lv]));
        return new JSONObject().put("uid", u.getInt("uid")).put("nickname", u.getString("nickname"))
                .put("avatar", u.optString("avatar", "🌈")).put("signature", u.optString("signature"))
                .put("exp", exp).put("level_name", LEVELS[lv]).put("level_percent", pct);
    }

    private static String level(int exp) throws Exception { return user(new JSONObject().put("uid", 0).put("nickname", "").put("exp", exp)).getString("level_name"); }

    private JSONObject findThread(String tid) {
        for (JSONObject t : threads) if (String.valueOf(t.optInt("tid")).equals(tid)) return t;
        return null;
    }

    // ---------------------------------------------------------------- helpers

    private static String str(Map<String, String> p, String k) { String v = p.get(k); return v == null ? "" : v.trim(); }
    private static int num(Map<String, String> p, String k, int def) { try { return Integer.parseInt(str(p, k)); } catch (Exception e) { return def; } }
    private static JSONObject ok() throws Exception { return new JSONObject().put("ok", 1); }
    private static JSONObject fail(String msg) throws Exception { return new JSONObject().put("ok", 0).put("msg", msg); }
    private static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date()); }
    private static String read(String name) throws Exception { return new String(Files.readAllBytes(new File(DATA, name).toPath()), StandardCharsets.UTF_8); }
    private static JSONObject json(String name) throws Exception { return new JSONObject(read(name)); }
}
