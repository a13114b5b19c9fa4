/*
 * Draws a gauge: a grey 270-degree track opening at the bottom, eleven ticks, an accent arc for
 * progress, and the value as centred text with a unit line below. setValue clamps to the range and
 * starts a per-frame runnable that eases the drawn value towards the target. setValueImmediate
 * jumps straight to the value. Every other setter calls invalidate so onDraw picks up the new
 * state.
 */
package com.ralroza.u7f51u7edcu6d4bu901f;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.ralroza.Theme;

import java.util.Locale;

public class GaugeView extends View {
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint valPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float minValue = 0f;
    private float maxValue = 500f;
    private float value = 0f;
    /**
     * targetValue is where the easing heads; value is what onDraw shows and moves a step each
     * frame.
     */
    private float targetValue = 0f;
    private static final float START_ANGLE = 135f;
    private static final float SWEEP_ANGLE = 270f;
    private final float density;
    private String unit = "Mbps";
    private int decimals = 1;
    private int accentColor = Theme.primary;
    /**
     * Stops setValue from posting a second runnable chain while one is already running.
     */
    private boolean animating = false;
    /**
     * A negative value means the arc follows value; zero or more replaces the arc fraction,
     * clamped to 0..1 in onDraw, while the text still shows value.
     */
    private float progressOverride = -1f;
    public void setRange(float min, float max) {
        this.minValue = min;
        // A max that is not above min becomes min + 1, so the progress division in onDraw never
        // divides by zero; setRange(10, 10) gives 10..11.
        this.maxValue = max > min ? max : min + 1f;
        invalidate();
    }
    public void setUnit(String unit) {
        this.unit = unit == null ? "" : unit;
        invalidate();
    }
    public void setDecimals(int decimals) {
        // Limits decimals to 0..3, so 5 becomes 3 and -2 becomes 0.
        this.decimals = Math.max(0, Math.min(3, decimals));
        invalidate();
    }
    public void setAccentColor(int color) {
        this.accentColor = color;
        invalidate();
    }
    public GaugeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.density = context.getResources().getDisplayMetrics().density;
        arcPaint.setStyle(Paint.Style.STROKE);
        // Sizes are in dp and are turned into pixels through the screen density.
        arcPaint.setStrokeWidth(16 * density);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        tickPaint.setStyle(Paint.Style.STROKE);
        tickPaint.setStrokeWidth(2 * density);
        tickPaint.setColor(Theme.outlineVariant);
        valPaint.setTextSize(64 * density);
        valPaint.setTypeface(Typeface.DEFAULT_BOLD);
        valPaint.setColor(Theme.primary);
        valPaint.setTextAlign(Paint.Align.CENTER);
        unitPaint.setTextSize(16 * density);
        unitPaint.setColor(Theme.onSurfaceVariant);
        unitPaint.setTextAlign(Paint.Align.CENTER);
    }
    public GaugeView(Context context) {
        this(context, null);
    }
    public void setValue(float val) {
        if (val < minValue) val = minValue;
        if (val > maxValue) val = maxValue;
        this.targetValue = val;
        // If the runnable is already running, it reads the new targetValue on its next frame, so
        // no repost is needed.
        if (!animating) {
            animating = true;
            postOnAnimation(animateRunnable);
        }
    }
    public void setProgressOverride(float p) {
        this.progressOverride = p;
        invalidate();
    }
    public void setValueImmediate(float val) {
        if (val < minValue) val = minValue;
        if (val > maxValue) val = maxValue;
        this.targetValue = val;
        // Setting both values makes a running runnable see a zero diff, snap and stop.
        this.value = val;
        invalidate();
    }
    // Eases the displayed value towards the target by 20% per frame
    private final Runnable animateRunnable = new Runnable() {
        @Override
        public void run() {
            float diff = targetValue - value;
            float absDiff = Math.abs(diff);
            // Each frame removes 20% of the remaining gap, so the gap never reaches zero by
            // itself; the 0.1 threshold ends it. From 0 to 100 it takes 31 frames, since 100 ×
            // 0.8^31 ≈ 0.099.
            if (absDiff < 0.1f) {
                value = targetValue;
                animating = false;
                invalidate();
                return;
            }
            float step = diff * 0.2f;
            value += step;
            invalidate();
            postOnAnimation(this);
        }
    };
    public void setTargetSpeed(float targetSpeed) {
        setValue(targetSpeed);
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;
        float cx = w / 2f;
        // The centre sits 20dp below the middle of the view.
        float cy = h / 2f + 20 * density;
        // Radius is the smaller side divided by 2.5, so a 400×300 view gives 120.
        float radius = Math.min(w, h) / 2.5f;
        RectF rect = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
        arcPaint.setColor(Theme.surfaceVariant);
        canvas.drawArc(rect, START_ANGLE, SWEEP_ANGLE, false, arcPaint);
        // Ticks sit at each tenth of the sweep, starting 12dp inside the radius; i = 0, 5 and 10
        // reach 24dp in, the rest 16dp.
        for (int i = 0; i <= 10; i++) {
            // Angles run clockwise from the +x axis with y pointing down, so i = 5 gives 270
            // degrees, the top of the dial.
            float angle = START_ANGLE + (SWEEP_ANGLE * i / 10f);
            double rad = Math.toRadians(angle);
            float innerR = radius - 12 * density;
            float outerR = radius - (i % 5 == 0 ? 24 : 16) * density;
            float x1 = (float) (cx + innerR * Math.cos(rad));
            float y1 = (float) (cy + innerR * Math.sin(rad));
            float x2 = (float) (cx + outerR * Math.cos(rad));
            float y2 = (float) (cy + outerR * Math.sin(rad));
            canvas.drawLine(x1, y1, x2, y2, tickPaint);
        }
        // Example: range 0..500 and value 125 give 0.25, so the arc sweeps 67.5 degrees.
        float progress = (progressOverride >= 0) ? progressOverride :
                (value - minValue) / (maxValue - minValue);
        if (progress < 0) progress = 0;
        if (progress > 1) progress = 1;
        arcPaint.setColor(accentColor);
        canvas.drawArc(rect, START_ANGLE, SWEEP_ANGLE * progress, false, arcPaint);
        valPaint.setColor(accentColor);
        String valStr;
        // Uses the default locale, so the decimal separator follows the device; decimals = 2
        // builds "%.2f".
        if (decimals <= 0) {
            valStr = String.format(Locale.getDefault(), "%.0f", value);
        } else {
            String fmt = "%." + decimals + "f";
            valStr = String.format(Locale.getDefault(), fmt, value);
        }
        // The value baseline is 10dp below the centre and the unit baseline 40dp below it.
        canvas.drawText(valStr, cx, cy + 10 * density, valPaint);
        canvas.drawText(unit, cx, cy + 40 * density, unitPaint);
    }
}
