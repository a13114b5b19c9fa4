/*
 * A horizontal ruler the user drags to pick a whole number between a minimum and a maximum, read
 * under a fixed center line. A drag moves a pixel offset, which is clamped to the range and
 * divided by a per-unit width of 1.5dp to give the value. onDraw places the ticks from that same
 * offset, so offset and value must change together. The listener gets a start call on touch down,
 * a changed call on each move, and a finished call on release; setValue and reset also send a
 * changed call.
 */
package com.ralroza.u56feu5e93.u8c03u6574;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import com.ralroza.Theme;

public class AdjustSliderView extends View {
    public interface OnAdjustChangedListener {
        void onAdjustStart();
        void onAdjustChanged(int value);
        void onAdjustFinished(int value);
    }

    private OnAdjustChangedListener listener;
    private Paint linePaint;
    private Paint indicatorPaint;
    private Paint fadePaint;
    /**
     * Pixels the ruler is shifted; a positive offset moves ticks left, so positive values come
     * under the center line.
     */
    private float offset = 0;
    private float density;
    /**
     * X of the previous touch event, so each move applies only the distance since then.
     */
    private float lastX = 0;
    private int value = 0;
    private int minValue = -100;
    private int maxValue = 100;
    private static final float UNIT_WIDTH_DP = 1.5f;
    private int lastHapticValue = 0;

    public AdjustSliderView(Context context) {
        super(context);
        this.density = context.getResources().getDisplayMetrics().density;
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    public void setOnAdjustChangedListener(OnAdjustChangedListener lis) {
        this.listener = lis;
    }

    /**
     * Changing the range always puts the value back to 0 and reports 0, even if 0 lies outside the
     * new range.
     */
    public void setRange(int min, int max) {
        this.minValue = min;
        this.maxValue = max;
        reset();
    }

    public void setValue(int val) {
        this.value = val;
        // For example, with density 2 the unit is 3px, so a value of 10 gives an offset of 30px.
        this.offset = val * (UNIT_WIDTH_DP * density);
        if (listener != null) listener.onAdjustChanged(val);
        invalidate();
    }

    public void reset() {
        offset = 0;
        value = 0;
        lastHapticValue = 0;
        if (listener != null) listener.onAdjustChanged(0);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        if (w == 0) return;

        float centerX = w / 2f;
        float pixelUnit = UNIT_WIDTH_DP * density;
        // Ticks are drawn every 5 units counted from minValue, so the default range of -100 to 100
        // gives 41 ticks.
        for (int i = minValue; i <= maxValue; i += 5) {
            // With w=300, a unit of 3 and an offset of 30, tick 10 lands at 150+30-30=150, the
            // center.
            float x = centerX + (i * pixelUnit) - offset;
            if (x < 0 || x > w) continue;

            boolean isMajor = (i == 0 || Math.abs(i) == 50 || Math.abs(i) == 100);
            boolean inAdjustRange = false;

            // Only ticks between 0 and the value, on the value's side, are highlighted; a value of
            // 0 highlights none.
            if (value > 0.1f) {
                inAdjustRange = (i > 0 && i <= value);
            } else if (value < -0.1f) {
                inAdjustRange = (i < 0 && i >= value);
            }

            // 统一调整轨道范围内的线段长度
            float lineLen = (inAdjustRange || isMajor) ? h * 0.5f : h * 0.2f;
            float top = (h - lineLen) / 2f;
            float bottom = top + lineLen;

            if (inAdjustRange) {
                linePaint.setStrokeCap(Paint.Cap.ROUND);
                linePaint.setColor(Theme.primary);
                linePaint.setStrokeWidth(density * 3f);
            } else {
                linePaint.setStrokeCap(Paint.Cap.BUTT);
                linePaint.setColor(isMajor ? Theme.onSurface : Theme.outlineVariant);
                linePaint.setStrokeWidth(isMajor ? density * 1.5f : density * 1f);
            }
            canvas.drawLine(x, top, x, bottom, linePaint);
        }

        // The fades are drawn after the ticks so the edge ticks blend into the
        // surfaceContainerHigh color.
        int bgCol = Theme.surfaceContainerHigh;
        float fadeWidth = 40 * density;

        // Clearing only the alpha byte keeps the color, so each gradient fades without a color
        // shift.
        int transparentCol = bgCol & 0x00FFFFFF;
        fadePaint.setShader(new LinearGradient(0, 0, fadeWidth, 0, bgCol, transparentCol, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, fadeWidth, h, fadePaint);
        fadePaint.setShader(new LinearGradient(w - fadeWidth, 0, w, 0, transparentCol, bgCol, Shader.TileMode.CLAMP));
        canvas.drawRect(w - fadeWidth, 0, w, h, fadePaint);

        // The indicator is drawn last so it sits above the ticks and fades.
        indicatorPaint.setColor(Theme.primary);
        indicatorPaint.setStrokeWidth(density * 2f);
        canvas.drawLine(centerX, 0, centerX, h, indicatorPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        float currentX = e.getX();
        switch (e.getAction()) {
            // Returning true here claims the gesture, so the move and up events reach this view.
            case MotionEvent.ACTION_DOWN:
                lastX = currentX;
                if (listener != null) listener.onAdjustStart();
                return true;

            case MotionEvent.ACTION_MOVE:
                // Dragging right lowers the offset, so the value falls while the ruler follows the
                // finger.
                float dx = currentX - lastX;
                offset -= dx;
                lastX = currentX;
                float pixelUnit = UNIT_WIDTH_DP * density;
                float maxOffset = maxValue * pixelUnit;
                float minOffset = minValue * pixelUnit;
                if (offset > maxOffset) offset = maxOffset;
                if (offset < minOffset) offset = minOffset;
                // Rounds to the nearest unit, for example 31px / 3 = 10.33 gives 10.
                value = Math.round(offset / pixelUnit);
                int currentHapticVal = Math.round(value);
                // One tick per move event that changes the value, even if a fast swipe skips
                // several values.
                if (currentHapticVal != lastHapticValue) {
                    performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
                    lastHapticValue = currentHapticVal;
                }
                if (listener != null) listener.onAdjustChanged(value);
                invalidate();
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A cancel ends the drag like a release and reports the current value.
                if (listener != null) listener.onAdjustFinished(value);
                return true;
        }
        return super.onTouchEvent(e);
    }
}
