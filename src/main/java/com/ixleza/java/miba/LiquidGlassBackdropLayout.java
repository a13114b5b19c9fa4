package com.ixleza.java.miba;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * A FrameLayout that records what it draws beneath its glass views (its background and every
 * child that is not glass) and hands glass views that recording as their backdrop.
 */
public class LiquidGlassBackdropLayout extends FrameLayout {
    private final Picture recording = new Picture();
    private final Backdrop backdrop = new RootBackdrop(this);
    private final ViewTreeObserver.OnScrollChangedListener onScroll = this::invalidate;

    public LiquidGlassBackdropLayout(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public Backdrop getBackdrop() {
        return backdrop;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Scrolled content changes the recording.
        getViewTreeObserver().addOnScrollChangedListener(onScroll);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnScrollChangedListener(onScroll);
        super.onDetachedFromWindow();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        Canvas rc = recording.beginRecording(Math.max(1, getWidth()), Math.max(1, getHeight()));
        LiquidGlassView.capturing++;
        try {
            if (getBackground() != null) getBackground().draw(rc);
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.getVisibility() != VISIBLE || child instanceof LiquidGlassView) continue;
                LiquidGlassView.drawChildAt(rc, child, child.getX(), child.getY());
            }
        } finally {
            LiquidGlassView.capturing--;
            recording.endRecording();
        }
        super.dispatchDraw(canvas);
    }

    /** Draws the recording moved so that the glass view's top left corner is at 0,0. */
    void drawRecordedBackdrop(Canvas canvas, LiquidGlassView view) {
        float x = 0, y = 0;
        View v = view;
        while (v != null && v != this) {
            x += v.getX();
            y += v.getY();
            ViewParent p = v.getParent();
            v = p instanceof View ? (View) p : null;
            if (v != null) {
                x -= v.getScrollX();
                y -= v.getScrollY();
            }
        }
        if (v == null) return;
        canvas.save();
        canvas.translate(-x, -y);
        canvas.drawPicture(recording);
        canvas.restore();
    }
}
