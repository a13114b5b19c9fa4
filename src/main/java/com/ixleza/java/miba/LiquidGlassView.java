package com.ixleza.java.miba;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;

/**
 * The base of the glass widgets. Its glass shape (the whole view unless a subclass places it)
 * shows the backdrop softened (drawn small and scaled back up), under a translucent tint and a
 * light rim. The backdrop comes from an ancestor LiquidGlassBackdropLayout, else it is what lies
 * behind the view in its parent.
 */
public class LiquidGlassView extends View {
    /** Above 0 while a backdrop is being drawn: glass views then draw nothing, so none shows in another. */
    static int capturing = 0;

    private static final int SOFTEN = 6;

    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final Paint tintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path glassPath = new Path();
    private final RectF glassRect = new RectF();
    private final int[] lastLocation = new int[2];
    private final int[] location = new int[2];
    private Bitmap small;
    private Backdrop backdrop;
    /** Corner radius in px; below 0 the shape is a capsule (radius half the shorter side). */
    private float cornerRadius = -1f;
    /** Extra light over the glass, 0..1 (the press effect). */
    protected float highlight = 0f;

    private final ViewTreeObserver.OnScrollChangedListener onScroll = () -> {
        if (backdrop().isCoordinatesDependent()) invalidate();
    };
    private final ViewTreeObserver.OnPreDrawListener onPreDraw = () -> {
        if (backdrop().isCoordinatesDependent()) {
            getLocationInWindow(location);
            if (location[0] != lastLocation[0] || location[1] != lastLocation[1]) {
                lastLocation[0] = location[0];
                lastLocation[1] = location[1];
                invalidate();
            }
        }
        return true;
    };

    /** Behind the view in its parent: the parent's background and the children drawn before it. */
    private static final Backdrop PARENT = new Backdrop() {
        @Override
        public void drawBackdrop(Canvas canvas, LiquidGlassView view) {
            ViewParent p = view.getParent();
            if (!(p instanceof ViewGroup)) return;
            ViewGroup parent = (ViewGroup) p;
            canvas.save();
            canvas.translate(-view.getX(), -view.getY());
            if (parent.getBackground() != null) parent.getBackground().draw(canvas);
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                if (child == view) break;
                if (child.getVisibility() == VISIBLE) drawChildAt(canvas, child, child.getX(), child.getY());
            }
            canvas.restore();
        }

        @Override
        public boolean isCoordinatesDependent() {
            return true;
        }
    };

    public LiquidGlassView(Context context) {
        super(context);
        tintPaint.setStyle(Paint.Style.FILL);
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setStrokeWidth(dp(1f));
    }

    /** Draws a view with its top left corner at x, y, scrolled as its parent would show it. */
    static void drawChildAt(Canvas canvas, View child, float x, float y) {
        canvas.save();
        canvas.translate(x - child.getScrollX(), y - child.getScrollY());
        child.draw(canvas);
        canvas.restore();
    }

    public void setCornerRadius(float px) {
        cornerRadius = px;
        invalidate();
    }

    /** The backdrop in use: an ancestor LiquidGlassBackdropLayout's, else the parent's content. */
    protected Backdrop backdrop() {
        if (backdrop != null) return backdrop;
        for (ViewParent p = getParent(); p != null; p = p.getParent()) {
            if (p instanceof LiquidGlassBackdropLayout) return ((LiquidGlassBackdropLayout) p).getBackdrop();
        }
        return PARENT;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        backdrop = null;
        backdrop = backdrop();
        getViewTreeObserver().addOnScrollChangedListener(onScroll);
        getViewTreeObserver().addOnPreDrawListener(onPreDraw);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnScrollChangedListener(onScroll);
        getViewTreeObserver().removeOnPreDrawListener(onPreDraw);
        backdrop = null;
        super.onDetachedFromWindow();
    }

    protected boolean isDark() {
        return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    /** Text and icon colour that reads on the glass. */
    protected int contentColor() {
        return isDark() ? 0xFFE6E1E5 : 0xFF1C1B1F;
    }

    protected float dp(float v) {
        return v * getResources().getDisplayMetrics().density;
    }

    /** Where the glass lies; the whole view unless a subclass moves it. */
    protected void getGlassRect(RectF out) {
        out.set(0, 0, getWidth(), getHeight());
    }

    protected void onDrawBehindGlass(Canvas canvas) {
    }

    protected void onDrawOverGlass(Canvas canvas) {
    }

    @Override
    public void draw(Canvas canvas) {
        if (capturing > 0) return;
        super.draw(canvas);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        onDrawBehindGlass(canvas);
        getGlassRect(glassRect);
        if (glassRect.width() > 0 && glassRect.height() > 0) drawGlass(canvas, glassRect);
        onDrawOverGlass(canvas);
    }

    /** Draws a glass shape over rect: softened backdrop, tint, press light and rim. */
    protected void drawGlass(Canvas canvas, RectF rect) {
        float r = cornerRadius < 0 ? Math.min(rect.width(), rect.height()) / 2f : cornerRadius;
        glassPath.reset();
        glassPath.addRoundRect(rect, r, r, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(glassPath);
        int sw = Math.max(1, getWidth() / SOFTEN), sh = Math.max(1, getHeight() / SOFTEN);
        if (small == null || small.getWidth() != sw || small.getHeight() != sh) {
            small = Bitmap.createBitmap(sw, sh, Bitmap.Config.ARGB_8888);
        }
        small.eraseColor(0);
        Canvas sc = new Canvas(small);
        sc.scale(sw / (float) getWidth(), sh / (float) getHeight());
        capturing++;
        try {
            backdrop().drawBackdrop(sc, this);
        } finally {
            capturing--;
        }
        canvas.save();
        canvas.scale(getWidth() / (float) sw, getHeight() / (float) sh);
        canvas.drawBitmap(small, 0, 0, bitmapPaint);
        canvas.restore();
        boolean dark = isDark();
        tintPaint.setColor(dark ? 0x66202024 : 0x66FFFFFF);
        canvas.drawPath(glassPath, tintPaint);
        if (highlight > 0) {
            tintPaint.setColor(((int) (highlight * 0x55) << 24) | 0xFFFFFF);
            canvas.drawPath(glassPath, tintPaint);
        }
        canvas.restore();
        rimPaint.setColor(dark ? 0x59FFFFFF : 0xB3FFFFFF);
        float inset = rimPaint.getStrokeWidth() / 2f;
        RectF rim = new RectF(rect.left + inset, rect.top + inset, rect.right - inset, rect.bottom - inset);
        canvas.drawRoundRect(rim, Math.max(0, r - inset), Math.max(0, r - inset), rimPaint);
    }
}
