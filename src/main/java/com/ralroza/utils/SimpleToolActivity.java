/*
 * Common frame of the small tool screens (calculators, timers, scanners): the usual start-up
 * (ContainerTransition, Theme, Icons), a top bar with a back button and the title, and a scrolling
 * column the subclass fills in buildContent. The helpers build Material cards, fields, buttons and
 * text rows in the app's Theme colours, so each screen only holds its own logic.
 */
package com.ralroza.utils;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.ralroza.ContainerTransition;
import com.ralroza.Icons;
import com.ralroza.Theme;

public abstract class SimpleToolActivity extends AppCompatActivity {
	protected LinearLayout content;

	/** Title shown in the top bar. */
	protected abstract String pageTitle();

	/** Adds the screen's cards to the scrolling column. */
	protected abstract void buildContent(LinearLayout content);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ContainerTransition.beforeCreate(this);
		super.onCreate(savedInstanceState);
		try {
			Theme.init(this);
		} catch (Exception ignored) {
		}
		try {
			Icons.init(this);
		} catch (Exception ignored) {
		}
		getWindow().setStatusBarColor(Theme.background);
		getWindow().setNavigationBarColor(Theme.background);
		if (Build.VERSION.SDK_INT >= 23 && !Theme.isDark) {
			View decor = getWindow().getDecorView();
			decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
		}

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Theme.background);
		root.addView(createTopBar());

		ScrollView scroll = new ScrollView(this);
		scroll.setFillViewport(true);
		content = new LinearLayout(this);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setPadding(dp(16), dp(4), dp(16), dp(24));
		scroll.addView(content, new ScrollView.LayoutParams(-1, -2));
		root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
		buildContent(content);

		setContentView(root);
		ContainerTransition.bindPage(this);
	}

	private View createTopBar() {
		LinearLayout bar = new LinearLayout(this);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		bar.setPadding(dp(12), dp(12), dp(12), dp(8));

		MaterialCardView back = new MaterialCardView(this);
		back.setRadius(dp(20));
		back.setCardElevation(0);
		back.setStrokeWidth(0);
		back.setCardBackgroundColor(Theme.surfaceContainerHigh);
		ImageView icon = Icons.createIconView(this, "arrow_back", Theme.onSurface, 24);
		back.addView(icon, new android.widget.FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER));
		back.setOnClickListener(v -> ContainerTransition.close(this));
		bar.addView(back, new LinearLayout.LayoutParams(dp(40), dp(40)));

		TextView title = new TextView(this);
		title.setText(pageTitle());
		title.setTextSize(22);
		title.setTextColor(Theme.onBackground);
		title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1f);
		lp.leftMargin = dp(12);
		bar.addView(title, lp);
		return bar;
	}

	@Override
	public void onBackPressed() {
		ContainerTransition.close(this);
	}

	protected int dp(float v) {
		return Math.round(v * getResources().getDisplayMetrics().density);
	}

	/** A rounded card added to parent; returns its vertical inner column. */
	protected LinearLayout card(LinearLayout parent, String heading) {
		MaterialCardView card = new MaterialCardView(this);
		card.setRadius(dp(Theme.cornerRadius));
		card.setCardElevation(0);
		card.setStrokeWidth(0);
		card.setCardBackgroundColor(Theme.surfaceContainerHigh);
		LinearLayout inner = new LinearLayout(this);
		inner.setOrientation(LinearLayout.VERTICAL);
		inner.setPadding(dp(16), dp(14), dp(16), dp(14));
		card.addView(inner);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
		lp.topMargin = dp(12);
		parent.addView(card, lp);
		if (heading != null) text(inner, heading, 16, Theme.onSurface).setTypeface(
				Typeface.create("sans-serif-medium", Typeface.NORMAL));
		return inner;
	}

	/** A horizontal row whose children share the width. */
	protected LinearLayout row(LinearLayout parent) {
		LinearLayout row = new LinearLayout(this);
		row.setGravity(Gravity.CENTER_VERTICAL);
		parent.addView(row, new LinearLayout.LayoutParams(-1, -2));
		return row;
	}

	protected TextView text(LinearLayout parent, String s, float sizeSp, int color) {
		TextView tv = new TextView(this);
		tv.setText(s);
		tv.setTextSize(sizeSp);
		tv.setTextColor(color);
		tv.setTextIsSelectable(false);
		LinearLayout.LayoutParams lp = parent.getOrientation() == LinearLayout.HORIZONTAL
				? new LinearLayout.LayoutParams(0, -2, 1f) : new LinearLayout.LayoutParams(-1, -2);
		lp.topMargin = dp(4);
		parent.addView(tv, lp);
		return tv;
	}

	/** An outlined text field; numeric fields take signed decimals. */
	protected TextInputEditText field(LinearLayout parent, String hint, boolean numeric) {
		TextInputLayout til = new TextInputLayout(this);
		til.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_OUTLINE);
		til.setBoxStrokeColor(Theme.outline);
		til.setHint(hint);
		TextInputEditText et = new TextInputEditText(til.getContext());
		et.setTextColor(Theme.onSurface);
		et.setSingleLine(true);
		if (numeric) et.setInputType(InputType.TYPE_CLASS_NUMBER
				| InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
		til.addView(et, new LinearLayout.LayoutParams(-1, -2));
		LinearLayout.LayoutParams lp = parent.getOrientation() == LinearLayout.HORIZONTAL
				? new LinearLayout.LayoutParams(0, -2, 1f) : new LinearLayout.LayoutParams(-1, -2);
		lp.topMargin = dp(8);
		if (parent.getOrientation() == LinearLayout.HORIZONTAL) lp.rightMargin = dp(6);
		parent.addView(til, lp);
		return et;
	}

	protected MaterialButton button(LinearLayout parent, String label, View.OnClickListener l) {
		MaterialButton b = new MaterialButton(this);
		b.setText(label);
		b.setAllCaps(false);
		b.setBackgroundTintList(ColorStateList.valueOf(Theme.primary));
		b.setTextColor(Theme.onPrimary);
		b.setOnClickListener(l);
		LinearLayout.LayoutParams lp = parent.getOrientation() == LinearLayout.HORIZONTAL
				? new LinearLayout.LayoutParams(0, -2, 1f) : new LinearLayout.LayoutParams(-1, -2);
		lp.topMargin = dp(8);
		if (parent.getOrientation() == LinearLayout.HORIZONTAL) lp.rightMargin = dp(6);
		parent.addView(b, lp);
		return b;
	}

	/** Reads a number from a field; NaN when it is empty or not a number. */
	protected static double num(TextView tv) {
		try {
			return Double.parseDouble(String.valueOf(tv.getText()).trim());
		} catch (NumberFormatException e) {
			return Double.NaN;
		}
	}

	protected void toast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
}
