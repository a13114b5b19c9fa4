// Stand-in for MPAndroidChart v3.1.0 (com.github.mikephil.charting, served by no registry here),
// written from this project's callers (Chartwidgets, RecordBottomSheetHelper): only the members they use.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.List;

public class LineDataSet extends DataSet<Entry> {
    public enum Mode { LINEAR, CUBIC_BEZIER }

    private Mode mode = Mode.LINEAR;
    private int circleColor = Color.rgb(140, 234, 255);
    private float lineWidth = 1f;
    private float circleRadius = 4f;
    private boolean drawCircleHole = true;
    private boolean drawFilled = false;
    private int fillColor = Color.rgb(140, 234, 255);
    private int fillAlpha = 85;

    public LineDataSet(List<Entry> entries, String label) { super(entries, label); }

    public void setMode(Mode m) { mode = m; }
    public Mode getMode() { return mode; }
    public void setCircleColor(int c) { circleColor = c; }
    public int getCircleColor() { return circleColor; }
    /** In dp. */
    public void setLineWidth(float dp) { lineWidth = dp; }
    /**
     * Returns the dp value as set; the library stores line width and circle radius in pixels,
     * clamps the width to 0–10 dp and ignores a radius under 1.
     */
    public float getLineWidth() { return lineWidth; }
    /** In dp. */
    public void setCircleRadius(float dp) { circleRadius = dp; }
    public float getCircleRadius() { return circleRadius; }
    public void setDrawCircleHole(boolean b) { drawCircleHole = b; }
    public boolean isDrawCircleHoleEnabled() { return drawCircleHole; }
    public void setDrawFilled(boolean b) { drawFilled = b; }
    public boolean isDrawFilledEnabled() { return drawFilled; }
    public void setFillColor(int c) { fillColor = c; }
    public int getFillColor() { return fillColor; }
    public void setFillAlpha(int a) { fillAlpha = a; }
    public int getFillAlpha() { return fillAlpha; }
}
