/*
 * 文本去重: removes repeated lines keeping the first of each. Options: 忽略大小写 (lines equal
 * apart from case are repeats), 去除首尾空格 (lines are trimmed, in the result too) and 删除空行
 * (blank lines are dropped rather than de-duplicated). Shows how many lines were removed.
 */
package com.ralroza.u6587u672cu53bbu91cd;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.ralroza.ContainerTransition;
import com.ralroza.Theme;
import com.ralroza.ToolPage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class TextDeduplicationActivity extends AppCompatActivity {

	private TextInputEditText input;
	private CheckBox ignoreCase, trim, dropEmpty;
	private TextView countText, resultText;
	private String result = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ContainerTransition.beforeCreate(this);
		super.onCreate(savedInstanceState);
		LinearLayout body = ToolPage.build(this, "文本去重", true);
		input = ToolPage.input(body, "每行一条，输入或粘贴需要去重的文本...", 6);
		ignoreCase = option(body, "忽略大小写");
		trim = option(body, "去除首尾空格");
		dropEmpty = option(body, "删除空行");
		ToolPage.buttonRow(body,
				ToolPage.button(this, "粘贴", true, v -> input.append(ToolPage.paste(this))),
				ToolPage.button(this, "去重", false, v -> run()));
		LinearLayout card = ToolPage.card(body);
		countText = ToolPage.addLabel(card, "", Theme.FONT_TITLE_MEDIUM, Theme.primary);
		resultText = ToolPage.addLabel(card, "", Theme.FONT_BODY_LARGE, Theme.onSurface);
		resultText.setTextIsSelectable(true);
		body.addView(ToolPage.button(this, "复制结果", true, v -> {
			if (result.isEmpty()) { Toast.makeText(this, "没有可复制的内容", Toast.LENGTH_SHORT).show(); return; }
			ToolPage.copy(this, result);
			Toast.makeText(this, "已复制到剪贴板", Toast.LENGTH_SHORT).show();
		}));
	}

	private CheckBox option(LinearLayout parent, String text) {
		CheckBox cb = new CheckBox(this);
		cb.setText(text);
		cb.setTextColor(Theme.onSurface);
		parent.addView(cb);
		return cb;
	}

	private void run() {
		String text = input.getText() == null ? "" : input.getText().toString();
		// Empty input only updates the count label; the earlier result stays.
		if (text.isEmpty()) { countText.setText("请输入需要去重的文本"); return; }
		List<String> kept = new ArrayList<>();
		Set<String> seen = new HashSet<>();
		int removed = 0;
		// Lines split on CRLF, CR or LF. The -1 limit keeps trailing empty lines, so "a\n" gives
		// "a" and "".
		for (String line : text.split("\r\n|\r|\n", -1)) {
			// With 去除首尾空格 on, the trimmed line is both the comparison key and the output.
			String l = trim.isChecked() ? line.trim() : line;
			// The blank test always trims, so with 删除空行 on, lines of only spaces are dropped even
			// when trimming is off. Each dropped line counts as removed.
			if (dropEmpty.isChecked() && l.trim().isEmpty()) { removed++; continue; }
			// Set.add returns false for a key already seen, which marks a repeat. With 忽略大小写 on,
			// the key is lower-cased but the kept line keeps its first spelling. For example
			// "Apple\napple\n\nApple" with both options on keeps "Apple" and removes 3.
			if (seen.add(ignoreCase.isChecked() ? l.toLowerCase(Locale.ROOT) : l)) kept.add(l);
			else removed++;
		}
		// Joined with LF whatever line endings the input used.
		result = String.join("\n", kept);
		countText.setText(String.format(Locale.getDefault(), "保留 %d 行，删除 %d 行", kept.size(), removed));
		resultText.setText(result);
	}

	@Override
	public void onBackPressed() {
		ContainerTransition.close(this);
	}
}
