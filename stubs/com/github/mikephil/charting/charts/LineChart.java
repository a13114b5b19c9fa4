// Stand-in for MPAndroidChart v3.1.0 (com.github.mikephil.charting, served by no registry here),
// written from this project's callers (Chartwidgets, RecordBottomSheetHelper): only the members they use.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.renderer.DataRenderer;

/** Lines through the entries (straight or smoothed), optionally filled down to the axis, with circles. */
public class LineChart extends BarLineChartBase<LineData> {
    public LineChart(Context ctx) {
        super(ctx);
        mRenderer = new DataRenderer(mAnimator, mViewPortHandler) {
            @Override public void initBuffers() { }

            @Override public void drawData(Canvas c) {
                // Every set with entries is drawn here, unlike the library, which also skips any
                // set made invisible.
                for (LineDataSet set : mData.getDataSets()) if (set.getEntryCount() > 0) drawSet(c, set, mRenderPaint);
            }

            @Override public void drawValues(Canvas c) {
                for (LineDataSet set : mData.getDataSets()) {
                    if (!applyValueStyle(set)) continue;
                    float[] p = pixels(set);
                    float lift = dp(set.getCircleRadius()) + dp(4f);
                    for (int i = 0; i < set.getEntryCount(); i++) {
                        c.drawText(formatValue(set.getEntryForIndex(i).getY()), p[2 * i], p[2 * i + 1] - lift, mValuePaint);
                    }
                }
            }
        };
    }

    private float[] pixels(LineDataSet set) {
        float[] p = new float[set.getEntryCount() * 2];
        for (int i = 0; i < set.getEntryCount(); i++) {
            p[2 * i] = set.getEntryForIndex(i).getX();
            p[2 * i + 1] = set.getEntryForIndex(i).getY() * mAnimator.getPhaseY();
        }
        mLeftTransformer.pointValuesToPixel(p);
        return p;
    }

    private void drawSet(Canvas c, LineDataSet set, Paint paint) {
        float[] p = pixels(set);
        int n = set.getEntryCount();
        Path line = new Path();
        line.moveTo(p[0], p[1]);
        for (int i = 1; i < n; i++) {
            if (set.getMode() == LineDataSet.Mode.CUBIC_BEZIER) {
                // Both control points sit at the midpoint between the two x values, so this curve
                // differs from the library's, which shapes it with the set's cubic intensity.
                float cx = (p[2 * i - 2] + p[2 * i]) / 2f;
                line.cubicTo(cx, p[2 * i - 1], cx, p[2 * i + 1], p[2 * i], p[2 * i + 1]);
            } else {
                line.lineTo(p[2 * i], p[2 * i + 1]);
            }
        }
        if (set.isDrawFilledEnabled()) {
            float[] base = {0, mYMin};
            mLeftTransformer.pointValuesToPixel(base);
            Path fill = new Path(line);
            fill.lineTo(p[2 * n - 2], base[1]);
            fill.lineTo(p[0], base[1]);
            fill.close();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor((set.getFillAlpha() << 24) | (set.getFillColor() & 0xFFFFFF));
            c.drawPath(fill, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(set.getLineWidth()));
        paint.setColor(set.getColor());
        c.drawPath(line, paint);
        paint.setStyle(Paint.Style.FILL);
        float r = dp(set.getCircleRadius());
        for (int i = 0; i < n && r > 0; i++) {
            paint.setColor(set.getCircleColor());
            c.drawCircle(p[2 * i], p[2 * i + 1], r, paint);
            if (set.isDrawCircleHoleEnabled()) {
                // The hole is always white and half the circle radius here; the library takes the
                // set's own circle hole colour and hole radius.
                paint.setColor(Color.WHITE);
                c.drawCircle(p[2 * i], p[2 * i + 1], r / 2f, paint);
            }
        }
    }
}
