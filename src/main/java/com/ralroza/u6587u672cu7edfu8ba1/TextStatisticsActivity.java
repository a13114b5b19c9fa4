/*
 * 文本统计 (字数统计): counts for the text as it is typed: characters with and without white space,
 * Chinese characters, letters, digits, punctuation, spaces, lines, paragraphs (non-blank lines)
 * and words (each Chinese character or run of letters/digits counts as one).
 */
package com.ralroza.u6587u672cu7edfu8ba1;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.ralroza.ContainerTransition;
import com.ralroza.Theme;
import com.ralroza.ToolPage;

public class TextStatisticsActivity extends AppCompatActivity {

	private static final String[] NAMES = {"总字符", "不含空白字符", "汉字", "字母", "数字", "标点", "空格", "行数", "段落", "字词"};
	/**
	 * values[i] shows count i, in the same order as NAMES and as count() fills them.
	 */
	private final TextView[] values = new TextView[NAMES.length];
	private TextInputEditText input;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ContainerTransition.beforeCreate(this);
		super.onCreate(savedInstanceState);
		LinearLayout body = ToolPage.build(this, "文本统计", true);
		input = ToolPage.input(body, "在此输入或粘贴需要统计的文本...", 6);
		ToolPage.buttonRow(body,
				ToolPage.button(this, "粘贴", true, v -> input.append(ToolPage.paste(this))),
				ToolPage.button(this, "清空", true, v -> input.setText("")));
		LinearLayout card = ToolPage.card(body);
		for (int i = 0; i < NAMES.length; i++) {
			LinearLayout row = new LinearLayout(this);
			row.addView(ToolPage.label(this, NAMES[i], Theme.FONT_BODY_LARGE, Theme.onSurfaceVariant),
					new LinearLayout.LayoutParams(0, -2, 1f));
			values[i] = ToolPage.label(this, "0", Theme.FONT_BODY_LARGE, Theme.onSurface);
			row.addView(values[i]);
			card.addView(row);
		}
		input.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
			public void onTextChanged(CharSequence s, int a, int b, int c) {}
			// The whole text is counted again after every edit.
			public void afterTextChanged(Editable s) { show(count(s.toString())); }
		});
	}

	/** The counts in the order of NAMES. */
	static int[] count(String s) {
		int[] n = new int[NAMES.length];
		boolean inWord = false;
		// Stepping by code point makes a surrogate-pair character count once in every total.
		for (int i = 0; i < s.length(); ) {
			int cp = s.codePointAt(i);
			i += Character.charCount(cp);
			n[0]++;
			// Han is checked first because Han ideographs are letters to isLetter; the else-if
			// chain keeps them out of 字母. Each code point lands in at most one of 汉字, 字母, 数字 and
			// 标点.
			boolean han = Character.UnicodeScript.of(cp) == Character.UnicodeScript.HAN;
			boolean alnum = !han && Character.isLetterOrDigit(cp);
			if (!Character.isWhitespace(cp)) n[1]++;
			if (han) n[2]++;
			else if (Character.isLetter(cp)) n[3]++;
			else if (Character.isDigit(cp)) n[4]++;
			else if (isPunctuation(cp)) n[5]++;
			// Only the ASCII space, the ideographic space U+3000 and tab count as spaces; line
			// breaks do not.
			if (cp == ' ' || cp == '\u3000' || cp == '\t') n[6]++;
			// Each Han character is one word, and a run of letters or digits counts once, at its
			// first character. Han or any other character ends a run. For example "ab12 中文x" gives
			// 4.
			if (han || (alnum && !inWord)) n[9]++;
			inWord = alnum;
		}
		if (!s.isEmpty()) {
			// Trailing empty lines are kept, so "a\n" is 2 lines and 1 paragraph. Empty text stays
			// at 0 lines.
			String[] lines = s.split("\r\n|\r|\n", -1);
			n[7] = lines.length;
			for (String l : lines) if (!l.trim().isEmpty()) n[8]++;
		}
		return n;
	}

	private static boolean isPunctuation(int cp) {
		// Only the seven Unicode punctuation categories count. Symbols such as '$' or '+' are not
		// punctuation here.
		switch (Character.getType(cp)) {
			case Character.CONNECTOR_PUNCTUATION: case Character.DASH_PUNCTUATION:
			case Character.START_PUNCTUATION: case Character.END_PUNCTUATION:
			case Character.INITIAL_QUOTE_PUNCTUATION: case Character.FINAL_QUOTE_PUNCTUATION:
			case Character.OTHER_PUNCTUATION:
				return true;
			default:
				return false;
		}
	}

	private void show(int[] n) {
		for (int i = 0; i < n.length; i++) values[i].setText(String.valueOf(n[i]));
	}

	@Override
	public void onBackPressed() {
		ContainerTransition.close(this);
	}
}
