// Stand-in for MPAndroidChart v3.1.0 (com.github.mikephil.charting, served by no registry here),
// written from this project's callers (Chartwidgets, RecordBottomSheetHelper): only the members they use.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

public class BarDataSet extends DataSet<BarEntry> implements IBarDataSet {
    public BarDataSet(List<BarEntry> entries, String label) { super(entries, label); }

    @Override public int getBarBorderColor() { return Color.BLACK; }
    /** In dp; 0 draws no border. */
    @Override public float getBarBorderWidth() { return 0f; }
    @Override public int getBarShadowColor() { return Color.rgb(215, 215, 215); }
}
