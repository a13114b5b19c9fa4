/*
 * Draws three overlapping radial-gradient circles that slowly orbit the view's centre, with a
 * percentage and a status line drawn on top. Each onDraw call advances a shared rotation angle by
 * the elapsed time and then calls postInvalidateOnAnimation, so once drawn the view keeps
 * redrawing every frame. startScan, stopScan and setProgress only change fields that the next
 * frame reads: scanning raises the target spin speed and wobble, and setProgress animates
 * displayProgress up toward the latest higher value.
 */
package com.ralroza.u5927u6587u4ef6u626bu63cf;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.ralroza.Theme;

public class WaterBallScanView extends View {
    private final Paint ballPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG); 
    
    private boolean scanning = false;
    private int displayProgress = 0;
    private int targetProgress = 0; 
    private ValueAnimator progressAnimator;

    // 三个水球的颜色
    private final int COLOR_BALL_1 = Color.parseColor("#5EA2FF");  
    private final int COLOR_BALL_2 = Color.parseColor("#9B72FF"); 
    private final int COLOR_BALL_3 = Color.parseColor("#4DE3DF"); 

    // 物理状态控制变量
    private float angleBase = 0f;
    private long lastFrameTime = 0;
    private float currentSpeed = 0.0006f; // 平滑过渡的速度因子
    private String statusText = "准备就绪"; // 文字

    public WaterBallScanView(Context context) {
        super(context);
        init(context);
    }
    
    public WaterBallScanView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setLayerType(LAYER_TYPE_HARDWARE, null);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
    }

    public void setStatusText(String text) {
        this.statusText = text;
    }

    public void startScan() { 
        scanning = true; 
        targetProgress = 0;
        displayProgress = 0;
    }

    public void stopScan() { 
        scanning = false; 
        // end() jumps the animator to its final value, so the shown number lands on targetProgress
        // instead of freezing mid-way.
        if (progressAnimator != null) progressAnimator.end();
    }

    /**
     * Only increases are taken. At a target of 40, setProgress(30) does nothing, while
     * setProgress(70) cancels any running animator and starts a 300 ms count from the displayed
     * value to 70, so two animators never write displayProgress at once.
     */
    public void setProgress(int progress) {
        if (progress > targetProgress) {
            this.targetProgress = progress; 
            if (progressAnimator != null && progressAnimator.isRunning()) progressAnimator.cancel();
            progressAnimator = ValueAnimator.ofInt(displayProgress, targetProgress);
            progressAnimator.setDuration(300);
            progressAnimator.addUpdateListener(a -> displayProgress = (int) a.getAnimatedValue());
            progressAnimator.start();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        long currentTime = System.currentTimeMillis();
        // On the first frame the delta is zero, so the angle does not jump by a whole epoch of
        // milliseconds.
        if (lastFrameTime == 0) lastFrameTime = currentTime;
        long deltaTime = currentTime - lastFrameTime;
        // The 50 ms cap stops a long gap between frames from making the balls leap.
        if (deltaTime > 50) deltaTime = 50;
        lastFrameTime = currentTime;

        // 空闲状态极慢
        float targetSpeed = scanning ? 0.0025f : 0.0006f; 
        // Each frame moves the speed 5% of the way to its target. From idle, 0.0006 becomes
        // 0.000695 on the first scanning frame, so the change is spread over many frames.
        currentSpeed = currentSpeed + (targetSpeed - currentSpeed) * 0.05f; 
        // Speed is in radians per millisecond. The modulo keeps the angle within one turn, so the
        // float does not grow without bound.
        angleBase = (angleBase + deltaTime * currentSpeed) % (2f * (float) Math.PI);

        int w = getWidth(), h = getHeight();
        float cx = w / 2f, cy = h / 2f;
        float baseRadius = Math.min(cx, cy) * 0.9f; 
        
        // In a 400 px square view, baseRadius is 180, the orbit is 14.4 and each ball is 172.8, so
        // the balls almost cover each other and only drift slightly.
        float orbitRadius = baseRadius * 0.08f; 
        float ballRadius = baseRadius * 0.96f; 

        // The three balls sit 120 degrees apart on the orbit.
        float angle2 = angleBase + (float) (2.0 * Math.PI / 3.0); 
        float angle3 = angleBase + (float) (4.0 * Math.PI / 3.0); 

        float flowIntensity = scanning ? 0.3f : 0.1f; 
        // The wobble repeats about every 2094 ms. While scanning with a 14.4 px orbit, its
        // amplitude is 4.32 px.
        float xShift = (float) Math.sin(currentTime * 0.003) * orbitRadius * flowIntensity;

        float x1 = cx + (float) (orbitRadius * Math.cos(angleBase)) + xShift;
        float y1 = cy + (float) (orbitRadius * Math.sin(angleBase)) - xShift; 

        float x2 = cx + (float) (orbitRadius * Math.cos(angle2)) - xShift; 
        float y2 = cy + (float) (orbitRadius * Math.sin(angle2)) + xShift; 

        float x3 = cx + (float) (orbitRadius * Math.cos(angle3)) + xShift; 
        float y3 = cy + (float) (orbitRadius * Math.sin(angle3)) - xShift; 

        drawWaterBall(canvas, x1, y1, ballRadius, COLOR_BALL_1);
        drawWaterBall(canvas, x2, y2, ballRadius, COLOR_BALL_2);
        drawWaterBall(canvas, x3, y3, ballRadius, COLOR_BALL_3);

        // 居中文字、底色投影
        textPaint.setColor(Theme.onSurface); 
        textPaint.setTextSize(dp(48));
        textPaint.setShadowLayer(dp(15), 0, 0, withAlpha(Theme.surface, 0.95f)); 
        
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Ascent is negative, so this offset moves the baseline down until the glyphs are centred
        // on cy.
        float textOffsetY = -(fm.ascent + fm.descent) / 2f;
        canvas.drawText(displayProgress + "%", cx, cy + textOffsetY - dp(10), textPaint);
        textPaint.clearShadowLayer();
        
        textPaint.setColor(Theme.onSurfaceVariant); 
        textPaint.setTextSize(dp(14));
        textPaint.setShadowLayer(dp(10), 0, 0, withAlpha(Theme.surface, 0.95f));
        canvas.drawText(statusText, cx, cy + dp(36), textPaint);
        textPaint.clearShadowLayer();

        postInvalidateOnAnimation();
    }
    
    private void drawWaterBall(Canvas canvas, float cx, float cy, float radius, int mainColor) {
        // The gradient is fully coloured at the centre, 60% alpha at 60% of the radius and
        // transparent at the edge, so overlapping balls blend softly.
        RadialGradient gradient = new RadialGradient(
            cx, cy, radius,
            new int[]{
                mainColor,
                withAlpha(mainColor, 0.6f),
                withAlpha(mainColor, 0.0f) 
            },
            new float[]{0f, 0.6f, 1f},
            Shader.TileMode.CLAMP 
        );
        
        ballPaint.setShader(gradient);
        canvas.drawCircle(cx, cy, radius, ballPaint);
        ballPaint.setShader(null);
    }

    private int dp(float value) {
        // Rounds to the nearest pixel: 14 dp at density 2.75 gives 38.5 + 0.5, which is 39.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    private int withAlpha(int color, float alphaPercent) {
        // This scales the colour's existing alpha, so an opaque colour at 0.6 gets 153.
        int a = Math.round(Color.alpha(color) * alphaPercent);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        return Color.argb(a, r, g, b);
    }
}
