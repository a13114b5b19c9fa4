// Stand-in for MPAndroidChart v3.1.0 (com.github.mikephil.charting, served by no registry here),
// written from this project's callers (Chartwidgets, RecordBottomSheetHelper): only the members they use.
package com.github.mikephil.charting.charts;

import android.content.Context;

import com.github.mikephil.charting.renderer.HorizontalBarChartRenderer;

/** A bar chart on its side: entries from bottom to top, values from left to right. */
public class HorizontalBarChart extends BarChart {
    public HorizontalBarChart(Context ctx) {
        super(ctx);
        mRenderer = new HorizontalBarChartRenderer(this, mAnimator, mViewPortHandler);
    }

    @Override protected boolean isHorizontal() { return true; }
}
