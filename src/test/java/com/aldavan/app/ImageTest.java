/*
 * Drives the image pipeline under Robolectric: the full-screen viewer's gestures and buttons,
 * Img's loading, caching, downsampling and sprite cutting, and avatar views. Loads finish
 * asynchronously, so bitmap waits until an ImageView holds a BitmapDrawable before reading its
 * pixels. ev builds synthetic finger MotionEvents that the viewer test feeds straight into
 * dispatchTouchEvent to play a double tap, a pinch and a single tap.
 */
package com.aldavan.app;

import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldavan.app.core.Img;
import com.aldavan.app.ui.Avatars;
import com.aldavan.app.ui.ImgViewerActivity;
import com.aldavan.app.ui.ZoomImageView;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

public class ImageTest extends Base {
    /**
     * The instanceof check also guards the cast below, so a placeholder of another drawable type,
     * or no drawable at all, keeps the wait going instead of throwing ClassCastException.
     */
    private static Bitmap bitmap(final ImageView iv) {
        until("the image", () -> iv.getDrawable() instanceof BitmapDrawable);
        return ((BitmapDrawable) iv.getDrawable()).getBitmap();
    }

    /**
     * Pointer coordinates come as flat x, y pairs, so two floats make one pointer and four make
     * two; an odd trailing value is dropped by the integer division. Pointer ids follow argument
     * order from zero, down is the gesture's start time and at is this event's own time.
     */
    private static MotionEvent ev(long down, long at, int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            pp[i] = new MotionEvent.PointerProperties(); pp[i].id = i; pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            pc[i] = new MotionEvent.PointerCoords(); pc[i].x = xy[2 * i]; pc[i].y = xy[2 * i + 1];
        }
        // The trailing arguments are meta state 0, button state 0, x and y precision 1, device 0,
        // edge flags 0, source 0 and flags 0.
        return MotionEvent.obtain(down, at, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test public void viewerZoomsClosesAndOpensTheOriginal() {
        // Swaps the API script name for an image path on the same server, so the viewer loads from
        // the stub and the later link to the original must equal this exact string.
        String url = stub().api().replace("api.php", "img/banner.png");
        ImgViewerActivity a = Robolectric.buildActivity(ImgViewerActivity.class,
                new Intent(app(), ImgViewerActivity.class).putExtra("url", url)).setup().get();
        ZoomImageView iv = all(a, ZoomImageView.class).get(0);
        // A width of 160 matches the undownsampled width that Img.fetch returns in the caching
        // test, so the viewer shows the image at full size.
        assertEquals(160, bitmap(iv).getWidth());
        // Forces a 480 x 800 layout so the view has a known size and the centre point used by the
        // touches below is not the origin.
        a.getWindow().getDecorView().measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        a.getWindow().getDecorView().layout(0, 0, 480, 800);
        idle();
        long t = SystemClock.uptimeMillis();
        float x = iv.getWidth() / 2f, y = iv.getHeight() / 2f;
        // Two down/up pairs start 100 ms apart and each is held 30 ms, close enough together for
        // the view to read them as a double tap, which zooms.
        for (int i = 0; i < 2; i++) {                           // double tap
            iv.dispatchTouchEvent(ev(t + i * 100, t + i * 100, MotionEvent.ACTION_DOWN, x, y));
            iv.dispatchTouchEvent(ev(t + i * 100, t + i * 100 + 30, MotionEvent.ACTION_UP, x, y));
        }
        assertTrue(iv.isZoomed());
        iv.reset();
        assertFalse(iv.isZoomed());
        t = SystemClock.uptimeMillis();                         // pinch out
        iv.dispatchTouchEvent(ev(t, t, MotionEvent.ACTION_DOWN, x - 20, y));
        // The pointer index 1 is shifted into the action's index bits, so this event means the
        // second finger landed 40 px from the first.
        iv.dispatchTouchEvent(ev(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 20, y, x + 20, y));
        // Each step moves both fingers 30 px further out, so after five steps the span grows from
        // 40 to 340 px, which matches the x - 170 and x + 170 used when the fingers lift.
        for (int i = 1; i <= 5; i++) iv.dispatchTouchEvent(ev(t, t + 10 + i * 20, MotionEvent.ACTION_MOVE, x - 20 - i * 30, y, x + 20 + i * 30, y));
        iv.dispatchTouchEvent(ev(t, t + 140, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 170, y, x + 170, y));
        iv.dispatchTouchEvent(ev(t, t + 150, MotionEvent.ACTION_UP, x - 170, y));
        assertTrue(iv.isZoomed());

        tap(a, "↗ 原图");
        // Opening the original hands the unmodified image URL to the started activity as its data.
        assertEquals(url, Shadows.shadowOf(a).getNextStartedActivity().getDataString());
        iv.reset();
        t = SystemClock.uptimeMillis();                         // a single tap closes
        iv.dispatchTouchEvent(ev(t, t, MotionEvent.ACTION_DOWN, x, y));
        iv.dispatchTouchEvent(ev(t, t + 30, MotionEvent.ACTION_UP, x, y));
        // A single tap only acts after the double-tap timeout passes with no second tap, so the
        // activity is still open straight after the up event.
        assertFalse(a.isFinishing());
        // Advancing the main looper's clock just past that timeout lets the delayed single-tap
        // handling run and finish the activity.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(ViewConfiguration.getDoubleTapTimeout() + 10, TimeUnit.MILLISECONDS);
        assertTrue(a.isFinishing());
    }

    @Test public void cachesDownsamplesCropsAndCutsSpriteFrames() {
        ImageView round = new ImageView(app());
        Img.load("/app/img/banner.png", round, 40, 8, false);
        Bitmap b = bitmap(round);
        // The aspect ratio is kept: a quarter of the source height gives 20, so the source banner
        // is 160 x 80.
        assertEquals(40, b.getWidth());                         // 160 px decoded at a quarter
        assertEquals(20, b.getHeight());
        // Exactly one file in the img folder of the cache dir shows the download was written to
        // disk once.
        File[] disk = new File(app().getCacheDir(), "img").listFiles();
        assertEquals(1, disk.length);
        ImageView again = new ImageView(app());
        Img.load("/app/img/banner.png", again, 40, 8, false);
        // assertSame checks identity, so the second load must hand back the very Bitmap object
        // cached by the first, not a fresh decode.
        assertSame(b, ((BitmapDrawable) again.getDrawable()).getBitmap());   // from memory at once

        // With the memory cache emptied and the stub stopped, the fetches below can only succeed
        // from the file on disk.
        Img.clearMemory();
        stub().stop();
        assertEquals(160, Img.fetch("/app/img/banner.png", 0).getWidth());  // from disk
        // 80 is half of 160; a quarter, 40, would fall under the 70 asked for, so the larger size
        // is returned.
        assertEquals(80, Img.fetch("/app/img/banner.png", 70).getWidth());  // no less than asked
    }

    @Test public void spriteFramesCirclesAndAvatars() {
        ImageView frame = new ImageView(app());
        // An x offset of -32 picks the 32 x 32 cell that starts 32 px into the sheet.
        Img.loadSprite("/app/img/sprite.png", -32, 0, 32, 32, frame);
        Bitmap f = bitmap(frame);
        assertEquals(32, f.getWidth());
        assertEquals(0xFF2E9E5B, f.getPixel(16, 16));           // the second frame of the top row
        ImageView edge = new ImageView(app());
        Img.loadSprite("/app/img/sprite.png", 48, 48, 32, 32, edge);
        assertEquals(16, bitmap(edge).getWidth());              // clamped inside the sheet

        // Avatars.view returns an ImageView for an image path and a TextView for other text such
        // as an emoji, so each result is cast to match.
        View av = Avatars.view(app(), "/app/img/banner.png", 40);
        Bitmap c = bitmap((ImageView) av);
        assertEquals(20, c.getWidth());                         // 40 x 20 after downsampling, cut square
        assertEquals(20, c.getHeight());
        assertEquals("🐱", ((TextView) Avatars.view(app(), "🐱", 40)).getText().toString());
    }
}
