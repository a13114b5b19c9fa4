/*
 * Draws a round wheel whose slices get angles in proportion to per-label weights, in palette
 * colours, with each label written along its slice and a two-ring hub on top. setSlices and
 * setPalette only store data and call invalidate, so all geometry is worked out again in each
 * onDraw from the current view size. onDraw runs two passes that must compute the same slice
 * angles: the first fills slices and draws divider lines, the second places labels. onMeasure
 * always reports a square size.
 */
package com.ralroza.u968fu673au8f6cu76d8;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.ralroza.Theme;

import java.util.ArrayList;
import java.util.List;

public class WheelView extends View {

    /**
     * The label count sets the number of slices; weights are matched to labels by index.
     */
    private final List<String> labels = new ArrayList<>();
    private final List<Float> weights = new ArrayList<>();
    /**
     * Slice i takes palette[i % length], so colours repeat when there are more slices than
     * colours.
     */
    private int[] palette = new int[] {
            0xFF6750A4, 0xFF7D5260, 0xFF625B71,
            0xFFD0BCFF, 0xFFEFB8C8, 0xFFCCC2DC
    };

    /**
     * These paints are reused on every draw; the arc and text colours are set again for each
     * slice.
     */
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint hubPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        arcPaint.setStyle(Paint.Style.FILL);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(dp(1.5f));
        linePaint.setColor(0x33FFFFFF);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        hubPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Contents are copied into the view's own lists; a null argument leaves that list empty, and
     * no labels means nothing is drawn.
     */
    public void setSlices(List<String> sliceLabels, List<Float> sliceWeights) {
        labels.clear();
        weights.clear();
        if (sliceLabels != null) labels.addAll(sliceLabels);
        if (sliceWeights != null) weights.addAll(sliceWeights);
        invalidate();
    }

    /**
     * A null or empty array keeps the current palette, so the modulo in onDraw never divides by
     * zero.
     */
    public void setPalette(int[] colors) {
        if (colors != null && colors.length > 0) palette = colors;
        invalidate();
    }

    /**
     * Picks an exact width first, then an exact height, else 300dp, and an exact height smaller
     * than that wins. Example: width exactly 1080 and height exactly 800 gives 800x800; width
     * AT_MOST with height UNSPECIFIED gives 300dp square.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int size = widthMode == MeasureSpec.EXACTLY ? widthSize
                : (heightMode == MeasureSpec.EXACTLY ? heightSize : dp(300));
        if (heightMode == MeasureSpec.EXACTLY && heightSize > 0 && heightSize < size) {
            size = heightSize;
        }
        if (size <= 0) size = dp(300);
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = labels.size();
        if (count == 0) return;

        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The 4dp inset keeps the anti-aliased edge of the disc inside the view bounds.
        float radius = Math.min(cx, cy) - dp(4);

        float total = 0f;
        for (float weight : weights) {
            total += Math.max(0.1f, weight);
        }
        // Labels without a matching weight weigh 1 each, as in the slice loops below.
        if (weights.size() < count) total += count - weights.size();
        // Only a guard: with at least one label the total is already positive here.
        if (total <= 0f) total = count;

        // On a Canvas, -90 degrees points straight up and angles grow clockwise, so the first
        // slice starts at 12 o'clock.
        float start = -90f;
        for (int i = 0; i < count; i++) {
            float weight = i < weights.size() ? Math.max(0.1f, weights.get(i)) : 1f;
            // Example: weights [1, 3] give total 4 and sweeps of 90 and 270 degrees; a weight of 0
            // or less counts as 0.1.
            float sweep = 360f * (weight / total);
            arcPaint.setColor(palette[i % palette.length]);
            oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
            canvas.drawArc(oval, start, sweep, true, arcPaint);
            // A divider is drawn along the starting edge of each slice, so one slice still shows a
            // single line from centre to top.
            canvas.drawLine(cx, cy,
                    (float) (cx + Math.cos(Math.toRadians(start)) * radius),
                    (float) (cy + radius * Math.sin(Math.toRadians(start))), linePaint);
            start += sweep;
        }

        // Labels are centred at 62% of the radius, and the text may be at most 44% of the radius
        // wide.
        float textRadius = radius * 0.62f;
        float maxTextWidth = radius * 0.44f;
        start = -90f;
        for (int i = 0; i < count; i++) {
            float weight = i < weights.size() ? Math.max(0.1f, weights.get(i)) : 1f;
            float sweep = 360f * (weight / total);
            float mid = start + sweep / 2f;
            // Chord of the slice at the text radius; for a 90 degree slice and textRadius 100 it
            // is about 141.
            float chord = 2f * textRadius * (float) Math.sin(Math.toRadians(sweep / 2f));

            // Text size is the smaller of 14dp and 78% of the chord; a label that would be under
            // 7dp is skipped, but start still moves on so later labels stay in line.
            float desired = Math.min(dp(14), chord * 0.78f);
            if (desired < dp(7)) {
                start += sweep;
                continue;
            }
            textPaint.setTextSize(desired);
            textPaint.setColor(contrastColor(palette[i % palette.length]));
            String clipped = fit(labels.get(i), maxTextWidth);
            if (clipped.length() > 0) {
                // mid is reduced to 0..360; labels whose bisector points into the left half are
                // turned 180 degrees about their own centre so they never read upside down, e.g.
                // mid 180 flips.
                float rotation = mid % 360f;
                if (rotation < 0f) rotation += 360f;
                boolean flip = rotation > 90f && rotation < 270f;
                canvas.save();
                // After this rotation the slice bisector lies along the +x axis, so text centred
                // at cx + textRadius runs along the radius.
                canvas.rotate(mid, cx, cy);
                if (flip) canvas.rotate(180f, cx + textRadius, cy);
                Paint.FontMetrics metrics = textPaint.getFontMetrics();
                // Shifts the baseline by half of ascent plus descent so the glyphs sit centred on
                // the ray rather than above it.
                float baseline = cy - (metrics.ascent + metrics.descent) / 2f;
                canvas.drawText(clipped, cx + textRadius, baseline, textPaint);
                canvas.restore();
            }
            start += sweep;
        }

        // The hub is painted last so it covers where the slices and divider lines meet at the
        // centre.
        hubPaint.setColor(Theme.surface);
        canvas.drawCircle(cx, cy, radius * 0.17f, hubPaint);
        hubPaint.setColor(Theme.primary);
        canvas.drawCircle(cx, cy, radius * 0.09f, hubPaint);
    }

    /**
     * Drops one character at a time from the end and adds an ellipsis until the width fits, so it
     * calls measureText up to once per character; it returns empty if even one character plus the
     * ellipsis is too wide, and the caller then draws nothing.
     */
    private String fit(String text, float maxWidth) {
        if (text == null) return "";
        if (textPaint.measureText(text) <= maxWidth) return text;
        int length = text.length();
        while (length > 1) {
            length--;
            String candidate = text.substring(0, length) + "\u2026";
            if (textPaint.measureText(candidate) <= maxWidth) return candidate;
        }
        return "";
    }

    private int contrastColor(int color) {
        // Weighted brightness from 0 to 255; 0xFFD0BCFF gives about 202 and gets dark text,
        // 0xFF6750A4 gives about 97 and gets white.
        double luminance = 0.299 * Color.red(color)
                + 0.587 * Color.green(color)
                + 0.114 * Color.blue(color);
        return luminance > 160 ? 0xFF1C1B1F : 0xFFFFFFFF;
    }

    private int dp(float value) {
        // Rounds to the nearest pixel; at density 2.75, 14dp becomes 38.5 + 0.5, cast to 39.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
