// Stand-in for MPAndroidChart v3.1.0 (com.github.mikephil.charting, served by no registry here),
// written from this project's callers (Chartwidgets, RecordBottomSheetHelper): only the members they use.
package com.github.mikephil.charting.components;

/** The row of colour swatches and labels naming what the chart shows. */
public class Legend extends ComponentBase {
    public enum LegendVerticalAlignment { TOP, BOTTOM }
    public enum LegendHorizontalAlignment { LEFT, CENTER, RIGHT }
    public enum LegendOrientation { HORIZONTAL, VERTICAL }

    private LegendVerticalAlignment vertical = LegendVerticalAlignment.BOTTOM;
    private LegendHorizontalAlignment horizontal = LegendHorizontalAlignment.LEFT;
    private LegendOrientation orientation = LegendOrientation.HORIZONTAL;
    private boolean wordWrap = false;

    public void setVerticalAlignment(LegendVerticalAlignment a) { vertical = a; }
    public LegendVerticalAlignment getVerticalAlignment() { return vertical; }
    public void setHorizontalAlignment(LegendHorizontalAlignment a) { horizontal = a; }
    public LegendHorizontalAlignment getHorizontalAlignment() { return horizontal; }
    public void setOrientation(LegendOrientation o) { orientation = o; }
    public LegendOrientation getOrientation() { return orientation; }
    /** With word wrap a horizontal legend continues on a new line when the width runs out. */
    public void setWordWrapEnabled(boolean b) { wordWrap = b; }
    public boolean isWordWrapEnabled() { return wordWrap; }
}
