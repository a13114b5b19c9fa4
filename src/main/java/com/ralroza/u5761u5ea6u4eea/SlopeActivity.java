/*
 * 坡度仪 (倾角/坡度测量): lay the phone on the surface; the accelerometer's gravity gives the surface's
 * angle to the horizontal θ in degrees and the grade tan θ × 100 in percent. 保持 freezes the
 * shown figures until pressed again.
 */
package com.ralroza.u5761u5ea6u4eea;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.ralroza.ContainerTransition;
import com.ralroza.Theme;
import com.ralroza.ToolPage;

import java.util.Locale;

/**
 * Keeps no history: each accelerometer event replaces the shown figures unless hold is set.
 */
public class SlopeActivity extends AppCompatActivity implements SensorEventListener {

	private SensorManager sensorManager;
	private Sensor accel;
	/**
	 * Toggled by the button. While it is true, onSensorChanged returns at once, so the last
	 * figures stay on screen.
	 */
	private boolean hold;
	private TextView degText, gradeText;
	private MaterialButton holdButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ContainerTransition.beforeCreate(this);
		super.onCreate(savedInstanceState);
		LinearLayout body = ToolPage.build(this, "坡度仪", true);
		LinearLayout card = ToolPage.card(body);
		card.setGravity(Gravity.CENTER_HORIZONTAL);
		degText = ToolPage.addLabel(card, "--", Theme.FONT_DISPLAY_MEDIUM, Theme.primary);
		gradeText = ToolPage.addLabel(card, "", Theme.FONT_TITLE_LARGE, Theme.onSurface);
		degText.setGravity(Gravity.CENTER);
		gradeText.setGravity(Gravity.CENTER);
		ToolPage.addLabel(body, "将手机平放在被测斜面上", Theme.FONT_BODY_MEDIUM, Theme.onSurfaceVariant);
		holdButton = ToolPage.button(this, "保持", false, v -> {
			hold = !hold;
			holdButton.setText(hold ? "继续测量" : "保持");
		});
		body.addView(holdButton);

		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		// accel stays null when the service or the sensor is missing, and onResume then registers
		// nothing.
		accel = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (accel == null) gradeText.setText("此设备没有加速度传感器");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registering here and unregistering in onPause stops readings while the page is hidden;
		// SENSOR_DELAY_UI gives a rate suited to screen updates.
		if (accel != null) sensorManager.registerListener(this, accel, SensorManager.SENSOR_DELAY_UI);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (sensorManager != null) sensorManager.unregisterListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent e) {
		if (hold) return;
		float x = e.values[0], y = e.values[1], z = e.values[2];
		// Measures the angle between gravity and the screen's normal. Lying flat gives x = y = 0
		// and 0°. A 30° tilt gives hypot ≈ 4.9 against |z| ≈ 8.5, so 30.0° and a grade of tan 30°
		// × 100 ≈ 57.7%. abs(z) makes face-down read the same as face-up.
		double theta = Math.atan2(Math.hypot(x, y), Math.abs(z));
		degText.setText(String.format(Locale.getDefault(), "%.1f°", Math.toDegrees(theta)));
		// Near 90°, tan grows without bound (tan 89.95° ≈ 1146, about 114600%), so from 89.95° up
		// the grade shows as ∞.
		gradeText.setText(theta >= Math.toRadians(89.95) ? "坡度 ∞"
				: String.format(Locale.getDefault(), "坡度 %.1f%%", Math.tan(theta) * 100));
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	@Override
	public void onBackPressed() {
		// Back closes through ContainerTransition, and super is not called.
		ContainerTransition.close(this);
	}
}
