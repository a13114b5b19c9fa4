/*
 * Each test opens one tool Activity through the Screens helpers, types into fields found by their
 * labels, clicks buttons by their text, and looks for substrings in text(a), the screen's whole
 * text. Many expected values are wrapped in \n so they match a whole line rather than part of a
 * longer number. Cases pair a normal input with an edge or error input.
 */
package com.ralroza;

import static com.ralroza.utils.Screens.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;

import com.ralroza.BMIu8ba1u7b97.BmiCalculatorActivity;
import com.ralroza.u4e2au7a0eu8ba1u7b97.TaxCalculatorActivity;
import com.ralroza.u623fu8d37u8ba1u7b97.MortgageActivity;
import com.ralroza.u65e5u671fu8ba1u7b97.DateCalculatorActivity;
import com.ralroza.u756au8304u949f.PomodoroActivity;
import com.ralroza.u79d2u8868.StopwatchActivity;
import com.ralroza.u8ba1u7b97u5668.CalculatorActivity;
import com.ralroza.u8bb0u5206u677f.ScoreboardActivity;
import com.ralroza.u8fdbu5236u8f6cu6362.BaseConverterActivity;
import com.ralroza.u968fu673au8f6cu76d8.WheelActivity;
import com.ralroza.u968fu673au8f6cu76d8.WheelView;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** 生活与计算工具: each screen opened as CategoryPage opens it, fed two inputs. */
@RunWith(RobolectricTestRunner.class)
public class LifeCalcToolsTest {

	/**
	 * Types the whole expression into the 输入表达式 field, presses =, and returns the screen text that
	 * holds the result or the error.
	 */
	private static String calc(Activity a, String expr) {
		type(a, "输入表达式", expr);
		click(a, "=");
		return text(a);
	}

	@Test
	public void calculatorKeepsPrecedenceAndReportsMistakes() {
		CalculatorActivity a = open(CalculatorActivity.class);
		// × binds tighter than +, so 2+3×4 gives 14 and not 20.
		assertTrue(calc(a, "2+3×4").contains("\n14\n"));
		// sin takes degrees, so sin(30) is 0.5, and ^ groups to the right, so 2^3^2 is 2^9 = 512;
		// the sum is 512.5.
		assertTrue(calc(a, "sin(30)+2^3^2").contains("\n512.5\n"));
		// √16 is 4, and 50% turns that into 2; log is base 10, so log(1000) is 3, and ln(e) is 1;
		// 2 − 3 + 1 gives 0.
		assertTrue(calc(a, "√16×50%−log(1000)+ln(e)").contains("\n0\n"));
		// The minus sign applies after the power: -(2^2) gives -4, not 4.
		assertTrue(calc(a, "-2^2").contains("\n-4\n"));
		assertTrue(calc(a, "(2+3").contains("错误：括号不匹配"));
		assertTrue(calc(a, "").contains("错误：表达式为空"));
		assertTrue(calc(a, "1÷0").contains("错误：除数不能为 0"));
		// Key presses build an expression just as typing does: C clears, then 7 × 6 gives 42.
		click(a, "C");
		click(a, "7");
		click(a, "×");
		click(a, "6");
		click(a, "=");
		assertTrue(text(a).contains("\n42\n"));
		click(a, "C");
		for (String k : new String[]{"e", "π", "="}) click(a, k);
		// Results are shown to 11 decimal places with no trailing zeros.
		assertTrue(text(a), text(a).contains("\n8.53973422267\n"));   // e·π
		click(a, "C");
		// 2.718281828… × 0.5 gives 1.35914091423, so here too e next to sin( means multiply.
		for (String k : new String[]{"e", "sin(", "3", "0", ")", "="}) click(a, k);
		assertTrue(text(a), text(a).contains("\n1.35914091423\n"));   // e·sin(30)
	}

	@Test
	public void mortgageBothWaysAndCombined() {
		MortgageActivity a = open(MortgageActivity.class);
		// Amounts are in 万元, so the loan is 1,000,000 at 4.9% over 360 months. Equal principal
		// starts at 2,777.78 + 4,083.33 = 6,861.11 a month and drops by 2,777.78 × 0.049 / 12 ≈
		// 11.34 each month.
		type(a, "商贷金额", "100");
		type(a, "商贷利率", "4.9");
		type(a, "贷款年限", "30");
		click(a, "计算");
		String t = text(a);
		assertTrue(t, t.contains("每月月供：5,307.27 元"));
		assertTrue(t.contains("支付利息：910,616.19 元"));
		assertTrue(t.contains("首月月供：6,861.11 元"));
		assertTrue(t.contains("每月递减：11.34 元"));
		assertTrue(t.contains("支付利息：737,041.67 元"));
		// A combined loan needs the provident-fund amount and shows a prompt until it is filled
		// in; two equal parts give twice the unrounded 5,307.27, which is 10,614.53.
		click(a, "组合贷");
		click(a, "计算");
		assertTrue(text(a).contains("请输入公积金金额（万元）"));
		type(a, "公积金金额", "100");
		type(a, "公积金利率", "4.9");
		click(a, "计算");
		assertTrue(text(a).contains("每月月供：10,614.53 元"));
	}

	@Test
	public void taxOnSalaryBonusAndLabour() {
		TaxCalculatorActivity a = open(TaxCalculatorActivity.class);
		type(a, "税前月薪", "10000");
		type(a, "五险一金", "2000");
		click(a, "计算");
		// (10000 − 2000 − 5000) × 3% gives 90, and 10000 − 2000 − 90 gives 7910.
		assertTrue(text(a).contains("应缴个税：90.00 元/月\n税后收入：7910.00 元/月"));
		type(a, "税前月薪", "30000");
		// An empty deduction counts as zero: 25000 taxable × 20% − 1410 gives 3590.
		type(a, "五险一金", "");
		click(a, "计算");
		assertTrue(text(a).contains("应缴个税：3590.00 元/月"));
		click(a, "奖金");
		// 36001 / 12 is just over 3000, which moves the bonus into the 10% band: 3600.10 − 210
		// gives 3390.10.
		type(a, "全年一次性奖金", "36001");
		click(a, "计算");
		assertTrue(text(a).contains("应缴个税：3390.10 元"));
		click(a, "劳务");
		type(a, "劳务报酬收入", "3000");
		click(a, "计算");
		// A small labour fee first loses 800: (3000 − 800) × 20% gives 440.
		assertTrue(text(a).contains("应缴个税：440.00 元\n税后收入：2560.00 元"));
		// A large fee is cut by 20%: 80000 × 40% − 7000 gives 25000.
		type(a, "劳务报酬收入", "100000");
		click(a, "计算");
		assertTrue(text(a).contains("应缴个税：25000.00 元"));
	}

	@Test
	public void dateDifferenceAndShift() {
		// A zone whose date now differs from UTC's, as China's does before 08:00.
		TimeZone.setDefault(TimeZone.getTimeZone(LocalTime.now(ZoneOffset.UTC).getHour() < 12 ? "Etc/GMT+12" : "Etc/GMT-12"));
		DateCalculatorActivity a = open(DateCalculatorActivity.class);
		// The default start date must match LocalDate.now() in the shifted zone, not the date in
		// UTC.
		assertEquals(LocalDate.now().toString(), field(a, "开始日期").getText().toString());
		type(a, "开始日期", "2024-03-01");
		type(a, "结束日期", "2024-12-25");
		click(a, "计算相差天数");
		// From 2024-03-01 to 2024-12-25 is 299 days, which is 42 weeks and 5 days.
		assertTrue(text(a).contains("相差 299 天（42 周 5 天）"));
		type(a, "起始日期", "2024-12-25");
		type(a, "天数", "10");
		click(a, "往后推");
		assertTrue(text(a).contains("2025-01-04 星期六"));
		type(a, "天数", "365");
		click(a, "往前推");
		// 365 days back from 2024-12-25 lands on 2023-12-26, because 2024 has a 29 February.
		assertTrue(text(a).contains("2023-12-26 星期二"));
		type(a, "结束日期", "2024-02-30");
		click(a, "计算相差天数");
		// An impossible day such as 02-30 is rejected instead of being rolled over into March.
		assertTrue(text(a).contains("日期格式应为 yyyy-MM-dd"));
	}

	@Test
	public void baseConversionNamesBadDigit() {
		BaseConverterActivity a = open(BaseConverterActivity.class);
		click(a, "16");
		type(a, "输入数字", "ff");
		// ff in base 16 is 255, which is 7V in base 32 (7·32 + 31) and 73 in base 36 (7·36 + 3).
		assertTrue(text(a).contains("\n11111111\n八进制（8）\n377\n十进制（10）\n255\n十六进制（16）\nFF\n三十二进制（32）\n7V\n三十六进制（36）\n73\n"));
		type(a, "输入数字", "FG");
		// The error names the first digit that is not valid for the chosen base.
		assertTrue(text(a).contains("“G” 不是有效的 16 进制数字"));
		click(a, "2");
		type(a, "输入数字", "-1010");
		// A leading minus is kept: -1010 in base 2 is -10, which is shown as -A in base 16.
		assertTrue(text(a).contains("\n-A\n"));
	}

	@Test
	public void bmiCategoryAndNormalRange() {
		BmiCalculatorActivity a = open(BmiCalculatorActivity.class);
		type(a, "身高", "175");
		type(a, "体重", "70");
		click(a, "计算");
		// 70 / 1.75² gives 22.86, shown as 22.9; the normal range, 18.5 to 23.9 times 1.75², gives
		// 56.7 to 73.2 kg.
		assertTrue(text(a), text(a).contains("22.9\n正常\n正常体重范围：56.7 ~ 73.2 kg"));
		type(a, "身高", "160");
		type(a, "体重", "80");
		click(a, "计算");
		// 80 / 1.6² gives 31.25, shown as 31.3.
		assertTrue(text(a).contains("31.3\n肥胖"));
		type(a, "身高", "0");
		click(a, "计算");
		assertTrue(text(a).contains("请输入有效的身高"));
	}

	@Test
	public void scoreboardKeepsScoresAcrossRestart() {
		ScoreboardActivity a = open(ScoreboardActivity.class);
		type(a, "队名", "老虎");
		// The third argument picks which "+1" or "-1" button, by its place on the screen, so index
		// 0 and 1 are the two teams.
		button(root(a), "+1", 0).performClick();
		button(root(a), "+1", 0).performClick();
		button(root(a), "-1", 1).performClick();
		button(root(a), "+1", 1).performClick();
		a.finish();
		// A second instance, opened after finish, must restore both the team name and both scores.
		ScoreboardActivity b = open(ScoreboardActivity.class);
		assertEquals("老虎", field(b, "队名").getText().toString());
		assertTrue(text(b).contains("\n2\n") && text(b).contains("\n1\n"));
		click(b, "重置比分");
		assertFalse(text(b).contains("\n2\n"));
	}

	@Test
	public void wheelNamesSliceUnderPointer() {
		WheelActivity a = open(WheelActivity.class);
		click(a, "开始");
		// Five seconds lets the spin run to its end before the result is read.
		idle(5000);
		WheelView wheel = null;
		for (android.view.View v : all(root(a))) if (v instanceof WheelView) wheel = (WheelView) v;
		// Four equal slices from 12 o'clock clockwise; the pointer sits at −rotation.
		float angle = ((360 - wheel.getRotation() % 360) % 360 + 360) % 360;
		String[] names = {"火锅", "烧烤", "面条", "米饭"};
		assertTrue(text(a).contains("结果：" + names[(int) (angle / 90)]));
		// Three deletions leave a single option, so starting is refused.
		click(a, "删除");
		click(a, "删除");
		click(a, "删除");
		click(a, "开始");
		assertTrue(text(a).contains("至少需要两个选项"));
	}

	@Test
	public void stopwatchLapsAndPause() {
		StopwatchActivity a = open(StopwatchActivity.class);
		click(a, "开始");
		idle(1500);
		click(a, "计次");
		idle(500);
		click(a, "计次");
		String t = text(a);
		// Each click lets the main looper run a frame (a few ms).
		assertTrue(t, t.matches("(?s).*计次 1    00:01\\.5\\d    总计 00:01\\.5\\d.*"));
		// The second lap only counts time since the first lap, 0.5 s, while the total keeps
		// running to 2.0 s.
		assertTrue(t.matches("(?s).*计次 2    00:00\\.5\\d    总计 00:02\\.0\\d.*"));
		click(a, "暂停");
		String paused = text(a);
		idle(1000);
		// While paused, a further second must leave the text unchanged.
		assertEquals(paused, text(a));
		click(a, "重置");
		assertFalse(text(a).contains("计次 1"));
	}

	@Test
	public void pomodoroEndsFocusWithAlertThenBreaks() {
		PomodoroActivity a = open(PomodoroActivity.class);
		click(a, "开始");
		idle(61_000);
		// After 61 s of the focus countdown, the display shows 24:00.
		assertTrue(text(a), text(a).contains("24:00"));
		idle(24 * 60_000);
		String t = text(a);
		// Once focus has run out, the timer moves on to a five-minute short break, adds one
		// tomato, posts exactly one notification and starts a vibration.
		assertTrue(t, t.contains("短休息\n05:00") && t.contains("已完成 1 个番茄"));
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, Shadows.shadowOf(nm).getAllNotifications().size());
		assertTrue(Shadows.shadowOf((android.os.Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE))
				.getPattern() != null);
		click(a, "跳过");
		click(a, "跳过");
		// Skipping twice goes from break to focus and back to break, and the count stays at 1, so
		// a skipped focus round earns no tomato.
		assertTrue(text(a).contains("短休息\n05:00\n已完成 1 个番茄"));
	}
}
