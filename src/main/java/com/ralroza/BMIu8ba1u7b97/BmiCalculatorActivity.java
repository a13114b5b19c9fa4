/*
 * BMI计算: BMI = weight (kg) / height (m)², with the Chinese adult categories (偏瘦 below 18.5,
 * 正常 18.5–23.9, 超重 24–27.9, 肥胖 from 28) and the normal weight range for the height.
 */
package com.ralroza.BMIu8ba1u7b97;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.ralroza.Theme;
import com.ralroza.utils.SimpleToolActivity;

import java.util.Locale;

public class BmiCalculatorActivity extends SimpleToolActivity {
	private TextInputEditText etHeight, etWeight;
	private TextView tvBmi, tvDetail;

	@Override
	protected String pageTitle() {
		return "BMI计算";
	}

	@Override
	protected void buildContent(LinearLayout content) {
		LinearLayout input = card(content, null);
		etHeight = field(input, "身高（cm）", true);
		etWeight = field(input, "体重（kg）", true);
		button(input, "计算", v -> calculate());
		LinearLayout out = card(content, "结果");
		tvBmi = text(out, "—", 36, Theme.primary);
		tvDetail = text(out, "中国成人标准：<18.5 偏瘦，18.5~23.9 正常，24~27.9 超重，≥28 肥胖", 14, Theme.onSurfaceVariant);
	}

	private void calculate() {
		double h = num(etHeight), w = num(etWeight);
		if (!(h > 0) || h > 300) {
			tvBmi.setText("—");
			tvDetail.setText("请输入有效的身高");
			return;
		}
		if (!(w > 0) || w > 700) {
			tvBmi.setText("—");
			tvDetail.setText("请输入有效的体重");
			return;
		}
		double m = h / 100;
		// The tiny offset keeps an exact .x5 (80 kg at 160 cm is 31.25) from rounding down by float noise.
		double bmi = Math.round(w / (m * m) * 10 + 1e-9) / 10.0;
		tvBmi.setText(String.format(Locale.CHINA, "%.1f", bmi));
		tvDetail.setText(String.format(Locale.CHINA, "%s\n正常体重范围：%.1f ~ %.1f kg",
				category(bmi), 18.5 * m * m, 23.9 * m * m));
	}

	/** Category of a BMI rounded to one decimal. */
	static String category(double bmi) {
		if (bmi < 18.5) return "偏瘦";
		if (bmi < 24) return "正常";
		if (bmi < 28) return "超重";
		return "肥胖";
	}
}
