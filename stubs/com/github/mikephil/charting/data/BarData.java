// Stand-in for MPAndroidChart v3.1.0 (com.github.mikephil.charting, served by no registry here),
// written from this project's callers (Chartwidgets, RecordBottomSheetHelper): only the members they use.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

public class BarData extends ChartData<IBarDataSet> {
    private float barWidth = 0.85f;

    public BarData(IBarDataSet... sets) { super(sets); }

    /** In x-axis units: 1 is the distance between two neighbouring indices. */
    public void setBarWidth(float w) { barWidth = w; }
    public float getBarWidth() { return barWidth; }
}
