/*
 * 个税计算: China's individual income tax on
 *  - 工资薪金: monthly salary minus the 5000 threshold, social insurance (五险一金) and special
 *    additional deductions, taxed by the comprehensive-income table (3%–45%, thresholds 12× the
 *    monthly ones, so a month's tax is a twelfth of the year's at the same income);
 *  - 年终奖 taxed separately: bonus / 12 picks the rate of the monthly table, tax = bonus × rate −
 *    quick deduction;
 *  - 劳务报酬: income minus 800 (up to 4000) or 20%, withheld at 20%, 30% (−2000) or 40% (−7000).
 */
package com.ralroza.u4e2au7a0eu8ba1u7b97;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.ralroza.Theme;
import com.ralroza.utils.SimpleToolActivity;

import java.util.Locale;

public class TaxCalculatorActivity extends SimpleToolActivity {
	static final int SALARY = 0, BONUS = 1, LABOUR = 2;
	/** Monthly table: upper bound of each bracket, its rate and quick deduction. */
	private static final double[] LIMITS = {3000, 12000, 25000, 35000, 55000, 80000, Double.MAX_VALUE};
	private static final double[] RATES = {0.03, 0.10, 0.20, 0.25, 0.30, 0.35, 0.45};
	private static final double[] QUICK = {0, 210, 1410, 2660, 4410, 7160, 15160};

	private int mode = SALARY;
	private TextInputEditText etIncome, etInsurance, etSpecial;
	private TextView tvResult;

	@Override
	protected String pageTitle() {
		return "个税计算";
	}

	@Override
	protected void buildContent(LinearLayout content) {
		LinearLayout input = card(content, null);
		segments(input, new String[]{"工资", "奖金", "劳务"}, SALARY, this::setMode);
		etIncome = field(input, "税前月薪（元）", true);
		etInsurance = field(input, "五险一金个人缴纳（元/月）", true);
		etSpecial = field(input, "专项附加扣除（元/月）", true);
		button(input, "计算", v -> calculate());
		tvResult = text(card(content, "结果"), "—", 15, Theme.onSurface);
	}

	private void setMode(int m) {
		mode = m;
		String[] hints = {"税前月薪（元）", "全年一次性奖金（元）", "劳务报酬收入（元/次）"};
		setHint(etIncome, hints[mode]);
		int vis = mode == SALARY ? View.VISIBLE : View.GONE;
		((View) etInsurance.getParent().getParent()).setVisibility(vis);
		((View) etSpecial.getParent().getParent()).setVisibility(vis);
		tvResult.setText("");
	}

	private static void setHint(TextInputEditText et, String hint) {
		View p = (View) et.getParent();
		while (p != null && !(p instanceof com.google.android.material.textfield.TextInputLayout))
			p = (View) p.getParent();
		if (p != null) ((com.google.android.material.textfield.TextInputLayout) p).setHint(hint);
	}

	private void calculate() {
		double income = num(etIncome);
		if (!(income >= 0)) {
			tvResult.setText("请输入有效的收入金额");
			return;
		}
		double tax;
		String detail;
		if (mode == SALARY) {
			double insurance = orZero(num(etInsurance)), special = orZero(num(etSpecial));
			if (insurance < 0 || special < 0) {
				tvResult.setText("扣除金额不能为负数");
				return;
			}
			double taxable = Math.max(0, income - 5000 - insurance - special);
			tax = salaryTax(taxable);
			double net = income - insurance - tax;
			tvResult.setText(String.format(Locale.CHINA,
					"应纳税所得额：%.2f 元\n税率：%s\n应缴个税：%.2f 元/月\n税后收入：%.2f 元/月\n全年个税：%.2f 元",
					taxable, pct(RATES[bracket(taxable)]), tax, net, tax * 12));
			return;
		} else if (mode == BONUS) {
			tax = bonusTax(income);
			detail = "适用税率：" + pct(RATES[bracket(income / 12)]) + "（单独计税）";
		} else {
			double deduction = income <= 4000 ? 800 : income * 0.2;
			double taxable = Math.max(0, income - deduction);
			tax = labourTax(income);
			detail = String.format(Locale.CHINA, "减除费用：%.2f 元\n应纳税所得额：%.2f 元", deduction, taxable);
		}
		tvResult.setText(String.format(Locale.CHINA, "%s\n应缴个税：%.2f 元\n税后收入：%.2f 元",
				detail, tax, income - tax));
	}

	private static double orZero(double v) {
		return Double.isNaN(v) ? 0 : v;
	}

	private static int bracket(double monthlyTaxable) {
		int i = 0;
		while (monthlyTaxable > LIMITS[i]) i++;
		return i;
	}

	/** Monthly tax on a monthly taxable income (a twelfth of the yearly table's). */
	static double salaryTax(double taxable) {
		if (taxable <= 0) return 0;
		int i = bracket(taxable);
		return round2((taxable * 12 * RATES[i] - QUICK[i] * 12) / 12);
	}

	static double bonusTax(double bonus) {
		if (bonus <= 0) return 0;
		int i = bracket(bonus / 12);
		return round2(bonus * RATES[i] - QUICK[i]);
	}

	static double labourTax(double income) {
		double taxable = Math.max(0, income - (income <= 4000 ? 800 : income * 0.2));
		double tax = taxable <= 20000 ? taxable * 0.2
				: taxable <= 50000 ? taxable * 0.3 - 2000 : taxable * 0.4 - 7000;
		return round2(tax);
	}

	private static double round2(double v) {
		return Math.round(v * 100) / 100.0;
	}

	private static String pct(double r) {
		return Math.round(r * 100) + "%";
	}
}
