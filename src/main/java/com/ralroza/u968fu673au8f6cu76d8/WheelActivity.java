/*
 * 随机转盘: weighted options (added, edited and deleted, kept in prefs as JSON) are drawn by
 * WheelView as two equal-length lists. 开始 turns the whole wheel with deceleration under a fixed
 * pointer at 12 o'clock; the slice under the pointer when it stops is named. Slices start at 12
 * o'clock and run clockwise, so after turning the wheel clockwise by r degrees the pointer sits at
 * (360 − r mod 360) degrees into the slices.
 */
package com.ralroza.u968fu673au8f6cu76d8;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.ralroza.Theme;
import com.ralroza.utils.SimpleToolActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class WheelActivity extends SimpleToolActivity {
	static final String PREFS = "wheel_prefs";
	private static final String[] DEFAULTS = {"火锅", "烧烤", "面条", "米饭"};

	private final List<String> labels = new ArrayList<>();
	private final List<Float> weights = new ArrayList<>();
	private final Random random = new Random();
	private WheelView wheel;
	private TextView tvResult;
	private LinearLayout optionList;
	private boolean spinning;

	@Override
	protected String pageTitle() {
		return "随机转盘";
	}

	@Override
	protected void buildContent(LinearLayout content) {
		load();
		LinearLayout card = card(content, null);
		FrameLayout stage = new FrameLayout(this);
		wheel = new WheelView(this);
		FrameLayout.LayoutParams wl = new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER_HORIZONTAL);
		wl.topMargin = dp(20);
		stage.addView(wheel, wl);
		TextView pointer = new TextView(this);
		pointer.setText("▼");
		pointer.setTextSize(28);
		pointer.setTextColor(Theme.error);
		stage.addView(pointer, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER_HORIZONTAL | Gravity.TOP));
		card.addView(stage, new LinearLayout.LayoutParams(-1, dp(300)));
		tvResult = text(card, "点击开始抽取", 20, Theme.primary);
		tvResult.setGravity(Gravity.CENTER);
		button(card, "开始", v -> spin());

		optionList = card(content, "选项与权重");
		button(content, "添加选项", v -> edit(-1));
		refresh();
	}

	private void load() {
		String json = getSharedPreferences(PREFS, MODE_PRIVATE).getString("options", null);
		labels.clear();
		weights.clear();
		try {
			JSONArray arr = new JSONArray(json);
			for (int i = 0; i < arr.length(); i++) {
				JSONObject o = arr.getJSONObject(i);
				labels.add(o.getString("name"));
				weights.add((float) o.optDouble("weight", 1));
			}
		} catch (Exception e) {
			for (String d : DEFAULTS) {
				labels.add(d);
				weights.add(1f);
			}
		}
	}

	private void save() {
		JSONArray arr = new JSONArray();
		try {
			for (int i = 0; i < labels.size(); i++)
				arr.put(new JSONObject().put("name", labels.get(i)).put("weight", (double) weights.get(i)));
		} catch (Exception ignored) {
		}
		getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString("options", arr.toString()).apply();
	}

	private void refresh() {
		wheel.setSlices(labels, weights);
		optionList.removeViews(1, optionList.getChildCount() - 1);
		for (int i = 0; i < labels.size(); i++) {
			final int index = i;
			LinearLayout r = row(optionList);
			text(r, String.format(Locale.CHINA, "%s（权重 %s）", labels.get(i), trim(weights.get(i))),
					15, Theme.onSurface);
			button(r, "编辑", v -> edit(index)).setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
			button(r, "删除", v -> {
				if (spinning) return;
				labels.remove(index);
				weights.remove(index);
				save();
				refresh();
			}).setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
		}
	}

	private static String trim(float w) {
		return w == Math.floor(w) ? String.valueOf((int) w) : String.valueOf(w);
	}

	/** Opens the add (index −1) or edit dialog. */
	private void edit(int index) {
		if (spinning) return;
		LinearLayout form = new LinearLayout(this);
		form.setOrientation(LinearLayout.VERTICAL);
		form.setPadding(dp(20), dp(8), dp(20), 0);
		TextInputEditText etName = field(form, "选项名称", false);
		TextInputEditText etWeight = field(form, "权重（大于 0）", true);
		etName.setText(index >= 0 ? labels.get(index) : "");
		etWeight.setText(index >= 0 ? trim(weights.get(index)) : "1");
		new MaterialAlertDialogBuilder(this)
				.setTitle(index >= 0 ? "编辑选项" : "添加选项")
				.setView(form)
				.setNegativeButton("取消", null)
				.setPositiveButton("保存", (d, w) -> {
					String name = String.valueOf(etName.getText()).trim();
					double weight = num(etWeight);
					if (name.isEmpty() || !(weight > 0)) {
						toast("请输入名称和大于 0 的权重");
						return;
					}
					if (index >= 0) {
						labels.set(index, name);
						weights.set(index, (float) weight);
					} else {
						labels.add(name);
						weights.add((float) weight);
					}
					save();
					refresh();
				})
				.show();
	}

	private void spin() {
		if (spinning) return;
		if (labels.size() < 2) {
			tvResult.setText("至少需要两个选项");
			return;
		}
		spinning = true;
		tvResult.setText("转动中…");
		float from = wheel.getRotation() % 360f;
		float to = from + 360f * 5 + random.nextFloat() * 360f;
		ObjectAnimator anim = ObjectAnimator.ofFloat(wheel, "rotation", from, to);
		anim.setDuration(4000);
		anim.setInterpolator(new DecelerateInterpolator(2f));
		anim.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator a) {
				spinning = false;
				int i = sliceAt(weights, wheel.getRotation());
				tvResult.setText("结果：" + labels.get(i));
			}
		});
		anim.start();
	}

	/**
	 * Index of the slice under the top pointer after the wheel turned clockwise by rotation
	 * degrees. Weights are floored at 0.1 as WheelView draws them.
	 */
	static int sliceAt(List<Float> weights, float rotation) {
		float total = 0;
		for (float w : weights) total += Math.max(0.1f, w);
		float angle = ((360f - rotation % 360f) % 360f + 360f) % 360f;
		float start = 0;
		for (int i = 0; i < weights.size(); i++) {
			start += 360f * Math.max(0.1f, weights.get(i)) / total;
			if (angle < start) return i;
		}
		return weights.size() - 1;
	}
}
