/*
 * 指南针: CompassView turned by the heading worked out from the accelerometer and the magnetometer
 * (registered while the screen is resumed), with the heading below as 方位名 + degrees. It starts
 * from the heading the home card last showed (extra_initial_azimuth), so the dial does not jump.
 */
package com.ralroza.u6307u5357u9488;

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

public class CompassActivity extends AppCompatActivity implements SensorEventListener {

	public static final String EXTRA_INITIAL_AZIMUTH = "extra_initial_azimuth";
	private static final String[] DIRS = {"北", "东北", "东", "东南", "南", "西南", "西", "西北"};

	private SensorManager sensorManager;
	private Sensor accel, mag;
	private final float[] gravity = new float[3], field = new float[3];
	private final float[] rotation = new float[9], orientation = new float[3];
	private boolean hasGravity, hasField;

	private CompassView compass;
	private TextView headingText, hintText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ContainerTransition.beforeCreate(this);
		super.onCreate(savedInstanceState);
		LinearLayout body = ToolPage.build(this, "指南针", false);
		body.setGravity(Gravity.CENTER_HORIZONTAL);

		compass = new CompassView(this);
		body.addView(compass, new LinearLayout.LayoutParams(-1, 0, 1f));
		headingText = ToolPage.addLabel(body, "--", Theme.FONT_HEADLINE_MEDIUM, Theme.onBackground);
		headingText.setGravity(Gravity.CENTER);
		hintText = ToolPage.addLabel(body, "", Theme.FONT_BODY_MEDIUM, Theme.onSurfaceVariant);
		hintText.setGravity(Gravity.CENTER);

		float initial = getIntent().getFloatExtra(EXTRA_INITIAL_AZIMUTH, 0f);
		compass.setAzimuthImmediate(initial);
		showHeading(initial);

		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		if (sensorManager != null) {
			accel = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			mag = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		}
		if (accel == null || mag == null) {
			headingText.setText("--");
			hintText.setText("此设备没有" + (mag == null ? "磁场" : "加速度") + "传感器，无法使用指南针");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (accel != null && mag != null) {
			sensorManager.registerListener(this, accel, SensorManager.SENSOR_DELAY_GAME);
			sensorManager.registerListener(this, mag, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (sensorManager != null) sensorManager.unregisterListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent e) {
		if (e.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			System.arraycopy(e.values, 0, gravity, 0, 3);
			hasGravity = true;
		} else if (e.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			System.arraycopy(e.values, 0, field, 0, 3);
			hasField = true;
		}
		if (!hasGravity || !hasField) return;
		if (!SensorManager.getRotationMatrix(rotation, null, gravity, field)) return;
		SensorManager.getOrientation(rotation, orientation);
		float az = (float) Math.toDegrees(orientation[0]);
		if (az < 0f) az += 360f;
		compass.setAzimuth(az);
		showHeading(az);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		if (sensor.getType() != Sensor.TYPE_MAGNETIC_FIELD) return;
		hintText.setText(accuracy <= SensorManager.SENSOR_STATUS_ACCURACY_LOW
				? "磁场干扰较大，请将手机按 8 字形晃动校准" : "");
	}

	private void showHeading(float az) {
		int deg = Math.round(az) % 360;
		headingText.setText(String.format(Locale.getDefault(), "%s %d°", DIRS[Math.round(deg / 45f) % 8], deg));
	}

	@Override
	public void onBackPressed() {
		ContainerTransition.close(this);
	}
}
