// Stand-in for MPAndroidChart v3.1.0 (com.github.mikephil.charting, served by no registry here),
// written from this project's callers (Chartwidgets, RecordBottomSheetHelper): only the members they use.
package com.github.mikephil.charting.data;

import java.util.List;

public class PieDataSet extends DataSet<PieEntry> {
    private float sliceSpace = 0f;
    private float selectionShift = 18f;

    public PieDataSet(List<PieEntry> entries, String label) { super(entries, label); }

    /** Gap between slices, in dp. */
    public void setSliceSpace(float dp) { sliceSpace = dp; }
    public float getSliceSpace() { return sliceSpace; }
    /** Room kept around the pie for a highlighted slice, in dp. */
    public void setSelectionShift(float dp) { selectionShift = dp; }
    public float getSelectionShift() { return selectionShift; }
}
