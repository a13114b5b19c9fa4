// Stand-in for MPAndroidChart v3.1.0 (com.github.mikephil.charting, served by no registry here),
// written from this project's callers (Chartwidgets, RecordBottomSheetHelper): only the members they use.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.IRadarDataSet;

import java.util.List;

public class RadarDataSet extends DataSet<RadarEntry> implements IRadarDataSet {
    private int fillColor = Color.rgb(140, 234, 255);
    private int fillAlpha = 85;
    private boolean drawFilled = false;
    private float lineWidth = 2.5f;

    public RadarDataSet(List<RadarEntry> entries, String label) { super(entries, label); }

    public void setFillColor(int c) { fillColor = c; }
    @Override public int getFillColor() { return fillColor; }
    public void setFillAlpha(int a) { fillAlpha = a; }
    @Override public int getFillAlpha() { return fillAlpha; }
    public void setDrawFilled(boolean b) { drawFilled = b; }
    @Override public boolean isDrawFilledEnabled() { return drawFilled; }
    /** In dp. */
    public void setLineWidth(float dp) { lineWidth = dp; }
    @Override public float getLineWidth() { return lineWidth; }
}
