// Stand-in for MPAndroidChart v3.1.0 (com.github.mikephil.charting, served by no registry here),
// written from this project's callers (Chartwidgets, RecordBottomSheetHelper): only the members they use.
package com.github.mikephil.charting.utils;

import android.graphics.Matrix;
import android.graphics.RectF;

/**
 * Maps value pairs to pixels: the first value of a pair runs left to right across the content
 * rectangle, the second bottom to top.
 */
public class Transformer {
    protected final Matrix mMatrix = new Matrix();
    protected final ViewPortHandler mViewPortHandler;

    public Transformer(ViewPortHandler vph) { mViewPortHandler = vph; }

    public void prepare(float hMin, float hRange, float vMin, float vRange) {
        float sx = mViewPortHandler.contentWidth() / (hRange == 0 ? 1 : hRange);
        float sy = mViewPortHandler.contentHeight() / (vRange == 0 ? 1 : vRange);
        mMatrix.reset();
        mMatrix.postTranslate(-hMin, -vMin);
        mMatrix.postScale(sx, -sy);
        mMatrix.postTranslate(mViewPortHandler.contentLeft(), mViewPortHandler.contentBottom());
    }

    /** Pairs (h, v) in place. */
    public void pointValuesToPixel(float[] pts) { mMatrix.mapPoints(pts); }

    /** In place; the result is sorted, top above bottom. */
    public void rectValueToPixel(RectF r) { mMatrix.mapRect(r); }
}
