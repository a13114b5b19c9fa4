/*
 * 水平仪: the accelerometer's gravity gives the tilt about x and y in degrees; a bubble moves in a
 * round vial against it, and within 1° on both axes the screen says 水平. 校准 takes the current
 * tilt as zero (0 again after 重置).
 */
package com.ralroza.u6c34u5e73u4eea;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ralroza.ContainerTransition;
import com.ralroza.Theme;
import com.ralroza.ToolPage;

import java.util.Locale;

public class LevelActivity extends AppCompatActivity implements SensorEventListener {

	private static final float LEVEL_DEG = 1f;
	/** Tilt at which the bubble touches the vial's rim. */
	private static final float FULL_SCALE_DEG = 30f;

	private SensorManager sensorManager;
	private Sensor accel;
	private float tiltX, tiltY, zeroX, zeroY;

	private BubbleView bubble;
	private TextView angleText, stateText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ContainerTransition.beforeCreate(this);
		super.onCreate(savedInstanceState);
		LinearLayout body = ToolPage.build(this, "水平仪", false);
		body.setGravity(Gravity.CENTER_HORIZONTAL);

		bubble = new BubbleView(this);
		body.addView(bubble, new LinearLayout.LayoutParams(-1, 0, 1f));
		stateText = ToolPage.addLabel(body, "--", Theme.FONT_HEADLINE_MEDIUM, Theme.onBackground);
		stateText.setGravity(Gravity.CENTER);
		angleText = ToolPage.addLabel(body, "", Theme.FONT_BODY_LARGE, Theme.onSurfaceVariant);
		angleText.setGravity(Gravity.CENTER);
		ToolPage.buttonRow(body,
				ToolPage.button(this, "校准", false, v -> { zeroX += tiltX; zeroY += tiltY; show(); }),
				ToolPage.button(this, "重置", true, v -> { tiltX += zeroX; tiltY += zeroY; zeroX = zeroY = 0; show(); }));

		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		accel = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (accel == null) stateText.setText("此设备没有加速度传感器");
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (accel != null) sensorManager.registerListener(this, accel, SensorManager.SENSOR_DELAY_UI);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (sensorManager != null) sensorManager.unregisterListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent e) {
		float x = e.values[0], y = e.values[1], z = e.values[2];
		tiltX = (float) Math.toDegrees(Math.atan2(x, Math.hypot(y, z))) - zeroX;
		tiltY = (float) Math.toDegrees(Math.atan2(y, Math.hypot(x, z))) - zeroY;
		show();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	private void show() {
		boolean level = Math.abs(tiltX) < LEVEL_DEG && Math.abs(tiltY) < LEVEL_DEG;
		stateText.setText(level ? "水平" : "倾斜");
		stateText.setTextColor(level ? Theme.primary : Theme.onBackground);
		angleText.setText(String.format(Locale.getDefault(), "X %.1f°    Y %.1f°", tiltX, tiltY));
		bubble.set(tiltX, tiltY, level);
	}

	@Override
	public void onBackPressed() {
		ContainerTransition.close(this);
	}

	/** A round vial with cross hairs; the bubble floats away from the low side. */
	static class BubbleView extends View {
		private final Paint vial = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
		private float bx, by;

		BubbleView(Context c) {
			super(c);
			vial.setColor(Theme.surfaceContainerHigh);
			line.setColor(Theme.outlineVariant);
			line.setStrokeWidth(ToolPage.dp(c, 1));
			line.setStyle(Paint.Style.STROKE);
			dot.setColor(Theme.tertiary);
		}

		void set(float tx, float ty, boolean level) {
			bx = Math.max(-1f, Math.min(1f, tx / FULL_SCALE_DEG));
			by = Math.max(-1f, Math.min(1f, -ty / FULL_SCALE_DEG));
			dot.setColor(level ? Theme.primary : Theme.tertiary);
			invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			float cx = getWidth() / 2f, cy = getHeight() / 2f;
			float r = Math.min(cx, cy) * 0.9f, br = r * 0.15f;
			canvas.drawCircle(cx, cy, r, vial);
			canvas.drawCircle(cx, cy, br * 1.4f, line);
			canvas.drawLine(cx - r, cy, cx + r, cy, line);
			canvas.drawLine(cx, cy - r, cx, cy + r, line);
			canvas.drawCircle(cx + bx * (r - br), cy + by * (r - br), br, dot);
		}
	}
}
