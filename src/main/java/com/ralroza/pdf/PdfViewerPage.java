/*
 * Shows a PDF as a column of pages that scrolls vertically and zooms with a pinch, inside a screen
 * built in code with a top bar, a loading spinner and an error panel. Opening runs on a background
 * thread that builds a RenderPool of several PdfRenderer instances, each on a duplicated
 * descriptor, and hands the pool, the page count and the first page's size to the main thread.
 * There PdfCanvasView lays out equal page slots, and a second thread then corrects each slot's
 * height in batches. The canvas turns gestures into a scale and a translation, draws the best
 * cached bitmap for each page, and requests renders for visible and nearby pages. Renders run on
 * pool threads, but the results, the two LRU caches and the pending-task set are only touched on
 * the main thread.
 */
package com.ralroza.pdf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralroza.Icons;
import com.ralroza.Theme;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Chainable setters return this. setPdfUri starts loading at once. closePdf runs both from release
 * and at the start of every open, so an old document's renderers, descriptors and bitmaps are
 * freed before a new one loads.
 */
public class PdfViewerPage extends FrameLayout {

    /**
     * Upper limit on a rendered bitmap's width in pixels. When the limit applies, the height is
     * reduced in the same proportion.
     */
    private static final int MAX_RENDER_WIDTH = 4096;
    /**
     * Number of page sizes read before one batch is posted to the main thread.
     */
    private static final int SIZE_BATCH = 20;
    /**
     * Number of pages above and below the visible range that are prefetched at the mid layer.
     */
    private static final int PREFETCH_PAGES = 3;
    /**
     * Capacities of the two caches, counted in pages.
     */
    private static final int FULL_LRU = 6;
    private static final int MID_LRU = 30;
    /**
     * Render widths as multiples of the page slot width at scale 1. A full bitmap has twice the
     * slot width, which matches the 2x zoom that a double tap selects.
     */
    private static final float FULL_SCALE = 2.0f;
    private static final float MID_SCALE = 0.8f;
    private static final int ICON_SIZE_DP = 24;
    private static final int TOP_BTN_SIZE_DP = 40;
    /**
     * Number of renderer and executor pairs, so at most this many pages render at the same time.
     */
    private static final int RENDER_POOL_SIZE = 4;

    public interface OnBackListener {
        void onBack();
    }

    public interface RenderCallback {
        /**
         * Always delivered on the main thread. On success bitmap is set and error is null; on
         * failure bitmap is null and error is set.
         */
        void onRendered(Bitmap bitmap, Throwable error);
    }

    // ========== 渲染池 ==========
    private static class RenderPool {
        /**
         * Each slot pairs a PdfRenderer on its own duplicated descriptor with a single-thread
         * executor. A renderer is therefore only used from one thread and has at most one page
         * open at a time. A separate meta renderer serves size reads so they never wait behind
         * renders.
         */
        final PdfRenderer[] renderers = new PdfRenderer[RENDER_POOL_SIZE];
        final ParcelFileDescriptor[] fds = new ParcelFileDescriptor[RENDER_POOL_SIZE];
        final ExecutorService[] executors = new ExecutorService[RENDER_POOL_SIZE];
        /**
         * Round-robin counter that picks the slot for the next render.
         */
        final AtomicInteger counter = new AtomicInteger(0);
        PdfRenderer metaRenderer;
        ParcelFileDescriptor metaFd;
        int totalPages = 0;

        /**
         * Every renderer gets its own dup of baseFd, so closing one descriptor leaves the others
         * alone. baseFd itself stays with the caller, which must close it separately from release.
         */
        static RenderPool create(ParcelFileDescriptor baseFd) throws Exception {
            RenderPool pool = new RenderPool();
            try {
                for (int i = 0; i < RENDER_POOL_SIZE; i++) {
                    ParcelFileDescriptor dupFd = baseFd.dup();
                    pool.fds[i] = dupFd;
                    pool.renderers[i] = new PdfRenderer(dupFd);
                    pool.executors[i] = Executors.newSingleThreadExecutor();
                }
                pool.metaFd = baseFd.dup();
                pool.metaRenderer = new PdfRenderer(pool.metaFd);
                // The page count is read once here. Later reads go through getTotalPages.
                pool.totalPages = pool.metaRenderer.getPageCount();
            } catch (Exception e) {
                pool.release();
                throw e;
            }
            return pool;
        }

        int getTotalPages() { return totalPages; }

        /**
         * Returns the page size in the renderer's page units, or null when the page cannot be
         * opened or has a zero size. The page is closed before returning so that the next openPage
         * on the meta renderer can succeed. In this class the calls come one at a time: first page
         * 0 on the opening thread, then all pages on the size thread.
         */
        synchronized float[] readMetaSize(int pageIndex) {
            try {
                PdfRenderer.Page page = metaRenderer.openPage(pageIndex);
                float w = page.getWidth();
                float h = page.getHeight();
                page.close();
                if (w > 0 && h > 0) return new float[]{w, h};
            } catch (Throwable ignored) {}
            return null;
        }

        void renderAsync(int pageIndex, float targetWidth, RenderCallback callback) {
            // Successive calls get slots 0, 1, 2, 3, 0, … Tasks on one slot run in the order they
            // were submitted, so a busy slot delays only the renders queued behind it.
            int idx = Math.abs(counter.getAndIncrement()) % RENDER_POOL_SIZE;
            executors[idx].execute(() -> {
                Bitmap result = null;
                Throwable error = null;
                PdfRenderer.Page page = null;
                try {
                    page = renderers[idx].openPage(pageIndex);
                    int w = page.getWidth();
                    int h = page.getHeight();
                    if (w <= 0 || h <= 0) throw new Exception("empty page");
                    // Scales the bitmap to targetWidth while keeping the page's aspect. Example: a
                    // 595x842 page with a target of 2016 gives about 2016x2853.
                    float scale = targetWidth / w;
                    int rw = Math.max(1, (int)(w * scale));
                    int rh = Math.max(1, (int)(h * scale));
                    // Example: a target of 4200 for that page gives rw 4200 and rh 5943. Integer
                    // scaling then gives rh = 5943*4096/4200 = 5795 and rw = 4096.
                    if (rw > MAX_RENDER_WIDTH) {
                        rh = Math.max(1, rh * MAX_RENDER_WIDTH / rw);
                        rw = MAX_RENDER_WIDTH;
                    }
                    result = Bitmap.createBitmap(rw, rh, Bitmap.Config.ARGB_8888);
                    // The page draws onto the pixels already in the bitmap, so anything the page
                    // leaves unpainted shows as white rather than transparent.
                    result.eraseColor(Color.WHITE);
                    page.render(result, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                } catch (Throwable e) {
                    // A bitmap allocated before the failure is freed here, so the callback
                    // receives null together with the error.
                    if (result != null && !result.isRecycled()) result.recycle();
                    error = e;
                    result = null;
                } finally {
                    // The page is always closed so this slot's renderer can open its next page.
                    if (page != null) {
                        try { page.close(); } catch (Exception ignored) {}
                    }
                }
                final Bitmap finalResult = result;
                final Throwable finalError = error;
                // Hands the outcome to the main thread, where the callback updates caches and
                // pending keys that are not synchronized.
                new Handler(Looper.getMainLooper()).post(() -> callback.onRendered(finalResult, finalError));
            });
        }

        /**
         * Executors stop first, and shutdownNow drops queued renders, whose callbacks then never
         * run. After that the renderers close, and only then their descriptors.
         */
        void release() {
            for (ExecutorService exec : executors) {
                if (exec != null) try { exec.shutdownNow(); } catch (Exception ignored) {}
            }
            // Closing happens on a separate thread once running renders have closed their pages.
            new Thread(() -> {
                for (ExecutorService exec : executors) {
                    if (exec != null) try { exec.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS); } catch (Exception ignored) {}
                }
                for (PdfRenderer r : renderers) {
                    if (r != null) try { r.close(); } catch (Exception ignored) {}
                }
                for (ParcelFileDescriptor fd : fds) {
                    if (fd != null) try { fd.close(); } catch (Exception ignored) {}
                }
                synchronized (this) {
                    try { if (metaRenderer != null) metaRenderer.close(); } catch (Exception ignored) {}
                    try { if (metaFd != null) metaFd.close(); } catch (Exception ignored) {}
                }
            }).start();
        }
    }

    // ========== PDF 画布视图 ==========
    private class PdfCanvasView extends View {
        /**
         * Layout in content coordinates: page i spans pageOffsets[i] to
         * pageOffsets[i]+pageHeights[i] at width pageWidthPx, with an 8dp gap after every page,
         * the last one included in contentHeight. The two arrays always have equal length, which
         * is zero when no document is open. The view maps content to screen as content*mScale +
         * translation.
         */
        private float[] pageOffsets = new float[0];
        private float[] pageHeights = new float[0];
        /**
         * Read by scheduleRender as the base width for render targets.
         */
        float pageWidthPx = 0f;
        private float contentHeight = 0f;

        /**
         * Kept between MIN_SCALE and MAX_SCALE by the gesture handlers. The translation is in
         * screen pixels.
         */
        private float mScale = 1f;
        private float mTransX = 0f;
        private float mTransY = 0f;
        private final Matrix matrix = new Matrix();
        private final Matrix invMatrix = new Matrix();

        private static final float MIN_SCALE = 1f;
        private static final float MAX_SCALE = 5f;
        /**
         * Minimum gap between render requests that come from unforced transform updates.
         */
        private static final long RENDER_THROTTLE_MS = 60;
        private static final float PAGE_GAP_DP = 8f;
        /**
         * Lift-off speed in pixels per second that must be exceeded before a fling starts.
         */
        private static final float FLING_MIN_VELOCITY = 300f;

        private ScaleGestureDetector scaleDetector;
        private GestureDetector gestureDetector;
        private VelocityTracker velocityTracker;

        private float lastSingleX, lastSingleY;
        /**
         * -1 marks that no two-finger midpoint has been recorded yet, so the first two-finger move
         * only records one instead of jumping.
         */
        private float lastMultiMidX, lastMultiMidY;

        private final RectF tmpRect = new RectF();

        private float mLastVelocityX = 0f, mLastVelocityY = 0f;
        private boolean mFlinging = false;
        private long mLastRenderRequestTime = 0;
        /**
         * 1-based page last written to the indicator. -1 forces the next draw to write it again.
         */
        private int lastShownPage = -1;

        private final Paint placeholderPaint = new Paint();
        private final Paint bgPaint = new Paint();
        private final Paint shadowPaint = new Paint();
        private final Paint bmpPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        private final Runnable flingRunnable = new Runnable() {
            @Override
            public void run() {
                // Each frame multiplies the velocity by 0.92 and moves by velocity times a fixed
                // 16 ms. Example: 1000 px/s moves 14.7 px in the first frame and stops after about
                // 36 frames, once both axes fall below 50 px/s.
                if (!mFlinging) return;
                mLastVelocityX *= 0.92f;
                mLastVelocityY *= 0.92f;
                if (Math.abs(mLastVelocityX) < 50f && Math.abs(mLastVelocityY) < 50f) {
                    mFlinging = false;
                    return;
                }
                float dtSec = 0.016f;
                float dx = mLastVelocityX * dtSec;
                float dy = mLastVelocityY * dtSec;
                mTransX += dx;
                mTransY += dy;
                // Passing false routes the render request through the throttle, so a fling asks
                // for pages at most once every 60 ms.
                updateTransform(false);
                float oldX = mTransX;
                float oldY = mTransY;
                clampTransform();
                if (Math.abs(oldX - mTransX) > 1f || Math.abs(oldY - mTransY) > 1f) {
                    mLastVelocityX = 0f;
                    mLastVelocityY = 0f;
                }
                // The runnable reposts itself every animation frame until the velocity decays or
                // stopFling clears mFlinging.
                postOnAnimation(this);
            }
        };

        PdfCanvasView(Context ctx) {
            super(ctx);
            init();
        }

        private void init() {
            // The placeholder is white so that unrendered pages match the white page background
            // that renders use.
            placeholderPaint.setColor(Color.WHITE);
            placeholderPaint.setStyle(Paint.Style.FILL);
            bgPaint.setColor(Theme.background);
            bgPaint.setStyle(Paint.Style.FILL);
            shadowPaint.setColor(0x1A000000);
            shadowPaint.setStyle(Paint.Style.FILL);
            bmpPaint.setFilterBitmap(true);

            scaleDetector = new ScaleGestureDetector(getContext(),
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        // Zooms about the pinch focus so the content under the fingers stays put.
                        // Example: focus x 500, trans 0, factor 2 gives trans -500, so content x
                        // 500 lands on screen x 500 again.
                        float pivotX = detector.getFocusX();
                        float pivotY = detector.getFocusY();
                        float newScale = mScale * detector.getScaleFactor();
                        if (newScale < MIN_SCALE) newScale = MIN_SCALE;
                        if (newScale > MAX_SCALE) newScale = MAX_SCALE;
                        float factor = newScale / mScale;
                        // Once the scale is clamped at a limit the factor is 1, so nothing moves
                        // or renders.
                        if (Math.abs(factor - 1f) < 0.0001f) return true;
                        mTransX = pivotX - (pivotX - mTransX) * factor;
                        mTransY = pivotY - (pivotY - mTransY) * factor;
                        mScale = newScale;
                        // true forces a render request at once, so pages get requested at the new
                        // zoom without waiting for the throttle.
                        updateTransform(true);
                        return true;
                    }
                });

            gestureDetector = new GestureDetector(getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDown(MotionEvent e) { return true; }
                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        // Toggles the zoom about the tap point. Any scale above 1.5 returns to 1,
                        // anything else goes to 2. Example: 1.3 becomes 2, and 3 becomes 1.
                        stopFling();
                        float newScale;
                        if (mScale > MIN_SCALE * 1.5f) {
                            newScale = MIN_SCALE;
                        } else {
                            newScale = 2.0f;
                        }
                        float factor = newScale / mScale;
                        mTransX = e.getX() - (e.getX() - mTransX) * factor;
                        mTransY = e.getY() - (e.getY() - mTransY) * factor;
                        mScale = newScale;
                        updateTransform(true);
                        return true;
                    }
                });
            setLongClickable(false);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            // Clamps again and redraws for the new size. The first render after opening comes from
            // the request posted in openPdf, not from here.
            super.onSizeChanged(w, h, oldw, oldh);
            updateTransform(false);
        }

        /**
         * Gives every page the aspect of the sample page until real sizes arrive. Example: pageW
         * 1008 and a 595x842 sample give baseH ≈ 1426.4; with a 24 px gap (8dp at density 3), page
         * 1 starts at 1450.4. Math.max keeps a zero sample width from dividing by zero.
         */
        void setupPages(int totalPages, float sampleW, float sampleH, float pageW) {
            this.pageWidthPx = pageW;
            pageOffsets = new float[totalPages];
            pageHeights = new float[totalPages];
            float baseH = pageW * (sampleH / Math.max(1f, sampleW));
            float gap = dp(PAGE_GAP_DP);
            float y = 0f;
            for (int i = 0; i < totalPages; i++) {
                pageOffsets[i] = y;
                pageHeights[i] = baseH;
                y += baseH + gap;
            }
            contentHeight = y;
            // Each new document starts at the top, unzoomed, and the page indicator is forced to
            // refresh.
            lastShownPage = -1;
            mScale = 1f;
            mTransX = 0f;
            mTransY = 0f;
            updateTransform(true);
        }

        /**
         * Applies batches of [index, width, height]. Entries that are malformed, out of range or
         * zero-sized are skipped. It does nothing until the view has a size and a layout exists,
         * and it skips changes under half a pixel so identical sizes cause no relayout.
         */
        void updatePageSizes(List<int[]> sizes) {
            if (sizes == null || sizes.isEmpty()) return;
            if (pageHeights.length == 0 || getWidth() <= 0 || getHeight() <= 0) return;
            int anchorIdx = findAnchorPage();
            // Records where the anchor page's top sits on screen, so the view can keep it there
            // after the pages above it change height.
            float oldAnchorScreenY = pageOffsets[anchorIdx] * mScale + mTransY;
            boolean changed = false;
            for (int[] sz : sizes) {
                if (sz == null || sz.length < 3) continue;
                int idx = sz[0];
                int w = sz[1];
                int h = sz[2];
                if (idx < 0 || idx >= pageHeights.length || w <= 0 || h <= 0) continue;
                // Example: a 612x792 page at pageWidthPx 1008 gets a height of about 1304.5.
                float newH = pageWidthPx * h / w;
                if (Math.abs(newH - pageHeights[idx]) > 0.5f) {
                    pageHeights[idx] = newH;
                    changed = true;
                }
            }
            if (!changed) return;
            float gap = dp(PAGE_GAP_DP);
            float y = 0f;
            for (int i = 0; i < pageHeights.length; i++) {
                pageOffsets[i] = y;
                y += pageHeights[i] + gap;
            }
            contentHeight = y;
            // Example: at scale 1, if the anchor's offset moves from 7000 to 7100 while it sat at
            // screen y 200, mTransY goes from -6800 to -6900.
            mTransY = oldAnchorScreenY - pageOffsets[anchorIdx] * mScale;
            clampTransform();
            // The matrix is rebuilt directly instead of through updateTransform, so a size batch
            // never triggers a render request.
            matrix.reset();
            matrix.postScale(mScale, mScale);
            matrix.postTranslate(mTransX, mTransY);
            invalidate();
        }

        /**
         * Empties the layout and resets zoom and position. Cached bitmaps are freed separately by
         * clearCache.
         */
        void releaseBitmaps() {
            pageOffsets = new float[0];
            pageHeights = new float[0];
            lastShownPage = -1;
            matrix.reset();
            invMatrix.reset();
            mScale = 1f;
            mTransX = 0f;
            mTransY = 0f;
            invalidate();
        }

        /**
         * Maps the view rectangle into content coordinates and returns the page whose span holds
         * its vertical centre. A centre above the content gives 0. A centre below it falls through
         * to the last index, and one in a gap between pages gives the page below the gap. A matrix
         * that cannot be inverted also gives 0.
         */
        private int findAnchorPage() {
            if (pageOffsets.length == 0) return 0;
            if (!matrix.invert(invMatrix)) return 0;
            tmpRect.set(0, 0, getWidth(), getHeight());
            invMatrix.mapRect(tmpRect);
            float centerContentY = (tmpRect.top + tmpRect.bottom) / 2f;
            for (int i = 0; i < pageOffsets.length; i++) {
                if (centerContentY < pageOffsets[i]) return i;
                if (centerContentY >= pageOffsets[i] &&
                    centerContentY <= pageOffsets[i] + pageHeights[i]) {
                    return i;
                }
            }
            if (centerContentY < 0f) return 0;
            return pageOffsets.length - 1;
        }

        private void clampTransform() {
            // Example: view width 1080 and pageWidthPx 1008 at scale 1 centre the pages at x 36.
            // At scale 2 the content is 2016 wide, so mTransX may range from -936 to 0.
            float contentW = pageWidthPx * mScale;
            float contentH = contentHeight * mScale;
            float viewW = getWidth();
            float viewH = getHeight();
            if (viewW <= 0 || viewH <= 0 || contentW <= 0 || contentH <= 0) return;

            float minX, maxX;
            if (contentW <= viewW) {
                minX = maxX = (viewW - contentW) / 2f;
            } else {
                minX = viewW - contentW;
                maxX = 0f;
            }

            float minY, maxY;
            // Content shorter than the view is pinned to the top rather than centred.
            if (contentH <= viewH) {
                minY = maxY = 0f;
            } else {
                minY = viewH - contentH;
                maxY = 0f;
            }

            if (mTransX < minX) mTransX = minX;
            if (mTransX > maxX) mTransX = maxX;
            if (mTransY < minY) mTransY = minY;
            if (mTransY > maxY) mTransY = maxY;
        }

        /**
         * Every transform change passes through here, so the clamp always runs before the matrix
         * is rebuilt. Example: two unforced calls 30 ms apart request pages only once; a call with
         * needRender true always requests them.
         */
        private void updateTransform(boolean needRender) {
            clampTransform();
            matrix.reset();
            matrix.postScale(mScale, mScale);
            matrix.postTranslate(mTransX, mTransY);
            invalidate();
            long now = System.currentTimeMillis();
            if (!needRender && now - mLastRenderRequestTime <= RENDER_THROTTLE_MS) return;
            mLastRenderRequestTime = now;
            requestVisiblePages();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // One VelocityTracker lives for the whole gesture and is freed on up or cancel. Both
            // detectors see every event before the pan logic, so pinch-zoom translation and
            // midpoint panning add up within the same move.
            if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();
            velocityTracker.addMovement(event);

            scaleDetector.onTouchEvent(event);
            gestureDetector.onTouchEvent(event);

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    stopFling();
                    lastSingleX = event.getX();
                    lastSingleY = event.getY();
                    lastMultiMidX = -1;
                    lastMultiMidY = -1;
                    // Stops ancestors from taking the gesture for their own scrolling. The flag is
                    // cleared again on up or cancel.
                    if (getParent() != null)
                        getParent().requestDisallowInterceptTouchEvent(true);
                    return true;

                case MotionEvent.ACTION_POINTER_DOWN:
                    stopFling();
                    if (event.getPointerCount() >= 2) {
                        lastMultiMidX = (event.getX(0) + event.getX(1)) / 2f;
                        lastMultiMidY = (event.getY(0) + event.getY(1)) / 2f;
                    }
                    return true;

                case MotionEvent.ACTION_MOVE:
                    if (event.getPointerCount() >= 2) {
                        float midX = (event.getX(0) + event.getX(1)) / 2f;
                        float midY = (event.getY(0) + event.getY(1)) / 2f;
                        // Two-finger pan follows the midpoint of the first two pointers. The
                        // sentinel check skips the first move after the midpoint is reset, which
                        // avoids a jump.
                        if (lastMultiMidX != -1f) {
                            mTransX += midX - lastMultiMidX;
                            mTransY += midY - lastMultiMidY;
                            updateTransform(false);
                        }
                        lastMultiMidX = midX;
                        lastMultiMidY = midY;
                        // Keeps the one-finger baseline current so the pan continues smoothly when
                        // fingers lift.
                        lastSingleX = event.getX(0);
                        lastSingleY = event.getY(0);
                    } else {
                        float dx = event.getX() - lastSingleX;
                        float dy = event.getY() - lastSingleY;
                        mTransX += dx;
                        mTransY += dy;
                        lastSingleX = event.getX();
                        lastSingleY = event.getY();
                        updateTransform(false);
                    }
                    return true;

                case MotionEvent.ACTION_POINTER_UP:
                    if (event.getPointerCount() >= 2) {
                        // Continues the one-finger pan from the pointer that stays down, so
                        // lifting a finger causes no jump.
                        int next = (event.getActionIndex() == 0) ? 1 : 0;
                        lastSingleX = event.getX(next);
                        lastSingleY = event.getY(next);
                    }
                    lastMultiMidX = -1;
                    lastMultiMidY = -1;
                    return true;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (getParent() != null)
                        getParent().requestDisallowInterceptTouchEvent(false);
                    // computeCurrentVelocity(1000) gives pixels per second, compared against
                    // FLING_MIN_VELOCITY on each axis.
                    if (event.getPointerCount() == 1 && velocityTracker != null) {
                        velocityTracker.computeCurrentVelocity(1000);
                        float vx = velocityTracker.getXVelocity();
                        float vy = velocityTracker.getYVelocity();
                        if (Math.abs(vx) > FLING_MIN_VELOCITY || Math.abs(vy) > FLING_MIN_VELOCITY) {
                            startFling(vx, vy);
                        }
                    }
                    // An unthrottled request at the end of every gesture, so pages skipped by the
                    // 60 ms throttle still get rendered.
                    requestVisiblePages();
                    if (velocityTracker != null) {
                        velocityTracker.recycle();
                        velocityTracker = null;
                    }
                    return true;
            }
            return true;
        }

        private void startFling(float vx, float vy) {
            mLastVelocityX = vx;
            mLastVelocityY = vy;
            mFlinging = true;
            postOnAnimation(flingRunnable);
        }

        private void stopFling() {
            mFlinging = false;
            removeCallbacks(flingRunnable);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Draws the background in screen space, then, under the content matrix, a shadow plus
            // the bitmap or a white placeholder for each page near the viewport. It finishes by
            // refreshing the page indicator.
            super.onDraw(canvas);
            if (pageOffsets.length == 0) return;
            // Drawn before concat so it fills the whole view, including areas beside or below the
            // pages.
            canvas.drawRect(0, 0, getWidth(), getHeight(), bgPaint);
            if (!matrix.invert(invMatrix)) return;
            tmpRect.set(0, 0, getWidth(), getHeight());
            invMatrix.mapRect(tmpRect);
            // The buffer is in content units, so pages just outside the view are drawn too.
            float buffer = 100f;
            float visTop = tmpRect.top - buffer;
            float visBottom = tmpRect.bottom + buffer;

            canvas.save();
            canvas.concat(matrix);
            for (int i = 0; i < pageOffsets.length; i++) {
                float y = pageOffsets[i];
                float bottomY = y + pageHeights[i];
                if (bottomY < visTop) continue;
                if (y > visBottom) continue;
                canvas.drawRect(2, y + 2, 2 + pageWidthPx, bottomY + 2, shadowPaint);
                // The bitmap is stretched into the slot rectangle whatever its resolution. A mid
                // bitmap at 0.8x width is scaled up, a full one at 2x is scaled down.
                Bitmap bmp = getBestBitmap(i);
                if (isValid(bmp)) {
                    tmpRect.set(0, y, pageWidthPx, bottomY);
                    canvas.drawBitmap(bmp, null, tmpRect, bmpPaint);
                } else {
                    canvas.drawRect(0, y, pageWidthPx, bottomY, placeholderPaint);
                }
            }
            canvas.restore();
            updatePageIndicator(visTop, visBottom);
        }

        /**
         * Requests renders for pages within 150 content units of the viewport, in ascending order.
         * It returns early when no pool is set, no layout exists, the view has no size yet, or the
         * matrix cannot be inverted.
         */
        void requestVisiblePages() {
            if (renderPool == null || pageOffsets.length == 0) return;
            if (getWidth() <= 0 || getHeight() <= 0) return;
            if (!matrix.invert(invMatrix)) return;
            tmpRect.set(0, 0, getWidth(), getHeight());
            invMatrix.mapRect(tmpRect);
            float vt = tmpRect.top - 150f;
            float vb = tmpRect.bottom + 150f;
            List<Integer> temp = new ArrayList<>();
            for (int i = 0; i < pageOffsets.length; i++) {
                if (pageOffsets[i] + pageHeights[i] >= vt && pageOffsets[i] <= vb)
                    temp.add(i);
            }
            for (int idx : temp) scheduleVisiblePage(idx);

            // Prefetching runs only while fewer than four renders are pending, so visible pages
            // are not held up. Example: with pages 5–7 visible, mid renders are requested for 2–4
            // and 8–10, clamped to the document.
            if (pendingTasks.size() < RENDER_POOL_SIZE && !temp.isEmpty()) {
                int minP = temp.get(0), maxP = temp.get(temp.size() - 1);
                for (int p = Math.max(0, minP - PREFETCH_PAGES); p < minP; p++) {
                    if (!hasBitmap(midCache, p)) scheduleRender(p, 1);
                }
                for (int p = maxP + 1; p <= Math.min(totalPages - 1, maxP + PREFETCH_PAGES); p++) {
                    if (!hasBitmap(midCache, p)) scheduleRender(p, 1);
                }
            }
        }

        /**
         * Chooses the 1-based page under the viewport centre. A centre in the gap after index i
         * gives i+2, so the gap counts toward the next page, and the result is clamped to
         * 1..totalPages.
         */
        private void updatePageIndicator(float visTop, float visBottom) {
            if (pageOffsets.length == 0) return;
            float visCenter = (visTop + visBottom) / 2f;
            int newPage = 1;
            for (int i = 0; i < pageOffsets.length; i++) {
                float pTop = pageOffsets[i];
                float pBot = pTop + pageHeights[i];
                if (visCenter >= pTop && visCenter <= pBot) {
                    newPage = i + 1;
                    break;
                }
                if (visCenter > pBot) newPage = i + 2;
            }
            if (newPage > totalPages) newPage = totalPages;
            if (newPage < 1) newPage = 1;
            if (newPage == lastShownPage) return;
            lastShownPage = newPage;
            final int finalPage = newPage;
            // The text is set in a later message rather than during the draw pass, and only when
            // the page has changed.
            mainHandler.post(() -> {
                if (pageIndicator != null)
                    pageIndicator.setText(finalPage + " / " + totalPages);
            });
        }
    }

    // ========== 字体尺寸 ==========
    public static final int FONT_H1 = 22;
    /**
     * These are passed to TextView.setTextSize(float), so they are sp values.
     */
    public static final int FONT_H2 = 18;
    public static final int FONT_H3 = 16;
    public static final int FONT_H4 = 14;
    public static final int FONT_H5 = 10;

    /**
     * Used by worker threads to hand results back to the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private float density;
    /**
     * Zero while no document is open. It bounds scheduleRender and the forward prefetch.
     */
    private int totalPages = 0;
    private boolean showTopBar = true;

/**
 * Shown in the top bar whenever no document is open.
 */
private String pageTitle = "PDF"; 

    private OnBackListener onBackListener;
    private LinearLayout rootColumn;
    private LinearLayout errorContainer;
    private TextView errorDescView;

    private TextView topTitle, pageIndicator;
    private FrameLayout contentFrame;
    private CircularProgressIndicator loadingView;

    private PdfCanvasView pdfCanvasView;

    /**
     * Null while no document is open. The size-reading thread compares its own pool with this
     * reference to notice that the document was closed or replaced.
     */
    private RenderPool renderPool;
    /**
     * The base descriptor stays open alongside the pool's duplicates until closePdf.
     */
    private ParcelFileDescriptor pdfBaseFd;
    /**
     * Advanced by closePdf, so a background open that finishes after a close or a newer open is
     * discarded.
     */
    private int openGeneration = 0;
    private Uri currentPdfUri;
    private String currentPdfName;

    // 双层缓存
    private final LinkedHashMap<Integer, Bitmap> fullCache = newLru(FULL_LRU);
    /**
     * Full bitmaps are sharp but costly, so only 6 are kept; 30 cheap mid bitmaps cover scrolling.
     * A page may sit in both caches, and drawing prefers the full one.
     */
    private final LinkedHashMap<Integer, Bitmap> midCache = newLru(MID_LRU);
    /**
     * Keys look like "12_1" (page 12, mid layer), so each page and layer is rendered at most once
     * at a time.
     */
    private final Set<String> pendingTasks = new HashSet<>();

    /**
     * Access-ordered, so every get in onDraw marks a page as recently used. When a put pushes the
     * size past max, the least recently used bitmap is recycled and removed. Example: the 7th
     * distinct full page evicts the oldest of the 6.
     */
    private static LinkedHashMap<Integer, Bitmap> newLru(int max) {
        return new LinkedHashMap<Integer, Bitmap>(max, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Integer, Bitmap> e) {
                if (size() > max) {
                    Bitmap b = e.getValue();
                    if (b != null && !b.isRecycled()) b.recycle();
                    return true;
                }
                return false;
            }
        };
    }

    public PdfViewerPage(Context context) { this(context, null); }

    public PdfViewerPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Theme and Icons failures are ignored, so the layout is still built. density must be set
     * before buildUI, because dp depends on it.
     */
    private void init(Context context) {
        // 初始化主题和图标系统
        try { Theme.init(context); } catch (Exception ignored) {}
        try { Icons.init(context); } catch (Exception ignored) {}
        density = getResources().getDisplayMetrics().density;
        buildUI(context);
    }

    /** 设置是否显示顶部工具栏（默认显示） */
    public PdfViewerPage setShowTopBar(boolean show) {
        // Child 0 of rootColumn is the top bar, since buildUI adds it first.
        this.showTopBar = show;
        if (rootColumn != null && rootColumn.getChildCount() > 0) {
            rootColumn.getChildAt(0).setVisibility(show ? VISIBLE : GONE);
        }
        return this;
    }

    /** 设置顶部标题（默认 "PDF"） */
    public PdfViewerPage setPageTitle(String title) {
        // null falls back to "PDF".
        this.pageTitle = title != null ? title : "PDF";
        if (topTitle != null) topTitle.setText(this.pageTitle);
        return this;
    }

    /** 设置返回按钮回调（若不设置则尝试 finish Activity） */
    public PdfViewerPage setOnBackListener(OnBackListener listener) {
        // Without a listener the back button finishes the host Activity, if the context is one.
        this.onBackListener = listener;
        return this;
    }

    /** 设置要打开的 PDF URI，显示名称 */
    public PdfViewerPage setPdfUri(Uri uri, String displayName) {
        // Returns before loading finishes. Success or failure shows up later on the main thread.
        openPdf(uri, displayName);
        return this;
    }

    /** 获取当前 PDF URI */
    public Uri getPdfUri() { return currentPdfUri; }

    /** 获取当前 PDF 显示名称 */
    public String getPdfName() { return currentPdfName; }

    /** 获取总页数 */
    public int getPageCount() { return totalPages; }

    /** 释放资源（关闭PDF、清空缓存） */
    public void release() {
        // Also resets the title, the indicator and the spinner, so the view can open another
        // document afterwards.
        closePdf();
    }

    // ========== UI 构建 ==========
    private void buildUI(Context ctx) {
        // Builds a vertical column with the top bar and a content frame below it. The frame stacks
        // the canvas and a centred spinner. The error panel is added straight to this frame after
        // the column, so it covers the column when visible.
        setBackgroundColor(Theme.background);

        rootColumn = new LinearLayout(ctx);
        rootColumn.setOrientation(LinearLayout.VERTICAL);
        rootColumn.setLayoutParams(new LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(rootColumn);

        rootColumn.addView(createTopBar(ctx));

        contentFrame = new FrameLayout(ctx);
        // Height 0 with weight 1 gives the frame all space below the top bar.
        contentFrame.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        contentFrame.setBackgroundColor(Theme.background);

        pdfCanvasView = new PdfCanvasView(ctx);
        pdfCanvasView.setLayoutParams(new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        contentFrame.addView(pdfCanvasView);

        loadingView = new CircularProgressIndicator(ctx);
        loadingView.setIndeterminate(true);
        loadingView.setIndicatorColor(Theme.primary);
        loadingView.setTrackColor(Theme.surfaceVariant);
loadingView.setTrackThickness(dp(4));

        FrameLayout.LayoutParams lpLoading = new FrameLayout.LayoutParams(dp(48), dp(48));
        lpLoading.gravity = Gravity.CENTER;
        loadingView.setLayoutParams(lpLoading);
        loadingView.setVisibility(GONE);
        contentFrame.addView(loadingView);
rootColumn.addView(contentFrame);
// The error panel and rootColumn are shown one at a time: showErrorState hides the column, and
// hideErrorState hides the panel.
errorContainer = createErrorContainer(ctx);
errorContainer.setLayoutParams(new LayoutParams(
    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
errorContainer.setVisibility(GONE);
addView(errorContainer);
}

    // ========== 缓存辅助 ==========
    private boolean isValid(Bitmap b) { return b != null && !b.isRecycled(); }

    /**
     * Full resolution wins over mid. null means the page draws as a white placeholder.
     */
    private Bitmap getBestBitmap(int page) {
        Bitmap full = fullCache.get(page);
        if (isValid(full)) return full;
        Bitmap mid = midCache.get(page);
        if (isValid(mid)) return mid;
        return null;
    }

    private boolean hasBitmap(LinkedHashMap<Integer, Bitmap> cache, int page) {
        return isValid(cache.get(page));
    }

    // ========== 渲染调度 ==========
    private void scheduleRender(int page, int layer) {
        // Skips the render when no pool is set, the page is outside 0..totalPages-1, the same page
        // and layer is already pending, or that layer already holds a valid bitmap.
        if (renderPool == null || page < 0 || page >= totalPages) return;
        String key = page + "_" + layer;
        if (pendingTasks.contains(key)) return;
        LinkedHashMap<Integer, Bitmap> cache = (layer == 1) ? midCache : fullCache;
        if (hasBitmap(cache, page)) return;

        pendingTasks.add(key);
        float baseW = pdfCanvasView.pageWidthPx;
        // Example: with pageWidthPx 1008, layer 1 targets about 806 px and layer 2 targets 2016
        // px.
        float targetW = baseW * (layer == 1 ? MID_SCALE : FULL_SCALE);
        final RenderPool pool = renderPool;
        renderPool.renderAsync(page, targetW, (bmp, error) -> {
            if (renderPool != pool) {
                if (bmp != null && !bmp.isRecycled()) bmp.recycle();
                return;
            }
            pendingTasks.remove(key);
            // The key has already been removed, so a failed page is tried again on the next
            // request that reaches it.
            if (bmp == null) return;
            LinkedHashMap<Integer, Bitmap> c = (layer == 1) ? midCache : fullCache;
            // A bitmap arriving for a page and layer that is already filled is recycled rather
            // than replacing the cached one.
            if (hasBitmap(c, page)) { bmp.recycle(); return; }
            c.put(page, bmp);
            if (pdfCanvasView != null) pdfCanvasView.invalidate();
        });
    }

    /**
     * Progressive loading: a visible page first gets a mid bitmap, and a later request pass, once
     * the mid bitmap is present, asks for the full one. Pages that already have a full bitmap are
     * left alone.
     */
    private void scheduleVisiblePage(int page) {
        if (hasBitmap(fullCache, page)) return;
        if (hasBitmap(midCache, page)) {
            scheduleRender(page, 2);
            return;
        }
        scheduleRender(page, 1);
    }

    /**
     * Recycles every cached bitmap before clearing. Pending keys are dropped too, so renders for a
     * new document are not blocked by stale keys.
     */
    private void clearCache() {
        for (Bitmap b : fullCache.values()) if (b != null && !b.isRecycled()) b.recycle();
        for (Bitmap b : midCache.values()) if (b != null && !b.isRecycled()) b.recycle();
        fullCache.clear();
        midCache.clear();
        pendingTasks.clear();
    }

   /**
    * Back button, a one-line title that takes the spare width and ends in an ellipsis, and the
    * page indicator.
    */
   private LinearLayout createTopBar(Context ctx) {
    LinearLayout bar = new LinearLayout(ctx);
    bar.setOrientation(LinearLayout.HORIZONTAL);
    bar.setGravity(Gravity.CENTER_VERTICAL);
bar.setBackgroundColor(Theme.background); 
    bar.setPadding(dp(8), dp(8), dp(8), dp(8));
    bar.setLayoutParams(new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

    MaterialCardView btnBack = createRoundIconButton("arrow_back", Theme.onSurface, Theme.surfaceContainerHigh);
btnBack.setOnClickListener(v -> {
    if (onBackListener != null) {
        onBackListener.onBack();
    } else {
        if (getContext() instanceof Activity) {
            ((Activity)getContext()).finish();
        }
    }
});
    bar.addView(btnBack);

    topTitle = new TextView(ctx);
    topTitle.setText(pageTitle);
    topTitle.setTextSize(FONT_H3);
    topTitle.setTextColor(Theme.onBackground);
    topTitle.setTypeface(Typeface.DEFAULT_BOLD);
    topTitle.setMaxLines(1);
    topTitle.setEllipsize(TextUtils.TruncateAt.END);
    LinearLayout.LayoutParams lpTitle = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
    lpTitle.leftMargin = dp(8); lpTitle.rightMargin = dp(8);
    topTitle.setLayoutParams(lpTitle);
    bar.addView(topTitle);

    // Shows 0 / 0 until a document's pages are drawn.
    pageIndicator = new TextView(ctx);
    pageIndicator.setText("0 / 0");
    pageIndicator.setTextSize(FONT_H4);
    pageIndicator.setTextColor(Theme.onSurfaceVariant);
    pageIndicator.setTypeface(Typeface.DEFAULT_BOLD);
    pageIndicator.setGravity(Gravity.CENTER);
    LinearLayout.LayoutParams lpInd = new LinearLayout.LayoutParams(
        LayoutParams.WRAP_CONTENT, dp(32));
    lpInd.rightMargin = dp(4);
    pageIndicator.setLayoutParams(lpInd);
    bar.addView(pageIndicator);

    return bar;
}
    // ========== 错误状态 ==========
private void showErrorState(String msg) {
    // The whole column is hidden, top bar and back button included.
    if (rootColumn != null) rootColumn.setVisibility(GONE);
    if (errorContainer != null) {
        errorContainer.setVisibility(VISIBLE);
        if (errorDescView != null) errorDescView.setText(msg);
    }
}

private void hideErrorState() {
    if (rootColumn != null) rootColumn.setVisibility(VISIBLE);
    if (errorContainer != null) errorContainer.setVisibility(GONE);
}

private LinearLayout createErrorContainer(Context ctx) {
    LinearLayout container = new LinearLayout(ctx);
    container.setOrientation(LinearLayout.VERTICAL);
    container.setGravity(Gravity.CENTER);
    container.setBackgroundColor(Theme.background);
    // Being clickable, the panel consumes taps so they do not pass to whatever lies beneath it.
    container.setClickable(true);
    container.setFocusable(true);

    LinearLayout iconRow = new LinearLayout(ctx);
    iconRow.setGravity(Gravity.CENTER);
    iconRow.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
    ));
    iconRow.addView(iconView(ctx, "error", Theme.error, 64));
    container.addView(iconRow);

    TextView errorTitle = new TextView(ctx);
    errorTitle.setText("打开文件失败");
    errorTitle.setTextSize(FONT_H2);
    errorTitle.setTextColor(Theme.onSurface);
    errorTitle.setTypeface(Typeface.DEFAULT_BOLD);
    errorTitle.setGravity(Gravity.CENTER);
    errorTitle.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
    ));
    errorTitle.setPadding(0, dp(20), 0, 0);
    container.addView(errorTitle);

    errorDescView = new TextView(ctx);
    errorDescView.setText("请稍后重试");
    errorDescView.setTextSize(FONT_H4);
    errorDescView.setTextColor(Theme.onSurfaceVariant);
    errorDescView.setGravity(Gravity.CENTER);
    errorDescView.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
    ));
    errorDescView.setPadding(dp(32), dp(8), dp(32), 0);
    container.addView(errorDescView);

    return container;
}

/**
 * Matches keywords in the lowercased message, in order, and the first match wins. The not-found
 * check also looks for the exact message thrown by openPdf for a missing file. Example: "open
 * failed: EACCES (Permission denied)" gives the access message. A null or empty message gives the
 * generic retry text.
 */
private String friendlyError(String err) {
    if (err == null || err.isEmpty()) return "请稍后重试";
    String e = err.toLowerCase();
    if (e.contains("permission") || e.contains("denial") || e.contains("eacces") || e.contains("security"))
        return "无法访问该文件，请重新导入";
    if (e.contains("no such file") || e.contains("not found") || e.contains("enoent") || err.contains("文件不存在"))
        return "文件不存在或已被移动";
    if (e.contains("format") || e.contains("parse") || e.contains("invalid") || e.contains("corrupt"))
        return "文件格式不正确或已损坏";
    if (e.contains("password") || e.contains("encrypt"))
        return "文件已加密，无法打开";
    return "请稍后重试";
}

    /**
     * Closes the current document, then opens the new one on a background thread, so descriptor
     * work stays off the main thread. The spinner shows and the title changes to the display name
     * at once.
     */
    private void openPdf(Uri uri, String display) {
        closePdf();
        if (uri == null) {
            showErrorState("无效的文件路径");
            return;
        }
        currentPdfUri = uri;
        currentPdfName = TextUtils.isEmpty(display) ? "PDF 文件" : display;
        hideErrorState();
        showLoading(true);

        if (topTitle != null) topTitle.setText(currentPdfName);
        final int generation = openGeneration;

        new Thread(() -> {
            ParcelFileDescriptor fd = null;
            RenderPool pool = null;
            int pages = 0;
            // Fallback page size, used when page 0's size cannot be read.
            float sampleW = 595f, sampleH = 842f;
            String errorMsg = null;
            try {
                // Only content and file schemes are accepted. Any other scheme fails with an
                // error.
                if ("content".equals(uri.getScheme())) {
                    fd = getContext().getContentResolver().openFileDescriptor(uri, "r");
                } else if ("file".equals(uri.getScheme())) {
                    File file = new File(uri.getPath());
                    if (!file.exists()) throw new Exception("文件不存在");
                    fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                } else throw new Exception("不支持的 URI");
                if (fd == null) throw new Exception("无法打开文件");
                pool = RenderPool.create(fd);
                pages = pool.getTotalPages();
                if (pages <= 0) throw new Exception("PDF 无有效页");
                float[] meta = pool.readMetaSize(0);
                if (meta != null) { sampleW = meta[0]; sampleH = meta[1]; }
            } catch (Throwable e) {
                errorMsg = e.getMessage();
                // On failure the partially built pool and the base descriptor are both closed
                // here. release does not close the base descriptor.
                if (pool != null) { pool.release(); pool = null; }
                if (fd != null) { try { fd.close(); } catch (Exception ignored) {} }
                fd = null;
            }

            final String fErr = errorMsg;
            final RenderPool fPool = pool;
            final int fPages = pages;
            final ParcelFileDescriptor fFd = fd;
            final float fSampleW = sampleW;
            final float fSampleH = sampleH;

            // Results are applied on the main thread. The error branch repeats the cleanup, which
            // covers a pool or descriptor that survived.
            mainHandler.post(() -> {
                if (generation != openGeneration) {
                    if (fPool != null) fPool.release();
                    if (fFd != null) { try { fFd.close(); } catch (Exception ignored) {} }
                    return;
                }
                if (fErr != null || fPool == null || fPages <= 0) {
                    showLoading(false);
                    showErrorState(friendlyError(fErr));
                    if (fPool != null) fPool.release();
                    if (fFd != null) { try { fFd.close(); } catch (Exception ignored) {} }
                    return;
                }

                // From here on the base descriptor belongs to this view and is closed in closePdf.
                pdfBaseFd = fFd;
                renderPool = fPool;
                totalPages = fPages;
                // Pages span the screen width minus 24dp, so at scale 1 the clamp centres them
                // with about 12dp on each side. Example: 1080 px at density 3 gives 1008.
                int pageW = getResources().getDisplayMetrics().widthPixels - dp(24);
pdfCanvasView.setupPages(fPages, fSampleW, fSampleH, pageW);
                showLoading(false);
// 视图布局后请求可见页渲染
pdfCanvasView.post(() -> pdfCanvasView.requestVisiblePages());
                // Starts only after the layout exists, since updatePageSizes needs page arrays of
                // the right length.
                startReadingAllPageSizes(fPool, fPages);
            });
        }).start();
    }

    /**
     * Reads every page's size on its own thread and posts batches of 20, plus a final partial
     * batch. Example: 45 pages give batches of 20, 20 and 5. Unreadable pages are sent as 0x0,
     * which updatePageSizes skips.
     */
    private void startReadingAllPageSizes(RenderPool pool, int totalPages) {
        new Thread(() -> {
            List<int[]> batch = new ArrayList<>(SIZE_BATCH);
            for (int i = 0; i < totalPages; i++) {
                // Stops as soon as this pool is no longer the current one, after a close or a new
                // open.
                if (renderPool != pool) return;
                float[] size = pool.readMetaSize(i);
                int w = size != null ? (int) size[0] : 0;
                int h = size != null ? (int) size[1] : 0;
                batch.add(new int[]{i, w, h});
                if (batch.size() >= SIZE_BATCH || i == totalPages - 1) {
                    final List<int[]> toApply = new ArrayList<>(batch);
                    batch.clear();
                    mainHandler.post(() -> {
                        // Checked again on the main thread, since the document may have changed
                        // after the batch was posted.
                        if (renderPool != pool) return;
                        if (pdfCanvasView != null) pdfCanvasView.updatePageSizes(toApply);
                    });
                }
            }
        }).start();
    }

    private void showLoading(boolean show) {
        if (loadingView != null) loadingView.setVisibility(show ? VISIBLE : GONE);
        // The canvas is dimmed while loading, not hidden.
        if (pdfCanvasView != null) pdfCanvasView.setAlpha(show ? 0.4f : 1f);
    }

    /**
     * Resets the view layout first, then frees bitmaps and pending keys, then the pool and the
     * base descriptor, and last the top-bar texts and the spinner.
     */
    private void closePdf() {
        if (pdfCanvasView != null) pdfCanvasView.releaseBitmaps();
        clearCache();
        RenderPool pool = renderPool;
        // Clearing the field before release makes the size thread and its queued batches drop out
        // for this pool.
        renderPool = null;
        if (pool != null) pool.release();
        ParcelFileDescriptor fd = pdfBaseFd;
        pdfBaseFd = null;
        if (fd != null) { try { fd.close(); } catch (Exception ignored) {} }
        totalPages = 0;
        openGeneration++;
        if (topTitle != null) topTitle.setText(pageTitle);
        if (pageIndicator != null) pageIndicator.setText("0 / 0");
        showLoading(false);
    }

    /**
     * Rounds to the nearest pixel. Example: 4dp at density 2.625 is 10.5, which becomes 11.
     */
    private int dp(float dp) { return (int) (dp * density + 0.5f); }

    private MaterialCardView createRoundIconButton(String iconName, int iconColor, int bgColor) {
        Context ctx = getContext();
        MaterialCardView card = new MaterialCardView(ctx);
        card.setCardBackgroundColor(bgColor);
        // A radius of 20dp on a 40dp card makes the button a circle.
        card.setRadius(dp(20));
        card.setCardElevation(0);
        card.setStrokeWidth(0);
        card.setClickable(true);
        card.setFocusable(true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            dp(TOP_BTN_SIZE_DP), dp(TOP_BTN_SIZE_DP));
        lp.leftMargin = dp(4); lp.rightMargin = dp(4);
        card.setLayoutParams(lp);
        ImageView iv = new ImageView(ctx);
        iv.setScaleType(ImageView.ScaleType.CENTER);
iv.setImageDrawable(Icons.getDrawable(ctx, iconName, iconColor));
FrameLayout.LayoutParams ivLp = new FrameLayout.LayoutParams(dp(ICON_SIZE_DP), dp(ICON_SIZE_DP));
ivLp.gravity = Gravity.CENTER;
iv.setLayoutParams(ivLp);
card.addView(iv);
return card;
}

    /**
     * The icon is centred inside a square sizeDp on each side, without cropping.
     */
    private ImageView iconView(Context ctx, String name, int color, int sizeDp) {
        ImageView iv = new ImageView(ctx);
        iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
iv.setImageDrawable(Icons.getDrawable(ctx, name, color));
LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp));
iv.setLayoutParams(lp);
return iv;
}
}
