/*
 * Builds a one-screen text sorter entirely in code: a top bar, an input card with mode chips and a
 * text field, a result card holding a list, a bottom bar, and a floating sort button. Pressing the
 * button runs doSort, which reads the text and the chosen mode on the UI thread. It then splits,
 * trims, sorts and joins the lines on a background thread, and posts the result back. The full
 * text goes into fullResultCache for copying, and fixed-size chunks go to ResultAdapter for
 * display. toggleInputCard swaps which card fills the space. The loading indicator's visibility
 * doubles as a busy flag that every button checks before acting.
 */
package com.ralroza.u6587u672cu6392u5e8f;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralroza.ContainerTransition;
import com.ralroza.Icons;
import com.ralroza.Theme;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class TextSortingActivity extends AppCompatActivity {

	/**
	 * Diameter of the round top-bar button in dp; createRoundIconButton uses half of it as the
	 * corner radius, so 40 gives a 20dp radius and a full circle.
	 */
	private static final int TOP_BTN_SIZE_DP = 40;
	private static final int ICON_SIZE_DP = 24;
	/**
	 * Maximum characters per result list item; a 7000-character result becomes three items of
	 * 3000, 3000 and 1000 characters, cut purely by count, so a cut can fall mid-line.
	 */
	private static final int CHUNK_SIZE = 3000;
	private FloatingActionButton fabSort;

        /**
         * Text sizes passed to setTextSize without a unit, so they are read as sp.
         */
        private static final int FONT_H1 = 22;
        private static final int FONT_H3 = 16;
        private static final int FONT_H4 = 14;
	private LinearLayout contentContainer;
	private MaterialCardView inputCard;
	private MaterialCardView resultCard;
	private TextInputLayout tilInput;
	private TextInputEditText etInput;
	private RecyclerView rvResult;
	private ResultAdapter resultAdapter;
	private TextView tvCharCount;
	private ImageView inputArrowIcon;

	private LinearLayout inputCardCol;
	private LinearLayout inputBody;

	/**
	 * Starts true to match buildRoot, which gives the input card all the weight and hides the
	 * result card; toggleInputCard flips it and must stay the only place that changes it.
	 */
	private boolean isInputExpanded = true;

	// 0=A-Z(Default), 1=Z-A, 2=Short->Long, 3=Long->Short, 4=Random
	private int sortMode = 0;

	/**
	 * Visible only while a sort is in flight; the FAB and the bottom-bar actions return early
	 * while it is VISIBLE, which keeps a second sort or a clear from overlapping a running one.
	 */
	private LinearProgressIndicator loadingIndicator;

	/**
	 * Whole joined sort result kept apart from the chunked list so copyResult can copy it in one
	 * piece; empty means there is nothing to copy.
	 */
	private String fullResultCache = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Called before super.onCreate, so whatever it sets up is in place before the activity
		// restores its state.
		ContainerTransition.beforeCreate(this);
		super.onCreate(savedInstanceState);

		try {
			// Failures in Theme and Icons setup are swallowed so the screen still builds; later
			// code reads Theme colors and Icons drawables regardless.
			Theme.init(this);
		} catch (Exception ignored) {
		}
		try {
			Icons.init(this);
		} catch (Exception ignored) {
		}

		// Runs after Theme.init because it reads Theme colors and Theme.isDark.
		syncSystemBars();
		setContentView(buildRoot());
		ContainerTransition.bindPage(this);
	}

	/**
	 * Colors the status and navigation bars from the theme, then on API 23+ sets or clears the
	 * light-status-bar flag and on API 26+ the light-navigation-bar flag. In a light theme the bar
	 * icons are drawn dark; in a dark theme the flags are removed.
	 */
	private void syncSystemBars() {
		getWindow().setStatusBarColor(Theme.background);
		getWindow().setNavigationBarColor(Theme.surfaceContainer);

		if (Build.VERSION.SDK_INT >= 23) {
			View decor = getWindow().getDecorView();
			int flags = decor.getSystemUiVisibility();
			if (!Theme.isDark) {
				flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
			} else {
				flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
			}
			if (Build.VERSION.SDK_INT >= 26) {
				if (!Theme.isDark) {
					flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
				} else {
					flags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
				}
			}
			decor.setSystemUiVisibility(flags);
		}
	}

	/**
	 * Stacks the top bar, the weighted content area and the bottom bar vertically inside a
	 * FrameLayout so the FAB can float above them. Layout values of -1 and -2 are MATCH_PARENT and
	 * WRAP_CONTENT.
	 */
	private View buildRoot() {
		FrameLayout root = new FrameLayout(this);
		root.setBackgroundColor(Theme.background);

		LinearLayout base = new LinearLayout(this);
		base.setOrientation(LinearLayout.VERTICAL);
		base.addView(createTopBar());

		contentContainer = new LinearLayout(this);
		contentContainer.setOrientation(LinearLayout.VERTICAL);
		contentContainer.setPadding(dp(16), dp(8), dp(16), dp(8));
		// Height 0 with weight 1 makes the content area take all height left between the two bars.
		contentContainer.setLayoutParams(
				new LinearLayout.LayoutParams(-1, 0, 1.0f));

		inputCard = createInputCard();
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
				-1, 0, 1.0f);
		lp1.bottomMargin = dp(12);
		inputCard.setLayoutParams(lp1);
		contentContainer.addView(inputCard);

		// Starts GONE with weight 0, matching isInputExpanded being true; toggleInputCard later
		// gives it the weight.
		resultCard = createResultCard();
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
				-1, 0, 0.0f);
		resultCard.setLayoutParams(lp2);
		resultCard.setVisibility(View.GONE);
		contentContainer.addView(resultCard);

		base.addView(contentContainer);
		base.addView(createBottomBar());
		root.addView(base, new FrameLayout.LayoutParams(-1, -1));

		fabSort = new FloatingActionButton(this);
		fabSort.setImageDrawable(
				Icons.getDrawable(this, "sort_by_alpha", Theme.onPrimaryContainer));
		fabSort.setBackgroundTintList(ColorStateList.valueOf(Theme.primaryContainer));
		fabSort.setCompatElevation(dp(6));
		fabSort.setCustomSize(dp(56));
		FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(dp(56), dp(56));
		fp.gravity = Gravity.BOTTOM | Gravity.END;
		// The 80dp bottom margin keeps the 56dp button above the 64dp bottom bar.
		fp.setMargins(0, 0, dp(16), dp(80));
		root.addView(fabSort, fp);
		fabSort.setOnClickListener(v -> {
			// Ignores taps while a sort is running.
			if (loadingIndicator != null && loadingIndicator.getVisibility() == View.VISIBLE)
				return; 
			v.animate().cancel();
			// doSort starts only after the 90ms shrink finishes, as the bounce back begins;
			// cancel() first drops any animation left from a rapid earlier tap.
			v.animate().scaleX(0.88f).scaleY(0.88f).setDuration(90).setInterpolator(new DecelerateInterpolator()).withEndAction(() -> {
				v.animate().scaleX(1f).scaleY(1f).setDuration(160).setInterpolator(new OvershootInterpolator(2f)).start();
				doSort();
			}).start();
		});
		return root;
	}

	private View createTopBar() {
		LinearLayout bar = new LinearLayout(this);
		bar.setOrientation(LinearLayout.HORIZONTAL);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		bar.setBackgroundColor(Theme.background);
		bar.setPadding(dp(12), dp(12), dp(12), dp(8));

		MaterialCardView backBtn = createRoundIconButton(
				"arrow_back", Theme.onSurface, Theme.surfaceContainerHigh);
		backBtn.setOnClickListener(v -> finish());
		bar.addView(backBtn);

		TextView title = new TextView(this);
		title.setText("文本排序");
		title.setTextSize(FONT_H1);
		title.setTextColor(Theme.onBackground);
		title.setTypeface(android.graphics.Typeface.create("sans-serif-medium", 0));
		LinearLayout.LayoutParams lpT = new LinearLayout.LayoutParams(0, -2, 1.0f);
		lpT.leftMargin = dp(12);
		title.setLayoutParams(lpT);
		bar.addView(title);
		return bar;
	}

	/**
	 * Returns a horizontally scrolling row of five chips, one per sort mode, where exactly one is
	 * always checked. The checked chip's index is written into sortMode, so chip order must match
	 * the mode numbers used in doSort.
	 */
	private View createMenuBar() {
		android.widget.HorizontalScrollView scroll = new android.widget.HorizontalScrollView(this);
		scroll.setHorizontalScrollBarEnabled(false);
		scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
		scroll.setBackgroundColor(Color.TRANSPARENT);
		scroll.setPadding(0, 0, 0, 0);

		ChipGroup chipGroup = new ChipGroup(this);
		chipGroup.setSingleSelection(true);
		chipGroup.setSelectionRequired(true);
		chipGroup.setChipSpacingHorizontal(dp(8));

		String[] labels = { "A-Z", "Z-A", "短-长", "长-短", "随机" };
		// Each ColorStateList pairs the checked state with the first color and the unchecked state
		// with the second.
		int[][] states = new int[][] { new int[] { android.R.attr.state_checked }, new int[] { -android.R.attr.state_checked } };
		ColorStateList bgList = new ColorStateList(states, new int[] { Theme.secondaryContainer, Theme.surfaceContainerLow });
		ColorStateList txtList = new ColorStateList(states, new int[] { Theme.onSecondaryContainer, Theme.onSurface });
		ColorStateList strokeList = new ColorStateList(states, new int[] { Color.TRANSPARENT, Theme.outlineVariant });

		for (int i = 0; i < labels.length; i++) {
			Chip chip = new Chip(this);
			chip.setText(labels[i]);
			chip.setTextSize(FONT_H4);
			chip.setCheckable(true);
			chip.setChipBackgroundColor(bgList);
			chip.setTextColor(txtList);
			chip.setChipStrokeColor(strokeList);
			chip.setChipStrokeWidth(dp(1));
			chip.setChipCornerRadius(dp(10));
			chip.setEnsureMinTouchTargetSize(false);
			chip.setCheckedIconVisible(true);
			chip.setCheckedIcon(Icons.getDrawable(this, "done", Theme.onSecondaryContainer));
			chip.setCheckedIconTint(ColorStateList.valueOf(Theme.onSecondaryContainer));

			chip.setId(View.generateViewId());
			// The first chip is checked before its listener is attached, so no callback fires;
			// sortMode already starts at the matching 0.
			if (i == 0)
				chip.setChecked(true);

			final int index = i;
			chip.setOnCheckedChangeListener((btn, isChecked) -> {
				if (isChecked)
					this.sortMode = index;
			});
			chipGroup.addView(chip);
		}
		scroll.addView(chipGroup);
		return scroll;
	}

	/**
	 * Builds the collapsible input card: a clickable header that calls toggleInputCard, then a
	 * body holding the mode chips, the hidden loading bar, the weighted text field and a character
	 * counter. inputBody is kept in a field so collapsing can hide it while the header stays.
	 */
	private MaterialCardView createInputCard() {
		MaterialCardView card = new MaterialCardView(this);
		card.setCardBackgroundColor(Theme.surfaceContainerHigh);
		card.setRadius(dp(20));
		card.setCardElevation(0);
		card.setStrokeWidth(0);

		inputCardCol = new LinearLayout(this);
		inputCardCol.setOrientation(LinearLayout.VERTICAL);
		inputCardCol.setLayoutParams(
				new FrameLayout.LayoutParams(-1, -1));
		inputCardCol.setPadding(dp(16), dp(16), dp(16), dp(16));

		LinearLayout header = new LinearLayout(this);
		header.setOrientation(LinearLayout.HORIZONTAL);
		header.setGravity(Gravity.CENTER_VERTICAL);
		header.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
		header.setOnClickListener(v -> toggleInputCard());

		TextView title = new TextView(this);
		title.setText("原始文本");
		title.setTextSize(FONT_H3);
		title.setTextColor(Theme.onSurface);
		title.setTypeface(android.graphics.Typeface.create("sans-serif-medium", 0));
		title.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.0f));
		header.addView(title);

		inputArrowIcon = new ImageView(this);
		inputArrowIcon.setImageDrawable(
				Icons.getDrawable(this, "arrow_drop_up", Theme.onSurfaceVariant));
		LinearLayout.LayoutParams lpA = new LinearLayout.LayoutParams(dp(24), dp(24));
		inputArrowIcon.setLayoutParams(lpA);
		header.addView(inputArrowIcon);
		inputCardCol.addView(header);

		inputBody = new LinearLayout(this);
		inputBody.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams lpB = new LinearLayout.LayoutParams(
				-1, 0, 1.0f);
		lpB.topMargin = dp(16);
		inputBody.setLayoutParams(lpB);

		View menuBar = createMenuBar();
		LinearLayout.LayoutParams lpM = new LinearLayout.LayoutParams(-1, -2);
		lpM.bottomMargin = dp(16);
		menuBar.setLayoutParams(lpM);
		inputBody.addView(menuBar);

		loadingIndicator = new LinearProgressIndicator(this);
		loadingIndicator.setIndeterminate(true);
		loadingIndicator.setIndicatorColor(Theme.primary, Theme.tertiary, Theme.secondary);
		loadingIndicator.setTrackColor(Theme.surfaceVariant);
		loadingIndicator.setTrackThickness(dp(4));
		loadingIndicator.setTrackCornerRadius(dp(2));
		loadingIndicator.setVisibility(View.GONE);
		LinearLayout.LayoutParams lpLoading = new LinearLayout.LayoutParams(-1, dp(4));
		lpLoading.topMargin = dp(16);
		lpLoading.bottomMargin = dp(16);
		loadingIndicator.setLayoutParams(lpLoading);
		inputBody.addView(loadingIndicator);

		tilInput = new TextInputLayout(this);
		tilInput.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_OUTLINE);
		tilInput.setBoxStrokeColor(Theme.outline);
		tilInput.setBoxCornerRadii(dp(12), dp(12), dp(12), dp(12));
		tilInput.setHint("在此输入或粘贴需要排序的文本...");
		LinearLayout.LayoutParams lpInp = new LinearLayout.LayoutParams(
				-1, 0, 1.0f);
		tilInput.setLayoutParams(lpInp);

		etInput = new TextInputEditText(tilInput.getContext());
		etInput.setTextSize(FONT_H3);
		etInput.setTextColor(Theme.onSurface);
		etInput.setGravity(Gravity.TOP | Gravity.START);
		etInput.setInputType(
				InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		etInput.setMovementMethod(new ScrollingMovementMethod());
		etInput.setPadding(dp(12), dp(12), dp(12), dp(12));
		tilInput.addView(etInput, new LinearLayout.LayoutParams(-1, -1));
		inputBody.addView(tilInput);

		tvCharCount = new TextView(this);
		tvCharCount.setTextSize(12);
		tvCharCount.setTextColor(Theme.onSurfaceVariant);
		tvCharCount.setGravity(Gravity.START);
		LinearLayout.LayoutParams lpChar = new LinearLayout.LayoutParams(-1, -2);
		lpChar.topMargin = dp(4);
		lpChar.leftMargin = dp(4);
		tvCharCount.setLayoutParams(lpChar);
		tvCharCount.setText("0 字符");
		inputBody.addView(tvCharCount);

		etInput.addTextChangedListener(new android.text.TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			// Updates the counter with the raw length, whitespace and newlines included, and
			// clears any error once the user edits.
			public void afterTextChanged(android.text.Editable s) {
				tvCharCount.setText(s.length() + " 字符");
				if (tilInput.getError() != null)
					tilInput.setError(null);
			}
		});

		inputCardCol.addView(inputBody);
		card.addView(inputCardCol);
		return card;
	}

	/**
	 * Builds the result card, whose RecyclerView sits in a rounded, outlined frame that takes all
	 * card height below the header. One row is shown per chunk handed to resultAdapter.
	 */
	private MaterialCardView createResultCard() {
		MaterialCardView card = new MaterialCardView(this);
		card.setCardBackgroundColor(Theme.surfaceContainerHigh);
		card.setRadius(dp(20));
		card.setCardElevation(0);
		card.setStrokeWidth(0);

		LinearLayout col = new LinearLayout(this);
		col.setOrientation(LinearLayout.VERTICAL);
		col.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
		col.setPadding(dp(16), dp(16), dp(16), dp(16));

		LinearLayout header = new LinearLayout(this);
		header.setOrientation(LinearLayout.HORIZONTAL);
		header.setGravity(Gravity.CENTER_VERTICAL);
		header.setPadding(0, 0, 0, dp(12));

		TextView title = new TextView(this);
		title.setText("排序结果");
		title.setTextSize(FONT_H3);
		title.setTextColor(Theme.onSurface);
		title.setTypeface(android.graphics.Typeface.create("sans-serif-medium", 0));
		title.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.0f));
		header.addView(title);
		col.addView(header);

		FrameLayout listBg = new FrameLayout(this);
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(Color.TRANSPARENT);
		bg.setCornerRadius(dp(12));
		bg.setStroke(dp(1), Theme.outline);
		listBg.setBackground(bg);
		listBg.setLayoutParams(new LinearLayout.LayoutParams(-1, 0, 1.0f));

		rvResult = new RecyclerView(this);
		rvResult.setLayoutManager(new LinearLayoutManager(this));
		rvResult.setPadding(dp(8), dp(8), dp(8), dp(8));
		rvResult.setClipToPadding(false);
		rvResult.setOverScrollMode(View.OVER_SCROLL_NEVER);
		rvResult.setVerticalScrollBarEnabled(true);
		// The item animator can be null, hence the check before setting the change duration to
		// zero.
		if (rvResult.getItemAnimator() != null) {
			rvResult.getItemAnimator().setChangeDuration(0);
		}
		resultAdapter = new ResultAdapter();
		rvResult.setAdapter(resultAdapter);

		listBg.addView(rvResult, new FrameLayout.LayoutParams(-1, -1));
		col.addView(listBg);
		card.addView(col);
		return card;
	}

	private View createBottomBar() {
		LinearLayout bar = new LinearLayout(this);
		bar.setOrientation(LinearLayout.HORIZONTAL);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		bar.setBackgroundColor(Theme.surfaceContainer);
		bar.setElevation(dp(8));

		// Clear resets the input, any error, the copy cache and the list, then expands the input
		// card if it was collapsed.
		bar.addView(createNavItem("delete", "清空", Theme.onSurfaceVariant, v -> {
			if (loadingIndicator != null && loadingIndicator.getVisibility() == View.VISIBLE)
				return;
			etInput.setText("");
			tilInput.setError(null);
			fullResultCache = "";
			resultAdapter.setData(new ArrayList<>());
			if (!isInputExpanded)
				toggleInputCard();
		}));

		bar.addView(createNavItem("content_paste", "粘贴", Theme.onSurfaceVariant, v -> {
			if (loadingIndicator != null && loadingIndicator.getVisibility() == View.VISIBLE)
				return;
			pasteFromClipboard();
		}));

		bar.addView(createNavItem("content_copy", "复制", Theme.onSurfaceVariant, v -> {
			if (loadingIndicator != null && loadingIndicator.getVisibility() == View.VISIBLE)
				return;
			copyResult();
		}));

		return bar;
	}

	/**
	 * Builds one equal-width, 64dp-tall bottom-bar item: icon over label, both tinted, with a
	 * ripple at 12% of the tint. The white rectangle only serves as the ripple's mask, bounding it
	 * to the item.
	 */
	private View createNavItem(String icon, String label, int tint,
			View.OnClickListener click) {
		LinearLayout item = new LinearLayout(this);
		item.setOrientation(LinearLayout.VERTICAL);
		item.setGravity(Gravity.CENTER);
		item.setLayoutParams(new LinearLayout.LayoutParams(0, dp(64), 1.0f));

		android.graphics.drawable.GradientDrawable mask = new android.graphics.drawable.GradientDrawable();
		mask.setShape(GradientDrawable.RECTANGLE);
		mask.setColor(Color.WHITE);
		item.setBackground(new android.graphics.drawable.RippleDrawable(
				ColorStateList.valueOf(withAlpha(tint, 0.12f)), null, mask));

		ImageView iv = new ImageView(this);
		iv.setImageDrawable(Icons.getDrawable(this, icon, tint));
		iv.setLayoutParams(
				new LinearLayout.LayoutParams(dp(24), dp(24)));
		item.addView(iv);

		TextView tv = new TextView(this);
		tv.setText(label);
		tv.setTextSize(12);
		tv.setTextColor(tint);
		tv.setTypeface(android.graphics.Typeface.create("sans-serif-medium", 0));
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
		lp.topMargin = dp(4);
		tv.setLayoutParams(lp);
		item.addView(tv);

		item.setOnClickListener(click);
		return item;
	}

	/**
	 * Switches between two layouts with an animated transition. Expanded, the input card takes all
	 * weight and the result card is GONE. Collapsed, the input card shrinks to a fixed 72dp header
	 * with its body hidden, and the result card takes the weight.
	 */
	private void toggleInputCard() {
		// Must come before the layout-param and visibility changes so the transition records the
		// starting layout and animates to the new one.
		android.transition.TransitionManager.beginDelayedTransition(contentContainer);
		isInputExpanded = !isInputExpanded;

		LinearLayout.LayoutParams lpIn = (LinearLayout.LayoutParams) inputCard.getLayoutParams();
		LinearLayout.LayoutParams lpRes = (LinearLayout.LayoutParams) resultCard.getLayoutParams();

		if (isInputExpanded) {
			lpIn.height = 0;
			lpIn.weight = 1f;
			// Setting the changed params back is what triggers a new layout pass.
			inputCard.setLayoutParams(lpIn);
			inputCardCol.setGravity(Gravity.TOP);
			inputBody.setVisibility(View.VISIBLE);
			inputArrowIcon.setImageDrawable(
					Icons.getDrawable(this, "arrow_drop_up", Theme.onSurfaceVariant));

			lpRes.height = 0;
			lpRes.weight = 0f;
			resultCard.setLayoutParams(lpRes);
			resultCard.setVisibility(View.GONE);
		} else {
			lpIn.height = dp(72);
			lpIn.weight = 0f;
			inputCard.setLayoutParams(lpIn);
			inputCardCol.setGravity(Gravity.CENTER_VERTICAL);
			inputBody.setVisibility(View.GONE);
			inputArrowIcon.setImageDrawable(
					Icons.getDrawable(this, "arrow_drop_down", Theme.onSurfaceVariant));

			lpRes.height = 0;
			lpRes.weight = 1f;
			resultCard.setLayoutParams(lpRes);
			resultCard.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows the loading bar, then posts the rest so the bar can draw before work starts. Empty or
	 * whitespace-only input stops with a field error. Otherwise the mode and text are captured on
	 * the UI thread, so later chip changes or edits do not affect the running sort.
	 */
	private void doSort() {

		loadingIndicator.setVisibility(View.VISIBLE);

		fabSort.post(() -> {
			String raw = etInput.getText() == null ? "" : etInput.getText().toString();
			if (android.text.TextUtils.isEmpty(raw.trim())) {
				loadingIndicator.setVisibility(View.GONE);
				if (!isInputExpanded)
					toggleInputCard();
				tilInput.setError("请输入需要排序的文本");
				return;
			}

			etInput.clearFocus();
			final int currentMode = sortMode;
			final String runInput = raw;

			// Background worker; every view update it makes goes through runOnUiThread. On error
			// sortedFull stays empty and no chunks are built.
			new Thread(() -> {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				String sortedFull = "";
				String err = null;
				try {
					
					Thread.sleep(50);

					// Turns CRLF and lone CR into LF first, so "b\r\n a\n\nc" becomes "b", " a",
					// "", "c" after the split.
					String normalized = runInput.replace("\r\n", "\n")
							.replace("\r", "\n");
					String[] lines = normalized.split("\n");
					List<String> list = new ArrayList<>();
					// Each line is trimmed and blank lines are dropped, so the example above
					// yields "b", "a", "c".
					for (String l : lines) {
						if (!l.trim().isEmpty())
							list.add(l.trim());
					}

					if (list.isEmpty()) {
						err = "没有有效文本";
					} else {
						// Modes 0 and 1 compare with a Chinese-locale Collator; mode 1 is that
						// ascending order reversed. Any mode value outside 0–4 leaves lines in
						// input order.
						Collator col = Collator.getInstance(Locale.CHINA);

						switch (currentMode) {
							case 0:
								Collections.sort(list, col);
								break;
							case 1:
								Collections.sort(list, col);
								Collections.reverse(list);
								break;
							// Collections.sort is stable, so lines of equal length keep their
							// input order in modes 2 and 3.
							case 2:
								Collections.sort(list, (s1, s2) -> Integer.compare(s1.length(), s2.length()));
								break;
							case 3:
								Collections.sort(list, (s1, s2) -> Integer.compare(s2.length(), s1.length()));
								break;
							case 4:
								Collections.shuffle(list);
								break;
						}

						StringBuilder sb = new StringBuilder();
						for (String s : list)
							sb.append(s).append("\n");
						// trim() here drops the newline added after the last line; for the example
						// the result is "a\nb\nc".
						sortedFull = sb.toString().trim();
					}
					Thread.sleep(50);
				} catch (Exception | OutOfMemoryError e) {
					err = e.getMessage() != null ? e.getMessage() : "内存不足";
				}

				List<String> chunks = new ArrayList<>();
				if (err == null && sortedFull != null) {
					int len = sortedFull.length();
					for (int i = 0; i < len; i += CHUNK_SIZE) {
						int end = Math.min(len, i + CHUNK_SIZE);
						chunks.add(sortedFull.substring(i, end));
					}
				}

				String finalErr = err;
				String finalSortedFull = sortedFull;
				runOnUiThread(() -> {
					loadingIndicator.setVisibility(View.GONE);
					if (finalErr != null) {
						if (!isInputExpanded)
							toggleInputCard();
						tilInput.setError("排序失败：" + finalErr);
					} else {
						// On success the full text goes to the copy cache, the list scrolls to the
						// top, and the result card is brought into view by collapsing the input
						// card.
						fullResultCache = finalSortedFull;
						resultAdapter.setData(chunks);
						rvResult.scrollToPosition(0);
						if (isInputExpanded)
							toggleInputCard();
					}
				});
			}).start();
		});
	}

	/**
	 * Copies the full cached result, not the displayed chunks. When the cache is empty it shows an
	 * error on the input field, expanding the card first so the error is visible.
	 */
	private void copyResult() {
		if (android.text.TextUtils.isEmpty(fullResultCache)) {
			if (!isInputExpanded)
				toggleInputCard();
			tilInput.setError("没有可复制的内容");
			return;
		}
		ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		if (cm != null) {
			cm.setPrimaryClip(ClipData.newPlainText("排序结果", fullResultCache));
			Toast.makeText(this, "已复制完整结果到剪贴板", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Appends the clipboard's first item as text to whatever is already in the field and moves the
	 * cursor to the end. With no clip, no items or non-text content, it shows an error on the
	 * expanded input card.
	 */
	private void pasteFromClipboard() {
		ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		if (cm != null && cm.hasPrimaryClip()) {
			ClipData clip = cm.getPrimaryClip();
			if (clip != null && clip.getItemCount() > 0) {
				CharSequence content = clip.getItemAt(0).getText();
				if (content != null) {
					String old = etInput.getText() == null ? "" : etInput.getText().toString();
					etInput.setText(old + content);
					etInput.setSelection(etInput.getText().length());
					return;
				}
			}
		}
		if (!isInputExpanded)
			toggleInputCard();
		tilInput.setError("剪贴板为空");
	}

	/**
	 * Returns a circular card of TOP_BTN_SIZE_DP with a centred ICON_SIZE_DP icon and a ripple at
	 * 12% of the icon color.
	 */
	private MaterialCardView createRoundIconButton(String iconName, int iconColor, int surfaceColor) {
		MaterialCardView b = new MaterialCardView(this);
		b.setCardBackgroundColor(surfaceColor);
		b.setRadius(dp(TOP_BTN_SIZE_DP / 2));
		b.setCardElevation(0);
		b.setStrokeWidth(0);
		b.setClickable(true);
		b.setFocusable(true);
		b.setRippleColor(ColorStateList.valueOf(withAlpha(iconColor, 0.12f)));
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(TOP_BTN_SIZE_DP), dp(TOP_BTN_SIZE_DP));
		lp.leftMargin = dp(4);
		lp.rightMargin = dp(4);
		b.setLayoutParams(lp);
		ImageView iv = new ImageView(this);
		iv.setScaleType(ImageView.ScaleType.CENTER);
		iv.setImageDrawable(Icons.getDrawable(this, iconName, iconColor));
		FrameLayout.LayoutParams lpIv = new FrameLayout.LayoutParams(dp(ICON_SIZE_DP), dp(ICON_SIZE_DP));
		lpIv.gravity = Gravity.CENTER;
		iv.setLayoutParams(lpIv);
		b.addView(iv);
		return b;
	}

	/**
	 * Converts dp to pixels, rounding to nearest via +0.5 and truncation; 5dp at density 2.75 is
	 * 13.75 + 0.5 = 14.25, giving 14.
	 */
	private int dp(float dp) {
		return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * Scales the color's existing alpha instead of replacing it; an opaque color (255) at 0.12
	 * gives round(30.6) = 31.
	 */
	private int withAlpha(int color, float alpha) {
		return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color),
				Color.blue(color));
	}

	@Override
	public void onBackPressed() {
		ContainerTransition.close(this);
	}

	/**
	 * Shows each chunk as its own selectable monospace TextView row.
	 */
	private class ResultAdapter extends RecyclerView.Adapter<ResultAdapter.VH> {
		private List<String> chunks = new ArrayList<>();

		void setData(List<String> list) {
			// Keeps the given list itself; the caller must not change it afterwards.
			// notifyDataSetChanged then rebinds every row.
			this.chunks = list;
			notifyDataSetChanged();
		}

		@Override
		public VH onCreateViewHolder(ViewGroup parent, int viewType) {
			TextView tv = new TextView(parent.getContext());
			tv.setTextSize(FONT_H3);
			tv.setTextColor(Theme.onSurface);
			tv.setTypeface(android.graphics.Typeface.MONOSPACE);
			tv.setTextIsSelectable(true);
			tv.setLineSpacing(0, 1.2f);
			tv.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
			return new VH(tv);
		}

		@Override
		public void onBindViewHolder(VH holder, int position) {
			((TextView) holder.itemView).setText(chunks.get(position));
		}

		@Override
		public int getItemCount() {
			return chunks.size();
		}

		class VH extends RecyclerView.ViewHolder {
			VH(View v) {
				super(v);
			}
		}
	}
}
