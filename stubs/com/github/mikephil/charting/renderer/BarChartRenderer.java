// Stand-in for MPAndroidChart v3.1.0 (com.github.mikephil.charting, served by no registry here),
// written from this project's callers (Chartwidgets, RecordBottomSheetHelper): only the members they use.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.buffer.BarBuffer;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.dataprovider.BarDataProvider;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class BarChartRenderer extends DataRenderer {
    protected BarDataProvider mChart;
    protected BarBuffer[] mBarBuffers;
    protected Paint mShadowPaint;
    protected Paint mBarBorderPaint;

    public BarChartRenderer(BarDataProvider chart, ChartAnimator animator, ViewPortHandler vph) {
        super(animator, vph);
        mChart = chart;
        mShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mShadowPaint.setStyle(Paint.Style.FILL);
        mBarBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBarBorderPaint.setStyle(Paint.Style.STROKE);
    }

    protected BarBuffer newBuffer(int size) { return new BarBuffer(size); }

    @Override
    public void initBuffers() {
        BarData data = mChart.getBarData();
        if (data == null) { mBarBuffers = new BarBuffer[0]; return; }
        mBarBuffers = new BarBuffer[data.getDataSetCount()];
        for (int i = 0; i < mBarBuffers.length; i++) {
            // Four floats per entry (left, top, right, bottom); the library multiplies this by the
            // stack size for stacked bars, which this stub does not handle.
            mBarBuffers[i] = newBuffer(data.getDataSetByIndex(i).getEntryCount() * 4);
        }
    }

    @Override
    public void drawData(Canvas c) {
        BarData data = mChart.getBarData();
        if (data == null) return;
        if (mBarBuffers == null || mBarBuffers.length != data.getDataSetCount()) initBuffers();
        for (int i = 0; i < data.getDataSetCount(); i++) {
            IBarDataSet set = data.getDataSetByIndex(i);
            if (set.getEntryCount() > 0) drawDataSet(c, set, i);
        }
    }

    /** Plain rectangles, one per entry. */
    protected void drawDataSet(Canvas c, IBarDataSet set, int index) {
        Transformer trans = mChart.getTransformer(set.getAxisDependency());
        BarBuffer buffer = mBarBuffers[index];
        buffer.setPhases(mAnimator.getPhaseX(), mAnimator.getPhaseY());
        buffer.setDataSet(index);
        buffer.setInverted(mChart.isInverted(set.getAxisDependency()));
        buffer.setBarWidth(mChart.getBarData().getBarWidth());
        buffer.feed(set);
        trans.pointValuesToPixel(buffer.buffer);
        // Every bar is painted here; the library also draws bar shadows when enabled and borders
        // when the border width is above zero, and skips bars outside the content rectangle.
        for (int j = 0; j < buffer.size(); j += 4) {
            mRenderPaint.setColor(set.getColor(j / 4));
            c.drawRect(buffer.buffer[j], buffer.buffer[j + 1], buffer.buffer[j + 2], buffer.buffer[j + 3], mRenderPaint);
        }
    }

    /** Each value above its bar (below for a negative one), or inside the bar's end if not drawn above. */
    @Override
    public void drawValues(Canvas c) {
        BarData data = mChart.getBarData();
        if (data == null) return;
        float gap = Utils.convertDpToPixel(4f);
        for (int i = 0; i < data.getDataSetCount(); i++) {
            IBarDataSet set = data.getDataSetByIndex(i);
            if (!applyValueStyle(set)) continue;
            Transformer trans = mChart.getTransformer(set.getAxisDependency());
            boolean above = mChart.isDrawValueAboveBarEnabled();
            for (int k = 0; k < set.getEntryCount(); k++) {
                BarEntry e = set.getEntryForIndex(k);
                float[] p = valuePoint(e);
                trans.pointValuesToPixel(p);
                // Text comes from the default number formatter here, not from the data set's own
                // formatter as in the library.
                drawValueAt(c, formatValue(e.getY()), p[0], p[1], e.getY() >= 0 == above, gap);
            }
        }
    }

    /** The bar's end in value space. */
    protected float[] valuePoint(BarEntry e) { return new float[]{e.getX(), e.getY() * mAnimator.getPhaseY()}; }

    /** outward: on the far side of the bar's end, else just inside it. */
    protected void drawValueAt(Canvas c, String text, float x, float y, boolean outward, float gap) {
        float h = mValuePaint.getTextSize();
        c.drawText(text, x, outward ? y - gap : y + gap + h, mValuePaint);
    }

}
