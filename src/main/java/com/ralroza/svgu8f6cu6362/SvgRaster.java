/*
 * Rasterizes SVG text into a square ARGB_8888 bitmap of side px, either transparent or on white.
 * The text first has currentColor replaced with a fixed gray, then is parsed with AndroidSVG and
 * forced to a px-by-px document size. It is then recorded into a Picture and drawn onto the
 * bitmap. Blank input, or any error while parsing or rendering, returns an empty bitmap of the
 * same size instead.
 */
package com.ralroza.svgu8f6cu6362;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;

import com.caverock.androidsvg.SVG;

/**
 * SVG → 任意尺寸（正方形）Bitmap。
 * <p>
 * 用 {@link Picture} 录制后绘制到目标 Bitmap。
 */
public final class SvgRaster {

    /** currentColor 的替换色。 */
    private static final int CURRENT_COLOR_FG = 0xFF6B7280;

    private SvgRaster() {
    }

    /** 透明背景。 */
    public static Bitmap render(String svg, int px) {
        return render(svg, px, false);
    }

    /** 白底输出。 */
    public static Bitmap renderOnWhite(String svg, int px) {
        return render(svg, px, true);
    }

    public static Bitmap render(String svg, int px, boolean whiteBackground) {
        // A non-positive size is raised to 1 so createBitmap always gets a valid dimension; null
        // or blank text skips parsing entirely.
        if (px <= 0) px = 1;
        if (svg == null || svg.trim().isEmpty()) return placeholder(px, whiteBackground);

        try {
            SVG canvasSvg = SVG.getFromString(normalize(svg));
            // 先设固定边，保证 renderToPicture 的 Picture 尺寸 = 目标 px
            canvasSvg.setDocumentWidth(px);
            canvasSvg.setDocumentHeight(px);

            Bitmap bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
            // White is filled before drawPicture so the SVG composites over it; without it the
            // bitmap starts fully transparent.
            if (whiteBackground) bmp.eraseColor(Color.WHITE);

            Picture pic = canvasSvg.renderToPicture();
            new Canvas(bmp).drawPicture(pic);
            return bmp;
        } catch (Throwable t) {
            // Catching Throwable rather than only parse exceptions means errors such as
            // OutOfMemoryError also yield the placeholder.
            return placeholder(px, whiteBackground);
        }
    }

    /**
     * 将 currentColor 替换为固定前景色。
     */
    private static String normalize(String svg) {
        // Only these two spellings are replaced; other casings of currentColor reach the parser
        // unchanged.
        return svg
                .replace("currentColor", colorHex())
                .replace("currentcolor", colorHex());
    }

    private static String colorHex() {
        // Masking drops the alpha byte: 0xFF6B7280 & 0xFFFFFF = 0x6B7280, giving "#6b7280".
        return "#" + Integer.toHexString(CURRENT_COLOR_FG & 0xFFFFFF);
    }

    /** 空内容或解析失败时的占位：透明或白底。 */
    private static Bitmap placeholder(int px, boolean whiteBackground) {
        Bitmap bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
        if (whiteBackground) bmp.eraseColor(Color.WHITE);
        return bmp;
    }

    private static float safeDim(float d) {
        return d > 0f ? d : -1f;
    }
}
