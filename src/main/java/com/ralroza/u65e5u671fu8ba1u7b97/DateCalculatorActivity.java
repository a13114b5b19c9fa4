/*
 * 日期计算: the days between two dates, and a date plus or minus N days with its weekday. Dates
 * are typed as yyyy-MM-dd or picked with the date dialog (tap the field's 选择 button).
 */
package com.ralroza.u65e5u671fu8ba1u7b97;

import android.app.DatePickerDialog;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.ralroza.Theme;
import com.ralroza.utils.SimpleToolActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class DateCalculatorActivity extends SimpleToolActivity {
	private static final String[] WEEKDAYS = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};

	private TextInputEditText etStart, etEnd, etBase, etDays;
	private TextView tvDiff, tvShift;

	@Override
	protected String pageTitle() {
		return "日期计算";
	}

	@Override
	protected void buildContent(LinearLayout content) {
		String today = format(Calendar.getInstance());
		LinearLayout diff = card(content, "日期差");
		etStart = dateField(diff, "开始日期", today);
		etEnd = dateField(diff, "结束日期", today);
		button(diff, "计算相差天数", v -> calcDiff());
		tvDiff = text(diff, "", 16, Theme.primary);

		LinearLayout shift = card(content, "日期推算");
		etBase = dateField(shift, "起始日期", today);
		etDays = field(shift, "天数", true);
		LinearLayout r = row(shift);
		button(r, "往后推", v -> calcShift(1));
		button(r, "往前推", v -> calcShift(-1));
		tvShift = text(shift, "", 16, Theme.primary);
	}

	private TextInputEditText dateField(LinearLayout parent, String hint, String value) {
		LinearLayout r = row(parent);
		TextInputEditText et = field(r, hint + "（yyyy-MM-dd）", false);
		et.setText(value);
		button(r, "选择", v -> {
			Calendar c = parse(String.valueOf(et.getText()));
			if (c == null) c = Calendar.getInstance();
			new DatePickerDialog(this, (dp, y, m, d) -> et.setText(
					String.format(Locale.CHINA, "%04d-%02d-%02d", y, m + 1, d)),
					c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
		}).setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
		return et;
	}

	private void calcDiff() {
		Calendar a = parse(String.valueOf(etStart.getText()));
		Calendar b = parse(String.valueOf(etEnd.getText()));
		if (a == null || b == null) {
			tvDiff.setText("日期格式应为 yyyy-MM-dd");
			return;
		}
		long days = daysBetween(a, b);
		long abs = Math.abs(days);
		tvDiff.setText(String.format(Locale.CHINA, "相差 %d 天（%d 周 %d 天）%s",
				abs, abs / 7, abs % 7, days < 0 ? "\n结束日期早于开始日期" : ""));
	}

	private void calcShift(int sign) {
		Calendar base = parse(String.valueOf(etBase.getText()));
		if (base == null) {
			tvShift.setText("日期格式应为 yyyy-MM-dd");
			return;
		}
		double n = num(etDays);
		if (Double.isNaN(n) || n != Math.floor(n) || Math.abs(n) > 1_000_000) {
			tvShift.setText("请输入整数天数");
			return;
		}
		base.add(Calendar.DAY_OF_MONTH, sign * (int) n);
		tvShift.setText(format(base) + " " + WEEKDAYS[base.get(Calendar.DAY_OF_WEEK) - 1]);
	}

	/** Calendar days from a to b (negative when b is earlier); both are UTC midnights. */
	static long daysBetween(Calendar a, Calendar b) {
		return Math.round((b.getTimeInMillis() - a.getTimeInMillis()) / 86_400_000.0);
	}

	static Calendar parse(String s) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
		f.setLenient(false);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			c.setTime(f.parse(s.trim()));
			return c;
		} catch (ParseException e) {
			return null;
		}
	}

	static String format(Calendar c) {
		return String.format(Locale.CHINA, "%04d-%02d-%02d", c.get(Calendar.YEAR),
				c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
	}
}
