// Stand-in for MPAndroidChart v3.1.0 (com.github.mikephil.charting, served by no registry here),
// written from this project's callers (Chartwidgets, RecordBottomSheetHelper): only the members they use.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;

import com.github.mikephil.charting.data.BubbleData;
import com.github.mikephil.charting.data.BubbleDataSet;
import com.github.mikephil.charting.data.BubbleEntry;
import com.github.mikephil.charting.renderer.DataRenderer;

/** One circle per entry, its area following the entry's size (the largest size fills one slot). */
public class BubbleChart extends BarLineChartBase<BubbleData> {
    public BubbleChart(Context ctx) {
        super(ctx);
        mRenderer = new DataRenderer(mAnimator, mViewPortHandler) {
            @Override public void initBuffers() { }

            @Override public void drawData(Canvas c) {
                for (BubbleDataSet set : mData.getDataSets()) {
                    for (int i = 0; i < set.getEntryCount(); i++) {
                        float[] p = point(set.getEntryForIndex(i));
                        mRenderPaint.setColor(set.getColor(i));
                        c.drawCircle(p[0], p[1], radius(set, set.getEntryForIndex(i)), mRenderPaint);
                    }
                }
            }

            @Override public void drawValues(Canvas c) {
                for (BubbleDataSet set : mData.getDataSets()) {
                    if (!applyValueStyle(set)) continue;
                    for (int i = 0; i < set.getEntryCount(); i++) {
                        BubbleEntry e = set.getEntryForIndex(i);
                        float[] p = point(e);
                        c.drawText(formatValue(e.getY()), p[0], p[1] + mValuePaint.getTextSize() / 3f, mValuePaint);
                    }
                }
            }
        };
    }

    private float[] point(BubbleEntry e) {
        float[] p = {e.getX(), e.getY() * mAnimator.getPhaseY()};
        mLeftTransformer.pointValuesToPixel(p);
        return p;
    }

    private float radius(BubbleDataSet set, BubbleEntry e) {
        float slot = Math.min(mViewPortHandler.contentWidth() / Math.max(1f, mXMax - mXMin), mViewPortHandler.contentHeight());
        float max = set.getMaxSize();
        // A set whose largest size is 0 or less draws every bubble with radius 0 here, whereas
        // MPAndroidChart then uses factor 1, a bubble filling the slot.
        return max <= 0 ? 0 : slot / 2f * (float) Math.sqrt(Math.max(0f, e.getSize()) / max);
    }
}
