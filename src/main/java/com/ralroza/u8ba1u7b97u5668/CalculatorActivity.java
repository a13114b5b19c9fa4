/*
 * 计算器: a scientific calculator. The expression is typed or built with the keypad and evaluated
 * by a small recursive-descent parser with the usual precedence: + − below × ÷, below unary minus,
 * below ^ (right-associative), below postfix % and !. Functions take degrees for sin/cos/tan;
 * ln is natural, log is base 10, √ is a prefix root. Mistakes are shown in the result line.
 */
package com.ralroza.u8ba1u7b97u5668;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.ralroza.Theme;
import com.ralroza.utils.SimpleToolActivity;

import java.math.BigDecimal;
import java.math.MathContext;

public class CalculatorActivity extends SimpleToolActivity {
	private static final String[][] KEYS = {
			{"sin(", "cos(", "tan(", "ln(", "log("},
			{"√", "^", "(", ")", "%"},
			{"7", "8", "9", "÷", "π"},
			{"4", "5", "6", "×", "e"},
			{"1", "2", "3", "−", "C"},
			{"0", ".", "⌫", "+", "="},
	};

	private TextInputEditText etExpr;
	private TextView tvResult;

	@Override
	protected String pageTitle() {
		return "计算器";
	}

	@Override
	protected void buildContent(LinearLayout content) {
		LinearLayout card = card(content, null);
		etExpr = field(card, "输入表达式（三角函数按角度）", false);
		tvResult = text(card, "0", 32, Theme.primary);
		tvResult.setGravity(android.view.Gravity.END);
		LinearLayout pad = card(content, null);
		for (String[] line : KEYS) {
			LinearLayout r = row(pad);
			for (String k : line) button(r, k, v -> press(k));
		}
	}

	private void press(String k) {
		String s = String.valueOf(etExpr.getText());
		switch (k) {
			case "C":
				etExpr.setText("");
				tvResult.setText("0");
				return;
			case "⌫":
				if (!s.isEmpty()) etExpr.setText(s.substring(0, s.length() - 1));
				break;
			case "=":
				tvResult.setText(evaluateText(s));
				return;
			default:
				etExpr.setText(s + k);
		}
		etExpr.setSelection(etExpr.length());
	}

	/** The result, or the message of the mistake in the expression. */
	static String evaluateText(String expr) {
		try {
			return format(new Parser(expr).parse());
		} catch (IllegalArgumentException e) {
			return "错误：" + e.getMessage();
		}
	}

	static String format(double v) {
		if (Double.isNaN(v) || Double.isInfinite(v)) throw new IllegalArgumentException("结果无效");
		BigDecimal bd = new BigDecimal(v).round(new MathContext(12)).stripTrailingZeros();
		if (bd.compareTo(BigDecimal.ZERO) == 0) return "0";
		return Math.abs(v) >= 1e12 || Math.abs(v) < 1e-9 ? bd.toString() : bd.toPlainString();
	}

	static class Parser {
		private final String s;
		private int pos;

		Parser(String expr) {
			s = expr.replace(" ", "").replace('−', '-').replace('－', '-').replace('*', '×')
					.replace('/', '÷').replace("°", "");
		}

		double parse() {
			if (s.isEmpty()) throw new IllegalArgumentException("表达式为空");
			int depth = 0;
			for (char c : s.toCharArray()) {
				if (c == '(') depth++;
				if (c == ')' && --depth < 0) break;
			}
			if (depth != 0) throw new IllegalArgumentException("括号不匹配");
			double v = expr();
			if (pos < s.length()) throw new IllegalArgumentException("无法识别 “" + s.charAt(pos) + "”");
			return v;
		}

		private boolean eat(char c) {
			if (pos < s.length() && s.charAt(pos) == c) {
				pos++;
				return true;
			}
			return false;
		}

		private double expr() {
			double v = term();
			while (true) {
				if (eat('+')) v += term();
				else if (eat('-')) v -= term();
				else return v;
			}
		}

		private double term() {
			double v = unary();
			while (true) {
				if (eat('×')) v *= unary();
				else if (eat('÷')) {
					double d = unary();
					if (d == 0) throw new IllegalArgumentException("除数不能为 0");
					v /= d;
				} else if (pos < s.length() && startsOperand(s.charAt(pos))) v *= unary(); // 2π, 3(4+1)
				else return v;
			}
		}

		private boolean startsOperand(char c) {
			return c == '(' || c == 'π' || c == 'e' || c == '√' || Character.isLetter(c);
		}

		private double unary() {
			if (eat('-')) return -unary();
			if (eat('+')) return unary();
			double base = postfix();
			if (eat('^')) return Math.pow(base, unary());
			return base;
		}

		private double postfix() {
			double v = primary();
			while (true) {
				if (eat('%')) v /= 100;
				else if (eat('!')) v = factorial(v);
				else return v;
			}
		}

		private double primary() {
			if (pos >= s.length()) throw new IllegalArgumentException("表达式不完整");
			char c = s.charAt(pos);
			if (eat('(')) {
				double v = expr();
				if (!eat(')')) throw new IllegalArgumentException("括号不匹配");
				return v;
			}
			if (eat('√')) return root(unary());
			if (eat('π')) return Math.PI;
			if (eat('e')) return Math.E;
			if (Character.isDigit(c) || c == '.') {
				int start = pos;
				while (pos < s.length() && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.')) pos++;
				try {
					return Double.parseDouble(s.substring(start, pos));
				} catch (NumberFormatException e) {
					throw new IllegalArgumentException("数字格式错误");
				}
			}
			if (Character.isLetter(c)) {
				int start = pos;
				while (pos < s.length() && Character.isLetter(s.charAt(pos))) pos++;
				String name = s.substring(start, pos);
				if (name.equals("pi")) return Math.PI;
				if (!eat('(')) throw new IllegalArgumentException("函数 " + name + " 缺少括号");
				double a = expr();
				if (!eat(')')) throw new IllegalArgumentException("括号不匹配");
				return function(name, a);
			}
			throw new IllegalArgumentException("无法识别 “" + c + "”");
		}

		private static double function(String name, double a) {
			switch (name) {
				case "sin": return clean(Math.sin(Math.toRadians(a)));
				case "cos": return clean(Math.cos(Math.toRadians(a)));
				case "tan":
					if (Math.abs(Math.IEEEremainder(a, 180)) == 90) throw new IllegalArgumentException("tan 在此无定义");
					return clean(Math.tan(Math.toRadians(a)));
				case "ln":
					if (a <= 0) throw new IllegalArgumentException("ln 的参数须大于 0");
					return Math.log(a);
				case "log":
					if (a <= 0) throw new IllegalArgumentException("log 的参数须大于 0");
					return Math.log10(a);
				case "sqrt": return root(a);
				default: throw new IllegalArgumentException("未知函数 " + name);
			}
		}

		/** Drops the float noise of e.g. sin(180°) = 1.2e-16. */
		private static double clean(double v) {
			return Math.abs(v) < 1e-12 ? 0 : v;
		}

		private static double root(double a) {
			if (a < 0) throw new IllegalArgumentException("负数不能开平方");
			return Math.sqrt(a);
		}

		private static double factorial(double v) {
			if (v < 0 || v != Math.floor(v) || v > 170) throw new IllegalArgumentException("阶乘只支持 0~170 的整数");
			double r = 1;
			for (int i = 2; i <= v; i++) r *= i;
			return r;
		}
	}
}
