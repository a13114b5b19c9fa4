/*
 * 文本对比 (差异对比): two texts compared line by line through their longest common subsequence;
 * the result lists every line, removed ones ("- ") and added ones ("+ ") marked in colour, with
 * the counts above.
 */
package com.ralroza.u6587u672cu5bf9u6bd4;

import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.ralroza.ContainerTransition;
import com.ralroza.Theme;
import com.ralroza.ToolPage;

import java.util.Locale;

public class TextCompareActivity extends AppCompatActivity {

	private TextInputEditText left, right;
	private TextView countText, diffText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ContainerTransition.beforeCreate(this);
		super.onCreate(savedInstanceState);
		LinearLayout body = ToolPage.build(this, "文本对比", true);
		left = ToolPage.input(body, "原文本", 4);
		right = ToolPage.input(body, "新文本", 4);
		ToolPage.buttonRow(body,
				ToolPage.button(this, "对比", false, v -> compare()),
				ToolPage.button(this, "清空", true, v -> { left.setText(""); right.setText(""); countText.setText(""); diffText.setText(""); }));
		LinearLayout card = ToolPage.card(body);
		countText = ToolPage.addLabel(card, "", Theme.FONT_TITLE_MEDIUM, Theme.primary);
		diffText = ToolPage.addLabel(card, "", Theme.FONT_BODY_LARGE, Theme.onSurface);
		diffText.setTextIsSelectable(true);
		body.addView(ToolPage.button(this, "复制结果", true, v -> {
			if (diffText.length() == 0) { Toast.makeText(this, "没有可复制的内容", Toast.LENGTH_SHORT).show(); return; }
			ToolPage.copy(this, diffText.getText().toString());
			Toast.makeText(this, "已复制到剪贴板", Toast.LENGTH_SHORT).show();
		}));
	}

	private static String[] lines(TextInputEditText et) {
		String s = et.getText() == null ? "" : et.getText().toString();
		// Empty text gives zero lines rather than the single empty string that split would return,
		// so every line on the other side counts as added or removed. The -1 limit keeps trailing
		// empty lines.
		return s.isEmpty() ? new String[0] : s.split("\r\n|\r|\n", -1);
	}

	private void compare() {
		String[] a = lines(left), b = lines(right);
		int n = a.length, m = b.length;
		// lcs[i][j] is the length of the longest common subsequence of a[i..] and b[j..]. The
		// extra row and column of zeros cover the empty suffixes, and the table is filled from the
		// end. It holds (n+1)(m+1) ints.
		int[][] lcs = new int[n + 1][m + 1];
		for (int i = n - 1; i >= 0; i--)
			for (int j = m - 1; j >= 0; j--)
				lcs[i][j] = a[i].equals(b[j]) ? lcs[i + 1][j + 1] + 1 : Math.max(lcs[i + 1][j], lcs[i][j + 1]);

		SpannableStringBuilder out = new SpannableStringBuilder();
		int added = 0, removed = 0, i = 0, j = 0;
		// Both texts are walked from the start. Equal lines go out unchanged; otherwise the line
		// from a is dropped when that keeps at least as long a common subsequence as dropping from
		// b. Ties favour removal, so a changed line shows "- old" before "+ new". For example
		// a=[x,y] and b=[x,z] give "  x", "- y", "+ z".
		while (i < n || j < m) {
			if (i < n && j < m && a[i].equals(b[j])) {
				line(out, "  " + a[i], 0, 0);
				i++; j++;
			} else if (i < n && (j == m || lcs[i + 1][j] >= lcs[i][j + 1])) {
				line(out, "- " + a[i++], Theme.onErrorContainer, Theme.errorContainer);
				removed++;
			} else {
				line(out, "+ " + b[j++], Theme.onPrimaryContainer, Theme.primaryContainer);
				added++;
			}
		}
		countText.setText(added + removed == 0 ? "两段文本完全相同"
				: String.format(Locale.getDefault(), "新增 %d 行，删除 %d 行，相同 %d 行", added, removed, lcs[0][0]));
		diffText.setText(out);
	}

	/**
	 * Unchanged lines pass 0 for both colours and get no spans. A newline goes before every line
	 * except the first, so the text has no trailing newline.
	 */
	private static void line(SpannableStringBuilder out, String text, int fg, int bg) {
		if (out.length() > 0) out.append('\n');
		int start = out.length();
		out.append(text);
		if (bg != 0) {
			out.setSpan(new BackgroundColorSpan(bg), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			out.setSpan(new ForegroundColorSpan(fg), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	@Override
	public void onBackPressed() {
		ContainerTransition.close(this);
	}
}
