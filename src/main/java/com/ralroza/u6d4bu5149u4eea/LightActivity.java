/*
 * 测光仪 (光照检测): the light sensor's illuminance in lux, live, with the lowest and highest seen
 * since opening (or 重置) and a word for the level. A device without the sensor says so.
 */
package com.ralroza.u6d4bu5149u4eea;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ralroza.ContainerTransition;
import com.ralroza.Theme;
import com.ralroza.ToolPage;

import java.util.Locale;

public class LightActivity extends AppCompatActivity implements SensorEventListener {

	private SensorManager sensorManager;
	private Sensor light;
	private float min = Float.MAX_VALUE, max = -1f;
	private TextView luxText, levelText, rangeText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ContainerTransition.beforeCreate(this);
		super.onCreate(savedInstanceState);
		LinearLayout body = ToolPage.build(this, "测光仪", true);
		LinearLayout card = ToolPage.card(body);
		card.setGravity(Gravity.CENTER_HORIZONTAL);
		luxText = ToolPage.addLabel(card, "--", Theme.FONT_DISPLAY_MEDIUM, Theme.primary);
		levelText = ToolPage.addLabel(card, "", Theme.FONT_TITLE_LARGE, Theme.onSurface);
		rangeText = ToolPage.addLabel(card, "", Theme.FONT_BODY_LARGE, Theme.onSurfaceVariant);
		for (TextView t : new TextView[]{luxText, levelText, rangeText}) t.setGravity(Gravity.CENTER);
		body.addView(ToolPage.button(this, "重置", true, v -> { min = Float.MAX_VALUE; max = -1f; rangeText.setText(""); }));

		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		light = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
		if (light == null) levelText.setText("此设备没有光线传感器");
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (light != null) sensorManager.registerListener(this, light, SensorManager.SENSOR_DELAY_UI);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (sensorManager != null) sensorManager.unregisterListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent e) {
		float lux = e.values[0];
		min = Math.min(min, lux);
		max = Math.max(max, lux);
		luxText.setText(String.format(Locale.getDefault(), "%.0f lx", lux));
		levelText.setText(levelOf(lux));
		rangeText.setText(String.format(Locale.getDefault(), "最小 %.0f lx    最大 %.0f lx", min, max));
	}

	private static String levelOf(float lux) {
		if (lux < 10) return "黑暗";
		if (lux < 100) return "昏暗";
		if (lux < 500) return "室内照明";
		if (lux < 10000) return "明亮";
		return "强光";
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	@Override
	public void onBackPressed() {
		ContainerTransition.close(this);
	}
}
