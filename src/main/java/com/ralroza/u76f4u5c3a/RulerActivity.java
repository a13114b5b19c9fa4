/*
 * 直尺: RulerView flush with the screen's left edge (its scale starts at x = 0) and a 厘米/英寸
 * switch kept in prefs; a double tap on the ruler switches the unit too.
 */
package com.ralroza.u76f4u5c3a;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.ralroza.ContainerTransition;
import com.ralroza.ToolPage;

public class RulerActivity extends AppCompatActivity {

	static final String PREFS = "ruler_prefs";
	static final String KEY_UNIT = "unit";

	private RulerView ruler;
	private MaterialButton unitButton;
	private SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ContainerTransition.beforeCreate(this);
		super.onCreate(savedInstanceState);
		LinearLayout body = ToolPage.build(this, "直尺", false);
		body.setPadding(0, 0, 0, ToolPage.dp(this, 16));
		prefs = getSharedPreferences(PREFS, MODE_PRIVATE);

		ruler = new RulerView(this);
		ruler.setUnit(prefs.getInt(KEY_UNIT, RulerView.UNIT_CM));
		ruler.setOnDoubleTapListener(this::toggleUnit);
		body.addView(ruler, new LinearLayout.LayoutParams(-1, 0, 1f));

		unitButton = ToolPage.button(this, "", true, v -> toggleUnit());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
		lp.leftMargin = ToolPage.dp(this, 16);
		body.addView(unitButton, lp);
		showUnit();
	}

	private void toggleUnit() {
		int unit = ruler.getUnit() == RulerView.UNIT_CM ? RulerView.UNIT_INCH : RulerView.UNIT_CM;
		ruler.setUnit(unit);
		prefs.edit().putInt(KEY_UNIT, unit).apply();
		showUnit();
	}

	private void showUnit() {
		unitButton.setText(ruler.getUnit() == RulerView.UNIT_CM ? "切换为英寸" : "切换为厘米");
	}

	@Override
	public void onBackPressed() {
		ContainerTransition.close(this);
	}
}
