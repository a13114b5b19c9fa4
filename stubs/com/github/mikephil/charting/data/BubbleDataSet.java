// Stand-in for MPAndroidChart v3.1.0 (com.github.mikephil.charting, served by no registry here),
// written from this project's callers (Chartwidgets, RecordBottomSheetHelper): only the members they use.
package com.github.mikephil.charting.data;

import java.util.List;

public class BubbleDataSet extends DataSet<BubbleEntry> {
    public BubbleDataSet(List<BubbleEntry> entries, String label) { super(entries, label); }

    public float getMaxSize() {
        float m = 0f;
        for (BubbleEntry e : mEntries) m = Math.max(m, e.getSize());
        return m;
    }
}
