// Stand-in for MPAndroidChart v3.1.0 (com.github.mikephil.charting, served by no registry here),
// written from this project's callers (Chartwidgets, RecordBottomSheetHelper): only the members they use.
package com.github.mikephil.charting.data;

/** A value on one radar spoke; the spoke is the entry's index in its set. */
public class RadarEntry extends Entry {
    public RadarEntry(float value) { super(0f, value); }

    public float getValue() { return getY(); }
}
