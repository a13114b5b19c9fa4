/*
 * 进制转换: a whole number (of any length, optionally negative) in base 2, 8, 10, 16, 32 or 36 is
 * shown in all six bases; a digit that is not valid in the chosen base is named. Tapping a result
 * copies it.
 */
package com.ralroza.u8fdbu5236u8f6cu6362;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.ralroza.Theme;
import com.ralroza.utils.SimpleToolActivity;

import java.math.BigInteger;
import java.util.Locale;

public class BaseConverterActivity extends SimpleToolActivity {
	static final int[] BASES = {2, 8, 10, 16, 32, 36};
	private static final String[] NAMES = {"二进制", "八进制", "十进制", "十六进制", "三十二进制", "三十六进制"};

	private int base = 10;
	private TextInputEditText etInput;
	private TextView tvError;
	private final TextView[] results = new TextView[BASES.length];

	@Override
	protected String pageTitle() {
		return "进制转换";
	}

	@Override
	protected void buildContent(LinearLayout content) {
		LinearLayout input = card(content, "输入");
		String[] labels = new String[BASES.length];
		for (int i = 0; i < BASES.length; i++) labels[i] = String.valueOf(BASES[i]);
		segments(input, labels, 2, i -> {
			base = BASES[i];
			convert();
		});
		etInput = field(input, "输入数字", false);
		tvError = text(input, "", 14, Theme.error);
		etInput.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
			public void onTextChanged(CharSequence s, int a, int b, int c) {}
			public void afterTextChanged(Editable s) { convert(); }
		});

		LinearLayout out = card(content, "结果（点按复制）");
		for (int i = 0; i < BASES.length; i++) {
			text(out, NAMES[i] + "（" + BASES[i] + "）", 13, Theme.onSurfaceVariant);
			results[i] = text(out, "", 18, Theme.onSurface);
			TextView tv = results[i];
			tv.setOnClickListener(v -> {
				if (tv.length() == 0) return;
				((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
						.setPrimaryClip(ClipData.newPlainText("number", tv.getText()));
				toast("已复制");
			});
		}
	}

	private void convert() {
		String s = String.valueOf(etInput.getText()).trim().replace(" ", "");
		tvError.setText("");
		for (TextView tv : results) tv.setText("");
		if (s.isEmpty()) return;
		String digits = s.startsWith("-") ? s.substring(1) : s;
		if (digits.isEmpty()) return;
		for (char c : digits.toCharArray()) {
			if (Character.digit(c, base) < 0) {
				tvError.setText(String.format(Locale.CHINA, "“%c” 不是有效的 %d 进制数字", c, base));
				return;
			}
		}
		BigInteger value = new BigInteger(s, base);
		for (int i = 0; i < BASES.length; i++)
			results[i].setText(value.toString(BASES[i]).toUpperCase(Locale.ROOT));
	}
}
