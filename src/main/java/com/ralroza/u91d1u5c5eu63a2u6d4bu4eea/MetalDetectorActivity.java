/*
 * 金属探测仪 (磁场变化探测金属): the magnetic field's strength in μT, live. The first reading (or the
 * one at 校准) is the baseline; a reading more than THRESHOLD_UT above it alerts in the error colour
 * and with a short vibration, once each time it rises past the threshold.
 */
package com.ralroza.u91d1u5c5eu63a2u6d4bu4eea;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ralroza.ContainerTransition;
import com.ralroza.Theme;
import com.ralroza.ToolPage;

import java.util.Locale;

public class MetalDetectorActivity extends AppCompatActivity implements SensorEventListener {

	static final float THRESHOLD_UT = 20f;

	private SensorManager sensorManager;
	private Sensor mag;
	private float current = -1f, baseline = -1f;
	private boolean alerting;
	private TextView valueText, stateText, baseText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ContainerTransition.beforeCreate(this);
		super.onCreate(savedInstanceState);
		LinearLayout body = ToolPage.build(this, "金属探测仪", true);
		LinearLayout card = ToolPage.card(body);
		card.setGravity(Gravity.CENTER_HORIZONTAL);
		valueText = ToolPage.addLabel(card, "--", Theme.FONT_DISPLAY_MEDIUM, Theme.primary);
		stateText = ToolPage.addLabel(card, "", Theme.FONT_TITLE_LARGE, Theme.onSurface);
		baseText = ToolPage.addLabel(card, "", Theme.FONT_BODY_LARGE, Theme.onSurfaceVariant);
		for (TextView t : new TextView[]{valueText, stateText, baseText}) t.setGravity(Gravity.CENTER);
		ToolPage.addLabel(body, "远离金属后点击校准，再将手机顶部靠近待测物体", Theme.FONT_BODY_MEDIUM, Theme.onSurfaceVariant);
		body.addView(ToolPage.button(this, "校准", false, v -> { if (current >= 0) { baseline = current; show(); } }));

		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mag = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		if (mag == null) stateText.setText("此设备没有磁场传感器");
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mag != null) sensorManager.registerListener(this, mag, SensorManager.SENSOR_DELAY_UI);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (sensorManager != null) sensorManager.unregisterListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent e) {
		float x = e.values[0], y = e.values[1], z = e.values[2];
		current = (float) Math.sqrt(x * x + y * y + z * z);
		if (baseline < 0) baseline = current;
		show();
	}

	private void show() {
		boolean alert = current - baseline > THRESHOLD_UT;
		valueText.setText(String.format(Locale.getDefault(), "%.1f μT", current));
		valueText.setTextColor(alert ? Theme.error : Theme.primary);
		stateText.setText(alert ? "检测到金属" : "未检测到金属");
		baseText.setText(String.format(Locale.getDefault(), "基准 %.1f μT", baseline));
		if (alert && !alerting) {
			Vibrator vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			if (vib != null && vib.hasVibrator()) vib.vibrate(200);
		}
		alerting = alert;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	@Override
	public void onBackPressed() {
		ContainerTransition.close(this);
	}
}
