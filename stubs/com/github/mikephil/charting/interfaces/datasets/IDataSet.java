// Stand-in for MPAndroidChart v3.1.0 (com.github.mikephil.charting, served by no registry here),
// written from this project's callers (Chartwidgets, RecordBottomSheetHelper): only the members they use.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;

import java.util.List;

public interface IDataSet<T extends Entry> {
    String getLabel();
    int getEntryCount();
    T getEntryForIndex(int index);
    List<Integer> getColors();
    int getColor();
    int getColor(int index);
    int getValueTextColor();
    float getValueTextSize();
    boolean isDrawValuesEnabled();
    YAxis.AxisDependency getAxisDependency();
    float getYMin();
    float getYMax();
    float getXMin();
    float getXMax();
}
