/*
 * Loads remote images into ImageViews off the main thread. It uses three caches: an LRU of
 * finished bitmaps keyed by URL plus decode options, a separate LRU of whole sprite sheets, and a
 * disk cache under cacheDir/img named by the MD5 of the absolute URL. init() must run first to set
 * the context, the three-thread pool, the main-thread handler and the cache directory. load() and
 * loadSprite() show a placeholder, hit memory or queue fetch() on the pool, and post the result
 * back. Each view is tagged with its expected key so a recycled view ignores results meant for an
 * earlier URL.
 */
package com.aldavan.app.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.aldavan.app.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 轻量图片加载器：内存缓存(LruCache) + 磁盘缓存(cacheDir) + 后台解码 + 圆角/圆形裁剪。
 * 主线程不跑网络/解码。
 */
public class Img {
    /**
     * Kept as the application context so that storing it does not hold an activity alive.
     */
    private static Context ctx;
    private static ExecutorService pool;
    private static Handler ui;
    private static File dir;
    /**
     * Finished bitmaps, already transformed, keyed by URL and options or by sprite frame.
     */
    private static LruCache<String, Bitmap> mem;
    /**
     * Full-resolution sprite sheets keyed by URL only, so many frames share one download and one
     * decode.
     */
    private static LruCache<String, Bitmap> sprites;

    public static void init(Context c) {
        ctx = c.getApplicationContext();
        ui = new Handler(Looper.getMainLooper());
        pool = Executors.newFixedThreadPool(3);
        // 内存缓存上限 = 最大堆的 1/8，按 KB 计
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
        mem = new LruCache<String, Bitmap>(maxKb / 8) {
            @Override protected int sizeOf(String k, Bitmap v) {
                // sizeOf reports KB to match the KB budget passed to the constructor.
                return v == null ? 0 : v.getByteCount() / 1024;
            }
        };
        // 雪碧图单独一份内存缓存（与单图隔离）
        sprites = new LruCache<String, Bitmap>(maxKb / 6) {
            @Override protected int sizeOf(String k, Bitmap v) {
                return v == null ? 0 : v.getByteCount() / 1024;
            }
        };
        dir = new File(ctx.getCacheDir(), "img");
        if (!dir.exists()) dir.mkdirs();
    }

    /** 清空 LruCache（未初始化时也安全）。*/
    public static void clearMemory() {
        if (mem != null) mem.evictAll();
        if (sprites != null) sprites.evictAll();
    }

    private static String md5(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] b = md.digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            // %02x gives two lowercase hex digits per byte, so the MD5 name is always 32
            // characters; the hashCode fallback is used only if hashing throws.
            for (byte x : b) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) { return String.valueOf(s.hashCode()); }
    }

    /** 异步加载到 ImageView。targetPx=按目标尺寸解码省内存；radiusDp>0 圆角；circle 圆形。*/
    public static void load(final String url, final ImageView iv, final int targetPx,
                            final float radiusDp, final boolean circle) {
        if (iv == null) return;
        // The key includes size, radius and shape, so the same URL at different sizes or crops is
        // cached separately.
        final String key = (url == null ? "" : url) + "|" + targetPx + "|" + radiusDp + "|" + circle;
        // 处理视图复用：先记下期望的 key（tag），异步回来时比对
        iv.setTag(R.id.tag_key, key);
        if (url == null || url.trim().length() == 0) {
            iv.setImageDrawable(new ColorDrawable(Theme.border));
            return;
        }
        Bitmap bm = mem == null ? null : mem.get(key);
        if (bm != null) { iv.setImageBitmap(bm); return; }
        iv.setImageDrawable(new ColorDrawable(Theme.border));
        // Re-runs init with the stored context when the pool was never created.
        if (pool == null) init(ctx);
        pool.execute(new Runnable() { public void run() {
            Bitmap src = fetch(url, targetPx);
            if (src == null) return;
            // circle takes precedence over radiusDp; with neither, the decoded bitmap is used as
            // is.
            Bitmap out = circle ? circleCrop(src)
                    : (radiusDp > 0 ? roundCorners(src, radiusDp) : src);
            // The source is recycled only when a new bitmap was produced; both transforms return
            // their input on failure, and then nothing is recycled.
            if (out != src && src != null) src.recycle();
            // The cached bitmap is the final transformed one, so a memory hit needs no further
            // work.
            if (mem != null) mem.put(key, out);
            ui.post(new Runnable() { public void run() {
                Object tag = iv.getTag(R.id.tag_key);
                // 仅当 ImageView 仍在等这张图（未被复用为别的 url）才赋值
                if (tag instanceof String && key.equals(tag)) {
                    iv.setImageBitmap(out);
                }
            }});
        }});
    }

    /** 简化版重载：原样加载，不缩放不裁剪。*/
    public static void load(String url, ImageView iv) {
        load(url, iv, 0, 0f, false);
    }

    /**
     * 雪碧图裁切：在 spriteUrl 大图上按 (x, y, w, h) 裁 1 帧，丢到 iv。
     * x/y 可为负偏移，取绝对值作为像素坐标，并夹在图片范围内。
     */
    public static void loadSprite(final String spriteUrl, final int x, final int y,
                                  final int w, final int h, final ImageView iv) {
        if (iv == null) return;
        if (spriteUrl == null || spriteUrl.trim().length() == 0 || w <= 0 || h <= 0) {
            iv.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
            return;
        }
        final String key = spriteUrl + "|" + x + "|" + y + "|" + w + "|" + h;
        iv.setTag(R.id.tag_key, key);
        Bitmap bm = mem == null ? null : mem.get(key);
        if (bm != null) { iv.setImageBitmap(bm); return; }
        iv.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (pool == null) init(ctx);
        pool.execute(new Runnable() { public void run() {
            // 整张雪碧图也缓存，避免反复下载
            Bitmap full = sprites == null ? null : sprites.get(spriteUrl);
            if (full == null) {
                full = fetch(spriteUrl, 0);
                if (full != null && sprites != null) sprites.put(spriteUrl, full);
            }
            if (full == null) return;
            Bitmap out;
            try {
                // Example: a 100×80 sheet with x=-30, y=10, w=50, h=100 gives sx=30 and sy=10,
                // then sw=min(50,70)=50 and sh=min(100,70)=70.
                int sx = x < 0 ? -x : x;
                int sy = y < 0 ? -y : y;
                sx = Math.max(0, Math.min(sx, full.getWidth() - 1));
                sy = Math.max(0, Math.min(sy, full.getHeight() - 1));
                // Width and height are clamped to at least 1, so createBitmap never receives a
                // zero size.
                int sw = Math.max(1, Math.min(w, full.getWidth() - sx));
                int sh = Math.max(1, Math.min(h, full.getHeight() - sy));
                out = Bitmap.createBitmap(full, sx, sy, sw, sh);
            } catch (Throwable t) { return; }
            if (mem != null) mem.put(key, out);
            ui.post(new Runnable() { public void run() {
                Object tag = iv.getTag(R.id.tag_key);
                if (tag instanceof String && key.equals(tag)) {
                    iv.setImageBitmap(out);
                }
            }});
        }});
    }

    /** 阻塞式拉取（在后台线程调用）。优先读磁盘，否则下载并落盘，按 targetPx 降采样解码。*/
    public static Bitmap fetch(String url, int targetPx) {
        String abs = Store.abs(url);
        // An empty result from Store.abs ends the fetch with null before any disk or network
        // access.
        if (abs.length() == 0) return null;
        File f = new File(dir, md5(abs));
        // Zero-length files are ignored, so a failed write never counts as a cache hit.
        if (f.exists() && f.length() > 0) {
            Bitmap bm = decode(f, targetPx);
            if (bm != null) return bm;
            // 磁盘文件损坏 → 清掉重新下载
            f.delete();
        }
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(abs).openConnection();
            c.setConnectTimeout(12000);
            c.setReadTimeout(20000);
            c.setRequestProperty("User-Agent", "AldavanApp/1.0 (Android)");
            c.setInstanceFollowRedirects(true);
            int code = c.getResponseCode();
            // Any status of 400 or higher is treated as no image.
            if (code >= 400) { c.disconnect(); return null; }
            InputStream is = c.getInputStream();
            java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[16384]; int n;
            try {
                while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
            } finally { is.close(); }
            byte[] data = bos.toByteArray();
            // 落盘（异常忽略，不影响显示）：先写临时文件再改名，另一个线程不会读到写了一半的缓存
            try {
                // The temporary name carries the thread id, so two threads downloading the same
                // URL write separate files before the rename.
                File tmp = new File(dir, f.getName() + "." + Thread.currentThread().getId());
                java.io.FileOutputStream fos = new java.io.FileOutputStream(tmp);
                try { fos.write(data); fos.flush(); } finally { fos.close(); }
                // If the rename fails, the temporary file is removed, and the image is still
                // decoded from memory.
                if (!tmp.renameTo(f)) tmp.delete();
            } catch (Throwable ignore) {}
            // 按目标尺寸下采样（数据已在内存，避免再读磁盘）
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, opt);
            // Downsampling applies only when the width exceeds twice the target. Example: width
            // 1000 with target 200 doubles s to 2, then 4, and stops at 8 because 1000/8=125<200;
            // decoding with s=4 gives width 250, which is still at least the target.
            if (targetPx > 0 && opt.outWidth > targetPx * 2) {
                int s = 1;
                while (opt.outWidth / (s * 2) >= targetPx) s *= 2;
                opt.inJustDecodeBounds = false; opt.inSampleSize = s;
                opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
                return BitmapFactory.decodeByteArray(data, 0, data.length, opt);
            }
            // New options are created because the previous ones were left with inJustDecodeBounds
            // set.
            opt = new BitmapFactory.Options();
            opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
            return BitmapFactory.decodeByteArray(data, 0, data.length, opt);
        } catch (Throwable t) { return null; }
    }

    /** 读磁盘文件并按 targetPx 降采样。*/
    private static Bitmap decode(File f, int targetPx) {
        try {
            if (targetPx > 0) {
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inJustDecodeBounds = true;
                // The bounds pass consumes the stream, so a second stream is opened for the real
                // decode.
                FileInputStream fis = new FileInputStream(f);
                BitmapFactory.decodeStream(fis, null, opt);
                fis.close();
                if (opt.outWidth > targetPx * 2) {
                    int s = 1;
                    while (opt.outWidth / (s * 2) >= targetPx) s *= 2;
                    opt.inJustDecodeBounds = false;
                    opt.inSampleSize = s;
                    opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    FileInputStream fis2 = new FileInputStream(f);
                    Bitmap b = BitmapFactory.decodeStream(fis2, null, opt);
                    fis2.close();
                    return b;
                }
            }
            FileInputStream fis = new FileInputStream(f);
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap b = BitmapFactory.decodeStream(fis, null, o);
            fis.close();
            return b;
        } catch (Throwable t) { return null; }
    }

    /** 圆角。radiusDp=圆角半径（dp）。*/
    public static Bitmap roundCorners(Bitmap bm, float radiusDp) {
        if (bm == null) return null;
        try {
            int w = bm.getWidth(), h = bm.getHeight();
            Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(out);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setFilterBitmap(true);
            RectF rf = new RectF(0, 0, w, h);
            Path path = new Path();
            // Converts dp to pixels with the screen density; without a context it assumes a
            // density of 2.
            float r = radiusDp * (ctx == null ? 2f : ctx.getResources().getDisplayMetrics().density);
            path.addRoundRect(rf, r, r, Path.Direction.CW);
            // Clipping to the rounded path before drawing leaves the corners outside it
            // transparent.
            c.clipPath(path);
            c.drawBitmap(bm, 0, 0, p);
            return out;
        } catch (Throwable t) { return bm; }
    }

    /** 居中裁剪成正方形再画成圆形。*/
    public static Bitmap circleCrop(Bitmap bm) {
        if (bm == null) return null;
        try {
            // The side is the shorter dimension. Example: 120×80 gives s=80, dx=-20 and dy=0, so
            // the middle 80 pixels of the width are kept.
            int s = Math.min(bm.getWidth(), bm.getHeight());
            Bitmap out = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(out);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setFilterBitmap(true);
            Path path = new Path();
            path.addCircle(s / 2f, s / 2f, s / 2f, Path.Direction.CW);
            c.clipPath(path);
            // 居中写入
            float dx = (s - bm.getWidth()) / 2f, dy = (s - bm.getHeight()) / 2f;
            c.drawBitmap(bm, dx, dy, p);
            return out;
        } catch (Throwable t) { return bm; }
    }

    /** 图片加载结果回调。*/
    public interface Callback { void done(Bitmap b); }
}
