/*
 * Draws the shared PALETTE as a row of filled circles, one per fixed-width cell, rings the
 * selected one, and maps touches back to a cell index. Its width comes from the palette size
 * rather than the parent, so a scrolling parent can hold it. A selection changed by touch notifies
 * the listener, while setSelectedColor only redraws.
 */
package com.ralroza.u56feu5e93.u6807u8bb0;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.ralroza.Theme;

/**
 * 标注颜色选择栏（固定显示的调色盘）
 * 显示在底部，可随时切换颜色
 */
public class MarkColorBar extends View {

    private static final int CELL_DP = 56;
    private static final int PADDING_DP = 16;

    // 当前选中索引
    private int selectedIndex = 2;

    // Paint
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    // 颜色变化监听器
    private OnColorChangedListener listener;

    public interface OnColorChangedListener {
        void onColorChanged(int color, int index);
    }

    public MarkColorBar(Context context) {
        super(context);

        fillPaint.setStyle(Paint.Style.FILL);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(dp(3));
        ringPaint.setColor(Theme.primary);

        setClickable(true);
    }

    /** 设置颜色变化监听器 */
    public void setOnColorChangedListener(OnColorChangedListener l) {
        this.listener = l;
    }

    /** 根据颜色值设置选中索引 */
    public void setSelectedColor(int color) {
        // A color not in PALETTE leaves the selection unchanged, and the listener is not called
        // here.
        for (int i = 0; i < MarkPainterView.PALETTE.length; i++) {
            if (MarkPainterView.PALETTE[i] == color) {
                selectedIndex = i;
                invalidate();
                return;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int cellPx = (int) dp(CELL_DP);
        // The parent's width spec is ignored: with 8 colors at density 2 the width is 8 × 112 + 2
        // × 32 = 960 px.
        int needed = MarkPainterView.PALETTE.length * cellPx + (int) dp(PADDING_DP) * 2;
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // A zero height, as an unconstrained parent can pass, falls back to 64dp.
        if (height == 0) {
            height = (int) dp(64);
        }
        setMeasuredDimension(needed, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = getWidth();
        int h = getHeight();
        if (w == 0 || h == 0) return;

        int n = MarkPainterView.PALETTE.length;
        float cy = h / 2f;
        float padLeft = dp(PADDING_DP);
        float cellW = dp(CELL_DP);
        // With 56dp cells and a 64dp height, radius is min(17.92dp, 19.2dp) = 17.92dp, and a short
        // bar is floored at 12dp.
        float radius = Math.min(cellW * 0.32f, h * 0.3f);
        if (radius < dp(12)) radius = dp(12);

        for (int i = 0; i < n; i++) {
            // Circle centers sit in the middle of each cell, so drawing and touch share one cell
            // grid.
            float cx = padLeft + cellW * (i + 0.5f);
            fillPaint.setColor(MarkPainterView.PALETTE[i]);
            canvas.drawCircle(cx, cy, radius, fillPaint);
            if (i == selectedIndex) {
                canvas.drawCircle(cx, cy, radius + dp(4), ringPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            float x = event.getX();
            int n = MarkPainterView.PALETTE.length;
            float cellW = dp(CELL_DP);
            float padLeft = dp(PADDING_DP);
            // Uses the same grid as onDraw: x = 100dp gives (100 − 16) / 56 = 1.5, cast to cell 1.
            // Positions in the padding or past the end clamp to the first or last cell.
            int idx = (int) ((x - padLeft) / cellW);
            if (idx < 0) idx = 0;
            if (idx >= n) idx = n - 1;
            if (idx != selectedIndex) {
                selectedIndex = idx;
                invalidate();
                if (listener != null) {
                    listener.onColorChanged(MarkPainterView.PALETTE[selectedIndex], selectedIndex);
                }
            }
            // Consuming DOWN keeps MOVE events coming, so dragging across the bar scrubs the
            // selection.
            return true;
        }
        return super.onTouchEvent(event);
    }

    private float dp(float v) {
        return v * getResources().getDisplayMetrics().density;
    }
}
