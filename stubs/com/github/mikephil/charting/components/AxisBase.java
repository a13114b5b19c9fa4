// Stand-in for MPAndroidChart v3.1.0 (com.github.mikephil.charting, served by no registry here),
// written from this project's callers (Chartwidgets, RecordBottomSheetHelper): only the members they use.
package com.github.mikephil.charting.components;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.ValueFormatter;

public abstract class AxisBase extends ComponentBase {
    private static final ValueFormatter PLAIN = new ValueFormatter() { };

    protected boolean mDrawGridLines = true;
    protected int mGridColor = Color.GRAY;
    protected float mGranularity = 1f;
    protected boolean mCustomMin = false;
    protected float mAxisMinimum = 0f;
    protected ValueFormatter mFormatter;

    public void setDrawGridLines(boolean b) { mDrawGridLines = b; }
    public boolean isDrawGridLinesEnabled() { return mDrawGridLines; }
    public void setGridColor(int c) { mGridColor = c; }
    public int getGridColor() { return mGridColor; }
    /** The smallest step between two axis labels. */
    public void setGranularity(float g) { mGranularity = g; }
    public float getGranularity() { return mGranularity; }
    public void setAxisMinimum(float min) { mCustomMin = true; mAxisMinimum = min; }
    public boolean isAxisMinCustom() { return mCustomMin; }
    public float getAxisMinimum() { return mAxisMinimum; }
    public void setValueFormatter(ValueFormatter f) { mFormatter = f; }
    public ValueFormatter getValueFormatter() { return mFormatter != null ? mFormatter : PLAIN; }
}
