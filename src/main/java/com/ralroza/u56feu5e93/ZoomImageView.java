/*
 * Image view that shows its drawable fitted and centered, then lets the user zoom by pinch or
 * double tap and pan by dragging, all through one Matrix. fitCenter sets the fitted matrix and
 * resets currentScale to 1, so every later zoom level is relative to the fitted size. onTouchEvent
 * feeds both gesture detectors, pans the matrix by pointer deltas, and arbitrates with the
 * parent's touch interception. Every zoom or pan passes through constrainMatrix before the matrix
 * is applied, which keeps the image centered or edge-aligned within the view.
 */
package com.ralroza.u56feu5e93;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * 支持双击放大缩小、双指缩放、自由拖拽移动的图片查看控件。
 * 基于 Matrix 矩阵变换，自动回弹约束在边界内。
 */
public class ZoomImageView extends AppCompatImageView {

    /**
     * These limits apply to currentScale, i.e. relative to the fitted size, not to the bitmap's
     * pixels.
     */
    private static final float MIN_SCALE    = 1.0f;   // 最小：不小于适配尺寸
    private static final float MAX_SCALE    = 4.0f;   // 最大：放大 4 倍
    private static final float DOUBLE_TAP_ZOOM = 2.5f; // 双击放大到 2.5 倍

    private final Matrix drawMatrix = new Matrix();
    private final RectF  displayRect = new RectF();

    /**
     * baseScale is the absolute scale fitCenter applied; currentScale is the zoom multiplier on
     * top of it, 1 meaning exactly fitted.
     */
    private float baseScale = 1f;    // 适配屏幕时的基准缩放
    private float currentScale = 1f; // 当前总缩放倍率

    private float minScale = MIN_SCALE;
    private float maxScale = MAX_SCALE;

    // 触摸追踪
    private float lastX, lastY;

    private final GestureDetector  gestureDetector;
    private final ScaleGestureDetector scaleDetector;

    public ZoomImageView(Context context) {
        super(context);
        // MATRIX mode is required for setImageMatrix to control drawing; the class otherwise has
        // no setScaleType override.
        super.setScaleType(ImageView.ScaleType.MATRIX); // 强制使用 Matrix 模式
        gestureDetector = new GestureDetector(context, new GestureListener());
        scaleDetector   = new ScaleGestureDetector(context, new ScaleListener());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Any size change refits the image, discarding the current zoom and pan.
        fitCenter();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        fitCenter();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitCenter();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        fitCenter();
    }

    /** 重置缩放与矩阵 */
    public void reset() {
        baseScale = 1f;
        currentScale = 1f;
        drawMatrix.reset();
        setImageMatrix(drawMatrix);
    }

    /** 将图片缩放到适应控件大小并居中 */
    public void fitCenter() {
        // Example: a 1000×500 drawable in a 500×500 view gives scale 0.5, dx 0 and dy (500−250)/2
        // = 125, i.e. letterboxed vertically.
        Drawable d = getDrawable();
        if (d == null) return;

        int dw = d.getIntrinsicWidth();
        int dh = d.getIntrinsicHeight();
        int vw = getWidth();
        int vh = getHeight();
        // Does nothing until both the drawable and the view have a size; onSizeChanged calls it
        // again once layout provides one.
        if (dw <= 0 || dh <= 0 || vw <= 0 || vh <= 0) return;

        float scaleX = (float) vw / dw;
        float scaleY = (float) vh / dh;
        float scale = Math.min(scaleX, scaleY);

        drawMatrix.reset();
        drawMatrix.postScale(scale, scale);
        float dx = (vw - dw * scale) / 2f;
        float dy = (vh - dh * scale) / 2f;
        drawMatrix.postTranslate(dx, dy);
        setImageMatrix(drawMatrix);

        baseScale = scale;
        currentScale = 1f;
    }

    /** 将图片从 pivotX/pivotY 处缩放到 targetScale */
    private void zoomTo(float targetScale, float pivotX, float pivotY) {
        // Clamped to [minScale, maxScale] first, then converted into a factor relative to the
        // current zoom, e.g. 2.5 from 1.0 posts a ×2.5 scale about the pivot.
        if (targetScale < minScale) targetScale = minScale;
        if (targetScale > maxScale) targetScale = maxScale;

        float factor = targetScale / currentScale;
        if (Math.abs(factor - 1f) < 0.001f) return;

        drawMatrix.postScale(factor, factor, pivotX, pivotY);
        currentScale = targetScale;
        constrainMatrix();
        setImageMatrix(drawMatrix);
    }

    /** 约束 Matrix：不能移出超出视图范围的区域 */
    private void constrainMatrix() {
        // After clamping, centers an axis where the mapped image is no wider or taller than the
        // view, otherwise removes any gap at an edge. Example: with the image mapped from left 50
        // to right 1050 in a 500-wide view, deltaX is −50.
        Drawable d = getDrawable();
        if (d == null) return;

        int dw = d.getIntrinsicWidth();
        int dh = d.getIntrinsicHeight();
        if (dw <= 0 || dh <= 0) return;

        displayRect.set(0, 0, dw, dh);
        drawMatrix.mapRect(displayRect);

        float viewWidth  = getWidth();
        float viewHeight = getHeight();
        float deltaX = 0f, deltaY = 0f;

        // 水平方向
        if (displayRect.width() <= viewWidth) {
            deltaX = (viewWidth - displayRect.width()) / 2f - displayRect.left;
        } else if (displayRect.left > 0) {
            deltaX = -displayRect.left;
        } else if (displayRect.right < viewWidth) {
            deltaX = viewWidth - displayRect.right;
        }

        // 垂直方向
        if (displayRect.height() <= viewHeight) {
            deltaY = (viewHeight - displayRect.height()) / 2f - displayRect.top;
        } else if (displayRect.top > 0) {
            deltaY = -displayRect.top;
        } else if (displayRect.bottom < viewHeight) {
            deltaY = viewHeight - displayRect.bottom;
        }

        drawMatrix.postTranslate(deltaX, deltaY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 总是传递给检测器
        scaleDetector.onTouchEvent(event);
        // Both detectors see every event before the manual pan logic below, and the method always
        // returns true, so this view keeps the whole gesture.
        gestureDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger always claims the gesture from the parent and anchors panning at
                // the midpoint of pointers 0 and 1.
                getParent().requestDisallowInterceptTouchEvent(true);
                // 两指中点
                if (event.getPointerCount() >= 2) {
                    lastX = (event.getX(0) + event.getX(1)) / 2f;
                    lastY = (event.getY(0) + event.getY(1)) / 2f;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() >= 2) {
                    // 双指拖拽
                    float dx = (event.getX(0) + event.getX(1)) / 2f - lastX;
                    float dy = (event.getY(0) + event.getY(1)) / 2f - lastY;
                    drawMatrix.postTranslate(dx, dy);
                    constrainMatrix();
                    setImageMatrix(drawMatrix);
                    lastX = (event.getX(0) + event.getX(1)) / 2f;
                    lastY = (event.getY(0) + event.getY(1)) / 2f;
                    getParent().requestDisallowInterceptTouchEvent(true);
                } else if (event.getPointerCount() == 1) {
                    // 单指拖拽（仅在放大时可用）
                    if (!scaleDetector.isInProgress()) {
                        // Single-finger panning needs the image to be zoomed past 1.01; at fitted
                        // size the parent is allowed to take the swipe instead.
                        if (currentScale > 1.01f) {
                            float dx = event.getX() - lastX;
                            float dy = event.getY() - lastY;
                            drawMatrix.postTranslate(dx, dy);
                            constrainMatrix();
                            setImageMatrix(drawMatrix);
                            lastX = event.getX();
                            lastY = event.getY();
                            getParent().requestDisallowInterceptTouchEvent(true);
                        } else {
                            // 1倍时允许父控件拦截滑动
                            getParent().requestDisallowInterceptTouchEvent(false);
                        }
                    }
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                if (event.getPointerCount() >= 2) {
                    // Re-anchors on whichever of pointers 0 and 1 is staying down, so the drag
                    // continues without a jump when one finger lifts.
                    int idx = (event.getActionIndex() == 0) ? 1 : 0;
                    lastX = event.getX(idx);
                    lastY = event.getY(idx);
                }
                break;

            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                // At fitted size the parent may intercept from the start, letting it handle swipes
                // between images.
                if (currentScale > 1.01f) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                } else {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                getParent().requestDisallowInterceptTouchEvent(false);
                // Zoom levels within 5% of fitted snap back to the exact fitted matrix when the
                // gesture ends.
                if (currentScale < 1.05f) {
                    fitCenter();
                }
                break;
        }
        return true;
    }

    /** 双击放大 / 缩小 */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Double tap toggles: a zoomed image returns to fitted size; a fitted one zooms to
            // 2.5× about the tap point.
            if (currentScale > 1.01f) {
                fitCenter();
            } else {
                zoomTo(DOUBLE_TAP_ZOOM, e.getX(), e.getY());
            }
            return true;
        }
    }

    /** 双指缩放 */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float scaleFactor = detector.getScaleFactor();
            float newScale = currentScale * scaleFactor;

            // Clamps the factor so currentScale lands exactly on a limit. Example: at 3.8 with a
            // factor of 1.1 (4.18), the factor becomes 4 / 3.8 ≈ 1.053.
            if (newScale < minScale) {
                scaleFactor = minScale / currentScale;
            } else if (newScale > maxScale) {
                scaleFactor = maxScale / currentScale;
            }

            // A factor this close to 1 (e.g. already at a limit) changes nothing, so the matrix is
            // left untouched.
            if (Math.abs(scaleFactor - 1f) < 0.001f) return true;

            drawMatrix.postScale(scaleFactor, scaleFactor,
                    detector.getFocusX(), detector.getFocusY());
            currentScale *= scaleFactor;
            constrainMatrix();
            setImageMatrix(drawMatrix);
            return true;
        }
    }
}
