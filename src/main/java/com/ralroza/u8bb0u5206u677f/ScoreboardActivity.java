/*
 * 记分板: two teams with editable names and large scores, +1 / −1 each and a reset; names and
 * scores are kept in prefs across restarts.
 */
package com.ralroza.u8bb0u5206u677f;

import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.ralroza.Theme;
import com.ralroza.utils.SimpleToolActivity;

public class ScoreboardActivity extends SimpleToolActivity {
	static final String PREFS = "scoreboard_prefs";
	private static final String[] DEFAULT_NAMES = {"红队", "蓝队"};

	private SharedPreferences prefs;
	private final int[] scores = new int[2];
	private final TextView[] scoreViews = new TextView[2];
	private final TextInputEditText[] nameViews = new TextInputEditText[2];

	@Override
	protected String pageTitle() {
		return "记分板";
	}

	@Override
	protected void buildContent(LinearLayout content) {
		prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		LinearLayout teams = row(content);
		for (int i = 0; i < 2; i++) {
			final int team = i;
			LinearLayout col = new LinearLayout(this);
			col.setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1f);
			if (i == 0) lp.rightMargin = dp(6);
			teams.addView(col, lp);
			LinearLayout card = card(col, null);
			nameViews[i] = field(card, "队名", false);
			nameViews[i].setText(prefs.getString("name_" + i, DEFAULT_NAMES[i]));
			nameViews[i].addTextChangedListener(new TextWatcher() {
				public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
				public void onTextChanged(CharSequence s, int a, int b, int c) {}
				public void afterTextChanged(Editable s) {
					prefs.edit().putString("name_" + team, s.toString()).apply();
				}
			});
			scores[i] = prefs.getInt("score_" + i, 0);
			scoreViews[i] = text(card, "", 64, i == 0 ? Theme.primary : Theme.tertiary);
			scoreViews[i].setGravity(Gravity.CENTER);
			button(card, "+1", v -> change(team, 1));
			button(card, "-1", v -> change(team, -1));
		}
		button(content, "重置比分", v -> {
			scores[0] = scores[1] = 0;
			save();
		});
		save();
	}

	/** Scores never go below zero. */
	private void change(int team, int delta) {
		scores[team] = Math.max(0, scores[team] + delta);
		save();
	}

	private void save() {
		prefs.edit().putInt("score_0", scores[0]).putInt("score_1", scores[1]).apply();
		for (int i = 0; i < 2; i++) scoreViews[i].setText(String.valueOf(scores[i]));
	}
}
