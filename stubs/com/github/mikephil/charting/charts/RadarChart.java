// Stand-in for MPAndroidChart v3.1.0 (com.github.mikephil.charting, served by no registry here),
// written from this project's callers (Chartwidgets, RecordBottomSheetHelper): only the members they use.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.RadarData;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IRadarDataSet;
import com.github.mikephil.charting.renderer.DataRenderer;

/**
 * A web of one spoke per entry index (the first at 12 o'clock, then clockwise), labelled through
 * the x axis' value formatter, with rings at the value axis' steps and each set as a polygon.
 */
public class RadarChart extends Chart<RadarData> {
    private int mWebColor = Color.rgb(122, 122, 122);
    private int mWebColorInner = Color.rgb(122, 122, 122);
    private float mWebLineWidth = 2.5f;
    private float mWebLineWidthInner = 1.5f;
    private final YAxis mYAxis = new YAxis(YAxis.AxisDependency.LEFT);
    private float mCx, mCy, mRadius, mMax, mMin;
    private final Paint mWebPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RadarChart(Context ctx) {
        super(ctx);
        mRenderer = new DataRenderer(mAnimator, mViewPortHandler) {
            @Override public void initBuffers() { }

            @Override public void drawData(Canvas c) {
                // Every set with entries is drawn here, unlike the library, which also skips any
                // set made invisible.
                for (IRadarDataSet set : mData.getDataSets()) {
                    if (set.getEntryCount() == 0) continue;
                    Path p = new Path();
                    for (int i = 0; i < set.getEntryCount(); i++) {
                        float[] pt = at(i, set.getEntryForIndex(i).getValue() * mAnimator.getPhaseY());
                        if (i == 0) p.moveTo(pt[0], pt[1]); else p.lineTo(pt[0], pt[1]);
                    }
                    p.close();
                    if (set.isDrawFilledEnabled()) {
                        mRenderPaint.setStyle(Paint.Style.FILL);
                        mRenderPaint.setColor((set.getFillAlpha() << 24) | (set.getFillColor() & 0xFFFFFF));
                        c.drawPath(p, mRenderPaint);
                    }
                    mRenderPaint.setStyle(Paint.Style.STROKE);
                    mRenderPaint.setStrokeWidth(dp(set.getLineWidth()));
                    mRenderPaint.setColor(set.getColor());
                    c.drawPath(p, mRenderPaint);
                    mRenderPaint.setStyle(Paint.Style.FILL);
                }
            }

            @Override public void drawValues(Canvas c) {
                for (IRadarDataSet set : mData.getDataSets()) {
                    if (!applyValueStyle(set)) continue;
                    for (int i = 0; i < set.getEntryCount(); i++) {
                        float[] pt = at(i, set.getEntryForIndex(i).getValue());
                        c.drawText(formatValue(set.getEntryForIndex(i).getValue()), pt[0], pt[1] - dp(4f), mValuePaint);
                    }
                }
            }
        };
    }

    public void setWebColor(int c) { mWebColor = c; }
    public void setWebColorInner(int c) { mWebColorInner = c; }
    /** In dp. */
    public void setWebLineWidth(float dp) { mWebLineWidth = dp; }
    /** In dp. */
    public void setWebLineWidthInner(float dp) { mWebLineWidthInner = dp; }
    public YAxis getYAxis() { return mYAxis; }

    private int spokes() {
        int n = 0;
        for (IRadarDataSet s : mData.getDataSets()) n = Math.max(n, s.getEntryCount());
        return n;
    }

    /** Pixel position of a value on spoke i. */
    private float[] at(int i, float value) {
        double a = Math.toRadians(-90 + 360.0 * i / spokes());
        float r = mRadius * (value - mMin) / (mMax - mMin);
        return new float[]{mCx + r * (float) Math.cos(a), mCy + r * (float) Math.sin(a)};
    }

    @Override
    protected void prepare() {
        mMin = mYAxis.isAxisMinCustom() ? mYAxis.getAxisMinimum() : Math.min(0f, mData.getYMin());
        mMax = Math.max(mData.getYMax(), mMin + 1f);
        mTextPaint.setTextSize(dp(mXAxis.getTextSize()));
        float label = mTextPaint.getTextSize() * 2f;
        mCx = mViewPortHandler.getContentRect().centerX();
        mCy = mViewPortHandler.getContentRect().centerY();
        mRadius = Math.max(0f, Math.min(mViewPortHandler.contentWidth(), mViewPortHandler.contentHeight()) / 2f - label);
    }

    @Override
    protected void drawBelowData(Canvas c) {
        int n = spokes();
        mWebPaint.setStyle(Paint.Style.STROKE);
        mWebPaint.setColor(mWebColorInner);
        mWebPaint.setStrokeWidth(dp(mWebLineWidthInner));
        // The number of rings is fixed at four and ignores the y axis' label count, unlike the
        // library, which draws one ring per computed axis step.
        int rings = 4;
        for (int k = 1; k <= rings; k++) {
            float v = mMin + (mMax - mMin) * k / rings;
            Path p = new Path();
            for (int i = 0; i < n; i++) {
                float[] pt = at(i, v);
                if (i == 0) p.moveTo(pt[0], pt[1]); else p.lineTo(pt[0], pt[1]);
            }
            p.close();
            c.drawPath(p, mWebPaint);
        }
        mWebPaint.setColor(mWebColor);
        mWebPaint.setStrokeWidth(dp(mWebLineWidth));
        for (int i = 0; i < n; i++) {
            float[] pt = at(i, mMax);
            c.drawLine(mCx, mCy, pt[0], pt[1], mWebPaint);
        }
        if (mXAxis.isEnabled()) {
            ValueFormatter f = mXAxis.getValueFormatter();
            mTextPaint.setTextSize(dp(mXAxis.getTextSize()));
            mTextPaint.setColor(mXAxis.getTextColor());
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            for (int i = 0; i < n; i++) {
                float[] pt = at(i, mMax + (mMax - mMin) * mTextPaint.getTextSize() / Math.max(1f, mRadius));
                c.drawText(f.getFormattedValue(i), pt[0], pt[1] + mTextPaint.getTextSize() / 3f, mTextPaint);
            }
        }
        if (mYAxis.isEnabled()) {
            ValueFormatter f = mYAxis.getValueFormatter();
            mTextPaint.setTextSize(dp(mYAxis.getTextSize()));
            mTextPaint.setColor(mYAxis.getTextColor());
            mTextPaint.setTextAlign(Paint.Align.LEFT);
            for (int k = 1; k <= rings; k++) {
                float v = mMin + (mMax - mMin) * k / rings;
                float[] pt = at(0, v);
                c.drawText(f.getFormattedValue(v), pt[0] + dp(2f), pt[1], mTextPaint);
            }
        }
    }
}
