/*
 * 房贷计算: commercial (商贷), provident-fund (公积金) or combined (组合贷) loans. Amounts are in
 * 万元, rates are yearly percentages. Both repayment ways are shown: 等额本息 (equal monthly
 * payments) and 等额本金 (equal principal, so the payment falls every month); a combined loan is
 * the sum of its two parts.
 */
package com.ralroza.u623fu8d37u8ba1u7b97;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.ralroza.Theme;
import com.ralroza.utils.SimpleToolActivity;

import java.util.Locale;

public class MortgageActivity extends SimpleToolActivity {
	static final int COMMERCIAL = 0, FUND = 1, COMBINED = 2;

	private int type = COMMERCIAL;
	private TextInputEditText etBusiness, etBusinessRate, etFund, etFundRate, etYears;
	private LinearLayout rowBusiness, rowFund;
	private TextView tvEqualPayment, tvEqualPrincipal;

	@Override
	protected String pageTitle() {
		return "房贷计算";
	}

	@Override
	protected void buildContent(LinearLayout content) {
		LinearLayout input = card(content, null);
		segments(input, new String[]{"商贷", "公积金", "组合贷"}, COMMERCIAL, i -> {
			type = i;
			showFields();
		});

		rowBusiness = column(input);
		etBusiness = field(rowBusiness, "商贷金额（万元）", true);
		etBusinessRate = field(rowBusiness, "商贷利率（%）", true);
		etBusinessRate.setText("3.5");
		rowFund = column(input);
		etFund = field(rowFund, "公积金金额（万元）", true);
		etFundRate = field(rowFund, "公积金利率（%）", true);
		etFundRate.setText("2.85");
		etYears = field(input, "贷款年限（年）", true);
		etYears.setText("30");
		button(input, "计算", v -> calculate());

		tvEqualPayment = text(card(content, "等额本息"), "—", 15, Theme.onSurface);
		tvEqualPrincipal = text(card(content, "等额本金"), "—", 15, Theme.onSurface);
		showFields();
	}

	private LinearLayout column(LinearLayout parent) {
		LinearLayout col = new LinearLayout(this);
		col.setOrientation(LinearLayout.VERTICAL);
		parent.addView(col, new LinearLayout.LayoutParams(-1, -2));
		return col;
	}

	private void showFields() {
		rowBusiness.setVisibility(type != FUND ? View.VISIBLE : View.GONE);
		rowFund.setVisibility(type != COMMERCIAL ? View.VISIBLE : View.GONE);
	}

	private void calculate() {
		double years = num(etYears);
		if (!(years > 0) || years > 50) {
			tvEqualPayment.setText("请输入 1~50 年的贷款年限");
			tvEqualPrincipal.setText("");
			return;
		}
		int months = (int) Math.round(years * 12);
		double[] a = new double[6], b = new double[6];
		if (type != FUND && !part(etBusiness, etBusinessRate, months, a)) return;
		if (type != COMMERCIAL && !part(etFund, etFundRate, months, b)) return;
		double principal = a[5] + b[5];
		tvEqualPayment.setText(String.format(Locale.CHINA,
				"每月月供：%s 元\n支付利息：%s 元\n还款总额：%s 元\n贷款总额：%s 元，共 %d 期",
				money(a[0] + b[0]), money(a[1] + b[1]), money(a[1] + b[1] + principal),
				money(principal), months));
		tvEqualPrincipal.setText(String.format(Locale.CHINA,
				"首月月供：%s 元\n每月递减：%s 元\n支付利息：%s 元\n还款总额：%s 元",
				money(a[2] + b[2]), money(a[3] + b[3]), money(a[4] + b[4]),
				money(a[4] + b[4] + principal)));
	}

	/**
	 * Fills out with {monthly 等额本息, its interest, first month 等额本金, its monthly decrease,
	 * its interest, principal}; false (and a message) for a missing amount or rate.
	 */
	private boolean part(TextView amountField, TextView rateField, int months, double[] out) {
		double amount = num(amountField), rate = num(rateField);
		if (!(amount > 0)) {
			tvEqualPayment.setText("请输入" + ((TextInputEditText) amountField).getHint());
			tvEqualPrincipal.setText("");
			return false;
		}
		if (!(rate >= 0) || rate > 36) {
			tvEqualPayment.setText("请输入有效的" + ((TextInputEditText) rateField).getHint());
			tvEqualPrincipal.setText("");
			return false;
		}
		compute(amount * 10000, rate, months, out);
		return true;
	}

	static void compute(double principal, double yearRatePercent, int months, double[] out) {
		double r = yearRatePercent / 100 / 12;
		double monthly = r == 0 ? principal / months
				: principal * r * Math.pow(1 + r, months) / (Math.pow(1 + r, months) - 1);
		out[0] = monthly;
		out[1] = monthly * months - principal;
		out[2] = principal / months + principal * r;
		out[3] = principal / months * r;
		out[4] = principal * r * (months + 1) / 2;
		out[5] = principal;
	}

	private static String money(double v) {
		return String.format(Locale.CHINA, "%,.2f", v);
	}
}
