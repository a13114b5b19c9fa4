/*
 * Draws an on-screen ruler with cm/mm or inch ticks from the left edge, a draggable vertical
 * indicator with a round handle, and the indicator's distance from the left edge as a large
 * number. Touch events move indicatorX, and onDraw reads it together with unit to redraw the
 * scale, indicator and value. A GestureDetector sees every touch event first and forwards double
 * taps to an optional listener. Colors are read from Theme's static fields at construction and
 * again on refreshTheme.
 */
package com.ralroza.u76f4u5c3a;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.ralroza.Theme;

import java.util.Locale;

public class RulerView extends View {

    /**
     * Only UNIT_CM selects the metric scale; onDraw and drawValue treat any other value as inches.
     */
    public static final int UNIT_CM = 0;
    public static final int UNIT_INCH = 1;

    /**
     * Physical sizes are based on 160 dp per inch: a sixteenth is 160 / 16 = 10 dp, a centimetre
     * is 160 / 2.54 ≈ 62.99 dp, and a millimetre is a tenth of that.
     */
    private static final float DP_PER_INCH_16 = 10f;
    private static final float DP_PER_INCH = 160f;
    private static final float DP_PER_CM = 62.992126f;
    private static final float DP_PER_MM = 6.2992125f;

    private int unit = UNIT_CM;
    /**
     * Measured in pixels from the left edge, and kept within [0, width] by clamp during touch
     * handling.
     */
    private float indicatorX = 0f;
    private boolean dragging = false;
    /**
     * Makes onSizeChanged set the default position only once, so later resizes keep where the user
     * dragged.
     */
    private boolean initialized = false;

    private Paint majorPaint, midPaint, minorPaint, numberPaint;
    private Paint linePaint, handlePaint, handleInnerPaint;
    private Paint valuePaint, unitPaint;

    private float density;

    private static final float LEN_MAJOR_DP = 42f;
    private static final float LEN_MID_DP = 28f;
    private static final float LEN_MINOR_DP = 16f;
    private static final float NUM_BASELINE_DP = 62f;
    private static final int FONT_SCALE_NUM = 11;
    private static final int FONT_VALUE = 48;
    private static final int FONT_UNIT = 16;
    private static final float HANDLE_RADIUS_DP = 12f;
    /**
     * Vertical centre of the handle, shared by drawIndicator and the hit test in onTouchEvent.
     */
    private static final float HANDLE_TOP_DP = 110f;
    private static final float LINE_WIDTH_DP = 2.5f;

    // –– 双击检测监听器 ––
    public interface OnDoubleTapListener {
        void onDoubleTap();
    }

    private OnDoubleTapListener doubleTapListener;

    // 双击检测手势
    private GestureDetector gestureDetector;

    public void setOnDoubleTapListener(OnDoubleTapListener listener) {
        this.doubleTapListener = listener;
    }

    public RulerView(Context context) {
        this(context, null);
    }

    public RulerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Must be read before the dp() calls below, which multiply by it.
        density = context.getResources().getDisplayMetrics().density;

        majorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        majorPaint.setStyle(Paint.Style.STROKE);
        majorPaint.setStrokeWidth(dp(1.5f));
        majorPaint.setStrokeCap(Paint.Cap.BUTT);
        majorPaint.setColor(Theme.onSurface);

        midPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        midPaint.setStyle(Paint.Style.STROKE);
        midPaint.setStrokeWidth(dp(1.2f));
        midPaint.setStrokeCap(Paint.Cap.BUTT);
        midPaint.setColor(Theme.onSurfaceVariant);

        minorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        minorPaint.setStyle(Paint.Style.STROKE);
        minorPaint.setStrokeWidth(dp(1.0f));
        minorPaint.setStrokeCap(Paint.Cap.BUTT);
        minorPaint.setColor(Theme.onSurfaceVariant);

        numberPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        numberPaint.setColor(Theme.onSurface);
        numberPaint.setTextSize(sp(FONT_SCALE_NUM));
        numberPaint.setTextAlign(Paint.Align.CENTER);
        numberPaint.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);

        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(dp(LINE_WIDTH_DP));
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setColor(Theme.primary);

        handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        handlePaint.setStyle(Paint.Style.FILL);
        handlePaint.setColor(Theme.primary);

        handleInnerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        handleInnerPaint.setStyle(Paint.Style.FILL);
        handleInnerPaint.setColor(Theme.onPrimary);

        valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        valuePaint.setColor(Theme.onSurface);
        valuePaint.setTextSize(sp(FONT_VALUE));
        valuePaint.setTextAlign(Paint.Align.CENTER);
        valuePaint.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);

        unitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        unitPaint.setColor(Theme.onSurfaceVariant);
        unitPaint.setTextSize(sp(FONT_UNIT));
        unitPaint.setTextAlign(Paint.Align.CENTER);
        unitPaint.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);

        // 初始化双击手势检测
        gestureDetector = new GestureDetector(context,
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        if (doubleTapListener != null) {
                            doubleTapListener.onDoubleTap();
                        }
                        // Returning true consumes the double tap whether or not a listener is set.
                        return true;
                    }
                });
    }

    public void setUnit(int newUnit) {
        // Not validated: any value other than UNIT_CM shows the inch scale.
        unit = newUnit;
        invalidate();
    }

    public int getUnit() {
        return unit;
    }

    /**
     * Paints keep the color they were given, so a Theme change shows only after this re-reads
     * every color.
     */
    public void refreshTheme() {
        majorPaint.setColor(Theme.onSurface);
        midPaint.setColor(Theme.onSurfaceVariant);
        minorPaint.setColor(Theme.onSurfaceVariant);
        numberPaint.setColor(Theme.onSurface);
        linePaint.setColor(Theme.primary);
        handlePaint.setColor(Theme.primary);
        handleInnerPaint.setColor(Theme.onPrimary);
        valuePaint.setColor(Theme.onSurface);
        unitPaint.setColor(Theme.onSurfaceVariant);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Zero-width layout passes are ignored, so the default of one third of the width comes
        // from the first real size.
        if (!initialized && w > 0) {
            indicatorX = w / 3f;
            initialized = true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        // Nothing is drawn until the view has a size.
        if (w <= 0 || h <= 0)
            return;

        if (unit == UNIT_CM) {
            drawCmScale(canvas, w);
        } else {
            drawInchScale(canvas, w);
        }

        drawIndicator(canvas, h);
        drawValue(canvas, w, h);
    }

    private void drawCmScale(Canvas canvas, int w) {
        float pxPerMm = dp(DP_PER_MM);
        float baseline = dp(NUM_BASELINE_DP);

        // Millimetre ticks are drawn only when their spacing is at least 4 dp.
        boolean showMm = pxPerMm >= dp(4f);

        int startMm = 0;
        // Example at density 3 with width 1080 px: pxPerMm ≈ 18.9, so 1080 / 18.9 ≈ 57.1 gives
        // endMm = 58. Tick 58 falls at about 1096 px and the break below stops it.
        int endMm = (int) (w / pxPerMm) + 1;

        for (int i = startMm; i <= endMm; i++) {
            float x = i * pxPerMm;
            if (x > w)
                break;

            float len;
            Paint paint;
            // The cm test comes first because every cm tick is also a multiple of 5 and must get
            // the long major tick.
            boolean isCm = (i % 10) == 0;
            boolean isHalfCm = (i % 5) == 0;

            if (isCm) {
                len = dp(LEN_MAJOR_DP);
                paint = majorPaint;
            } else if (isHalfCm) {
                len = dp(LEN_MID_DP);
                paint = midPaint;
            } else if (showMm) {
                len = dp(LEN_MINOR_DP);
                paint = minorPaint;
            } else {
                continue;
            }

            canvas.drawLine(x, 0, x, len, paint);

            if (isCm) {
                // Labels sit at the 62 dp baseline, below the 42 dp major tick.
                int cmNum = i / 10;
                canvas.drawText(String.valueOf(cmNum), x, baseline, numberPaint);
            }
        }
    }

    private void drawInchScale(Canvas canvas, int w) {
        float pxPerSixteenth = dp(DP_PER_INCH_16);
        float baseline = dp(NUM_BASELINE_DP);

        boolean showSixteenth = pxPerSixteenth >= dp(4f);

        int startN = 0;
        int endN = (int) (w / pxPerSixteenth) + 1;

        for (int n = startN; n <= endN; n++) {
            float x = n * pxPerSixteenth;
            if (x > w)
                break;

            // Example: n = 24 gives mod 8, a half-inch tick 32 dp long. n = 32 gives mod 0, inch 2
            // with a label.
            int mod = n % 16;

            float len;
            Paint paint;

            if (mod == 0) { // 整英寸
                len = dp(LEN_MAJOR_DP);
                paint = majorPaint;
            } else if (mod == 8) { // 半英寸
                len = dp(32f);
                paint = midPaint;
            } else if (mod == 4 || mod == 12) { // 四分之一英寸
                len = dp(LEN_MID_DP);
                paint = midPaint;
            } else if (mod == 2 || mod == 6 || mod == 10 || mod == 14) { // 八分之一英寸
                // Eighth-inch ticks are hidden together with sixteenths when the spacing is too
                // tight.
                if (!showSixteenth)
                    continue;
                len = dp(20f);
                paint = midPaint;
            } else if (showSixteenth) { // 十六分之一英寸
                len = dp(LEN_MINOR_DP);
                paint = minorPaint;
            } else {
                continue;
            }

            canvas.drawLine(x, 0, x, len, paint);

            if (mod == 0) {
                int inchNum = n / 16;
                canvas.drawText(String.valueOf(inchNum), x, baseline, numberPaint);
            }
        }
    }

    private void drawIndicator(Canvas canvas, int h) {
        // The line spans the full height, while the handle sits at the fixed HANDLE_TOP_DP with a
        // 4 dp inner dot.
        canvas.drawLine(indicatorX, 0, indicatorX, h, linePaint);
        float cy = dp(HANDLE_TOP_DP);
        float r = dp(HANDLE_RADIUS_DP);
        canvas.drawCircle(indicatorX, cy, r, handlePaint);
        canvas.drawCircle(indicatorX, cy, dp(4f), handleInnerPaint);
    }

    private void drawValue(Canvas canvas, int w, int h) {
        String valueText;
        String unitText;

        if (unit == UNIT_CM) {
            // Example at density 3 with indicatorX = 360 px: 360 / 188.98 ≈ 1.905, shown as "1.9".
            // In inches, 360 / 480 gives "0.75". The default locale may use a comma as the decimal
            // separator.
            float cm = indicatorX / dp(DP_PER_CM);
            valueText = String.format(Locale.getDefault(), "%.1f", cm);
            unitText = "cm";
        } else {
            float inch = indicatorX / dp(DP_PER_INCH);
            valueText = String.format(Locale.getDefault(), "%.2f", inch);
            unitText = "in";
        }

        float cx = w / 2f;
        // The number sits at 62% of the height but never above a 220 dp baseline.
        float valueY = h * 0.62f;
        if (valueY < dp(220f))
            valueY = dp(220f);
        canvas.drawText(valueText, cx, valueY, valuePaint);

        float unitY = valueY + dp(28f);
        canvas.drawText(unitText, cx, unitY, unitPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector is fed before the width check and the switch, so double taps are seen even
        // while dragging.
        gestureDetector.onTouchEvent(event);

        int w = getWidth();
        if (w <= 0)
            return true;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                float touchX = event.getX();
                float touchY = event.getY();
                float cy = dp(HANDLE_TOP_DP);
                float dist = (float) Math.hypot(touchX - indicatorX, touchY - cy);

                // A touch within 32 dp of the handle centre, or within 24 dp horizontally of the
                // line, grabs the indicator without moving it. Any other touch jumps the indicator
                // to the finger, and both paths start a drag.
                if (dist < dp(32f) || Math.abs(touchX - indicatorX) < dp(24f)) {
                    dragging = true;
                } else {
                    indicatorX = clamp(touchX, 0, w);
                    dragging = true;
                    invalidate();
                }
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                if (dragging) {
                    // Clamping keeps the value at or above 0 and no wider than the view when the
                    // finger leaves it.
                    indicatorX = clamp(event.getX(), 0, w);
                    invalidate();
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // A cancel also ends the drag, so a later move without a new ACTION_DOWN does
                // nothing.
                dragging = false;
                return true;
            }
        }
        // Other actions, such as extra pointers, go to View's default handling.
        return super.onTouchEvent(event);
    }

    private float dp(float value) {
        return value * density;
    }

    private float sp(float value) {
        // The scale is read on each call, so it follows the user's font-size setting at the time
        // the paint is set up.
        return value * getResources().getDisplayMetrics().scaledDensity;
    }

    private float clamp(float v, float min, float max) {
        // Returns min when v is below it, max when v is above it, and otherwise v.
        return v < min ? min : (v > max ? max : v);
    }
}
