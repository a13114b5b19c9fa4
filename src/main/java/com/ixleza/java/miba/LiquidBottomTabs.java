package com.ixleza.java.miba;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.List;

/**
 * A glass bar of tabs, each an icon over a label, with a lighter indicator under the selected
 * one. A tap slides the indicator to the tapped tab; a drag carries it along, eased with
 * ProgressConverter past the first and last tab, and it settles on the nearest tab when let go.
 */
public class LiquidBottomTabs extends LiquidGlassView {
    private static final int ACCENT = 0xFF0A84FF;

    /** One tab: its icon and label. */
    public final class Tab {
        final Drawable icon;
        final String label;
        int iconSizeDp = 24;

        Tab(Drawable icon, String label) {
            this.icon = icon != null ? icon.mutate() : null;
            this.label = label;
        }

        public Tab setIconSizeDp(int dp) {
            iconSizeDp = dp;
            invalidate();
            return this;
        }
    }

    private final List<Tab> tabs = new ArrayList<>();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final int touchSlop;
    private int selected = 0;
    /** Indicator place in tabs: 0 under the first, 1 under the second, ... */
    private float indicator = 0f;
    private ValueAnimator animator;
    private float downX, downIndicator;
    private boolean dragging;

    public LiquidBottomTabs(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(dp(11f));
        setClickable(true);
    }

    public Tab addTabResource(int drawableRes, String label) {
        Tab tab = new Tab(getContext().getDrawable(drawableRes), label);
        tabs.add(tab);
        invalidate();
        return tab;
    }

    public int getSelectedIndex() {
        return selected;
    }

    /** Where the indicator is now, in tabs. */
    public float getIndicatorPosition() {
        return indicator;
    }

    public void setSelectedIndex(int index, boolean animate) {
        if (tabs.isEmpty()) return;
        selected = Math.max(0, Math.min(tabs.size() - 1, index));
        if (animator != null) animator.cancel();
        if (!animate) {
            indicator = selected;
            invalidate();
            return;
        }
        animator = ValueAnimator.ofFloat(indicator, selected);
        animator.setDuration(250);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(a -> {
            indicator = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    private float tabWidth() {
        return tabs.isEmpty() ? getWidth() : (getWidth() - dp(8f)) / (float) tabs.size();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (tabs.isEmpty() || !isEnabled()) return false;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = e.getX();
                downIndicator = indicator;
                dragging = false;
                highlight = 0.5f;
                getParent().requestDisallowInterceptTouchEvent(true);
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(e.getX() - downX) > touchSlop) dragging = true;
                if (dragging) {
                    if (animator != null) animator.cancel();
                    float last = tabs.size() - 1;
                    float raw = downIndicator + (e.getX() - downX) / tabWidth();
                    // Past the ends the indicator only gives way a little, less the further it is pulled.
                    if (raw < 0) raw = ProgressConverter.DEFAULT.convert(raw) * 0.5f;
                    else if (raw > last) raw = last + ProgressConverter.DEFAULT.convert(raw - last) * 0.5f;
                    indicator = raw;
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                highlight = 0f;
                if (dragging) {
                    setSelectedIndex(Math.round(indicator), true);
                } else {
                    setSelectedIndex((int) ((e.getX() - dp(4f)) / tabWidth()), true);
                    performClick();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                highlight = 0f;
                setSelectedIndex(selected, true);
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    protected void onDrawOverGlass(Canvas canvas) {
        if (tabs.isEmpty()) return;
        float tw = tabWidth(), inset = dp(4f);
        // The indicator: a lighter capsule under the selected tab.
        rect.set(inset + indicator * tw, inset, inset + (indicator + 1) * tw, getHeight() - inset);
        float r = rect.height() / 2f;
        indicatorPaint.setStyle(Paint.Style.FILL);
        indicatorPaint.setColor(isDark() ? 0x33FFFFFF : 0x1A000000);
        canvas.drawRoundRect(rect, r, r, indicatorPaint);
        indicatorPaint.setStyle(Paint.Style.STROKE);
        indicatorPaint.setStrokeWidth(dp(1f));
        indicatorPaint.setColor(0x80FFFFFF);
        canvas.drawRoundRect(rect, r, r, indicatorPaint);

        Paint.FontMetrics fm = textPaint.getFontMetrics();
        for (int i = 0; i < tabs.size(); i++) {
            Tab t = tabs.get(i);
            float cx = inset + (i + 0.5f) * tw;
            float icon = dp(t.iconSizeDp);
            float labelH = fm.descent - fm.ascent;
            float top = (getHeight() - icon - dp(2f) - labelH) / 2f;
            if (t.icon != null) {
                t.icon.setBounds(Math.round(cx - icon / 2f), Math.round(top), Math.round(cx + icon / 2f), Math.round(top + icon));
                t.icon.setAlpha(i == selected ? 255 : 170);
                t.icon.draw(canvas);
            }
            textPaint.setColor(i == selected ? ACCENT : contentColor());
            canvas.drawText(t.label, cx, top + icon + dp(2f) - fm.ascent, textPaint);
        }
    }
}
