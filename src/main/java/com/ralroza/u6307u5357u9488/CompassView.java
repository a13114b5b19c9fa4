/*
 * Draws a compass dial that turns smoothly to a target heading. The background circle, rings, hub
 * and top marker stay fixed. The ticks, degree labels, N/E/S/W letters with their Chinese labels
 * and the needle are drawn on a canvas rotated by the shown heading. setAzimuth stores only the
 * target. Each onDraw then moves displayAzimuth 15% of the shortest angular gap toward it and asks
 * for another frame until the gap is within 0.1°. radius stays 0 until onSizeChanged runs, so
 * nothing is drawn before the first layout. Colors come from static Theme fields, read in init and
 * read again by refreshTheme.
 */
package com.ralroza.u6307u5357u9488;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.ralroza.Theme;

/**
 * 指南针视图 — Material Design 风格
 * 平滑旋转到目标方位
 */
public class CompassView extends View {

    // ===== 字号量表（单位 SP）=====
    public static final int FONT_H1 = 22;
    public static final int FONT_H2 = 18;          // 方位字母 N/E/S/W
    public static final int FONT_H3 = 16;
    public static final int FONT_H4 = 14;
    public static final int FONT_H5 = 10;

    // ===== 画笔 =====
    private Paint bgCirclePaint;
    private Paint ringPaint;
    private Paint ringInnerPaint;
    private Paint tickMajorPaint;
    private Paint tickMidPaint;
    private Paint tickMinorPaint;
    private Paint numPaint;
    private Paint letterPaint;
    private Paint cnLetterPaint;

    private Paint needleNPaint;
    private Paint needleSPaint;
    private Paint needleNInnerPaint;
    private Paint needleSInnerPaint;
    private Paint hubOuterPaint;
    private Paint hubInnerPaint;
    private Paint markerPaint;

    // ===== 尺寸 =====
    private float cx, cy;
    /**
     * Dial radius in pixels, set in onSizeChanged; while it is 0 or negative, onDraw draws
     * nothing.
     */
    private float radius;
    /**
     * Pixels per dp, captured once in init and used by dp().
     */
    private float density;

    // ===== 角度系统 =====
    private float azimuth = 0f;        // 目标方位
    /**
     * Angle actually drawn, which trails azimuth during animation; both are kept in [0, 360).
     */
    private float displayAzimuth = 0f; // 当前屏幕渲染角度

    public CompassView(Context context) { this(context, null); }

    /**
     * Constructor used for inflation from layout XML; the single-argument constructor delegates
     * here with null attributes.
     */
    public CompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context ctx) {
        // Must be assigned before the paints below, because their stroke widths call dp(), which
        // multiplies by density.
        density = ctx.getResources().getDisplayMetrics().density;

        // 背景圆
        bgCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgCirclePaint.setStyle(Paint.Style.FILL);
        bgCirclePaint.setColor(Theme.surfaceContainerLow);

        // 外环
        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(dp(2));
        ringPaint.setColor(Theme.onSurface);

        // 内环
        ringInnerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringInnerPaint.setStyle(Paint.Style.STROKE);
        ringInnerPaint.setStrokeWidth(dp(1));
        ringInnerPaint.setColor(Theme.outlineVariant);

        // 刻度线
        tickMajorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tickMajorPaint.setStyle(Paint.Style.STROKE);
        tickMajorPaint.setStrokeWidth(dp(2));
        tickMajorPaint.setStrokeCap(Paint.Cap.BUTT);
        tickMajorPaint.setColor(Theme.onSurface);

        tickMidPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tickMidPaint.setStyle(Paint.Style.STROKE);
        tickMidPaint.setStrokeWidth(dp(1.3f));
        tickMidPaint.setStrokeCap(Paint.Cap.BUTT);
        tickMidPaint.setColor(Theme.onSurfaceVariant);

        tickMinorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tickMinorPaint.setStyle(Paint.Style.STROKE);
        tickMinorPaint.setStrokeWidth(dp(1));
        tickMinorPaint.setStrokeCap(Paint.Cap.BUTT);
        tickMinorPaint.setColor(Theme.onSurfaceVariant);

        // 数字
        numPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        numPaint.setColor(Theme.onSurfaceVariant);
        numPaint.setTextSize(sp(12));
        numPaint.setTextAlign(Paint.Align.CENTER);
        numPaint.setTypeface(Typeface.DEFAULT_BOLD);

        // 方位字母
        letterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        letterPaint.setColor(Theme.primary);
        letterPaint.setTextSize(sp(FONT_H2));
        letterPaint.setTextAlign(Paint.Align.CENTER);
        letterPaint.setTypeface(Typeface.DEFAULT_BOLD);

        // 中文方位字
        cnLetterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        cnLetterPaint.setColor(Theme.onSurfaceVariant);
        cnLetterPaint.setTextSize(sp(12));
        cnLetterPaint.setTextAlign(Paint.Align.CENTER);
        cnLetterPaint.setTypeface(Typeface.DEFAULT_BOLD);

        // 指针 N
        needleNPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        needleNPaint.setStyle(Paint.Style.FILL);
        needleNPaint.setColor(Theme.error);

        // 指针 S
        needleSPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        needleSPaint.setStyle(Paint.Style.FILL);
        needleSPaint.setColor(Theme.onSurfaceVariant);

        // 指针内部填充
        needleNInnerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        needleNInnerPaint.setStyle(Paint.Style.FILL);
        needleNInnerPaint.setColor(Theme.onErrorContainer);

        needleSInnerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        needleSInnerPaint.setStyle(Paint.Style.FILL);
        needleSInnerPaint.setColor(Theme.surfaceContainerHigh);

        // 中心点外层
        hubOuterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        hubOuterPaint.setStyle(Paint.Style.FILL);
        hubOuterPaint.setColor(Theme.surfaceContainerHigh);

        // 中心点内层
        hubInnerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        hubInnerPaint.setStyle(Paint.Style.FILL);
        hubInnerPaint.setColor(Theme.onSurface);

        // 顶部标记
        markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        markerPaint.setStyle(Paint.Style.FILL);
        markerPaint.setColor(Theme.primary);
    }

    // ===== 公开方法 =====

    /** 设置目标方位角(0-360°), 视图自动平滑过渡 */
    public void setAzimuth(float az) {
        while (az < 0) az += 360;
        while (az >= 360) az -= 360;
        // The loops above wrap the angle into [0, 360), e.g. -30 becomes 330 and 725 becomes 5.
        // Only the target changes here; invalidate lets onDraw start easing displayAzimuth toward
        // it.
        this.azimuth = az;
        invalidate();
    }

    /** 设置目标方位角并立即同步 */
    public void setAzimuthImmediate(float az) {
        while (az < 0) az += 360;
        while (az >= 360) az -= 360;
        this.azimuth = az;
        // Setting the drawn angle too removes the gap, so the next onDraw snaps to the heading
        // with no animation.
        this.displayAzimuth = az;
        invalidate();
    }

    /** 刷新所有主题相关颜色 */
    public void refreshTheme() {
        // Copies the current Theme colors into every paint. letterPaint's color is set again for
        // each letter inside drawLetters.
        bgCirclePaint.setColor(Theme.surfaceContainerLow);
        ringPaint.setColor(Theme.onSurface);
        ringInnerPaint.setColor(Theme.outlineVariant);
        tickMajorPaint.setColor(Theme.onSurface);
        tickMidPaint.setColor(Theme.onSurfaceVariant);
        tickMinorPaint.setColor(Theme.onSurfaceVariant);
        numPaint.setColor(Theme.onSurfaceVariant);
        letterPaint.setColor(Theme.primary);
        cnLetterPaint.setColor(Theme.onSurfaceVariant);
        needleNPaint.setColor(Theme.error);
        needleSPaint.setColor(Theme.onSurfaceVariant);
        needleNInnerPaint.setColor(Theme.onErrorContainer);
        needleSInnerPaint.setColor(Theme.surfaceContainerHigh);
        hubOuterPaint.setColor(Theme.surfaceContainerHigh);
        hubInnerPaint.setColor(Theme.onSurface);
        markerPaint.setColor(Theme.primary);
        invalidate();
    }

    /**
     * Returns the normalized target, not the angle currently on screen.
     */
    public float getAzimuth() { return azimuth; }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        cx = w / 2f;
        cy = h / 2f;
        // Example: a 400×600 px view at density 2 gives radius 200 − 60 = 140 px. The 30dp margin
        // leaves room for the top marker, which sits 8dp above the ring.
        radius = Math.min(w, h) / 2f - dp(30);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Skips drawing before sizing, or when the view is smaller than the 60dp margins.
        if (radius <= 0) return;

        // === 平滑插值 ===
        float diff = azimuth - displayAzimuth;
        while (diff > 180) diff -= 360;
        while (diff < -180) diff += 360;

        // The loops above fold diff into [-180, 180] so the dial takes the short way round.
        // Example: displayed 350, target 10 gives diff −340, folded to 20, so this frame moves 3°
        // to 353. Each frame covers 15% of the remaining gap, and postInvalidateOnAnimation
        // schedules the next frame.
        if (Math.abs(diff) > 0.1f) {
            displayAzimuth += diff * 0.15f;
            postInvalidateOnAnimation();
        } else {
            // Snapping exactly onto the target ends the animation, because no further frame is
            // posted.
            displayAzimuth = azimuth;
        }

        while (displayAzimuth < 0) displayAzimuth += 360;
        while (displayAzimuth >= 360) displayAzimuth -= 360;

        // === 背景圆 ===
        canvas.drawCircle(cx, cy, radius, bgCirclePaint);

        // 外环
        canvas.drawCircle(cx, cy, radius, ringPaint);

        // 内环
        float innerR = radius - dp(30);
        // The inner ring is drawn only when at least 20dp of radius remains inside it.
        if (innerR > dp(20)) {
            canvas.drawCircle(cx, cy, innerR, ringInnerPaint);
        }

        // === 旋转刻度 / 字母 / 指针 ===
        canvas.save();
        // A negative rotation turns the dial the opposite way to the heading. At heading 90 the
        // dial's north swings to the left edge, while the fixed top marker points at the 90 label.
        canvas.rotate(-displayAzimuth, cx, cy);

        // Later calls paint over earlier ones, so the needle covers the letters and the letters
        // cover the ticks.
        drawTicks(canvas);
        drawLetters(canvas);
        drawNeedle(canvas);

        // Restoring before the hub and marker keeps those two unrotated.
        canvas.restore();

        // === 中心点 ===
        canvas.drawCircle(cx, cy, dp(14), hubOuterPaint);
        canvas.drawCircle(cx, cy, dp(7), hubInnerPaint);

        // === 顶部标记 ===
        drawTopMarker(canvas);
    }

    /**
     * Draws 72 ticks at 5° steps. Multiples of 30 are 12 long labeled ticks, other multiples of 15
     * are 12 medium ticks, and the remaining 48 are short.
     */
    private void drawTicks(Canvas canvas) {
        float outerR = radius - dp(2);

        // 预计算所有刻度线的内径
        float majorIn = outerR - dp(16);
        float midIn   = outerR - dp(10);
        float minorIn = outerR - dp(6);
        float numR    = outerR - dp(32);

        for (int deg = 0; deg < 360; deg += 5) {
            // Subtracting 90 puts 0° at the top. Because screen y grows downward, angles then run
            // clockwise, e.g. deg 90 gives rad 0, a point to the right of center.
            double rad = Math.toRadians(deg - 90);
            float cosA = (float) Math.cos(rad);
            float sinA = (float) Math.sin(rad);

            // Every tick starts 2dp inside the ring and runs inward by its own length.
            float sx = cx + outerR * cosA;
            float sy = cy + outerR * sinA;

            Paint p;
            float ex, ey;
            boolean isMajor = deg % 30 == 0;
            if (isMajor) {
                // 主刻度：16dp
                p = tickMajorPaint;
                ex = cx + majorIn * cosA;
                ey = cy + majorIn * sinA;
            } else if (deg % 15 == 0) {
                // 中刻度：10dp
                p = tickMidPaint;
                ex = cx + midIn * cosA;
                ey = cy + midIn * sinA;
            } else {
                // 细刻度：6dp
                p = tickMinorPaint;
                ex = cx + minorIn * cosA;
                ey = cy + minorIn * sinA;
            }

            canvas.drawLine(sx, sy, ex, ey, p);

            // 主刻度数字
            if (isMajor) {
                float numX = cx + numR * cosA;
                // numR lies 16dp inside the innermost end of the long ticks; the extra 4dp lowers
                // the text baseline so the label sits near that point.
                float numY = cy + numR * sinA + dp(4);
                canvas.drawText(String.valueOf(deg), numX, numY, numPaint);
            }
        }
    }

    /**
     * Places the four cardinal letters at 0, 90, 180 and 270 degrees, with each Chinese label 18dp
     * further inward on the same spoke.
     */
    private void drawLetters(Canvas canvas) {
        String[] en = {"N", "E", "S", "W"};
        String[] cn = {"北", "东", "南", "西"};
        float letterR = radius - dp(56);
        float cnR = radius - dp(74);

        for (int i = 0; i < 4; i++) {
            double rad = Math.toRadians(i * 90 - 90);
            float cosA = (float) Math.cos(rad);
            float sinA = (float) Math.sin(rad);

            float lx = cx + letterR * cosA;
            float ly = cy + letterR * sinA + dp(6);
            // North uses the error color to match the north needle, and the other three use
            // primary.
            letterPaint.setColor(i == 0 ? Theme.error : Theme.primary);
            canvas.drawText(en[i], lx, ly, letterPaint);

            // cx2 and cy2 are the Chinese label's position; they do not change the view's center.
            float cx2 = cx + cnR * cosA;
            float cy2 = cy + cnR * sinA + dp(4);
            canvas.drawText(cn[i], cx2, cy2, cnLetterPaint);
        }
    }

    private void drawNeedle(Canvas canvas) {
        // Needle length is radius minus 80dp, with a floor of 30dp. Example: radius 140 px at
        // density 2 gives 140 − 160 = −20, which is raised to 60 px.
        float needleLen = radius - dp(80);
        if (needleLen < dp(30)) needleLen = dp(30);
        // Half-width of each needle triangle at its base across the center.
        float needleW = dp(10);

        // 北指针
        Path nPath = new Path();
        // The tip is straight above center on the rotated canvas, so it always points at the
        // dial's N.
        nPath.moveTo(cx, cy - needleLen);
        nPath.lineTo(cx - needleW, cy);
        nPath.lineTo(cx + needleW, cy);
        nPath.close();
        canvas.drawPath(nPath, needleNPaint);

        // 北指针内部
        Path nInner = new Path();
        // The inner triangle starts 8dp back from the tip, is half as wide, and stops 2dp short of
        // the center line, leaving a colored border.
        nInner.moveTo(cx, cy - needleLen + dp(8));
        nInner.lineTo(cx - needleW / 2, cy - dp(2));
        nInner.lineTo(cx + needleW / 2, cy - dp(2));
        nInner.close();
        canvas.drawPath(nInner, needleNInnerPaint);

        // 南指针
        Path sPath = new Path();
        // The south half mirrors the north half below the center.
        sPath.moveTo(cx, cy + needleLen);
        sPath.lineTo(cx - needleW, cy);
        sPath.lineTo(cx + needleW, cy);
        sPath.close();
        canvas.drawPath(sPath, needleSPaint);

        // 南指针内部
        Path sInner = new Path();
        sInner.moveTo(cx, cy + needleLen - dp(8));
        sInner.lineTo(cx - needleW / 2, cy + dp(2));
        sInner.lineTo(cx + needleW / 2, cy + dp(2));
        sInner.close();
        canvas.drawPath(sInner, needleSInnerPaint);
    }

    private void drawTopMarker(Canvas canvas) {
        // The triangle's top edge is 8dp above the ring and it points down with its tip 4dp inside
        // it; because it is drawn after restore, it stays fixed as the heading reference.
        float triY = cy - radius - dp(8);
        Path tri = new Path();
        tri.moveTo(cx, triY + dp(12));
        tri.lineTo(cx - dp(10), triY);
        tri.lineTo(cx + dp(10), triY);
        tri.close();
        canvas.drawPath(tri, markerPaint);
    }

    /**
     * Converts dp to pixels using the density captured in init.
     */
    private float dp(float v) { return v * density; }

    /**
     * Reads scaledDensity on each call, so text sizes follow the user's font scale at the time the
     * paints are set up.
     */
    private float sp(float v) {
        return v * getResources().getDisplayMetrics().scaledDensity;
    }
}
