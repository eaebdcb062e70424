/*
 * Shows one drawable through an image matrix that scales by baseScale × zoom and then translates
 * by (tx, ty). fit sets baseScale so the whole image fits the view, resets zoom to 1 and centres
 * it; it runs after a new drawable is set and whenever the view size changes. Pinch, double tap
 * and one-finger drag each update zoom or the offsets, then call clamp to keep the image centred
 * or edge-bound and apply to push the matrix. A single tap while not zoomed goes to the listener
 * set with setOnTapClose.
 */
package com.aldavan.app.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ZoomImageView - 图片查看器，用 Android 标准 API 的 {@link ScaleGestureDetector}（双指缩放）
 * + {@link GestureDetector}（双击/单击）直接操作 {@link Matrix}。
 *
 * 手势：
 *   - 双指捏合 → 以双指中心为焦点缩放
 *   - 单指拖动（仅放大后）→ 平移图片，边界有 clamp 不拖飞
 *   - 双击 → 在「合适」与「放大到 3 倍」之间切
 *   - 单击（未放大）→ 交给外层关闭预览（setOnTapClose）
 */
public class ZoomImageView extends ImageView {

    public interface OnTapClose { void onTapClose(); }

    /**
     * baseScale, zoom, tx and ty are the whole view state; mat is rebuilt from them on each apply
     * and is not changed anywhere else.
     */
    private final Matrix mat = new Matrix();
    private float baseScale = 1f;   // 让图「合适」所需的基础缩放
    private float zoom = 1f;        // 用户缩放倍数（>1 表示在基础上再放大）
    private float tx = 0f, ty = 0f; // 平移
    /**
     * Pinch zoom is held within [1, maxZoom]; double tap jumps straight to 3.
     */
    private float maxZoom = 10f;
    /**
     * Reference pointer position for one-finger drag deltas.
     */
    private float lastX, lastY;
    private boolean dragging = false;

    private final ScaleGestureDetector sgd;
    private final GestureDetector gd;
    private OnTapClose tapClose;

    public ZoomImageView(Context ctx) {
        super(ctx);
        setScaleType(ScaleType.MATRIX);

        // 双指缩放
        sgd = new ScaleGestureDetector(ctx, new ScaleGestureDetector.SimpleOnScaleGestureListener(){
            @Override public boolean onScale(ScaleGestureDetector d) {
                if (getDrawable() == null) return false;
                float f = d.getScaleFactor();
                float newZoom = zoom * f;
                if (newZoom < 1f) newZoom = 1f;
                if (newZoom > maxZoom) newZoom = maxZoom;
                // 以焦点为中心缩放：先把焦点映射到图内坐标，缩放后再映射回来
                float realScale = baseScale * zoom;
                float newRealScale = baseScale * newZoom;
                // 焦点在屏幕上的位置
                float fx = d.getFocusX(), fy = d.getFocusY();
                // 焦点对应的图内坐标（缩放前）
                float imgX = (fx - tx) / realScale;
                float imgY = (fy - ty) / realScale;
                // 缩放后，使该图内坐标仍落在焦点
                tx = fx - imgX * newRealScale;
                ty = fy - imgY * newRealScale;
                zoom = newZoom;
                clamp();
                apply();
                return true;
            }
        });

        // 双击 + 单击
        gd = new GestureDetector(ctx, new GestureDetector.SimpleOnGestureListener(){
            @Override public boolean onDown(MotionEvent e) { return true; }
            @Override public boolean onDoubleTap(MotionEvent e) {
                if (getDrawable() == null) return true;
                // 1.05 rather than 1 gives slack, so a pinch that ends just above 1 still counts
                // as unzoomed for double tap, single tap and isZoomed.
                if (zoom > 1.05f) {
                    reset(); // 切回合适
                } else {
                    // 放大到 3 倍，并以双击点为中心
                    float realScale = baseScale * zoom;
                    float imgX = (e.getX() - tx) / realScale;
                    float imgY = (e.getY() - ty) / realScale;
                    zoom = 3f;
                    float newRealScale = baseScale * zoom;
                    tx = e.getX() - imgX * newRealScale;
                    ty = e.getY() - imgY * newRealScale;
                    clamp();
                    apply();
                }
                return true;
            }
            @Override public boolean onSingleTapConfirmed(MotionEvent e) {
                // Taps while zoomed are swallowed so they do not close the preview.
                if (zoom <= 1.05f && tapClose != null) tapClose.onTapClose();
                return true;
            }
        });
    }

    public void setOnTapClose(OnTapClose l) { this.tapClose = l; }
    public boolean isZoomed() { return zoom > 1.05f; }

    /** 回到初始状态（「合适」屏幕） */
    public void reset() {
        fit();
    }

    @Override public void setImageDrawable(Drawable dr) {
        super.setImageDrawable(dr);
        // View 还没布局完时尺寸为 0，延后到 post 里再 fit
        post(new Runnable() { @Override public void run() { fit(); } });
    }

    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        // Any resize refits, which discards the current zoom and pan.
        fit();
    }

    /** 把图片按「合适」缩放居中 */
    private void fit() {
        Drawable d = getDrawable();
        int vw = getWidth(), vh = getHeight();
        if (d == null || vw <= 0 || vh <= 0) return;
        float iw = d.getIntrinsicWidth(), ih = d.getIntrinsicHeight();
        // Drawables with no intrinsic size report -1 and are left untouched.
        if (iw <= 0 || ih <= 0) return;
        // 合适 = 等比缩放到恰好能看完（取宽高比例的较小值）
        baseScale = Math.min(vw / iw, vh / ih);
        zoom = 1f;
        tx = (vw - iw * baseScale) / 2f;
        ty = (vh - ih * baseScale) / 2f;
        apply();
    }

    /** 边界 clamp：图比屏小就居中，比屏大则不能拖出黑边 */
    private void clamp() {
        Drawable d = getDrawable();
        if (d == null) return;
        int vw = getWidth(), vh = getHeight();
        float real = baseScale * zoom;
        float iw = d.getIntrinsicWidth() * real;
        float ih = d.getIntrinsicHeight() * real;
        // Example: vw 1000 and a scaled width of 1500 allow tx from −500 to 0; a scaled width of
        // 800 forces tx to 100.
        if (iw <= vw) tx = (vw - iw) / 2f; else {
            // tx 的合法范围 [vw-iw, 0]
            if (tx < vw - iw) tx = vw - iw;
            if (tx > 0) tx = 0;
        }
        if (ih <= vh) ty = (vh - ih) / 2f; else {
            if (ty < vh - ih) ty = vh - ih;
            if (ty > 0) ty = 0;
        }
    }

    /** 把当前状态写入 Matrix 并设给 ImageView */
    private void apply() {
        if (getDrawable() == null) return;
        float real = baseScale * zoom;
        mat.reset();
        // Scale first, then translate, so tx and ty are the screen position of the scaled image's
        // top-left corner.
        mat.postScale(real, real);
        mat.postTranslate(tx, ty);
        setImageMatrix(mat);
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        int action = e.getActionMasked();

        // Both detectors see every event before the drag handling below; returning true at the end
        // keeps the whole gesture, including later MOVE events, on this view.
        sgd.onTouchEvent(e);
        gd.onTouchEvent(e);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastX = e.getX(); lastY = e.getY();
                dragging = false;
                // 按下时禁止父容器拦截触摸事件
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_POINTER_UP: {
                // 有手指抬起，换用另一指作参考点防跳变
                int idx = e.getActionIndex() == 0 ? 1 : 0;
                if (idx < e.getPointerCount()) { lastX = e.getX(idx); lastY = e.getY(idx); }
                break;
            }
            case MotionEvent.ACTION_MOVE:
                // Panning needs exactly one finger and a zoom above fit; at zoom 1 clamp would
                // centre the image anyway.
                if (e.getPointerCount() == 1 && zoom > 1f) {
                    float dx = e.getX() - lastX, dy = e.getY() - lastY;
                    // 有明显位移才算拖动
                    if (Math.abs(dx) > 2 || Math.abs(dy) > 2) dragging = true;
                    tx += dx; ty += dy;
                    lastX = e.getX(); lastY = e.getY();
                    clamp();
                    apply();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
        }
        return true;
    }
}
