/*
 * Draws a barcode from a string of module characters, where each '1' becomes a filled bar of equal
 * width, with an optional centered caption below the bars. Each setter stores its value, syncs the
 * matching Paint where there is one, and calls invalidate. Both onDraw and renderToBitmap paint
 * the background and then call drawTo. onDraw passes a text size of 0, so the size comes from the
 * caption area, while renderToBitmap passes an explicit size for export.
 */
package com.ralroza.u6761u5f62u7801;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;

/**
 * 条形码预览绘制视图，根据条形码编码实时绘制条形码图形
 */
public class BarcodeView extends View {

    /**
     * Each character is one module. Only '1' draws a bar and any other character leaves a gap. An
     * empty value shows a gray placeholder message instead.
     */
    private String modules = "";
    private String displayText = "";
    private int barColor = Color.BLACK;
    private int bgColor = Color.WHITE;
    private int textColor = Color.BLACK;
    private boolean showText = true;
    /**
     * This is the fraction of the height given to bars while the caption is shown.
     * setBarHeightRatio clamps it to the range 0.4 to 0.95.
     */
    private float barHeightRatio = 0.75f;

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BarcodeView(Context c) {
        super(c);
        barPaint.setColor(barColor);
        barPaint.setStyle(Paint.Style.FILL);
        bgPaint.setColor(bgColor);
        bgPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(textColor);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.MONOSPACE);
    }

    public void setModules(String m) { modules = m != null ? m : ""; invalidate(); }
    public void setDisplayText(String t) { displayText = t != null ? t : ""; invalidate(); }
    public void setBarColor(int c) { barColor = c; barPaint.setColor(c); invalidate(); }
    public void setBgColor(int c) { bgColor = c; bgPaint.setColor(c); invalidate(); }
    public void setTextColor(int c) { textColor = c; textPaint.setColor(c); invalidate(); }
    public void setShowText(boolean v) { showText = v; invalidate(); }
    /**
     * For example, 1.2 becomes 0.95 and 0.1 becomes 0.4.
     */
    public void setBarHeightRatio(float r) { barHeightRatio = Math.max(0.4f, Math.min(0.95f, r)); invalidate(); }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(bgColor);
        drawTo(canvas, getWidth(), getHeight(), 0f);
    }

    /** 渲染为位图用于保存 */
    public void renderToBitmap(Bitmap bmp) {
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(bgColor);   // 背景色从 bgColor 取
        int w = bmp.getWidth(), h = bmp.getHeight();
        // 导出时字号按文字区占整图高度的比例计算，最小 20px
        float textSizePx = Math.max(20f, h * (1f - barHeightRatio) * 0.7f);
        drawTo(canvas, w, h, textSizePx);
    }

    private void drawTo(Canvas canvas, int w, int h, float textSizePx) {
        // Returns early for a zero size, such as before layout or for an empty bitmap, which also
        // keeps the divisions below finite.
        if (w <= 0 || h <= 0) return;

        float pad = w * 0.02f;
        float usableW = w - 2 * pad;

        if (modules == null || modules.isEmpty()) {
            textPaint.setTextSize(Math.max(16f, h * 0.08f));
            // This gray overwrites the caption color on textPaint. The caption branch sets
            // textColor again before drawing.
            textPaint.setColor(0xFF999999);
            canvas.drawText("输入内容后显示条形码", w / 2f, h / 2f, textPaint);
            return;
        }

        // With the caption hidden, the bars take the full height and textAreaH is 0.
        float barAreaH = showText ? h * barHeightRatio : h;
        float textAreaH = h - barAreaH;

        int moduleCount = modules.length();
        // For example, w = 1000 gives pad = 20 and usableW = 960, so 96 modules are 10px each.
        float barWidth = usableW / moduleCount;

        // 右边界略微外扩（像素），使相邻条之间不留缝
        float barGap = 0.35f;

        for (int i = 0; i < moduleCount; i++) {
            if (modules.charAt(i) == '1') {
                float barLeft = pad + i * barWidth;
                float barRight = barLeft + barWidth;
                // Only an extremely narrow view reaches this, and it keeps such a bar at least
                // half a pixel wide.
                if (barRight < 1f) barRight = barLeft + 0.5f;
                barRight += barGap;
                canvas.drawRect(barLeft, 0, barRight, barAreaH, barPaint);
            }
        }

        if (showText && displayText != null && !displayText.isEmpty()) {
            // 未指定字号时按文字区高度取字号
            float targetSize = textSizePx > 0 ? textSizePx : textAreaH * 0.65f;
            textPaint.setTextSize(targetSize);
            textPaint.setColor(textColor);
            // 文字超出 95% 宽度时按比例缩小字号
            float measured = textPaint.measureText(displayText);
            float maxTextW = w * 0.95f;
            if (measured > maxTextW) {
                // For example, a measured width of 1200 against a limit of 950 scales the size by
                // about 0.79.
                textPaint.setTextSize(textPaint.getTextSize() * (maxTextW / measured));
            }
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            // Ascent is negative, so subtracting (descent + ascent) centers the glyphs vertically
            // within the caption area under the bars.
            float baseline = barAreaH + (textAreaH - (fm.descent + fm.ascent)) / 2f;
            canvas.drawText(displayText, w / 2f, baseline, textPaint);
        }
    }
}
