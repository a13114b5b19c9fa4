// Stand-in for MPAndroidChart v3.1.0 (com.github.mikephil.charting, served by no registry here),
// written from this project's callers (Chartwidgets, RecordBottomSheetHelper): only the members they use.
package com.github.mikephil.charting.formatter;

/** Turns an axis or data value into its label; by default the number, without ".0" when whole. */
public abstract class ValueFormatter {
    public String getFormattedValue(float value) {
        if (value == Math.rint(value) && !Float.isInfinite(value)) return String.valueOf((long) value);
        return String.format(java.util.Locale.ROOT, "%.1f", value);
    }
}
