/*
 * Wraps HTTP calls to one API endpoint. qs builds the form-encoded parameter string, request sends
 * it by GET or POST and returns cleaned response text, json parses that text, and call runs the
 * work on a shared pool and posts the result or a readable error to the main thread. upload
 * streams a file as multipart/form-data on the same pool and reports progress, success or failure
 * on the main thread. The pool and the main-thread Handler are static state created by init, or
 * lazily by io and ui if init has not run.
 */
package com.aldavan.app.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.aldavan.app.BuildConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

/**
 * 网络层：封装 api.php 的 GET/POST，已登录时自动带上 token/uid 参数。
 * 
 * 沿用 HttpURLConnection + gzip，零第三方依赖。
 */
public class Api {

    /**
     * call, get and post use this callback; ok receives the parsed object and err receives a
     * message from friendly, and both run on the main thread.
     */
    public interface Cb { void ok(JSONObject j); void err(String msg); }

    /**
     * Fixed pool of four threads shared by every request and upload; any further tasks wait in its
     * queue.
     */
    private static ExecutorService pool;
    private static Handler main;

    /**
     * The default CookieManager accepts all cookies, so HttpURLConnection keeps session cookies
     * across requests.
     */
    public static void init(Context c) {
        // 全局 Cookie 管理器
        CookieManager cm = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(cm);
        // 4 线程池
        pool = Executors.newFixedThreadPool(4);
        main = new Handler(Looper.getMainLooper());
    }

    public static void io(Runnable r) {
        // The pool is created here if init has not run yet.
        if (pool == null) pool = Executors.newFixedThreadPool(4);
        pool.execute(r);
    }
    /**
     * Callbacks are posted to the main looper, so they run after the current main-thread task even
     * when ui is called from the main thread.
     */
    public static void ui(Runnable r) { if (main==null) main = new Handler(Looper.getMainLooper()); main.post(r); }

    /** 快捷建 map：hash("a", "1", "b", "2") */
    public static Map<String,String> hash(String... kv) {
        // Pairs are read two at a time: a trailing odd key is ignored, a pair with a null key or
        // value is dropped, and a later duplicate key overwrites an earlier one. For example,
        // hash("a","1","b",null,"c") gives {a=1}.
        Map<String,String> m = new HashMap<String,String>();
        for (int i=0; i+1<kv.length; i+=2) {
            if (kv[i] != null && kv[i+1] != null) m.put(kv[i], kv[i+1]);
        }
        return m;
    }

    // URL 编码
    private static String enc(String s) {
        // A null value encodes as an empty string, and an encoding failure also yields "".
        try { return URLEncoder.encode(s==null?"":s, "UTF-8"); } catch (Exception e) { return ""; }
    }

    /**
     * 清理参数值里残留的"未替换的模板占位符"：
     *   - 把 $xxx.yyy 形式的 token 从值里剥掉，剩下的正文照常保留。
     *   - 只剥 $ 后跟字母/下划线的模式，"$1.10" / "$100" 这类字符串原样保留。
     */
    private static final java.util.regex.Pattern RE_TPL =
        java.util.regex.Pattern.compile("\\$[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)*");
    /**
     * A null value becomes "", so the key is still sent with an empty value. Text without '$'
     * skips the regex. For example, "Pr $item.price now" becomes "Pr  now".
     */
    private static String cleanTpl(String v) {
        if (v == null) return "";
        if (v.indexOf('$') < 0) return v;
        return RE_TPL.matcher(v).replaceAll("");
    }
    // GET 把参数放 URL 查询串；POST 把参数放 body
    private static String qs(String m, Map<String,String> p) {
        // m, vc and, when logged in, token and uid always come first, followed by the caller's
        // entries in HashMap order. A caller key such as m is appended again rather than replacing
        // the first one. For example, logged out, qs("news", {id=5}) gives "m=news&vc=36&id=5".
        StringBuilder sb = new StringBuilder();
        sb.append("m=").append(enc(m));
        sb.append("&vc=").append(BuildConfig.VERSION_CODE);  // 版本号
        if (Store.isLogin()) {
            sb.append("&token=").append(enc(Store.token()));
            sb.append("&uid=").append(Store.uid());
        }
        if (p != null) for (Map.Entry<String,String> e : p.entrySet()) {
            if (e.getKey() == null) continue;
            sb.append('&').append(enc(e.getKey())).append('=').append(enc(cleanTpl(e.getValue())));
        }
        return sb.toString();
    }

    /**
     * 请求核心（阻塞，需在 io 线程调用）。
     * @param m 动作名
     * @param p 参数（value 可 null）
     * @param post true 用 POST，否则 GET
     * @param timeout 连接与读取超时（毫秒）
     */
    public static String request(String m, Map<String,String> p, boolean post,
                                 long timeout) throws Exception {
        // Store's address is used when set; otherwise the built-in endpoint is used.
        String api = Store.api();
        if (api == null || api.length()==0) api = "https://www.sample.example/app/api.php";

        HttpURLConnection conn;
        String body = qs(m, p);
        if (post) {
            // POST 参数全部放 body
            URL url = new URL(api);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
        } else {
            // The parameters are joined with '&' if the endpoint already has a query string, so
            // "api.php?x=1" becomes "api.php?x=1&m=...".
            String u = api + (api.indexOf('?')>=0 ? "&" : "?") + body;
            URL url = new URL(u);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
        }
        // The same limit applies to connecting and to each read; the long is cast to int, and json
        // passes 20000 ms.
        conn.setConnectTimeout((int) timeout);
        conn.setReadTimeout((int) timeout);
        conn.setRequestProperty("Accept", "application/json, text/plain, */*");
        conn.setRequestProperty("Accept-Encoding", "gzip");
        conn.setRequestProperty("User-Agent", "SampleApp/1.0 (Android)");

        if (post) {
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // The body is converted to bytes first, so the fixed streaming length is the exact
            // byte count; it must be set before getOutputStream.
            byte[] bb = body.getBytes("UTF-8");
            conn.setFixedLengthStreamingMode(bb.length);
            OutputStream os = conn.getOutputStream();
            os.write(bb); os.flush(); os.close();
        } else {
            conn.connect();
        }

        // A status of 400 or above reads the error stream, so an error page's body is still
        // returned as text. Only a missing stream becomes an "HTTP code" exception.
        int code = conn.getResponseCode();
        InputStream is = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
        if (is == null) {
            throw new Exception("HTTP " + code);
        }
        // Decompression is applied only when the server names gzip in Content-Encoding.
        String enc = conn.getContentEncoding();
        if (enc != null && enc.toLowerCase().contains("gzip")) {
            is = new GZIPInputStream(is);
        }
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        try {
            while ((n = is.read(buf)) > 0) bao.write(buf, 0, n);
        } finally {
            // Also on a timeout or a broken read, not only after the whole body.
            is.close();
            conn.disconnect();
        }
        // The body is decoded as UTF-8 whatever charset the response declares.
        String text = new String(bao.toByteArray(), "UTF-8");
        // 清理 BOM 和可能的 PHP 警告噪音
        text = text.trim();
        if (text.startsWith("\uFEFF")) text = text.substring(1);
        // 如果返回里有 PHP warning 之类的噪音，从第一个 { 开始保留
        int bi = text.indexOf('{');
        // Anything before the first '{' is dropped, so "Warning: x {"ok":1}" becomes "{"ok":1}".
        // Text with no '{' is left as is, and json then throws when it parses it.
        if (bi > 0) text = text.substring(bi);
        return text;
    }

    /** 解析（阻塞） */
    public static JSONObject json(String m, Map<String,String> p, boolean post) throws Exception {
        String s = request(m, p, post, 20000);
        return new JSONObject(s);
    }

    /** 异步回调（内部切到 UI 线程回调） */
    public static void call(final String m, final Map<String,String> p,
                            final boolean post, final Cb cb) {
        // Any Exception, including a JSON parse failure on an error page, goes to err through
        // friendly.
        io(new Runnable() {
            @Override public void run() {
                try {
                    JSONObject j = json(m, p, post);
                    ui(new Runnable() { @Override public void run() { cb.ok(j); } });
                } catch (final Exception e) {
                    ui(new Runnable() { @Override public void run() { cb.err(friendly(e)); } });
                }
            }
        });
    }

    /** 便捷 GET / POST */
    public static void get(String m, Map<String,String> p, Cb cb)  { call(m, p, false, cb); }
    public static void post(String m, Map<String,String> p, Cb cb) { call(m, p, true,  cb); }

    /** 把异常转成人能看懂的 */
    private static String friendly(Exception e) {
        // Known substrings of the message map to fixed texts; for example, "connect timed out"
        // becomes 网络超时，请重试. An empty or null message becomes 网络连接失败, and any other message is
        // returned unchanged.
        String m = e == null ? "" : e.getMessage();
        if (m == null || m.length()==0) m = "网络连接失败";
        if (m.contains("timeout") || m.contains("timed out")) return "网络超时，请重试";
        if (m.contains("Unable to resolve host") || m.contains("UnknownHost")) return "无法连接服务器，请检查网络";
        if (m.contains("Connection refused")) return "服务器拒绝连接";
        return m;
    }

    /**
     * 文件上传（multipart，m=upload）。
     * cb: ok(url, kind), progress(0-100 百分比)
     */
    public interface UploadCb { void ok(String url, String kind); void progress(int pct); void err(String msg); }
    public static void upload(final File file, final String kind, final UploadCb cb) {
        io(new Runnable() { @Override public void run() {
            HttpURLConnection conn = null;
            FileInputStream fis = null;
            try {
                String api = Store.api();
                // Each part header starts with "--" plus this time-based boundary, and the closing
                // line adds a trailing "--".
                String bnd = "----sample" + System.currentTimeMillis();
                URL url = new URL(api);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setConnectTimeout(20000);
                conn.setReadTimeout(120000);
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + bnd);
                conn.setRequestProperty("User-Agent", "SampleApp/1.0 (Android)");
                // Streamed in chunks as the file is read, so a large video is neither held in memory
                // nor counted as sent before it leaves.
                conn.setChunkedStreamingMode(16384);
                OutputStream os = conn.getOutputStream();
                StringBuilder sb = new StringBuilder();
                sb.append("--").append(bnd).append("\r\nContent-Disposition: form-data; name=\"m\"\r\n\r\nupload\r\n");
                if (Store.isLogin()) {
                    sb.append("--").append(bnd).append("\r\nContent-Disposition: form-data; name=\"token\"\r\n\r\n").append(Store.token()).append("\r\n");
                    sb.append("--").append(bnd).append("\r\nContent-Disposition: form-data; name=\"uid\"\r\n\r\n").append(Store.uid()).append("\r\n");
                }
                // kind is also sent as a form field and picks the file part's type: "video" gives
                // video/mp4 and any other value gives image/jpeg. A null kind throws inside the
                // try and is reported through err.
                sb.append("--").append(bnd).append("\r\nContent-Disposition: form-data; name=\"kind\"\r\n\r\n").append(kind).append("\r\n");
                sb.append("--").append(bnd).append("\r\nContent-Disposition: form-data; name=\"file\"; filename=\"")
                  .append(file.getName()).append("\"\r\nContent-Type: ")
                  .append(kind.equals("video")?"video/mp4":"image/jpeg").append("\r\n\r\n");
                os.write(sb.toString().getBytes("UTF-8"));
                fis = new FileInputStream(file);
                byte[] buf = new byte[16384]; int n; long total = file.length(); long sent = 0;
                int lastPct = -1;
                while ((n = fis.read(buf)) > 0) {
                    os.write(buf, 0, n); sent += n;
                    // The percentage is bytes written over file.length() and is posted only when
                    // it changes. For a 1,000,000-byte file read in 16384-byte chunks, it reports
                    // 1, 3, 4 and so on up to 100. A zero-length file reports no progress.
                    final int pct = total>0 ? (int)(sent*100/total) : 0;
                    if (pct != lastPct) { lastPct = pct; ui(new Runnable(){@Override public void run(){cb.progress(pct);}});}
                }
                fis.close();
                // The leading CRLF ends the file data before the closing boundary.
                os.write(("\r\n--" + bnd + "--\r\n").getBytes("UTF-8"));
                os.flush(); os.close();
                int code = conn.getResponseCode();
                InputStream is = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
                String text = is == null ? "" : readAll(is);
                JSONObject j;
                // A reply that is not JSON becomes an error naming the HTTP status. A JSON reply
                // without ok == 1 uses its msg field, or 上传失败 if msg is absent.
                try { j = new JSONObject(text); } catch (Exception e) { throw new Exception("服务器返回异常（HTTP " + code + "）"); }
                if (j.optInt("ok") == 1) {
                    // The kind returned by the server is preferred, with the kind that was sent as
                    // the fallback.
                    final String u = j.optString("url"); final String k = j.optString("kind", kind);
                    ui(new Runnable(){@Override public void run(){cb.ok(u, k);}});
                } else throw new Exception(j.optString("msg","上传失败"));
            } catch (final Exception e) {
                ui(new Runnable(){@Override public void run(){cb.err(friendly(e));}});
            } finally {
                // fis may already be closed after the loop, and a second close is harmless. The
                // connection is disconnected on every path.
                if (fis != null) try { fis.close(); } catch (Exception ig) { }
                if (conn != null) conn.disconnect();
            }
        }});
    }

    /**
     * Reads to the end of the stream, closes it and decodes the bytes as UTF-8. Unlike request, it
     * neither unzips nor trims the text.
     */
    private static String readAll(InputStream is) throws Exception {
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        byte[] buf = new byte[8192]; int n;
        while ((n = is.read(buf)) > 0) bao.write(buf, 0, n);
        is.close();
        return new String(bao.toByteArray(), "UTF-8");
    }
}
