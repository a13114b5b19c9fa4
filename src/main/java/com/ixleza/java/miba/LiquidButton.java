package com.ixleza.java.miba;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

/**
 * A glass capsule (a circle when square) holding a text or an icon. It measures its content,
 * shrinks and lights up while pressed and takes click listeners.
 */
public class LiquidButton extends LiquidGlassView {
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String text;
    private Drawable image;
    private int imageSizeDp = 24;

    public LiquidButton(Context context) {
        super(context);
        textPaint.setTextSize(dp(16f));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
        setClickable(true);
    }

    public void setText(String text) {
        this.text = text;
        setContentDescription(text);
        requestLayout();
        invalidate();
    }

    public void setImageResource(int resId) {
        image = getContext().getDrawable(resId);
        requestLayout();
        invalidate();
    }

    /** Icon edge in dp. */
    public void setImageSize(int dp) {
        imageSizeDp = dp;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float pad = dp(20f);
        float cw = 0, ch = 0;
        if (image != null) {
            cw = ch = dp(imageSizeDp);
        }
        if (text != null && !text.isEmpty()) {
            cw = Math.max(cw, textPaint.measureText(text));
            ch = Math.max(ch, textPaint.getFontSpacing());
        }
        int h = resolveSize(Math.round(ch + dp(12f) * 2), heightMeasureSpec);
        int w = resolveSize(Math.round(Math.max(cw + pad * 2, h)), widthMeasureSpec);
        setMeasuredDimension(w, h);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                press(true);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                press(false);
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    private void press(boolean down) {
        highlight = down ? 1f : 0f;
        animate().scaleX(down ? 0.94f : 1f).scaleY(down ? 0.94f : 1f).setDuration(120).start();
        invalidate();
    }

    @Override
    protected void onDrawOverGlass(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        if (image != null) {
            int half = Math.round(dp(imageSizeDp) / 2f);
            image.setBounds(Math.round(cx) - half, Math.round(cy) - half, Math.round(cx) + half, Math.round(cy) + half);
            image.draw(canvas);
        }
        if (text != null && !text.isEmpty()) {
            textPaint.setColor(contentColor());
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            canvas.drawText(text, cx, cy - (fm.ascent + fm.descent) / 2f, textPaint);
        }
    }
}
