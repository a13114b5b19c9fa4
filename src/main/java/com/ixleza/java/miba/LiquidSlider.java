package com.ixleza.java.miba;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;

/**
 * A track filled up to the value (0..1) with a glass thumb there; touching or dragging along the
 * track moves the thumb to the finger.
 */
public class LiquidSlider extends LiquidGlassView {
    private static final int FILL_COLOR = 0xFF0A84FF;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private float value;
    private ValueAnimator animator;
    private boolean dragging;

    public LiquidSlider(Context context) {
        super(context);
    }

    public void setValue(float v, boolean animate) {
        float target = Math.max(0f, Math.min(1f, v));
        if (animator != null) animator.cancel();
        if (!animate) {
            value = target;
            invalidate();
            return;
        }
        animator = ValueAnimator.ofFloat(value, target);
        animator.setDuration(200);
        animator.addUpdateListener(a -> {
            value = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    public float getValue() {
        return value;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(Math.round(dp(200f)), widthMeasureSpec),
                resolveSize(Math.round(dp(28f)), heightMeasureSpec));
    }

    private float thumbWidth() {
        return dp(dragging ? 44f : 36f);
    }

    private float trackLeft() {
        return thumbWidth() / 2f;
    }

    private float trackWidth() {
        return Math.max(1f, getWidth() - thumbWidth());
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!isEnabled()) return false;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                highlight = 1f;
                getParent().requestDisallowInterceptTouchEvent(true);
                setValue((e.getX() - trackLeft()) / trackWidth(), false);
                return true;
            case MotionEvent.ACTION_MOVE:
                setValue((e.getX() - trackLeft()) / trackWidth(), false);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                highlight = 0f;
                invalidate();
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void onDrawBehindGlass(Canvas canvas) {
        float cy = getHeight() / 2f, h = dp(6f);
        rect.set(trackLeft(), cy - h / 2f, trackLeft() + trackWidth(), cy + h / 2f);
        paint.setColor(isDark() ? 0x52787880 : 0x29787880);
        canvas.drawRoundRect(rect, h / 2f, h / 2f, paint);
        rect.right = trackLeft() + trackWidth() * value;
        paint.setColor(FILL_COLOR);
        canvas.drawRoundRect(rect, h / 2f, h / 2f, paint);
    }

    @Override
    protected void getGlassRect(RectF out) {
        float cx = trackLeft() + trackWidth() * value, w = thumbWidth(), h = Math.min(getHeight(), dp(24f));
        out.set(cx - w / 2f, (getHeight() - h) / 2f, cx + w / 2f, (getHeight() + h) / 2f);
    }

    /** At rest the thumb is white; held, it turns to glass. */
    @Override
    protected void onDrawOverGlass(Canvas canvas) {
        if (dragging) return;
        getGlassRect(rect);
        paint.setColor(0xF2FFFFFF);
        canvas.drawRoundRect(rect, rect.height() / 2f, rect.height() / 2f, paint);
    }
}
