// Stand-in for MPAndroidChart v3.1.0 (com.github.mikephil.charting, served by no registry here),
// written from this project's callers (Chartwidgets, RecordBottomSheetHelper): only the members they use.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.buffer.BarBuffer;
import com.github.mikephil.charting.buffer.HorizontalBarBuffer;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.dataprovider.BarDataProvider;
import com.github.mikephil.charting.utils.ViewPortHandler;

/** Bars growing to the right from the value axis; entries stack bottom to top. */
public class HorizontalBarChartRenderer extends BarChartRenderer {
    public HorizontalBarChartRenderer(BarDataProvider chart, ChartAnimator animator, ViewPortHandler vph) {
        super(chart, animator, vph);
    }

    @Override
    protected BarBuffer newBuffer(int size) { return new HorizontalBarBuffer(size); }

    @Override
    protected float[] valuePoint(BarEntry e) { return new float[]{e.getY() * mAnimator.getPhaseY(), e.getX()}; }

    @Override
    protected void drawValueAt(Canvas c, String text, float x, float y, boolean outward, float gap) {
        mValuePaint.setTextAlign(outward ? Paint.Align.LEFT : Paint.Align.RIGHT);
        c.drawText(text, outward ? x + gap : x - gap, y + mValuePaint.getTextSize() / 3f, mValuePaint);
        mValuePaint.setTextAlign(Paint.Align.CENTER);
    }
}
