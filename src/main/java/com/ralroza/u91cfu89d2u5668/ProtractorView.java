/*
 * A half-circle protractor view that draws degree ticks from 0 to 180 along its lower part, two
 * draggable arms, and the unsigned difference between the arm angles in large text. onSizeChanged
 * sets the center, radius and arc bounds that onDraw and the touch code all read, and onDraw does
 * nothing until it has run. A touch-down picks the arm whose angle is nearest the finger, and each
 * later move turns the finger position into that arm's angle. Every update then notifies the
 * listener and redraws. Paint colors are taken from Theme fields in init and read again in
 * refreshTheme.
 */
package com.ralroza.u91cfu89d2u5668;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ralroza.Theme;

import java.util.Locale;

public class ProtractorView extends View {
	/**
	 * Gets both arm angles in degrees (0..180) and their unsigned difference, once on a touch-down
	 * that picks an arm and again on each move while that arm is dragged.
	 */
	public interface OnAngleChangeListener {
		void onAngleChanged(float angleA, float angleB, float diffAngle);
	}
	

	private static final float ARM_WIDTH_DP = 2.5f;

	/**
	 * Tick lengths in dp, measured inward from the tick radius: major every 10°, mid every 5°,
	 * minor every degree; NUM_OFFSET_DP is how far inside that radius the number labels sit.
	 */
	private static final float LEN_MAJOR_DP = 22f;  
	private static final float LEN_MID_DP   = 14f;   
	private static final float LEN_MINOR_DP = 8f;    
	private static final float NUM_OFFSET_DP = 36f;  

	public static final int FONT_H1 = 22;
	public static final int FONT_H2 = 18;
	public static final int FONT_H3 = 16;
	public static final int FONT_H4 = 14;
	public static final int FONT_H5 = 10;

	/**
	 * Semicircle center in view pixels, set in onSizeChanged; cy sits 40dp above the bottom edge.
	 */
	private float cx, cy;

	private float radius;

	private static final int ARM_A = 0;
	private static final int ARM_B = 1;
	private static final int ARM_NONE = -1;

	/**
	 * Degrees with 0 pointing right and rising counterclockwise to 180 at the left; updateArmAngle
	 * keeps both in 0..180.
	 */
	private float angleA = 0f;    
	private float angleB = 90f;  
	

	/**
	 * Arms start ARM_INNER_DP from the center, and touches closer than that pick no arm;
	 * draggingArm holds ARM_A, ARM_B or ARM_NONE from touch-down until up or cancel.
	 */
	private static final float ARM_INNER_DP = 30f;
	private static final float HANDLE_RADIUS_DP = 14f;
	private int draggingArm = ARM_NONE;

	private RectF arcRect;
	private Paint ringPaint             ;   
	private Paint ringInnerPaint        ;   
	private Paint tickMajorPaint        ;   
	private Paint tickMidPaint          ;   
	private Paint tickMinorPaint        ;   
	private Paint numPaint              ;    
	private Paint armAPaint             ;   
	private Paint armBPaint             ;  
	private Paint handleAPaint          ;   
	private Paint handleBPaint          ;   
	private Paint handleInnerPaint      ;   
	private Paint centerPaint           ;   
	private Paint anglePaint            ;    
	private Paint unitPaint             ;    
	private float density;
	

	private OnAngleChangeListener angleListener;

	public void setOnAngleChangeListener(OnAngleChangeListener angleListener) {
		this.angleListener = angleListener;
	}

	public ProtractorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ProtractorView(Context context) {
		this(context, null);
	}

	private void init(Context context) {
		// density must be set before any dp() call below, because dp() multiplies by it; sp()
		// reads scaledDensity afresh on each call instead.
		density = context.getResources().getDisplayMetrics().density;

		ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(dp(2f));
		ringPaint.setColor(Theme.onSurface);

		ringInnerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		ringInnerPaint.setStyle(Paint.Style.STROKE);
		ringInnerPaint.setStrokeWidth(dp(1f));
		ringInnerPaint.setColor(Theme.outlineVariant     );

		tickMajorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		tickMajorPaint.setStyle(Paint.Style.STROKE);
		tickMajorPaint.setStrokeWidth(dp(1.8f));
		tickMajorPaint.setStrokeCap(Paint.Cap.BUTT     );
		tickMajorPaint.setColor(Theme.onSurface          );

		tickMidPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		tickMidPaint.setStyle(Paint.Style.STROKE);
		tickMidPaint.setStrokeWidth(dp(1.2f));
		tickMidPaint.setStrokeCap(Paint.Cap.BUTT     );
		tickMidPaint.setColor(Theme.onSurfaceVariant);

		tickMinorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		tickMinorPaint.setStyle(Paint.Style.STROKE);
		tickMinorPaint.setStrokeWidth(dp(1f));
		tickMinorPaint.setStrokeCap(Paint.Cap.BUTT     );
		tickMinorPaint.setColor(Theme.onSurfaceVariant);

		numPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		 numPaint.setColor(Theme.onSurfaceVariant);
		 numPaint.setTextSize(sp(12f));
		 numPaint.setTextAlign(Paint.Align.CENTER);
		 numPaint.setTypeface(Typeface.DEFAULT_BOLD);

		armAPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		 armAPaint.setStyle(Paint.Style.STROKE);
		 armAPaint.setStrokeWidth(dp(ARM_WIDTH_DP));
		 armAPaint.setStrokeCap(Paint.Cap.ROUND);
		 armAPaint.setColor(Theme.primary);

		armBPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		 armBPaint.setStyle(Paint.Style.STROKE);
		 armBPaint.setStrokeWidth(dp(ARM_WIDTH_DP));
		 armBPaint.setStrokeCap(Paint.Cap.ROUND);
		 armBPaint.setColor(Theme.tertiary    );

		handleAPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		 handleAPaint.setStyle(Paint.Style.FILL);
		 handleAPaint.setColor(Theme.primary);

		handleBPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		 handleBPaint.setStyle(Paint.Style.FILL);
		 handleBPaint.setColor(Theme.tertiary);

		handleInnerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		 handleInnerPaint.setStyle(Paint.Style.FILL);
		 handleInnerPaint.setColor(Theme.surfaceContainerHigh        );

		centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		 centerPaint.setStyle(Paint.Style.FILL);
		 centerPaint.setColor(Theme.onSurface);

		anglePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		 anglePaint.setColor(Theme.onSurface);
		 anglePaint.setTextSize(sp(40f));
		 anglePaint.setTextAlign(Paint.Align.CENTER);
		 anglePaint.setTypeface(Typeface.DEFAULT_BOLD);

		unitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		 unitPaint.setColor(Theme.onSurfaceVariant);
		 unitPaint.setTextSize(sp(FONT_H3));
		 unitPaint.setTextAlign(Paint.Align.CENTER);
		 unitPaint.setTypeface(Typeface.DEFAULT_BOLD);
	}

	/** 刷新所有画笔颜色并重绘 */
	public void refreshTheme() {
		ringPaint.setColor(Theme.onSurface);
		ringInnerPaint.setColor(Theme.outlineVariant     );
		tickMajorPaint.setColor(Theme.onSurface          );
		tickMidPaint  .setColor(Theme.onSurfaceVariant)  ;
		tickMinorPaint.setColor(Theme.onSurfaceVariant)  ;
		numPaint.setColor       (Theme.onSurfaceVariant)  ;
		armAPaint.setColor      (Theme.primary)           ;
		armBPaint.setColor      (Theme.tertiary)          ;
		handleAPaint.setColor   (Theme.primary)           ;
		handleBPaint.setColor   (Theme.tertiary)          ;
		handleInnerPaint.setColor(Theme.surfaceContainerHigh)     ;
		centerPaint.setColor    (Theme.onSurface)         ;
		anglePaint.setColor     (Theme.onSurface)         ;
		unitPaint.setColor      (Theme.onSurfaceVariant)  ;
		// setColor alone does not repaint, so invalidate is needed for the new colors to show.
		invalidate();
	}

	public float getDiffAngle() {
		// Unsigned, so the result stays in 0..180 whichever arm is larger: A=30, B=120 gives 90.
		return Math.abs(angleA - angleB);
	}

	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		cx = w / 2f;
		cy = h - dp(40);

		// Radius fits both half the width less a 24dp margin and the height less 80dp; e.g.
		// w=1080, h=900, density 2.5 gives cx=540, cy=800, radius=min(480, 700)=480.
		radius = Math.min(cx - dp(24), h - dp(80));
		// An 80dp floor, so on a small view the arc may run past the view edges.
		if (radius < dp(80)) radius = dp(80);  

		// Full-circle bounds; drawArc from 180° sweeping 180° clockwise on screen traces the upper
		// half, since canvas y grows downward.
		arcRect = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
	}



	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// arcRect stays null until the first onSizeChanged, so nothing is drawn before a size is
		// known.
		if (arcRect == null) return;   

		canvas.drawArc(arcRect, 180f, 180f, false, ringPaint);

		// A decorative inner arc 30dp inside the ring, left out when its radius would be 20dp or
		// less.
		float innerR = radius - dp(30);
		if (innerR > dp(20)) {
			RectF innerRect = new RectF(cx - innerR, cy - innerR,
					cx + innerR, cy + innerR);
			canvas.drawArc(innerRect, 180f, 180f, false, ringInnerPaint);
		}

		drawTicks(canvas);

		drawArm(canvas, angleA, armAPaint, handleAPaint);
		drawArm(canvas, angleB, armBPaint, handleBPaint);

		canvas.drawCircle(cx, cy, dp(6f), centerPaint);

		float angle = Math.abs(angleA - angleB);
		// The default locale decides the decimal separator, so 45.5 may show as "45,5"; the value
		// sits 0.42 radius above the center, with the degree sign 26dp under it.
		String angleText = String.format(Locale.getDefault(), "%.1f", angle);

		float centerY = cy - radius * 0.42f;
		canvas.drawText(angleText, cx, centerY, anglePaint);
		canvas.drawText("°", cx, centerY + dp(26), unitPaint);
	}

	/**
	 * 绘制刻度尺。
	 * 对 i = 0..180：角度 θ = i，从右(0°)逆时针到左(180°)。
	 * 数字标注在每个大刻度(i%10==0)处，0 在最右，180 在最左。
	 */
	private void drawTicks(Canvas canvas) {
		// Ticks start 2dp inside the ring; y subtracts sin because screen y grows downward, so
		// i=90 points straight up.
		float r = radius - dp(2);   
		float majorEndR = r - dp(LEN_MAJOR_DP);
		float midEndR   = r - dp(LEN_MID_DP);
		float minorEndR = r - dp(LEN_MINOR_DP);
		float numR      = r - dp(NUM_OFFSET_DP);

		for (int i = 0; i <= 180; i++) {
			double rad = Math.toRadians(i);
			float cos = (float) Math.cos(rad);
			float sin = (float) Math.sin(rad);

			float ox = cx + cos * r;
			float oy = cy - sin * r;   

			 float ex, ey;
			Paint p;
			// The %10 test comes before %5 so multiples of ten get the major length: i=30 is
			// major, 35 mid, 37 minor.
			if (i % 10 == 0) {
				ex = cx + cos * majorEndR;
				ey = cy - sin * majorEndR;
				p  = tickMajorPaint;
			} else if (i % 5 == 0) {
				ex = cx + cos * midEndR;
				ey = cy - sin * midEndR;
				p  = tickMidPaint;
			} else {
				ex = cx + cos * minorEndR;
				ey = cy - sin * minorEndR;
				p  = tickMinorPaint;
			}
			canvas.drawLine(ox, oy, ex, ey, p);

			if (i % 10 == 0) {
				float nx = cx + cos * numR;
				// drawText places the baseline at y, so the 4dp shift moves the label down toward
				// the tick direction point.
				float ny = cy - sin * numR + dp(4);   
				canvas.drawText(String.valueOf(i), nx, ny, numPaint);
			}
		}
	}

	/**
	 * 绘制一根量角器臂 + 拖动手柄。
	 */
	private void drawArm(Canvas canvas, float angleDeg, Paint armPaint, Paint handlePaint) {
		// Uses the same angle convention as the ticks; the arm runs from ARM_INNER_DP to 20dp
		// inside the radius, and a 9dp disc drawn over the handle disc leaves a colored ring.
		double rad = Math.toRadians(angleDeg);
		float cos = (float) Math.cos(rad);
		float sin = (float) Math.sin(rad);

		float startR = dp(ARM_INNER_DP);
		float endR = radius - dp(20);   

		float sx = cx + cos * startR, sy = cy - sin * startR;
		float ex = cx + cos * endR,   ey = cy - sin * endR;

		canvas.drawLine(sx, sy, ex, ey, armPaint);
		canvas.drawCircle(ex, ey, dp(HANDLE_RADIUS_DP), handlePaint);
		canvas.drawCircle(ex, ey, dp(9f), handleInnerPaint);
	}

	// ===== 触摸处理 =====

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		float tx = e.getX();
		float ty = e.getY();

		int action = e.getActionMasked();
		switch (action) {
			case MotionEvent.ACTION_DOWN: {
				// Returning false when no arm is picked means the view receives no further events
				// from that gesture.
				draggingArm = pickArm(tx, ty);
				if (draggingArm != ARM_NONE) {
					updateArmAngle(tx, ty);
					return true;
				}
				return false;
			}

			case MotionEvent.ACTION_MOVE: {
				if (draggingArm != ARM_NONE) {
					updateArmAngle(tx, ty);
					return true;
				}
				return false;
			}

			// Up or cancel always ends dragging, even if no arm was picked.
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: {
				draggingArm = ARM_NONE;
				return true;
			}
		}
		// Other actions, such as extra pointers, fall through to the default View handling.
		return super.onTouchEvent(e);
	}

	/**
	 * 按下时判断用户想操控哪个臂：
	 * 优先返回手指离该臂角度更近的那个。
	 */
	private int pickArm(float tx, float ty) {
		float dx = tx - cx;
		float dy = cy - ty; 

		// Touches more than 40dp below the center are ignored; those from 0 to 40dp below count as
		// on the baseline via max(dy, 0), giving 0 on the right and 180 on the left.
		if (dy < -dp(40)) return ARM_NONE;   

		float dist = (float) Math.hypot(dx, dy);
		// Only a band from ARM_INNER_DP to 30dp beyond the radius can pick an arm.
		if (dist < dp(ARM_INNER_DP)) return ARM_NONE;   
		if (dist > radius + dp(30))  return ARM_NONE;   

		float touchAngle = (float) Math.toDegrees(Math.atan2(Math.max(dy, 0f), dx));
		if (touchAngle < 0f) touchAngle = 0f;
		if (touchAngle > 180f) touchAngle = 180f;

		float diffA = Math.abs(touchAngle - angleA);
		float diffB = Math.abs(touchAngle - angleB);
		// Ties go to arm A: with A=0 and B=90, a touch at 45° picks A, and a touch at 60° picks B
		// (30 away versus 60).
		return (diffA <= diffB) ? ARM_A : ARM_B;
	}

	/**
	 * 把手指位置映射为角度并更新对应的臂。
	 */
	private void updateArmAngle(float tx, float ty) {
		float dx = tx - cx;
		float dy = cy - ty;
		// A finger below the center is flattened onto the baseline, so dragging past it snaps the
		// arm to 0 or 180 depending on the side; e.g. dx=-50 with any negative dy gives 180.
		if (dy < 0f) dy = 0f;   

		float angle = (float) Math.toDegrees(Math.atan2(dy, dx));
		if (angle < 0f) angle = 0f;
		if (angle > 180f) angle = 180f;

		if (draggingArm == ARM_A) {
			angleA = angle;
		} else if (draggingArm == ARM_B) {
			angleB = angle;
		}
		// Both angles are reported even though only the dragged one changed.
		if (angleListener != null) {
			angleListener.onAngleChanged(angleA, angleB, getDiffAngle());
		}
		invalidate();
	}

	private float dp(float v) {
		return v * density;
	}

	private float sp(float v) {
		return v * getResources().getDisplayMetrics().scaledDensity;
	}
}
