/*
 * 量角器: ProtractorView across the full width, with arm A, arm B and the included angle its
 * listener reports shown above it (A starts at 0°, B at 90°).
 */
package com.ralroza.u91cfu89d2u5668;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ralroza.ContainerTransition;
import com.ralroza.Theme;
import com.ralroza.ToolPage;

import java.util.Locale;

public class ProtractorActivity extends AppCompatActivity {

	private TextView armsText, angleText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ContainerTransition.beforeCreate(this);
		super.onCreate(savedInstanceState);
		LinearLayout body = ToolPage.build(this, "量角器", false);
		body.setPadding(0, 0, 0, 0);

		angleText = ToolPage.addLabel(body, "", Theme.FONT_HEADLINE_MEDIUM, Theme.onBackground);
		angleText.setGravity(Gravity.CENTER);
		armsText = ToolPage.addLabel(body, "", Theme.FONT_BODY_LARGE, Theme.onSurfaceVariant);
		armsText.setGravity(Gravity.CENTER);

		ProtractorView view = new ProtractorView(this);
		view.setOnAngleChangeListener(this::show);
		body.addView(view, new LinearLayout.LayoutParams(-1, 0, 1f));
		show(0f, 90f, view.getDiffAngle());
	}

	private void show(float a, float b, float diff) {
		angleText.setText(String.format(Locale.getDefault(), "夹角 %.1f°", diff));
		armsText.setText(String.format(Locale.getDefault(), "A 臂 %.1f°    B 臂 %.1f°", a, b));
	}

	@Override
	public void onBackPressed() {
		ContainerTransition.close(this);
	}
}
