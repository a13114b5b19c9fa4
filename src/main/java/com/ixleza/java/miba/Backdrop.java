package com.ixleza.java.miba;

import android.graphics.Canvas;

/**
 * The pixels a glass view shows softened through itself.
 */
public interface Backdrop {
    /** Draws what lies beneath the view, in the view's own coordinates. */
    void drawBackdrop(Canvas canvas, LiquidGlassView view);

    /** True when the backdrop depends on where the view is, so moving it or the content needs a redraw. */
    boolean isCoordinatesDependent();
}
