// Stand-in for MPAndroidChart v3.1.0 (com.github.mikephil.charting, served by no registry here),
// written from this project's callers (Chartwidgets, RecordBottomSheetHelper): only the members they use.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.List;

/** The entries of one series with their label and styling. */
public abstract class DataSet<T extends Entry> implements IDataSet<T> {
    protected final List<T> mEntries;
    private final String label;
    private final List<Integer> colors = new ArrayList<>();
    private int valueTextColor = Color.BLACK;
    private float valueTextSize = 17f;
    private boolean drawValues = true;

    public DataSet(List<T> entries, String label) {
        this.mEntries = entries != null ? entries : new ArrayList<>();
        this.label = label;
        colors.add(Color.rgb(140, 234, 255));
    }

    @Override public String getLabel() { return label; }
    @Override public int getEntryCount() { return mEntries.size(); }
    @Override public T getEntryForIndex(int index) { return mEntries.get(index); }
    @Override public List<Integer> getColors() { return colors; }
    @Override public int getColor() { return colors.get(0); }
    @Override public int getColor(int index) { return colors.get(index % colors.size()); }
    @Override public int getValueTextColor() { return valueTextColor; }
    /** In dp. */
    @Override public float getValueTextSize() { return valueTextSize; }
    @Override public boolean isDrawValuesEnabled() { return drawValues; }
    /**
     * Fixed at LEFT here; the library's data sets keep a settable dependency that starts at LEFT.
     */
    @Override public YAxis.AxisDependency getAxisDependency() { return YAxis.AxisDependency.LEFT; }

    public void setColor(int color) { colors.clear(); colors.add(color); }

    public void setColors(int... cs) {
        colors.clear();
        for (int c : cs) colors.add(c);
        if (colors.isEmpty()) colors.add(Color.rgb(140, 234, 255));
    }

    public void setValueTextColor(int color) { valueTextColor = color; }
    public void setValueTextSize(float dp) { valueTextSize = dp; }
    public void setDrawValues(boolean enabled) { drawValues = enabled; }

    /**
     * Recomputed on each call here; the library caches a set's bounds and refreshes them only when
     * told of a change.
     */
    @Override public float getYMin() { float m = Float.MAX_VALUE; for (T e : mEntries) m = Math.min(m, e.getY()); return m; }
    @Override public float getYMax() { float m = -Float.MAX_VALUE; for (T e : mEntries) m = Math.max(m, e.getY()); return m; }
    @Override public float getXMin() { float m = Float.MAX_VALUE; for (T e : mEntries) m = Math.min(m, e.getX()); return m; }
    @Override public float getXMax() { float m = -Float.MAX_VALUE; for (T e : mEntries) m = Math.max(m, e.getX()); return m; }
}
