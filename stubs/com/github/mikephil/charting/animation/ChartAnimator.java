// Stand-in for MPAndroidChart v3.1.0 (com.github.mikephil.charting, served by no registry here),
// written from this project's callers (Chartwidgets, RecordBottomSheetHelper): only the members they use.
package com.github.mikephil.charting.animation;

/** Animation phases (0..1) the renderers scale by; a chart that is not animating is at 1. */
public class ChartAnimator {
    protected float mPhaseX = 1f;
    protected float mPhaseY = 1f;

    public float getPhaseX() { return mPhaseX; }
    public float getPhaseY() { return mPhaseY; }
}
