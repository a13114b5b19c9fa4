// Stand-in for MPAndroidChart v3.1.0 (com.github.mikephil.charting, served by no registry here),
// written from this project's callers (Chartwidgets, RecordBottomSheetHelper): only the members they use.
package com.github.mikephil.charting.formatter;

/** Labels whole indices 0..n-1 with the given strings; any other value gets "". */
public class IndexAxisValueFormatter extends ValueFormatter {
    private final String[] values;

    public IndexAxisValueFormatter(String[] values) { this.values = values != null ? values : new String[0]; }

    @Override
    public String getFormattedValue(float value) {
        int i = Math.round(value);
        if (i < 0 || i >= values.length || Math.abs(value - i) > 0.01f) return "";
        return values[i] == null ? "" : values[i];
    }
}
