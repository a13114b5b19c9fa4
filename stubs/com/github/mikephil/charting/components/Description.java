// Stand-in for MPAndroidChart v3.1.0 (com.github.mikephil.charting, served by no registry here),
// written from this project's callers (Chartwidgets, RecordBottomSheetHelper): only the members they use.
package com.github.mikephil.charting.components;

/** A text drawn in the chart's lower right corner while enabled and not empty. */
public class Description extends ComponentBase {
    private String text = "";

    public void setText(String t) { text = t == null ? "" : t; }
    public String getText() { return text; }
}
