/*
 * A Backdrop that hands drawing to its wrapped layout, which draws its recorded backdrop for the
 * given view.
 */
package com.ixleza.java.miba;

import android.graphics.Canvas;

public final class RootBackdrop implements Backdrop {
    private final LiquidGlassBackdropLayout root;

    RootBackdrop(LiquidGlassBackdropLayout root) {
        this.root = root;
    }

    @Override
    public void drawBackdrop(Canvas canvas, LiquidGlassView view) {
        root.drawRecordedBackdrop(canvas, view);
    }

    @Override
    public boolean isCoordinatesDependent() {
        // Always true.
        return true;
    }
}
