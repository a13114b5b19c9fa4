/*
 * Builds a tabbed unit converter whose screen is assembled entirely in code, one page per
 * measurement category. Each category lists units that convert linearly to a shared base value, so
 * any entered number is turned into a base value and then back out into every unit of that
 * category. PageHolder owns one page's widgets and its selected unit, and builds its view lazily
 * the first time PageAdapter binds that position; the ViewPager2 and TabLayout are linked so tab
 * titles come from the category names. Edits to the input field and taps on a result row or on a
 * unit in the bottom-sheet picker all end in refreshResults, which rebuilds the page's result
 * rows.
 */
package com.ralroza.u5355u4f4du6362u7b97;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.ralroza.ContainerTransition;
import com.ralroza.Icons;
import com.ralroza.R;
import com.ralroza.Theme;
import com.ralroza.u7edfu8ba1.UsageTracker;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.Locale;

public class UnitConverterActivity extends AppCompatActivity {
	private static final int TOP_BTN_SIZE_DP = 40;
	private static final int ICON_SIZE_DP = 24;
	/**
	 * Font sizes are passed to TextView.setTextSize(float), which reads them as sp. Callers often
	 * add an offset, such as FONT_H1 + 6 = 28 sp for the input field.
	 */
	private static final int FONT_H5 = 10;
	private static final int FONT_H4 = 14;
	private static final int FONT_H3 = 16;
	private static final int FONT_H1 = 22;
	/**
	 * Sizes in dp are turned into pixels through dp() at the point of use.
	 */
	private static final int CONTENT_MARGIN_DP = 16;
	private static final int CARD_INNER_PADDING_DP = 20;
	private static final int ROW_GAP_DP = 4;
	
	/** A unit is converted linearly to its category's base unit: base = value * factor + offset. */
	static class UnitDef {
		String name, symbol;
		double factor;
		double offset;
		
		/**
		 * Used for purely proportional units, where zero in this unit is also zero in the base.
		 */
		UnitDef(String name, String symbol, double factor) {
			this(name, symbol, factor, 0);
		}
		
		UnitDef(String name, String symbol, double factor, double offset) {
			this.name = name;
			this.symbol = symbol;
			this.factor = factor;
			this.offset = offset;
		}
		
		/**
		 * Example with the Fahrenheit entry (factor 5/9, offset -17.777...): 212 gives 117.777...
		 * - 17.777... = 100 in the base unit, which is the first temperature entry.
		 */
		double toBase(double v) { return v * factor + offset; }
		/**
		 * This exactly undoes toBase. factor must be nonzero because it is the divisor here.
		 */
		double fromBase(double base) { return (base - offset) / factor; }
	}
	
	/**
	 * Pairs a tab title with its unit list. Positions in units are what PageHolder.currentUnitIdx
	 * indexes into.
	 */
	static class CategoryData {
		String name;
		UnitDef[] units;
		
		CategoryData(String name, UnitDef[] units) {
			this.name = name;
			this.units = units;
		}
	}
	
	/**
	 * The array order sets both the tab order and the page index. Within each category, every
	 * factor is measured against the one unit whose factor is 1 and offset 0, which acts as the
	 * base. Example with length: 1 km gives base 1000, and 1000 / 0.3048 gives about 3280.84 ft.
	 * The first unit of each list is selected when its page is first built.
	 */
	private static final CategoryData[] CATEGORIES = new CategoryData[] {
		new CategoryData("长度", new UnitDef[] {
			new UnitDef("毫米", "mm", 0.001),
			new UnitDef("厘米", "cm", 0.01),
			new UnitDef("分米", "dm", 0.1),
			new UnitDef("米", "m", 1.0),
			new UnitDef("千米", "km", 1000.0),
			new UnitDef("英寸", "in", 0.0254),
			new UnitDef("英尺", "ft", 0.3048),
			new UnitDef("码", "yd", 0.9144),
			new UnitDef("英里", "mi", 1609.344),
			new UnitDef("海里", "nmi", 1852.0)
		}),
		new CategoryData("面积", new UnitDef[] {
			new UnitDef("平方毫米", "mm²", 1e-6),
			new UnitDef("平方厘米", "cm²", 1e-4),
			new UnitDef("平方分米", "dm²", 0.01),
			new UnitDef("平方米", "m²", 1.0),
			new UnitDef("公顷", "ha", 10000.0),
			new UnitDef("平方千米", "km²", 1e6),
			new UnitDef("亩", "亩", 666.6666667),
			new UnitDef("平方英尺", "ft²", 0.09290304),
			new UnitDef("平方英寸", "in²", 0.00064516),
			new UnitDef("英亩", "acre", 4046.8564224)
		}),
		new CategoryData("体积", new UnitDef[] {
			new UnitDef("毫升", "mL", 0.001),
			new UnitDef("立方厘米", "cm³", 0.001),
			new UnitDef("升", "L", 1.0),
			new UnitDef("立方分米", "dm³", 1.0),
			new UnitDef("立方米", "m³", 1000.0),
			new UnitDef("立方英尺", "ft³", 28.316846592),
			new UnitDef("加仑(美)", "gal", 3.785411784),
			new UnitDef("加仑(英)", "gal", 4.54609),
			new UnitDef("品脱(美)", "pt", 0.473176473),
			new UnitDef("液盎司(美)", "fl oz", 0.0295735296)
		}),
		new CategoryData("重量", new UnitDef[] {
			new UnitDef("毫克", "mg", 1e-6),
			new UnitDef("克", "g", 1e-3),
			new UnitDef("千克", "kg", 1.0),
			new UnitDef("吨", "t", 1000.0),
			new UnitDef("盎司", "oz", 0.028349523125),
			new UnitDef("磅", "lb", 0.45359237),
			new UnitDef("斤", "斤", 0.5),
			new UnitDef("两", "两", 0.05)
		}),
		new CategoryData("温度", new UnitDef[] {
			new UnitDef("摄氏度", "°C", 1.0, 0.0),
			new UnitDef("华氏度", "°F", 5.0 / 9.0, -17.77777777777778),
			new UnitDef("开尔文", "K", 1.0, -273.15),
			new UnitDef("兰氏度", "°R", 5.0 / 9.0, -273.15)
		}),
		new CategoryData("速度", new UnitDef[] {
			new UnitDef("米/秒", "m/s", 1.0),
			new UnitDef("千米/时", "km/h", 0.277777778),
			new UnitDef("英里/时", "mph", 0.44704),
			new UnitDef("英尺/秒", "ft/s", 0.3048),
			new UnitDef("节", "kn", 0.514444444)
		}),
		new CategoryData("时间", new UnitDef[] {
			new UnitDef("毫秒", "ms", 0.001),
			new UnitDef("秒", "s", 1.0),
			new UnitDef("分钟", "min", 60.0),
			new UnitDef("小时", "h", 3600.0),
			new UnitDef("天", "d", 86400.0),
			new UnitDef("周", "wk", 604800.0),
			new UnitDef("月", "mo", 2629746.0),
			new UnitDef("年", "yr", 31556952.0)
		}),
		new CategoryData("数据", new UnitDef[] {
			new UnitDef("位", "bit", 0.125),
			new UnitDef("字节", "B", 1.0),
			new UnitDef("千字节", "KB", 1024.0),
			new UnitDef("兆字节", "MB", 1024.0 * 1024),
			new UnitDef("吉字节", "GB", 1024.0 * 1024 * 1024),
			new UnitDef("太字节", "TB", 1024.0 * 1024 * 1024 * 1024)
		}),
		new CategoryData("压力", new UnitDef[] {
			new UnitDef("帕斯卡", "Pa", 1.0),
			new UnitDef("千帕", "kPa", 1e3),
			new UnitDef("兆帕", "MPa", 1e6),
			new UnitDef("巴", "bar", 1e5),
			new UnitDef("毫巴", "mbar", 100.0),
			new UnitDef("标准大气压", "atm", 101325.0),
			new UnitDef("psi", "psi", 6894.757),
			new UnitDef("毫米汞柱", "mmHg", 133.322)
		}),
		new CategoryData("能量", new UnitDef[] {
			new UnitDef("焦耳", "J", 1.0),
			new UnitDef("千焦", "kJ", 1e3),
			new UnitDef("卡", "cal", 4.184),
			new UnitDef("千卡", "kcal", 4184.0),
			new UnitDef("瓦时", "Wh", 3600.0),
			new UnitDef("千瓦时", "kWh", 3.6e6),
			new UnitDef("英热单位", "BTU", 1055.05585262)
		}),
		new CategoryData("角度", new UnitDef[] {
			new UnitDef("度", "°", 1.0),
			new UnitDef("弧度", "rad", 57.29577951),
			new UnitDef("角分", "'", 1.0 / 60),
			new UnitDef("角秒", "\"", 1.0 / 3600),
			new UnitDef("百分度", "grad", 0.9)
		})
	};
	
	private TabLayout tabLayout;
	private ViewPager2 viewPager;
	
	/**
	 * Wraps one FrameLayout host. The real page content is owned by PageHolder and is swapped into
	 * this host on bind.
	 */
	private static class PageVH extends RecyclerView.ViewHolder {
		PageVH(View v) { super(v); }
	}
	
	/**
	 * Parallel to CATEGORIES, with slot i serving page i. buildRoot fills every slot before the
	 * adapter is set, because onBindViewHolder dereferences pages[position].
	 */
	private final PageHolder[] pages = new PageHolder[CATEGORIES.length];
	
	/**
	 * Keeps one category page's widgets and its selected unit alive for the whole activity.
	 * Recycled view holders therefore never lose the typed value or the selection.
	 */
	private class PageHolder {
		final int categoryIndex;
		final CategoryData data;
		/**
		 * Index of the unit the input is expressed in. Both click handlers must set it before they
		 * rewrite etInput, because that rewrite triggers a refresh.
		 */
		int currentUnitIdx = 0;
		
		EditText etInput;
		LinearLayout resultList;
		TextView tvUnitLabel;
		/**
		 * Stays null until getView runs the first time, then caches the page so later binds reuse
		 * it.
		 */
		View rootView;
		
		PageHolder(int categoryIndex) {
			this.categoryIndex = categoryIndex;
			this.data = CATEGORIES[categoryIndex];
		}
		
		/**
		 * Builds the page once and returns the cached ScrollView on every later call.
		 */
		View getView() {
			if (rootView != null) return rootView;
			
			ScrollView sv = new ScrollView(UnitConverterActivity.this);
			sv.setOverScrollMode(View.OVER_SCROLL_NEVER);
			sv.setFillViewport(true);
			sv.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			
			LinearLayout content = new LinearLayout(UnitConverterActivity.this);
			content.setOrientation(LinearLayout.VERTICAL);
			content.setPadding(dp(CONTENT_MARGIN_DP), dp(8), dp(CONTENT_MARGIN_DP), dp(24));
			
			// buildInputCard assigns etInput and tvUnitLabel, and buildResultCard assigns
			// resultList. Both must run before the setText below, otherwise the refresh guard
			// would return early.
			content.addView(buildInputCard());
			content.addView(buildResultCard());
			
			sv.addView(content);
			rootView = sv;
			
			// setText fires the TextWatcher, which already refreshes, so the explicit call after
			// it repeats the same work. The page opens showing "1" of the first unit converted
			// into every unit.
			etInput.setText("1");
			// Puts the cursor after the single character "1".
			etInput.setSelection(1);
			refreshResults();
			
			return rootView;
		}
		
		/**
		 * Builds the top card: a weighted number field on the left and a tappable chip on the
		 * right that shows the current unit name and opens the picker.
		 */
		private View buildInputCard() {
			MaterialCardView card = new MaterialCardView(UnitConverterActivity.this);
			card.setCardBackgroundColor(Theme.surfaceContainerHigh);
			card.setRadius(dp(20));
			card.setCardElevation(0);
			card.setStrokeWidth(0);
			LinearLayout.LayoutParams cardLP = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			cardLP.bottomMargin = dp(12);
			card.setLayoutParams(cardLP);
			
			LinearLayout inner = new LinearLayout(UnitConverterActivity.this);
			inner.setOrientation(LinearLayout.HORIZONTAL);
			inner.setGravity(Gravity.CENTER_VERTICAL);
			inner.setPadding(dp(CARD_INNER_PADDING_DP), dp(16), dp(CARD_INNER_PADDING_DP), dp(16));
			
			etInput = new EditText(UnitConverterActivity.this);
			// The field accepts digits, a decimal point and a sign, but intermediate text such as
			// "-" or "." can still reach refreshResults.
			etInput.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
				| android.text.InputType.TYPE_NUMBER_FLAG_SIGNED);
			etInput.setTextSize(FONT_H1 + 6);
			etInput.setTextColor(Theme.onSurface);
			etInput.setTypeface(Typeface.DEFAULT_BOLD);
			etInput.setBackground(null);
			etInput.setPadding(0, 0, 0, 0);
			etInput.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
			etInput.setHint("输入数值");
			etInput.setHintTextColor(Theme.onSurfaceVariant);
			// A width of 0 with weight 1 lets the field take all space the unit chip leaves free.
			etInput.setLayoutParams(new LinearLayout.LayoutParams(
				0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			etInput.addTextChangedListener(new TextWatcher() {
				@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
				// Every keystroke rebuilds all result rows from the current text.
				@Override public void afterTextChanged(Editable s) {
					refreshResults();
				}
			});
			inner.addView(etInput);
			
			MaterialCardView unitCard = new MaterialCardView(UnitConverterActivity.this);
			unitCard.setCardBackgroundColor(Theme.primaryContainer);
			unitCard.setRadius(dp(12));
			unitCard.setCardElevation(0);
			unitCard.setStrokeWidth(0);
			unitCard.setClickable(true);
			unitCard.setFocusable(true);
			unitCard.setRippleColor(ColorStateList.valueOf(withAlpha(Theme.onPrimaryContainer, 0.12f)));
			LinearLayout.LayoutParams unitLP = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			unitLP.leftMargin = dp(12);
			unitCard.setLayoutParams(unitLP);
			
			LinearLayout unitInner = new LinearLayout(UnitConverterActivity.this);
			unitInner.setOrientation(LinearLayout.HORIZONTAL);
			unitInner.setGravity(Gravity.CENTER_VERTICAL);
			unitInner.setPadding(dp(14), dp(10), dp(12), dp(10));
			
			tvUnitLabel = new TextView(UnitConverterActivity.this);
			// This label is later kept in step by both the row click and the picker click.
			tvUnitLabel.setText(data.units[currentUnitIdx].name);
			tvUnitLabel.setTextSize(FONT_H4);
			tvUnitLabel.setTextColor(Theme.onPrimaryContainer);
			tvUnitLabel.setTypeface(Typeface.DEFAULT_BOLD);
			unitInner.addView(tvUnitLabel);
			
			ImageView arrowDown = new ImageView(UnitConverterActivity.this);
			arrowDown.setScaleType(ImageView.ScaleType.CENTER);
			arrowDown.setImageDrawable(Icons.getDrawable(UnitConverterActivity.this, "arrow_drop_down", Theme.onPrimaryContainer));
			LinearLayout.LayoutParams arrowLP = new LinearLayout.LayoutParams(dp(18), dp(18));
			arrowLP.leftMargin = dp(4);
			arrowDown.setLayoutParams(arrowLP);
			unitInner.addView(arrowDown);
			
			unitCard.addView(unitInner);
			unitCard.setOnClickListener(v -> showUnitPicker());
			inner.addView(unitCard);
			
			card.addView(inner);
			return card;
		}
		
		/**
		 * Only an empty vertical container goes here. refreshResults fills it, and it is emptied
		 * again on each refresh.
		 */
		private View buildResultCard() {
			MaterialCardView card = new MaterialCardView(UnitConverterActivity.this);
			card.setCardBackgroundColor(Theme.surfaceContainerHigh);
			card.setRadius(dp(20));
			card.setCardElevation(0);
			card.setStrokeWidth(0);
			card.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			
			resultList = new LinearLayout(UnitConverterActivity.this);
			resultList.setOrientation(LinearLayout.VERTICAL);
			resultList.setPadding(dp(12), dp(12), dp(12), dp(12));
			card.addView(resultList);
			return card;
		}
		
		/**
		 * Parses the input, maps it to the base value through the selected unit, and then creates
		 * one card per unit showing fromBase of that value. The selected unit's own row is
		 * highlighted and shows the input value itself.
		 */
		void refreshResults() {
			// This returns early when the page has not been built yet, so calls that arrive before
			// getView are no-ops.
			if (resultList == null || etInput == null) return;
			String raw = etInput.getText().toString().trim();
			double v;
			// Partial entries show zeros rather than leaving stale results.
			if (TextUtils.isEmpty(raw) || "-".equals(raw) || ".".equals(raw)) {
				v = 0;
			} else {
				// Text that fails to parse, such as "1e" or "--", also falls back to 0.
				// Double.parseDouble additionally accepts forms like "1e3".
				try { v = Double.parseDouble(raw); }
				catch (Exception e) { v = 0; }
			}
			double baseVal = data.units[currentUnitIdx].toBase(v);
			
			// Rows are rebuilt from scratch each time, so each row's click listener captures
			// values from this pass only.
			resultList.removeAllViews();
			for (int i = 0; i < data.units.length; i++) {
				final int idx = i;
				UnitDef u = data.units[i];
				double converted = u.fromBase(baseVal);
				
				MaterialCardView card = new MaterialCardView(UnitConverterActivity.this);
				// The selected unit uses the primary-container colors for the card and its text.
				// The other rows use the surface colors.
				card.setCardBackgroundColor(idx == currentUnitIdx ? Theme.primaryContainer : Theme.surfaceContainerLow);
				card.setRadius(dp(14));
				card.setCardElevation(0);
				card.setStrokeWidth(0);
				card.setClickable(true);
				card.setFocusable(true);
				card.setRippleColor(ColorStateList.valueOf(withAlpha(Theme.onSurface, 0.08f)));
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.bottomMargin = dp(ROW_GAP_DP);
				card.setLayoutParams(lp);
				
				LinearLayout row = new LinearLayout(UnitConverterActivity.this);
				row.setOrientation(LinearLayout.HORIZONTAL);
				row.setGravity(Gravity.CENTER_VERTICAL);
				row.setPadding(dp(16), dp(14), dp(16), dp(14));
				
				LinearLayout labelCol = new LinearLayout(UnitConverterActivity.this);
				labelCol.setOrientation(LinearLayout.VERTICAL);
				labelCol.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
				TextView tvName = new TextView(UnitConverterActivity.this);
				tvName.setText(u.name);
				tvName.setTextSize(FONT_H4);
				tvName.setTextColor(idx == currentUnitIdx ? Theme.onPrimaryContainer : Theme.onSurface);
				tvName.setTypeface(Typeface.DEFAULT_BOLD);
				labelCol.addView(tvName);
				TextView tvSymbol = new TextView(UnitConverterActivity.this);
				tvSymbol.setText(u.symbol);
				tvSymbol.setTextSize(FONT_H5 + 2);
				tvSymbol.setTextColor(idx == currentUnitIdx ? Theme.onPrimaryContainer : Theme.onSurfaceVariant);
				tvSymbol.setAlpha(0.75f);
				tvSymbol.setPadding(0, dp(2), 0, 0);
				labelCol.addView(tvSymbol);
				row.addView(labelCol);
				
				TextView tvValue = new TextView(UnitConverterActivity.this);
				tvValue.setText(formatNumber(converted));
				tvValue.setTextSize(FONT_H3 + 1);
				tvValue.setTextColor(idx == currentUnitIdx ? Theme.onPrimaryContainer : Theme.onSurface);
				tvValue.setTypeface(Typeface.DEFAULT_BOLD);
				tvValue.setGravity(Gravity.END);
				row.addView(tvValue);
				
				card.addView(row);
				// converted is captured when the row is built. Tapping a row therefore makes that
				// unit the input unit while keeping the same quantity. Example: with 1 km
				// selected, tapping the m row writes "1000" and highlights m.
				card.setOnClickListener(view -> {
					// Tapping the row that is already selected changes nothing.
					if (idx == currentUnitIdx) return;
					// The unit index is updated before setText. The refresh fired by the
					// TextWatcher then reads the new text in the new unit instead of in the old
					// one.
					currentUnitIdx = idx;
					tvUnitLabel.setText(data.units[idx].name);
					etInput.setText(formatNumber(converted));
					// Moves the cursor to the end of the new value so further typing appends to
					// it.
					if (etInput.getText().length() > 0) etInput.setSelection(etInput.getText().length());
					refreshResults();
				});
				resultList.addView(card);
			}
		}
		
		/**
		 * Opens a bottom sheet that lists the category's units with the current one checked.
		 * Picking a unit converts the present value into it rather than reinterpreting the number.
		 */
		private void showUnitPicker() {
			BottomSheetDialog dialog = new BottomSheetDialog(UnitConverterActivity.this);
			dialog.setDismissWithAnimation(true);
			
			LinearLayout root = new LinearLayout(UnitConverterActivity.this);
			root.setOrientation(LinearLayout.VERTICAL);
			root.setPadding(dp(16), dp(CARD_INNER_PADDING_DP), dp(16), dp(CARD_INNER_PADDING_DP));
			
			View handle = new View(UnitConverterActivity.this);
			LinearLayout.LayoutParams handleLP = new LinearLayout.LayoutParams(dp(32), dp(4));
			handleLP.gravity = Gravity.CENTER_HORIZONTAL;
			handleLP.bottomMargin = dp(10);
			handle.setLayoutParams(handleLP);
			android.graphics.drawable.GradientDrawable handleShape = new android.graphics.drawable.GradientDrawable();
			handleShape.setCornerRadius(dp(2));
			handleShape.setColor(withAlpha(Theme.onSurfaceVariant, 0.4f));
			handle.setBackground(handleShape);
			root.addView(handle);
			
			TextView title = new TextView(UnitConverterActivity.this);
			title.setText("选择单位");
			title.setTextSize(FONT_H3 + 2);
			title.setTextColor(Theme.onSurface);
			title.setTypeface(Typeface.DEFAULT_BOLD);
			title.setPadding(0, dp(4), 0, dp(12));
			root.addView(title);
			
			ScrollView scroll = new ScrollView(UnitConverterActivity.this);
			scroll.setFillViewport(true);
			LinearLayout col = new LinearLayout(UnitConverterActivity.this);
			col.setOrientation(LinearLayout.VERTICAL);
			
			for (int i = 0; i < data.units.length; i++) {
				final int idx = i;
				// Computed once per row when the sheet is built, because the sheet is discarded
				// after each choice.
				final boolean selected = idx == currentUnitIdx;
				UnitDef u = data.units[idx];
				
				MaterialCardView inner = new MaterialCardView(UnitConverterActivity.this);
				inner.setCardBackgroundColor(selected ? Theme.primaryContainer : Theme.surfaceContainerLow);
				inner.setRadius(dp(14));
				inner.setCardElevation(0);
				inner.setStrokeWidth(0);
				inner.setClickable(true);
				inner.setFocusable(true);
				LinearLayout.LayoutParams innerLP = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				innerLP.bottomMargin = dp(6);
				inner.setLayoutParams(innerLP);
				
				LinearLayout rowLayout = new LinearLayout(UnitConverterActivity.this);
				rowLayout.setOrientation(LinearLayout.HORIZONTAL);
				rowLayout.setGravity(Gravity.CENTER_VERTICAL);
				rowLayout.setPadding(dp(16), dp(14), dp(16), dp(14));
				
				LinearLayout labelCol = new LinearLayout(UnitConverterActivity.this);
				labelCol.setOrientation(LinearLayout.VERTICAL);
				labelCol.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
				TextView tvName = new TextView(UnitConverterActivity.this);
				tvName.setText(u.name);
				tvName.setTextSize(FONT_H4);
				tvName.setTextColor(selected ? Theme.onPrimaryContainer : Theme.onSurface);
				tvName.setTypeface(Typeface.DEFAULT_BOLD);
				labelCol.addView(tvName);
				TextView tvSymbol = new TextView(UnitConverterActivity.this);
				tvSymbol.setText(u.symbol);
				tvSymbol.setTextSize(FONT_H5 + 2);
				tvSymbol.setTextColor(selected ? Theme.onPrimaryContainer : Theme.onSurfaceVariant);
				tvSymbol.setAlpha(0.75f);
				tvSymbol.setPadding(0, dp(2), 0, 0);
				labelCol.addView(tvSymbol);
				rowLayout.addView(labelCol);
				
				if (selected) {
					ImageView check = new ImageView(UnitConverterActivity.this);
					check.setScaleType(ImageView.ScaleType.CENTER);
					check.setImageDrawable(Icons.getDrawable(UnitConverterActivity.this, "done", Theme.onPrimaryContainer));
					LinearLayout.LayoutParams checkLP = new LinearLayout.LayoutParams(dp(20), dp(20));
					checkLP.leftMargin = dp(8);
					check.setLayoutParams(checkLP);
					rowLayout.addView(check);
				}
				inner.addView(rowLayout);
				
				// The text is re-read at tap time. If parsing fails, including on empty, "-" or
				// ".", cur stays 0. Example: 2 h picked as min gives base 7200 and writes "120".
				// Choosing the already selected unit rewrites the same value.
				inner.setOnClickListener(v -> {
					double cur = 0;
					try { cur = Double.parseDouble(etInput.getText().toString().trim()); }
					catch (Exception ignored) {}
					double baseVal = data.units[currentUnitIdx].toBase(cur);
					double converted = data.units[idx].fromBase(baseVal);
					
					// As in the row handler, the index changes before setText, so the watcher
					// refresh sees the new unit.
					currentUnitIdx = idx;
					tvUnitLabel.setText(data.units[idx].name);
					etInput.setText(formatNumber(converted));
					if (etInput.getText().length() > 0) etInput.setSelection(etInput.getText().length());
					refreshResults();
					dialog.dismiss();
				});
				col.addView(inner);
			}
			scroll.addView(col);
			// Height 0 with weight 1 makes the list fill the space below the handle and title and
			// scroll when it is taller.
			root.addView(scroll, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
			
			dialog.setContentView(root);
			// The sheet container exists only once the dialog is shown, so its behavior and
			// background are configured here.
			dialog.setOnShowListener(d -> {
				FrameLayout sheet = ((BottomSheetDialog) d).findViewById(R.id.design_bottom_sheet);
				if (sheet != null) {
					BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(sheet);
					behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
					// The sheet opens fully expanded. On dismissal it skips the half-height
					// collapsed state.
					behavior.setSkipCollapsed(true);
					android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
					bg.setColor(Theme.surface);
					float r = dp(28);
					// The radii come in x/y pairs for top-left, top-right, bottom-right and
					// bottom-left. Only the top corners are rounded by 28 dp.
					bg.setCornerRadii(new float[] { r, r, r, r, 0, 0, 0, 0 });
					sheet.setBackgroundDrawable(bg);
				}
			});
			dialog.show();
		}
	}
	
	/**
	 * The page count equals the category count, and every item is just a host frame filled from
	 * pages[].
	 */
	private class PageAdapter extends RecyclerView.Adapter<PageVH> {
		@Override public int getItemCount() { return CATEGORIES.length; }
		
		@Override public PageVH onCreateViewHolder(ViewGroup parent, int vt) {
			FrameLayout fl = new FrameLayout(UnitConverterActivity.this);
			fl.setLayoutParams(new RecyclerView.LayoutParams(
				RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT));
			return new PageVH(fl);
		}
		
		/**
		 * Binding moves the cached page view into this holder's frame.
		 */
		@Override public void onBindViewHolder(PageVH holder, int position) {
			FrameLayout fl = (FrameLayout) holder.itemView;
			fl.removeAllViews();
			View pv = pages[position].getView();
			// A cached page can still be attached to another recycled host. Android throws if a
			// view that already has a parent is added, so it is detached first.
			if (pv.getParent() instanceof ViewGroup) {
				((ViewGroup) pv.getParent()).removeView(pv);
			}
			fl.addView(pv, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		}
	}
	
	/**
	 * Theme and Icons are initialized before syncSystemBars and buildRoot read their colors and
	 * drawables. If either init throws, the failure is ignored and the screen is still built.
	 */
	@Override protected void onCreate(Bundle savedInstanceState) {
		ContainerTransition.beforeCreate(this);
		super.onCreate(savedInstanceState);
		try { Theme.init(this); } catch (Exception ignored) {}
		try { Icons.init(this); } catch (Exception ignored) {}
		syncSystemBars();
		setContentView(buildRoot());
		// Any exception from recording the usage entry is ignored, so it never blocks the screen
		// from opening.
		try { UsageTracker.record(this, "tool", "tool." + com.ralroza.CategoryPage.buildStatKey("calc", "单位换算")); } catch (Exception ignored) {}
		ContainerTransition.bindPage(this);
	}
	
	/**
	 * Paints both system bars with the background color.
	 */
	private void syncSystemBars() {
		getWindow().setStatusBarColor(Theme.background);
		getWindow().setNavigationBarColor(Theme.background);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			View decor = getWindow().getDecorView();
			int f = decor.getSystemUiVisibility();
			// The light-status-bar flag exists only from API 23. The other flag bits are kept, and
			// this one is cleared for dark themes and set for light ones, so the status bar icons
			// contrast with the background.
			decor.setSystemUiVisibility(Theme.isDark ? (f & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) : (f | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR));
		}
	}
	
	/**
	 * Stacks the top bar, the tabs and the pager vertically. The pager takes all remaining height.
	 */
	private View buildRoot() {
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Theme.background);
		root.addView(createTopBar());
		
		tabLayout = new TabLayout(this);
		tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
		tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
		tabLayout.setBackgroundColor(Theme.background);
		tabLayout.setSelectedTabIndicatorColor(Theme.primary);
		tabLayout.setTabTextColors(Theme.onSurfaceVariant, Theme.onSurface);
		tabLayout.setTabRippleColor(ColorStateList.valueOf(withAlpha(Theme.primary, 0.12f)));
		tabLayout.setLayoutParams(new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		root.addView(tabLayout);
		
		viewPager = new ViewPager2(this);
		viewPager.setOrientation(ViewPager2.ORIENTATION_HORIZONTAL);
		// Keeps two pages on each side of the current one attached. Nearby pages are therefore
		// built ahead of time through getView.
		viewPager.setOffscreenPageLimit(2);
		viewPager.setLayoutParams(new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
		
		// This must run before setAdapter. PageAdapter reads these holders as soon as layout
		// starts binding positions.
		for (int i = 0; i < CATEGORIES.length; i++) {
			pages[i] = new PageHolder(i);
		}
		viewPager.setAdapter(new PageAdapter());
		
		try {
			// Each tab is titled with the name of the category at the same index. If attaching the
			// mediator throws, the exception is swallowed.
			TabLayoutMediator mediator = new TabLayoutMediator(
				tabLayout, viewPager, (tab, pos) -> tab.setText(CATEGORIES[pos].name));
			mediator.attach();
		} catch (Exception ignored) {}
		
		root.addView(viewPager);
		return root;
	}
	
	private View createTopBar() {
		LinearLayout topBar = new LinearLayout(this);
		topBar.setOrientation(LinearLayout.HORIZONTAL);
		topBar.setGravity(Gravity.CENTER_VERTICAL);
		topBar.setBackgroundColor(Theme.background);
		topBar.setPadding(dp(8), dp(8), dp(8), dp(8));
		topBar.setLayoutParams(new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		MaterialCardView backBtn = createRoundIconButton("arrow_back", Theme.onSurface, Theme.surfaceContainerHigh);
		backBtn.setOnClickListener(v -> finish());
		topBar.addView(backBtn);
		
		TextView title = new TextView(this);
		title.setText("单位换算");
		title.setTextSize(FONT_H1);
		title.setTextColor(Theme.onBackground);
		title.setTypeface(Typeface.DEFAULT_BOLD);
		LinearLayout.LayoutParams titleLP = new LinearLayout.LayoutParams(
			0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		titleLP.leftMargin = dp(8);
		title.setLayoutParams(titleLP);
		title.setMaxLines(1);
		title.setEllipsize(android.text.TextUtils.TruncateAt.END);
		topBar.addView(title);
		return topBar;
	}
	
	private MaterialCardView createRoundIconButton(String iconName, int iconColor, int bgColor) {
		MaterialCardView btn = new MaterialCardView(this);
		btn.setCardBackgroundColor(bgColor);
		// The radius is half the 40 dp size, which turns the square card into a circle.
		btn.setRadius(dp(TOP_BTN_SIZE_DP / 2f));
		btn.setCardElevation(0);
		btn.setStrokeWidth(0);
		btn.setClickable(true);
		btn.setFocusable(true);
		btn.setRippleColor(ColorStateList.valueOf(withAlpha(iconColor, 0.12f)));
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(TOP_BTN_SIZE_DP), dp(TOP_BTN_SIZE_DP));
		lp.leftMargin = dp(4);
		lp.rightMargin = dp(4);
		btn.setLayoutParams(lp);
		
		ImageView iv = new ImageView(this);
		iv.setScaleType(ImageView.ScaleType.CENTER);
		iv.setImageDrawable(Icons.getDrawable(this, iconName, iconColor));
		FrameLayout.LayoutParams ivLP = new FrameLayout.LayoutParams(dp(ICON_SIZE_DP), dp(ICON_SIZE_DP));
		ivLP.gravity = Gravity.CENTER;
		iv.setLayoutParams(ivLP);
		btn.addView(iv);
		return btn;
	}
	
	/**
	 * Formats a result for display. NaN and infinities become a dash, and zero, including -0.0,
	 * becomes "0". Very large or very small magnitudes switch to exponent form. Whole numbers
	 * print without decimals, and everything else is rounded to 8 decimals with trailing zeros
	 * stripped.
	 */
	private String formatNumber(double d) {
		if (Double.isNaN(d) || Double.isInfinite(d)) return "—";
		if (d == 0) return "0";
		double abs = Math.abs(d);
		// Example: 1e-7 formats as "1.000000e-07", and stripping the mantissa gives "1e-07". Any
		// value smaller than 1e-6, even if a unit change makes it meaningful, is shown this way.
		if (abs >= 1e15 || abs < 1e-6) {
			String s = String.format(Locale.US, "%.6e", d);
			int eIdx = s.indexOf('e');
			if (eIdx > 0) {
				String mant = s.substring(0, eIdx);
				String exp = s.substring(eIdx);
				// Zeros are trimmed, and then a bare trailing dot is trimmed too, so "2.500000"
				// becomes "2.5". The exponent part is never altered.
				while (mant.contains(".") && (mant.endsWith("0") || mant.endsWith("."))) {
					mant = mant.substring(0, mant.length() - 1);
				}
				return mant + exp;
			}
			return s;
		}
		// Whole values print with no decimal part. Example: 1000.0 becomes "1000".
		if (d == Math.floor(d) && abs < 1e15) {
			return String.format(Locale.US, "%.0f", d);
		}
		// Example: 0.1 + 0.2 formats as "0.30000000" and is trimmed to "0.3". Digits beyond the
		// eighth decimal are rounded away.
		String s = String.format(Locale.US, "%.8f", d);
		while (s.contains(".") && (s.endsWith("0") || s.endsWith("."))) {
			s = s.substring(0, s.length() - 1);
		}
		return s;
	}
	
	/**
	 * Rounds to the nearest pixel. Example: 40 dp at density 2.75 gives 110.5, which truncates to
	 * 110.
	 */
	private int dp(float dp) {
		return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
	}
	
	/**
	 * Scales the existing alpha instead of replacing it. Example: opaque 255 × 0.12 = 30.6, which
	 * rounds to 31.
	 */
	private int withAlpha(int c, float alpha) {
		int a = Math.round(Color.alpha(c) * alpha);
		return Color.argb(a, Color.red(c), Color.green(c), Color.blue(c));
	}
	
	/**
	 * Back goes through ContainerTransition.close. The default handling in super is never called.
	 */
	@Override public void onBackPressed() {
		ContainerTransition.close(this);
	}
}
