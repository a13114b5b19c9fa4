// Stand-in for MPAndroidChart v3.1.0 (com.github.mikephil.charting, served by no registry here),
// written from this project's callers (Chartwidgets, RecordBottomSheetHelper): only the members they use.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.utils.Transformer;

/**
 * Charts over an x axis of entry positions and a left value axis: grid, axis labels (x labels
 * through the x axis' value formatter) and the transformer the renderers draw with. Both value
 * axes share the left axis' scale.
 */
public abstract class BarLineChartBase<T extends ChartData<? extends IDataSet<? extends Entry>>> extends Chart<T> {
    protected final YAxis mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    protected final YAxis mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    protected final Transformer mLeftTransformer = new Transformer(mViewPortHandler);
    private boolean mDrawGridBackground = false;
    private boolean mPinchZoom = false;
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // Value range (y) and position range (x) of the current draw.
    protected float mYMin, mYMax, mXMin, mXMax;
    private float mYStep;

    public BarLineChartBase(Context ctx) { super(ctx); }

    public YAxis getAxisLeft() { return mAxisLeft; }
    public YAxis getAxisRight() { return mAxisRight; }
    public void setDrawGridBackground(boolean b) { mDrawGridBackground = b; }
    public void setPinchZoom(boolean b) { mPinchZoom = b; }
    public boolean isPinchZoomEnabled() { return mPinchZoom; }
    /**
     * Every axis gets the left transformer in this stub, whereas MPAndroidChart keeps a separate
     * transformer for the right axis, scaled by that axis' own range.
     */
    public Transformer getTransformer(YAxis.AxisDependency axis) { return mLeftTransformer; }
    /**
     * Always false in this stub; MPAndroidChart returns whether the given axis was set inverted,
     * which flips what is drawn against it.
     */
    public boolean isInverted(YAxis.AxisDependency axis) { return false; }

    /** Values run along the horizontal instead of the vertical. */
    protected boolean isHorizontal() { return false; }

    /** Whether the value range always takes in 0 (bars grow from it). */
    protected boolean includesZero() { return false; }

    private void computeRanges() {
        float min = mData.getYMin(), max = mData.getYMax();
        if (includesZero()) { min = Math.min(min, 0f); max = Math.max(max, 0f); }
        float range = max - min;
        if (range == 0) range = Math.max(1f, Math.abs(max));
        // Only a custom minimum is honoured here; a maximum set on the left axis is never
        // consulted, while MPAndroidChart applies both custom bounds.
        if (mAxisLeft.isAxisMinCustom()) min = mAxisLeft.getAxisMinimum();
        else if (!includesZero() || min < 0) min -= range * 0.1f;
        max += range * 0.1f;
        if (max <= min) max = min + 1f;
        mYStep = niceStep((max - min) / 5f, mAxisLeft.getGranularity());
        mYMin = min;
        mYMax = max;
        mXMin = mData.getXMin() - 0.5f;
        mXMax = mData.getXMax() + 0.5f;
    }

    private static float niceStep(float raw, float granularity) {
        double mag = Math.pow(10, Math.floor(Math.log10(raw)));
        double n = raw / mag;
        double step = (n <= 1 ? 1 : n <= 2 ? 2 : n <= 5 ? 5 : 10) * mag;
        return (float) Math.max(step, granularity);
    }

    private float maxWidth(ValueFormatter f, float from, float to, float step) {
        float w = 0;
        for (float v = from; v <= to + 1e-3f; v += step) w = Math.max(w, mTextPaint.measureText(f.getFormattedValue(v)));
        return w;
    }

    private float firstTick(float min, float step) { return (float) (Math.ceil(min / step) * step); }

    @Override
    protected void calculateOffsets(float[] offs) {
        computeRanges();
        float gap = dp(4f);
        mTextPaint.setTextSize(dp(mXAxis.getTextSize()));
        float xLabelW = maxWidth(mXAxis.getValueFormatter(), firstTick(mXMin, mXAxis.getGranularity()), mXMax, mXAxis.getGranularity());
        float xLabelH = mTextPaint.getTextSize();
        mTextPaint.setTextSize(dp(mAxisLeft.getTextSize()));
        float yLabelW = maxWidth(mAxisLeft.getValueFormatter(), firstTick(mYMin, mYStep), mYMax, mYStep);
        float yLabelH = mTextPaint.getTextSize();
        boolean xBottom = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        if (isHorizontal()) {
            if (mXAxis.isEnabled()) offs[0] += xLabelW + gap;
            if (mAxisLeft.isEnabled()) offs[1] += yLabelH + gap;
            if (mAxisRight.isEnabled()) offs[3] += yLabelH + gap;
        } else {
            if (mXAxis.isEnabled()) offs[xBottom ? 3 : 1] += xLabelH + gap;
            if (mAxisLeft.isEnabled()) offs[0] += yLabelW + gap;
            // The right axis only reserves room here; drawBelowData draws no labels, grid or line
            // for it, unlike MPAndroidChart, which draws all of them.
            if (mAxisRight.isEnabled()) offs[2] += yLabelW + gap;
        }
    }

    @Override
    protected void prepare() {
        if (isHorizontal()) mLeftTransformer.prepare(mYMin, mYMax - mYMin, mXMin, mXMax - mXMin);
        else mLeftTransformer.prepare(mXMin, mXMax - mXMin, mYMin, mYMax - mYMin);
    }

    /** Pixel position of an (x position, value) pair. */
    private float[] px(float x, float y) {
        float[] p = isHorizontal() ? new float[]{y, x} : new float[]{x, y};
        mLeftTransformer.pointValuesToPixel(p);
        return p;
    }

    @Override
    protected void drawBelowData(Canvas c) {
        float l = mViewPortHandler.contentLeft(), t = mViewPortHandler.contentTop();
        float r = mViewPortHandler.contentRight(), b = mViewPortHandler.contentBottom();
        if (mDrawGridBackground) {
            mLinePaint.setStyle(Paint.Style.FILL);
            mLinePaint.setColor(Color.rgb(240, 240, 240));
            c.drawRect(l, t, r, b, mLinePaint);
        }
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeWidth(dp(1f));
        float gap = dp(4f);
        boolean xBottom = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;

        // Value axis: grid lines and labels at each step.
        ValueFormatter yf = mAxisLeft.getValueFormatter();
        mTextPaint.setTextSize(dp(mAxisLeft.getTextSize()));
        mTextPaint.setColor(mAxisLeft.getTextColor());
        mTextPaint.setTextAlign(isHorizontal() ? Paint.Align.CENTER : Paint.Align.RIGHT);
        for (float v = firstTick(mYMin, mYStep); v <= mYMax + 1e-3f; v += mYStep) {
            float[] p = px(mXMin, v);
            if (mAxisLeft.isDrawGridLinesEnabled() && mAxisLeft.isEnabled()) {
                mLinePaint.setColor(mAxisLeft.getGridColor());
                if (isHorizontal()) c.drawLine(p[0], t, p[0], b, mLinePaint);
                else c.drawLine(l, p[1], r, p[1], mLinePaint);
            }
            if (!mAxisLeft.isEnabled()) continue;
            if (isHorizontal()) c.drawText(yf.getFormattedValue(v), p[0], t - gap, mTextPaint);
            else c.drawText(yf.getFormattedValue(v), l - gap, p[1] + mTextPaint.getTextSize() / 3f, mTextPaint);
        }

        // Position axis: the line along the data's base, grid lines and labels at whole steps.
        if (!mXAxis.isEnabled()) return;
        mLinePaint.setColor(mXAxis.getGridColor());
        if (isHorizontal()) c.drawLine(l, t, l, b, mLinePaint);
        else c.drawLine(l, xBottom ? b : t, r, xBottom ? b : t, mLinePaint);
        ValueFormatter xf = mXAxis.getValueFormatter();
        mTextPaint.setTextSize(dp(mXAxis.getTextSize()));
        mTextPaint.setColor(mXAxis.getTextColor());
        mTextPaint.setTextAlign(isHorizontal() ? Paint.Align.RIGHT : Paint.Align.CENTER);
        float step = mXAxis.getGranularity() > 0 ? mXAxis.getGranularity() : 1f;
        for (float x = firstTick(mXMin, step); x <= mXMax + 1e-3f; x += step) {
            float[] p = px(x, mYMin);
            if (mXAxis.isDrawGridLinesEnabled()) {
                if (isHorizontal()) c.drawLine(l, p[1], r, p[1], mLinePaint);
                else c.drawLine(p[0], t, p[0], b, mLinePaint);
            }
            String label = xf.getFormattedValue(x);
            if (label.isEmpty()) continue;
            if (isHorizontal()) c.drawText(label, l - gap, p[1] + mTextPaint.getTextSize() / 3f, mTextPaint);
            else c.drawText(label, p[0], xBottom ? b + gap + mTextPaint.getTextSize() : t - gap, mTextPaint);
        }
    }
}
