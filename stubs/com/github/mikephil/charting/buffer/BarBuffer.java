// Stand-in for MPAndroidChart v3.1.0 (com.github.mikephil.charting, served by no registry here),
// written from this project's callers (Chartwidgets, RecordBottomSheetHelper): only the members they use.
package com.github.mikephil.charting.buffer;

import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

/**
 * Turns a bar data set into rectangles in value space, four floats per bar
 * (left, top, right, bottom), ready for Transformer.pointValuesToPixel.
 */
public class BarBuffer {
    public final float[] buffer;
    protected int index = 0;
    protected float phaseX = 1f;
    protected float phaseY = 1f;
    protected int mDataSetIndex = 0;
    protected boolean mInverted = false;
    protected float mBarWidth = 1f;

    public BarBuffer(int size) { buffer = new float[size]; }

    public void setPhases(float x, float y) { phaseX = x; phaseY = y; }
    public void setDataSet(int i) { mDataSetIndex = i; }
    public void setInverted(boolean b) { mInverted = b; }
    public void setBarWidth(float w) { mBarWidth = w; }
    public int size() { return buffer.length; }

    protected void addBar(float left, float top, float right, float bottom) {
        buffer[index++] = left;
        buffer[index++] = top;
        buffer[index++] = right;
        buffer[index++] = bottom;
    }

    public void feed(IBarDataSet set) {
        index = 0;
        int n = (int) Math.min(Math.ceil(set.getEntryCount() * phaseX), Math.min(set.getEntryCount(), buffer.length / 4));
        float half = mBarWidth / 2f;
        for (int i = 0; i < n; i++) {
            BarEntry e = set.getEntryForIndex(i);
            float y = e.getY();
            float high = Math.max(y, 0f) * phaseY, low = Math.min(y, 0f) * phaseY;
            if (mInverted) addBar(e.getX() - half, low, e.getX() + half, high);
            else addBar(e.getX() - half, high, e.getX() + half, low);
        }
    }
}
