// Stand-in for MPAndroidChart v3.1.0 (com.github.mikephil.charting, served by no registry here),
// written from this project's callers (Chartwidgets, RecordBottomSheetHelper): only the members they use.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.charts.ScatterChart;

import java.util.List;

public class ScatterDataSet extends DataSet<Entry> {
    private ScatterChart.ScatterShape shape = ScatterChart.ScatterShape.SQUARE;
    private float shapeSize = 15f;

    public ScatterDataSet(List<Entry> entries, String label) { super(entries, label); }

    public void setScatterShape(ScatterChart.ScatterShape s) { shape = s; }
    public ScatterChart.ScatterShape getScatterShape() { return shape; }
    /** In pixels. */
    public void setScatterShapeSize(float px) { shapeSize = px; }
    public float getScatterShapeSize() { return shapeSize; }
}
