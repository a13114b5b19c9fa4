/*
 * 花漾日记: the period diary screen. It shows today's status (stage, day in the cycle, days until
 * the next period and until ovulation), a month calendar marking real, predicted and ovulation days
 * with YearCalendarOverlay as the year picker, the period start/end marks of the chosen day, that
 * day's record rows (flow, colour, pain, symptom, discharge, weight, temperature) and the three
 * statistics sheets. Records go through PeriodCalculator to "period_prefs"; a day's rows are kept
 * there as "daily_log_yyyyMMdd" = "flow|color|pain|symptom|discharge|weight|temperature", which the
 * status statistics read. (Named Activity as CategoryPage imports it; it is an AppCompatActivity.)
 */
package com.ralroza.u82b1u6f3eu65e5u8bb0;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.ralroza.ContainerTransition;
import com.ralroza.Icons;
import com.ralroza.Theme;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Activity extends AppCompatActivity {
	static final String LOG_PREFIX = "daily_log_";
	static final String[] STAGES = {"经期", "卵泡期", "排卵期", "黄体期"};
	static final int PINK = 0xFFF48FB1;
	static final long DAY = 24 * 3600 * 1000L;

	/** Row order matches the daily_log field order. {label, type, icon, default, options...}. */
	static final String[][] ROWS = {
			{"流量", "flow", "menstrual_flow", "中等", "点滴", "少量", "中等", "较多", "大量"},
			{"颜色", "color", "palette", "鲜红", "鲜红", "暗红", "褐色", "粉色"},
			{"痛经", "pain", "dysmenorrhea", "无", "无", "轻微", "中度", "严重"},
			{"症状", "symptom", "sick", "无", "无", "头痛", "腰酸", "乳房胀痛", "疲倦", "情绪波动", "长痘", "自定义"},
			{"白带", "discharge", "leukorrhea", "无", "无", "少量", "透明拉丝", "乳白黏稠", "偏黄", "有异味"},
			{"体重", "weight", "monitor_weight", "60.0"},
			{"体温", "temperature", "body_temperature", "36.5"},
	};

	private PeriodCalculator calc;
	private FrameLayout root;
	private YearCalendarOverlay overlay;
	private LinearLayout statusBox, dayBox;
	private GridLayout grid;
	private TextView monthTitle;
	/** Selected day (startOfDay) and the first day of the shown month. */
	private long selectedDay;
	private final Calendar month = Calendar.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ContainerTransition.beforeCreate(this);
		super.onCreate(savedInstanceState);
		Theme.init(this);
		Icons.init(this);
		getWindow().setStatusBarColor(Theme.background);
		getWindow().setNavigationBarColor(Theme.background);
		calc = PeriodCalculator.fromPrefs(this);
		selectDay(PeriodCalculator.startOfDay(System.currentTimeMillis()));
		setContentView(buildRoot());
		ContainerTransition.bindPage(this);
		refresh();
	}

	@Override
	public void onBackPressed() {
		if (overlay != null) {
			closeOverlay();
			return;
		}
		ContainerTransition.close(this);
	}

	private void selectDay(long day) {
		selectedDay = day;
		month.setTimeInMillis(day);
		month.set(Calendar.DAY_OF_MONTH, 1);
	}

	private void refresh() {
		buildStatus();
		buildMonth();
		buildDay();
	}

	private void changed() {
		calc.saveToPrefs(this);
		refresh();
	}

	// ---- period marks ----

	private PeriodRecord recordStartingOn(long day) {
		for (PeriodRecord r : calc.getRecords()) if (r.startTime == day) return r;
		return null;
	}

	private void markStart(boolean on) {
		PeriodRecord r = recordStartingOn(selectedDay);
		if (on && r == null) {
			if (selectedDay > PeriodCalculator.startOfDay(System.currentTimeMillis())) {
				Toast.makeText(this, "不能标记未来的日期", Toast.LENGTH_SHORT).show();
				refresh();
				return;
			}
			calc.addRecord(new PeriodRecord(selectedDay, 0));
		} else if (!on && r != null) {
			calc.removeRecord(r);
		}
		changed();
	}

	private void markEnd(boolean on) {
		PeriodRecord r = calc.findRecordWithinWindow(selectedDay);
		if (r == null) return;
		calc.updateRecordEndTime(r, on ? selectedDay : 0);
		changed();
	}

	// ---- daily log ----

	static String logKey(long day) {
		return LOG_PREFIX + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(day));
	}

	private String[] readLog(long day) {
		String[] f = new String[ROWS.length];
		String raw = getSharedPreferences(PeriodCalculator.PREFS_NAME, MODE_PRIVATE).getString(logKey(day), "");
		String[] parts = raw.split("\\|", -1);
		for (int i = 0; i < f.length; i++) f[i] = i < parts.length ? parts[i] : "";
		return f;
	}

	private void saveField(String type, String value) {
		String[] f = readLog(selectedDay);
		for (int i = 0; i < ROWS.length; i++) if (ROWS[i][1].equals(type)) f[i] = value;
		SharedPreferences.Editor e = getSharedPreferences(PeriodCalculator.PREFS_NAME, MODE_PRIVATE).edit();
		boolean empty = true;
		for (String s : f) empty &= s.isEmpty();
		if (empty) e.remove(logKey(selectedDay));
		else e.putString(logKey(selectedDay), String.join("|", f));
		e.apply();
	}

	// ---- UI ----

	private View buildRoot() {
		root = new FrameLayout(this);
		root.setBackgroundColor(Theme.background);
		LinearLayout col = new LinearLayout(this);
		col.setOrientation(LinearLayout.VERTICAL);

		LinearLayout bar = new LinearLayout(this);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		bar.setPadding(dp(12), dp(12), dp(12), dp(8));
		bar.addView(roundButton("arrow_back", "返回", v -> ContainerTransition.close(this)));
		TextView title = text("花漾日记", Theme.FONT_TITLE_LARGE, Theme.onBackground);
		LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, -2, 1f);
		tp.leftMargin = dp(12);
		bar.addView(title, tp);
		bar.addView(roundButton("calendar_month", "年历", v -> openOverlay()));
		col.addView(bar);

		ScrollView scroll = new ScrollView(this);
		LinearLayout list = new LinearLayout(this);
		list.setOrientation(LinearLayout.VERTICAL);
		list.setPadding(dp(16), 0, dp(16), dp(24));

		statusBox = new LinearLayout(this);
		statusBox.setOrientation(LinearLayout.VERTICAL);
		statusBox.setPadding(dp(20), dp(16), dp(20), dp(16));
		list.addView(card(statusBox));

		LinearLayout cal = new LinearLayout(this);
		cal.setOrientation(LinearLayout.VERTICAL);
		cal.setPadding(dp(12), dp(8), dp(12), dp(12));
		LinearLayout head = new LinearLayout(this);
		head.setGravity(Gravity.CENTER_VERTICAL);
		head.addView(roundButton("chevron_left", "上个月", v -> { month.add(Calendar.MONTH, -1); buildMonth(); }));
		monthTitle = text("", Theme.FONT_TITLE_MEDIUM, Theme.onSurface);
		monthTitle.setGravity(Gravity.CENTER);
		monthTitle.setTypeface(Typeface.DEFAULT_BOLD);
		monthTitle.setOnClickListener(v -> openOverlay());
		head.addView(monthTitle, new LinearLayout.LayoutParams(0, -2, 1f));
		head.addView(roundButton("chevron_right", "下个月", v -> { month.add(Calendar.MONTH, 1); buildMonth(); }));
		cal.addView(head);
		grid = new GridLayout(this);
		grid.setColumnCount(7);
		cal.addView(grid, new LinearLayout.LayoutParams(-1, -2));
		LinearLayout legend = new LinearLayout(this);
		legend.setGravity(Gravity.CENTER);
		legend.setPadding(0, dp(8), 0, 0);
		legend.addView(legendItem(PINK, "经期"));
		legend.addView(legendItem(withAlpha(PINK, 0.35f), "预测经期"));
		legend.addView(legendItem(Theme.primary, "排卵日"));
		cal.addView(legend);
		list.addView(card(cal));

		dayBox = new LinearLayout(this);
		dayBox.setOrientation(LinearLayout.VERTICAL);
		dayBox.setPadding(dp(16), dp(12), dp(16), dp(8));
		list.addView(card(dayBox));

		LinearLayout stats = new LinearLayout(this);
		stats.addView(statButton("经期统计", "bar_chart",
				v -> RecordBottomSheetHelper.showPeriodStatsBottomSheet(this, calc)));
		stats.addView(statButton("周期统计", "schedule",
				v -> RecordBottomSheetHelper.showCycleStatsBottomSheet(this, calc, calc.getAvgCycleLength(), () -> {
					calc.setRecords(new ArrayList<>());
					changed();
				})));
		stats.addView(statButton("状态统计", "summarize",
				v -> RecordBottomSheetHelper.showStatusStatsBottomSheet(this)));
		list.addView(stats);

		scroll.addView(list);
		col.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
		root.addView(col, new FrameLayout.LayoutParams(-1, -1));
		return root;
	}

	/** Today's stage, the big day number (as the home cards show it) and the countdowns. */
	private void buildStatus() {
		statusBox.removeAllViews();
		long today = PeriodCalculator.startOfDay(System.currentTimeMillis());
		if (calc.getRecordCount() == 0) {
			statusBox.addView(text("还没有经期记录", Theme.FONT_TITLE_MEDIUM, Theme.onSurface));
			statusBox.addView(text("在日历上选中月经开始的那天，打开「月经来了」即可开始预测", Theme.FONT_BODY_SMALL, Theme.onSurfaceVariant));
			return;
		}
		int stage = calc.getStageByDay(today);
		int cd = calc.getDayInCycle(today);
		int toNext = calc.getDaysUntilNextPeriod(today);
		int toOvu = calc.getDaysUntilOvulation(today);
		TextView badge = text("今天 · " + STAGES[stage], Theme.FONT_LABEL_LARGE, Theme.primary);
		statusBox.addView(badge);
		TextView big = text(stage == PeriodCalculator.STAGE_PERIOD ? "经期第 " + cd + " 天" : "距下次经期 " + toNext + " 天",
				Theme.FONT_HEADLINE_SMALL, Theme.onSurface);
		big.setTypeface(Typeface.DEFAULT_BOLD);
		big.setPadding(0, dp(4), 0, dp(4));
		statusBox.addView(big);
		statusBox.addView(text("周期第 " + cd + " 天 · " + calc.getAvgCycleLength() + " 天周期 · 经期约 "
				+ calc.getAvgPeriodLength() + " 天", Theme.FONT_BODY_MEDIUM, Theme.onSurfaceVariant));
		String ovu = toOvu > 0 ? "距排卵日 " + toOvu + " 天" : toOvu == 0 ? "今天是排卵日" : "排卵日已过 " + (-toOvu) + " 天";
		statusBox.addView(text(ovu + " · 下次经期预计 " + new SimpleDateFormat("M月d日", Locale.CHINA)
				.format(new Date(today + toNext * DAY)), Theme.FONT_BODY_MEDIUM, Theme.onSurfaceVariant));
	}

	private boolean isOvulationDay(long day) {
		return calc.getRecordCount() > 0 && !calc.isPeriodDay(day)
				&& calc.getStageByDay(day) == PeriodCalculator.STAGE_OVULATION;
	}

	private void buildMonth() {
		monthTitle.setText(month.get(Calendar.YEAR) + "年" + (month.get(Calendar.MONTH) + 1) + "月");
		grid.removeAllViews();
		int cell = (getResources().getDisplayMetrics().widthPixels - dp(56)) / 7;
		for (String w : new String[]{"日", "一", "二", "三", "四", "五", "六"}) {
			TextView t = text(w, Theme.FONT_LABEL_MEDIUM, Theme.onSurfaceVariant);
			t.setGravity(Gravity.CENTER);
			grid.addView(t, cellParams(cell, dp(28)));
		}
		Calendar c = (Calendar) month.clone();
		int lead = c.get(Calendar.DAY_OF_WEEK) - 1, days = c.getActualMaximum(Calendar.DAY_OF_MONTH);
		for (int i = 0; i < lead; i++) grid.addView(new View(this), cellParams(cell, cell));
		long today = PeriodCalculator.startOfDay(System.currentTimeMillis());
		for (int d = 1; d <= days; d++) {
			c.set(Calendar.DAY_OF_MONTH, d);
			long day = PeriodCalculator.startOfDay(c.getTimeInMillis());
			TextView t = text(String.valueOf(d), Theme.FONT_BODY_MEDIUM, Theme.onSurface);
			t.setGravity(Gravity.CENTER);
			GradientDrawable bg = new GradientDrawable();
			bg.setShape(GradientDrawable.OVAL);
			String state = "";
			if (calc.findRealRecordForDay(day) != null) {
				bg.setColor(PINK);
				t.setTextColor(0xFFFFFFFF);
				state = "经期";
			} else if (calc.isPredictedPeriod(day)) {
				bg.setColor(withAlpha(PINK, 0.35f));
				state = "预测经期";
			} else if (isOvulationDay(day)) {
				t.setTextColor(Theme.primary);
				t.setTypeface(Typeface.DEFAULT_BOLD);
				state = "排卵期";
			}
			if (day == selectedDay) bg.setStroke(dp(2), Theme.primary);
			else if (day == today) bg.setStroke(dp(1), PINK);
			t.setBackground(bg);
			t.setContentDescription(d + "日" + state);
			t.setTag(day);
			t.setOnClickListener(v -> {
				selectedDay = day;
				buildMonth();
				buildDay();
			});
			grid.addView(t, cellParams(cell, cell));
		}
	}

	private GridLayout.LayoutParams cellParams(int w, int h) {
		GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
		lp.width = w;
		lp.height = h;
		return lp;
	}

	/** The chosen day's start/end switches and its record rows. */
	private void buildDay() {
		dayBox.removeAllViews();
		TextView title = text(new SimpleDateFormat("M月d日 EEEE", Locale.CHINA).format(new Date(selectedDay)),
				Theme.FONT_TITLE_MEDIUM, Theme.onSurface);
		title.setTypeface(Typeface.DEFAULT_BOLD);
		title.setPadding(0, 0, 0, dp(4));
		dayBox.addView(title);

		dayBox.addView(switchRow("月经来了", recordStartingOn(selectedDay) != null, this::markStart));
		PeriodRecord within = calc.findRecordWithinWindow(selectedDay);
		if (within != null && within.startTime < selectedDay) {
			dayBox.addView(switchRow("月经走了", within.endTime > 0
					&& PeriodCalculator.startOfDay(within.endTime) == selectedDay, this::markEnd));
		}

		String[] log = readLog(selectedDay);
		for (int i = 0; i < ROWS.length; i++) dayBox.addView(recordRow(ROWS[i], log[i]));
	}

	private View switchRow(String label, boolean checked, java.util.function.Consumer<Boolean> onChange) {
		LinearLayout row = new LinearLayout(this);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.addView(text(label, Theme.FONT_BODY_LARGE, Theme.onSurface), new LinearLayout.LayoutParams(0, -2, 1f));
		MaterialSwitch sw = new MaterialSwitch(this);
		sw.setChecked(checked);
		sw.setContentDescription(label);
		sw.setOnCheckedChangeListener((b, on) -> onChange.accept(on));
		row.addView(sw);
		return row;
	}

	private View recordRow(String[] def, String stored) {
		String label = def[0], type = def[1];
		LinearLayout row = new LinearLayout(this);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(0, dp(10), 0, dp(10));
		row.setContentDescription(label);
		row.addView(Icons.createIconView(this, def[2], PINK, 24), new LinearLayout.LayoutParams(dp(24), dp(24)));
		TextView l = text(label, Theme.FONT_BODY_LARGE, Theme.onSurface);
		l.setPadding(dp(12), 0, 0, 0);
		row.addView(l, new LinearLayout.LayoutParams(0, -2, 1f));
		RecordBottomSheetHelper.RecordShapeView shape = null;
		String shown = stored.isEmpty() ? "未记录" : stored;
		if ("flow".equals(type) || "color".equals(type)) {
			shape = new RecordBottomSheetHelper.RecordShapeView(this, type);
			shape.setValue(stored.isEmpty() ? "无" : stored);
			row.addView(shape, new LinearLayout.LayoutParams(dp(28), dp(20)));
		}
		TextView value = text(shown, Theme.FONT_BODY_MEDIUM, Theme.onSurfaceVariant);
		value.setPadding(dp(8), 0, dp(4), 0);
		row.addView(value);
		row.addView(Icons.createIconView(this, "chevron_right", Theme.onSurfaceVariant, 20), new LinearLayout.LayoutParams(dp(20), dp(20)));

		String[] options = null;
		if (def.length > 4) {
			options = new String[def.length - 4];
			System.arraycopy(def, 4, options, 0, options.length);
		}
		final String[] opts = options;
		final RecordBottomSheetHelper.RecordShapeView shapeView = shape;
		RecordBottomSheetHelper.OnRecordSaveListener listener = new RecordBottomSheetHelper.OnRecordSaveListener() {
			@Override
			public void onSave(String t, String v) {
				saveField(t, v);
			}

			@Override
			public void onSymptomCustomRequested() {
				RecordBottomSheetHelper.showCustomSymptomInput(Activity.this, label, value, shapeView, this);
			}
		};
		row.setOnClickListener(v -> RecordBottomSheetHelper.showOptions(this, label, opts, type, value, shapeView,
				value.getText().toString(), def[3], listener));
		return row;
	}

	// ---- year overlay ----

	private void openOverlay() {
		if (overlay != null) return;
		overlay = new YearCalendarOverlay(this, calc, selectedDay, new YearCalendarOverlay.OnActionListener() {
			@Override
			public void onDateSelected(long dateMillis) {
				selectDay(PeriodCalculator.startOfDay(dateMillis));
				closeOverlay();
				refresh();
			}

			@Override
			public void onDismiss() {
				closeOverlay();
			}

			@Override
			public void onBackToToday() {
				onDateSelected(System.currentTimeMillis());
			}
		});
		root.addView(overlay, new FrameLayout.LayoutParams(-1, -1));
	}

	private void closeOverlay() {
		if (overlay == null) return;
		root.removeView(overlay);
		overlay = null;
	}

	// ---- small builders ----

	private View legendItem(int color, String label) {
		LinearLayout l = new LinearLayout(this);
		l.setGravity(Gravity.CENTER_VERTICAL);
		l.setPadding(dp(8), 0, dp(8), 0);
		View dot = new View(this);
		GradientDrawable g = new GradientDrawable();
		g.setShape(GradientDrawable.OVAL);
		g.setColor(color);
		dot.setBackground(g);
		l.addView(dot, new LinearLayout.LayoutParams(dp(10), dp(10)));
		TextView t = text(label, Theme.FONT_LABEL_SMALL, Theme.onSurfaceVariant);
		t.setPadding(dp(4), 0, 0, 0);
		l.addView(t);
		return l;
	}

	private View statButton(String label, String icon, View.OnClickListener click) {
		LinearLayout in = new LinearLayout(this);
		in.setOrientation(LinearLayout.VERTICAL);
		in.setGravity(Gravity.CENTER);
		in.setPadding(0, dp(14), 0, dp(14));
		in.addView(Icons.createIconView(this, icon, Theme.primary, 24), new LinearLayout.LayoutParams(dp(24), dp(24)));
		in.addView(text(label, Theme.FONT_LABEL_LARGE, Theme.onSurface));
		MaterialCardView c = card(in);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1f);
		lp.setMargins(dp(4), 0, dp(4), 0);
		c.setLayoutParams(lp);
		c.setContentDescription(label);
		c.setOnClickListener(click);
		return c;
	}

	private MaterialCardView card(View content) {
		MaterialCardView c = new MaterialCardView(this);
		c.setCardBackgroundColor(Theme.surfaceContainerHigh);
		c.setRadius(dp(Theme.cornerMedium));
		c.setCardElevation(0);
		c.setStrokeWidth(0);
		c.addView(content);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
		lp.bottomMargin = dp(12);
		c.setLayoutParams(lp);
		return c;
	}

	private MaterialCardView roundButton(String icon, String desc, View.OnClickListener click) {
		MaterialCardView b = new MaterialCardView(this);
		b.setCardBackgroundColor(Theme.surfaceContainerHigh);
		b.setRadius(dp(20));
		b.setCardElevation(0);
		b.setStrokeWidth(0);
		b.addView(Icons.createIconViewSized(this, icon, Theme.onSurface, 24));
		b.setLayoutParams(new LinearLayout.LayoutParams(dp(40), dp(40)));
		b.setContentDescription(desc);
		b.setOnClickListener(click);
		return b;
	}

	private TextView text(String s, int sp, int color) {
		TextView t = new TextView(this);
		t.setText(s);
		t.setTextSize(sp);
		t.setTextColor(color);
		return t;
	}

	private static int withAlpha(int color, float a) {
		return (Math.round(255 * a) << 24) | (color & 0xFFFFFF);
	}

	private int dp(float v) {
		return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
	}
}
