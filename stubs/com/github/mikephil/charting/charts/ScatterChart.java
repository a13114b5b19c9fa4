// Stand-in for MPAndroidChart v3.1.0 (com.github.mikephil.charting, served by no registry here),
// written from this project's callers (Chartwidgets, RecordBottomSheetHelper): only the members they use.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;

import com.github.mikephil.charting.data.ScatterData;
import com.github.mikephil.charting.data.ScatterDataSet;
import com.github.mikephil.charting.renderer.DataRenderer;

/** One shape per entry at its position and value. */
public class ScatterChart extends BarLineChartBase<ScatterData> {
    /**
     * Only two shapes exist here; the library's enum also has triangle, cross, X and chevron
     * shapes.
     */
    public enum ScatterShape { SQUARE, CIRCLE }

    public ScatterChart(Context ctx) {
        super(ctx);
        mRenderer = new DataRenderer(mAnimator, mViewPortHandler) {
            @Override public void initBuffers() { }

            @Override public void drawData(Canvas c) {
                for (ScatterDataSet set : mData.getDataSets()) {
                    float half = set.getScatterShapeSize() / 2f;
                    for (int i = 0; i < set.getEntryCount(); i++) {
                        float[] p = point(set, i);
                        mRenderPaint.setColor(set.getColor(i));
                        if (set.getScatterShape() == ScatterShape.CIRCLE) c.drawCircle(p[0], p[1], half, mRenderPaint);
                        else c.drawRect(p[0] - half, p[1] - half, p[0] + half, p[1] + half, mRenderPaint);
                    }
                }
            }

            @Override public void drawValues(Canvas c) {
                for (ScatterDataSet set : mData.getDataSets()) {
                    if (!applyValueStyle(set)) continue;
                    for (int i = 0; i < set.getEntryCount(); i++) {
                        float[] p = point(set, i);
                        c.drawText(formatValue(set.getEntryForIndex(i).getY()), p[0], p[1] - set.getScatterShapeSize() / 2f - dp(4f), mValuePaint);
                    }
                }
            }
        };
    }

    private float[] point(ScatterDataSet set, int i) {
        float[] p = {set.getEntryForIndex(i).getX(), set.getEntryForIndex(i).getY() * mAnimator.getPhaseY()};
        mLeftTransformer.pointValuesToPixel(p);
        return p;
    }
}
