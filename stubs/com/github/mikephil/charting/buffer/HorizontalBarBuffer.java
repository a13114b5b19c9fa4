// Stand-in for MPAndroidChart v3.1.0 (com.github.mikephil.charting, served by no registry here),
// written from this project's callers (Chartwidgets, RecordBottomSheetHelper): only the members they use.
package com.github.mikephil.charting.buffer;

import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

/**
 * Bars lying on their side: the value runs along the first coordinate, the entry's x along the
 * second, so each bar is (low value, x + half, high value, x - half).
 */
public class HorizontalBarBuffer extends BarBuffer {
    public HorizontalBarBuffer(int size) { super(size); }

    @Override
    public void feed(IBarDataSet set) {
        index = 0;
        int n = (int) Math.min(Math.ceil(set.getEntryCount() * phaseX), Math.min(set.getEntryCount(), buffer.length / 4));
        float half = mBarWidth / 2f;
        for (int i = 0; i < n; i++) {
            BarEntry e = set.getEntryForIndex(i);
            float y = e.getY();
            float high = Math.max(y, 0f) * phaseY, low = Math.min(y, 0f) * phaseY;
            if (mInverted) addBar(high, e.getX() + half, low, e.getX() - half);
            else addBar(low, e.getX() + half, high, e.getX() - half);
        }
    }
}
