/*
 * Builds the period-record bottom sheets entirely in code: editors for one daily value and three
 * statistics sheets, backed by custom-drawn views and charts. showOptions and
 * showCustomSymptomInput write the chosen value into the caller's TextView and optional
 * RecordShapeView, report it through OnRecordSaveListener, and then close. The three statistics
 * sheets share one pattern. Each has a 全部/按年 tab bar and a year stepper whose year lives in a
 * one-element array, plus a Runnable that rebuilds the content whenever the tab or the year
 * changes. Period and cycle figures come from PeriodCalculator records, and daily-status figures
 * are parsed from pipe-separated strings in shared preferences. Every sheet ends in setupSheet,
 * which sets the content, expands the sheet once it is shown and then shows it.
 */
package com.ralroza.u82b1u6f3eu65e5u8bb0;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;

import com.ralroza.Icons;
import com.ralroza.R;
import com.ralroza.Theme;
import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.buffer.BarBuffer;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.interfaces.dataprovider.BarDataProvider;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.renderer.BarChartRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Only static builders and nested view classes live here. No sheet keeps state in the class; each
 * one captures its own views, lists and year holder in the lambdas it registers.
 */
public class RecordBottomSheetHelper {

    /**
     * Bar corner radius in dp. createBarChart converts it with the screen density, so 6dp becomes
     * 12px at density 2, before handing it to RoundedBarRenderer.
     */
    private static final float BAR_RADIUS_DP = 6.0F;

    /**
     * Callback for the record sheets. onSave receives the field type, such as flow, color, symptom
     * or weight, and the new text. onSymptomCustomRequested is called instead when 自定义 is tapped
     * in a symptom list, so the caller can open the free-text sheet.
     */
    public interface OnRecordSaveListener {
        void onSave(String type, String newValue);

        void onSymptomCustomRequested();
    }

    /**
     * One parsed daily_log_ preference entry. time is local midnight of the yyyyMMdd date in the
     * key, and the seven strings are the pipe fields in order. They are kept raw, so empty, 无 and
     * 未记录 values reach the chart code unchanged and are filtered there.
     */
    static class DailyLogData {
        long time;
        String flow, color, pain, symptom, discharge, weight, temperature;
    }

    /**
     * Small icon that redraws itself from value. Type flow draws a pill with zero to five dots,
     * type color draws a tinted droplet, and any other type draws nothing. value starts as 无, and
     * setValue invalidates so the icon follows each new choice.
     */
    public static class RecordShapeView extends View {
        String type;
        String value = "无";
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        public RecordShapeView(Context context, String type) {
            super(context);
            this.type = type;
        }

        public void setValue(String value) {
            this.value = value;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float w = getWidth();
            float h = getHeight();
            float cx = w / 2f;
            float cy = h / 2f;

            // The pill is centred and measures 65% of the width by 40% of the height. A corner
            // radius of half its height makes the ends fully round; in a 72px square view that
            // gives a 46.8 by 28.8 px pill with radius 14.4.
            if ("flow".equals(type)) {
                float r = w * 0.65f;
                float r_h = h * 0.4f;
                RectF rect = new RectF(cx - r / 2f, cy - r_h / 2f, cx + r / 2f, cy + r_h / 2f);

                // The white fill goes first so the outlines drawn next sit on top of it.
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0xFFFFFFFF);
                canvas.drawRoundRect(rect, r_h / 2f, r_h / 2f, paint);

                // paint is shared by both shapes and all steps, so style and colour are set again
                // before each use. The stroke width set here also serves the inner outline two
                // lines below, because the style stays STROKE.
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(1));
                paint.setColor(0xFFE0E0E0);
                canvas.drawRoundRect(rect, r_h / 2f, r_h / 2f, paint);

                // The inner ring is inset 2dp on every side, and its radius shrinks by the same
                // 4dp of total height, so it stays a concentric pill inside the outer one.
                RectF innerRect = new RectF(rect.left + dp(2), rect.top + dp(2), rect.right - dp(2), rect.bottom - dp(2));
                canvas.drawRoundRect(innerRect, (r_h - dp(4)) / 2f, (r_h - dp(4)) / 2f, paint);

                // 内部小点数量表示流量大小
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0xFFE53935);
                // Any value outside the five known steps, such as 无, 未记录 or custom text, leaves
                // dotCount at 0, and only the empty pill is drawn.
                int dotCount = 0;
                if ("点滴".equals(value)) dotCount = 1;
                else if ("少量".equals(value)) dotCount = 2;
                else if ("中等".equals(value)) dotCount = 3;
                else if ("较多".equals(value)) dotCount = 4;
                else if ("大量".equals(value)) dotCount = 5;

                if (dotCount > 0) {
                    // Dots are spread evenly along the pill with step = r / (n + 1). For r = 65px
                    // and 3 dots the step is 16.25, so the centres fall 16.25, 32.5 and 48.75 px
                    // from the pill's left edge. The radius is capped at 2.5dp so that large views
                    // keep small dots.
                    float dotR = Math.min(r_h * 0.15f, dp(2.5f));
                    float step = r / (dotCount + 1);
                    for (int i = 0; i < dotCount; i++) {
                        canvas.drawCircle(rect.left + step * (i + 1), cy, dotR, paint);
                    }
                }

            } else if ("color".equals(type)) {
                // The two multiplications leave s at 22% of the shorter side. The drop runs from
                // 1.5s above the centre to 1.2s below it, so in a 72px view s is 15.84, the tip
                // sits about 23.8px above the centre and the base about 19px below.
                float s = Math.min(w, h) * 0.55f;
                s *= 0.4f;
                Path path = new Path();
                // Two mirrored cubic curves, first the right side down to the bottom centre and
                // then the left side back up, meet at the tip and at the base to close the drop
                // outline.
                path.moveTo(cx, cy - s * 1.5f);
                path.cubicTo(cx + s * 1.2f, cy - s * 0.1f, cx + s * 1.0f, cy + s * 1.2f, cx, cy + s * 1.2f);
                path.cubicTo(cx - s * 1.0f, cy + s * 1.2f, cx - s * 1.2f, cy - s * 0.1f, cx, cy - s * 1.5f);
                path.close();

                // An unset colour, 无, is drawn as an outline only, in the theme outline colour, so
                // the card still shows a shape.
                if ("无".equals(value)) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(dp(2));
                    paint.setColor(Theme.outline);
                } else {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(0xFFE53935); // 默认鲜红
                    // Values not matched below, including custom text, keep the fill colour set on
                    // the line above.
                    if ("鲜红".equals(value)) paint.setColor(0xFFE53935);
                    else if ("暗红".equals(value)) paint.setColor(0xFFB71C1C);
                    else if ("褐色".equals(value)) paint.setColor(0xFF5D4037);
                    else if ("粉色".equals(value)) paint.setColor(0xFFF48FB1);
                }
                canvas.drawPath(path, paint);
            }
        }

        /**
         * Converts dp to whole pixels by adding 0.5 before truncating, which rounds to the nearest
         * pixel: 2.5dp at density 2.625 is 6.5625 + 0.5, which gives 7px.
         */
        private int dp(float dp) {
            return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
        }
    }


    /**
     * Opens the chooser for one daily field. When options is given, it lists them as cards and
     * saves on tap. When options is null, it shows two wheels for weight or temperature and saves
     * through a button. In both paths valueTv changes before listener.onSave and the sheet is
     * dismissed last. Only the option path updates shapeView.
     */
    public static void showOptions(Context context, String title, String[] options, String type, TextView valueTv, RecordShapeView shapeView, String currentValue, String defaultValue, OnRecordSaveListener listener) {
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(context);
        bottomSheetDialog.setDismissWithAnimation(true);

        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setPadding(dp(context, 20), dp(context, 20), dp(context, 20), dp(context, 20));
        mainLayout.addView(createDragHandle(context));
        mainLayout.addView(createTitle(context, title));

        // A current value of 未记录 or empty falls back to defaultValue. The matching default option
        // is then highlighted, and in the wheel path the default is what gets parsed for the
        // starting position.
        String selectedValue = ("未记录".equals(currentValue) || TextUtils.isEmpty(currentValue)) ? defaultValue : currentValue;

        if (options != null) {
            NestedScrollView nestedScrollView = new NestedScrollView(context);
            nestedScrollView.setFillViewport(true);
            ViewGroup optionsContainer;
            // flow and color get a two-column grid of icon cards; every other type gets a single
            // column of text rows with a check icon on the selected one.
            boolean isGridLayout = "flow".equals(type) || "color".equals(type);
            if (isGridLayout) {
                GridLayout gridLayout = new GridLayout(context);
                gridLayout.setColumnCount(2);
                gridLayout.setPadding(dp(context, 0), dp(context, 0), dp(context, 0), dp(context, 16));
                gridLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
                optionsContainer = gridLayout;
            } else {
                LinearLayout linearLayout = new LinearLayout(context);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                linearLayout.setPadding(dp(context, 0), dp(context, 0), dp(context, 0), dp(context, 16));
                linearLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
                optionsContainer = linearLayout;
            }

            // A single pass looks for an exact match. If selectedValue is null, for example when
            // both the current and default values are missing, nothing matches and isCustomNeeded
            // stays true. Every option must itself be non-null, since equals is called on it.
            boolean isCustomNeeded = true;
            for (String opt : options) if (opt.equals(selectedValue)) {
                isCustomNeeded = false;
                break;
            }

            for (String option : options) {
                // 区分选中和未选中的状态；当前值不在选项中时高亮“自定义”
                boolean isSelected = option.equals(selectedValue) || (option.equals("自定义") && isCustomNeeded);

                // Cards are flat with no stroke, and the background colour alone marks the
                // selection: primary when selected, surfaceContainerHigh otherwise.
                MaterialCardView itemCard = new MaterialCardView(context);
                itemCard.setCardBackgroundColor(isSelected ? Theme.primary : Theme.surfaceContainerHigh);
                itemCard.setRadius(dp(context, 14));
                itemCard.setCardElevation(0f);
                itemCard.setStrokeWidth(0);
                itemCard.setClickable(true);
                itemCard.setFocusable(true);

                if (isGridLayout) {
                    GridLayout.LayoutParams params = new GridLayout.LayoutParams();
                    // A width of 0 with column weight 1 makes the two grid columns split the width
                    // equally. The fixed 76dp height keeps every grid card the same size, whatever
                    // the label length.
                    params.width = 0;
                    params.height = dp(context, 76);
                    params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
                    params.setMargins(dp(context, 6), dp(context, 6), dp(context, 6), dp(context, 6));
                    itemCard.setLayoutParams(params);

                    // ======== 网格项：形状在上，文字在下 ========
                    LinearLayout rowLayout = new LinearLayout(context);
                    rowLayout.setOrientation(LinearLayout.VERTICAL);

                    // 居中排布
                    rowLayout.setGravity(Gravity.CENTER);
                    rowLayout.setPadding(dp(context, 4), dp(context, 8), dp(context, 4), dp(context, 8));

                    // 形状
                    RecordShapeView shape = new RecordShapeView(context, type);
                    // Each grid icon draws its own option rather than the current value, so the 中等
                    // card shows three dots and the 暗红 card a dark drop.
                    shape.setValue(option);
                    rowLayout.addView(shape, new LinearLayout.LayoutParams(dp(context, 36), dp(context, 36)));

                    // 文字
                    TextView label = new TextView(context);
                    label.setText(option);
                    label.setTextSize(15.0f);
                    // 选中用 onPrimary，未选中用 onSurface
                    label.setTextColor(isSelected ? Theme.onPrimary : Theme.onSurface);
                    label.setTypeface(Typeface.DEFAULT_BOLD);
                    label.setGravity(Gravity.CENTER);

                    // 让文字和图形保持一定的上下间距
                    LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(-2, -2);
                    textParams.topMargin = dp(context, 4);
                    rowLayout.addView(label, textParams);

                    itemCard.addView(rowLayout);
                } else {
                    // ======== 普通单列布局 ========
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
                    params.bottomMargin = dp(context, 6);
                    itemCard.setLayoutParams(params);

                    LinearLayout rowLayout = new LinearLayout(context);
                    rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                    rowLayout.setGravity(Gravity.CENTER_VERTICAL);
                    rowLayout.setPadding(dp(context, 16), dp(context, 16), dp(context, 16), dp(context, 16));

                    TextView tvText = new TextView(context);
                    tvText.setText(option);
                    tvText.setTextSize(16.0f);
                    tvText.setTextColor(isSelected ? Theme.onPrimary : Theme.onSurface);
                    tvText.setTypeface(Typeface.DEFAULT_BOLD);
                    tvText.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.0f));

                    rowLayout.addView(tvText);

                    // 选中时显示 done 图标
                    if (isSelected) {
                        ImageView checkImg = new ImageView(context);
                        checkImg.setScaleType(ImageView.ScaleType.CENTER);
                        checkImg.setImageDrawable(Icons.getDrawable(context, "done", Theme.onPrimary));
                        LinearLayout.LayoutParams checkParams = new LinearLayout.LayoutParams(dp(context, 22), dp(context, 22));
                        checkParams.leftMargin = dp(context, 8);
                        checkImg.setLayoutParams(checkParams);
                        rowLayout.addView(checkImg);
                    }

                    itemCard.addView(rowLayout);
                }

                // The tap handler captures option, type, the dialog and the caller's views. In a
                // symptom list, 自定义 closes this sheet and hands over to onSymptomCustomRequested
                // without saving anything. In every other case, including 自定义 for other types, the
                // option text itself is saved.
                itemCard.setOnClickListener(v -> {
                    if ("自定义".equals(option) && "symptom".equals(type)) {
                        bottomSheetDialog.dismiss();
                        if (listener != null) listener.onSymptomCustomRequested();
                    } else {
                        // The caller's label and icon change first, then onSave runs, and the
                        // sheet closes last.
                        valueTv.setText(option);
                        if (shapeView != null) shapeView.setValue(option);
                        if (listener != null) listener.onSave(type, option);
                        bottomSheetDialog.dismiss();
                    }
                });

                optionsContainer.addView(itemCard);
            }

            nestedScrollView.addView(optionsContainer);
            // The scroll view wraps its content height, so short lists keep the sheet small and
            // long ones scroll inside it.
            mainLayout.addView(nestedScrollView, new LinearLayout.LayoutParams(-1, -2));
        } else {
            // 无选项时（体重/体温）用整数与小数两个滚轮选择数值
            LinearLayout pickerRow = new LinearLayout(context);
            pickerRow.setOrientation(LinearLayout.HORIZONTAL);
            pickerRow.setGravity(Gravity.CENTER);

            // The weight and temperature path: two wheels side by side, one for the whole number
            // and one for a single decimal digit.
            WheelPickerView integerPicker = new WheelPickerView(context);
            WheelPickerView decimalPicker = new WheelPickerView(context);

            int intPart;
            int decimalPart;
            // Only a value containing a dot is parsed, so "65.3" gives 65 and 3. If the integer
            // part fails to parse, both parts end up 0. If only the fraction fails, as with "65.",
            // the integer is kept and the fraction becomes 0. A value without a dot, such as "60",
            // takes the type default instead.
            if (!"未记录".equals(selectedValue) && !TextUtils.isEmpty(selectedValue) && selectedValue.contains(".")) {
                intPart = 0;
                try {
                    String[] parts = selectedValue.split("\\.");
                    intPart = Integer.parseInt(parts[0]);
                    decimalPart = Integer.parseInt(parts[1]);
                } catch (Exception e) {
                    decimalPart = 0;
                }
            } else if (!"weight".equals(type)) {
                intPart = 36;
                decimalPart = 5;
            } else {
                intPart = 60;
                decimalPart = 0;
            }

            // setRange has to come before setValue. The wheel starts with range 0 to 10, so
            // setValue(36) first would clamp to 10, and the later setRange(35, 42) would lift it
            // to 35, losing 36. Stored values outside the range are clamped as well: weight 20
            // becomes 30, and a fraction of 25 from "65.25" becomes 9.
            if ("weight".equals(type)) {
                integerPicker.setRange(30, 150);
                integerPicker.setValue(intPart);
                integerPicker.setFormatter(v -> "" + v);
                decimalPicker.setRange(0, 9);
                decimalPicker.setValue(decimalPart);
                // The fraction wheel labels its rows ".0" to ".9", so together with the integer
                // wheel the pair reads like one decimal number.
                decimalPicker.setFormatter(v -> "." + v);
            } else {
                integerPicker.setRange(35, 42);
                integerPicker.setValue(intPart);
                integerPicker.setFormatter(v -> "" + v);
                decimalPicker.setRange(0, 9);
                decimalPicker.setValue(decimalPart);
                decimalPicker.setFormatter(v -> "." + v);
            }

            TextView unitTv = new TextView(context);
            // The unit label follows the same weight test as the ranges: kg for weight, ℃ for
            // everything else.
            unitTv.setText("weight".equals(type) ? " kg" : " ℃");
            unitTv.setTextSize(24.0f);
            unitTv.setTextColor(Theme.onSurface);
            unitTv.setTypeface(Typeface.DEFAULT_BOLD);
            unitTv.setPadding(dp(context, 8), 0, 0, 0);

            // Weights of 1.5 and 1 give the integer wheel 60% and the fraction wheel 40% of the
            // width left over after the unit label.
            pickerRow.addView(integerPicker, new LinearLayout.LayoutParams(0, -2, 1.5f));
            pickerRow.addView(decimalPicker, new LinearLayout.LayoutParams(0, -2, 1.0f));
            pickerRow.addView(unitTv);
            mainLayout.addView(pickerRow);

            MaterialButton btnSave = new MaterialButton(context, null, R.attr.materialButtonStyle);
            btnSave.setText("保存");
            btnSave.setAllCaps(false);
            btnSave.setBackgroundTintList(ColorStateList.valueOf(Theme.primary));
            btnSave.setTextColor(Theme.onPrimary);
            btnSave.setCornerRadius(dp(context, 28));
            LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(-1, dp(context, 56));
            btnParams.topMargin = dp(context, 20);
            btnSave.setLayoutParams(btnParams);

            btnSave.setOnClickListener(v -> {
                // The saved text joins the wheels as integer, dot, digit: 36 and 5 give "36.5",
                // and 60 and 0 give "60.0". The fraction wheel holds only 0 to 9, so the result
                // always has exactly one decimal place.
                String newValue = integerPicker.getValue() + "." + decimalPicker.getValue();
                valueTv.setText(newValue);
                if (listener != null) listener.onSave(type, newValue);
                bottomSheetDialog.dismiss();
            });

            mainLayout.addView(btnSave);
        }

        // Both paths finish here, so the options list and the wheel row share the same sheet
        // chrome and expansion.
        setupSheet(bottomSheetDialog, mainLayout);
    }

    /**
     * Free-text sheet for a custom symptom. itemType only shapes the title and hint, while the
     * value is always saved under the type "symptom". Saving trims the text and, when it is not
     * empty, writes it to valueTv and the optional icon before calling onSave and closing.
     */
    public static void showCustomSymptomInput(Context context, String itemType, TextView valueTv, RecordShapeView shapeView, OnRecordSaveListener listener) {
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(context);
        bottomSheetDialog.setDismissWithAnimation(true);

        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setPadding(dp(context, 20), dp(context, 20), dp(context, 20), dp(context, 20));
        mainLayout.addView(createDragHandle(context));
        mainLayout.addView(createTitle(context, "自定义" + itemType));

        TextInputLayout inputLayout = new TextInputLayout(context);
        inputLayout.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_OUTLINE);
        inputLayout.setBoxStrokeColor(Theme.outline);
        int radius = dp(context, 12);
        inputLayout.setBoxCornerRadii(radius, radius, radius, radius);
        inputLayout.setHint("请输入具体的" + itemType);
        inputLayout.setHintTextColor(android.content.res.ColorStateList.valueOf(Theme.onSurfaceVariant));

        LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(-1, -2);
        inputParams.bottomMargin = dp(context, 16);
        inputLayout.setLayoutParams(inputParams);

        TextInputEditText editText = new TextInputEditText(context);
        editText.setTextSize(16.0f);
        editText.setTextColor(Theme.onSurface);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);

        // Existing text is pre-filled unless it is one of the placeholders 无, 未记录 or 自定义. The
        // cursor is moved to its end, so typing continues the old value.
        String currentVal = valueTv.getText().toString();
        if (!"无".equals(currentVal) && !"未记录".equals(currentVal) && !"自定义".equals(currentVal)) {
            editText.setText(currentVal);
            editText.setSelection(editText.getText().length());
        }

        inputLayout.addView(editText);
        mainLayout.addView(inputLayout);

        MaterialButton btnSave = new MaterialButton(context, null, R.attr.materialButtonStyle);
        btnSave.setText("保存");
        btnSave.setAllCaps(false);
        btnSave.setBackgroundTintList(android.content.res.ColorStateList.valueOf(Theme.primary));
        btnSave.setTextColor(Theme.onPrimary);
        btnSave.setCornerRadius(dp(context, 28));
        btnSave.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(context, 56)));

        btnSave.setOnClickListener(v -> {
            String customVal = editText.getText().toString().trim();
            // Input that is only whitespace trims to empty: a short toast appears, nothing is
            // saved, and the sheet stays open.
            if (TextUtils.isEmpty(customVal)) {
                Toast.makeText(context, "内容不能为空", Toast.LENGTH_SHORT).show();
                return;
            }
            valueTv.setText(customVal);
            if (shapeView != null) shapeView.setValue(customVal);
            if (listener != null) listener.onSave("symptom", customVal);
            bottomSheetDialog.dismiss();
        });

        mainLayout.addView(btnSave);
        setupSheet(bottomSheetDialog, mainLayout);
    }

    /**
     * Vertical number wheel showing three rows, with the centre row selected. While dragging,
     * currentValue steps each time offsetY passes half a row; on release, the leftover offset
     * animates back to 0. setRange, setValue and dragging all keep currentValue inside minValue to
     * maxValue.
     */
    static class WheelPickerView extends View {
        private static final int VISIBLE_ROWS = 3;
        private int minValue = 0, maxValue = 10, currentValue = 0;
        private int itemHeight;
        private Paint selectedPaint, normalPaint, dividerPaint;
        private float lastTouchY;
        private boolean isDragging;
        /**
         * Pixel shift of the rows from their rest position; positive means dragged down.
         * normalizeOffset keeps it within half a row either way, and snapToCenter brings it back
         * to 0.
         */
        private float offsetY = 0;
        private Formatter formatter;
        /**
         * Kept so that a new touch can cancel a snap still running from the previous drag.
         */
        private ValueAnimator snapAnimator;

        public interface Formatter {
            String format(int value);
        }

        public WheelPickerView(Context context) {
            super(context);
            init();
        }

        private void init() {
            // Each row is 54dp tall, so at density 2 a row is 108px and the wheel is 324px high.
            itemHeight = dp(54);
            selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            selectedPaint.setTextSize(sp(24));
            selectedPaint.setTextAlign(Paint.Align.CENTER);
            selectedPaint.setTypeface(Typeface.DEFAULT_BOLD);
            selectedPaint.setColor(Theme.onSurface);

            normalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            normalPaint.setTextSize(sp(18));
            normalPaint.setTextAlign(Paint.Align.CENTER);
            // The 55% alpha set here is replaced on every frame, because onDraw calls setAlpha on
            // the neighbour paint.
            normalPaint.setColor(withAlpha(Theme.onSurfaceVariant, 0.55f));

            dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            dividerPaint.setColor(withAlpha(Theme.outline, 0.15f));
            dividerPaint.setStrokeWidth(dp(1));
        }

        /**
         * Narrowing the range pulls the current value inside it, so a value of 10 becomes 35 after
         * setRange(35, 42).
         */
        public void setRange(int min, int max) {
            this.minValue = min;
            this.maxValue = max;
            if (currentValue < min) currentValue = min;
            if (currentValue > max) currentValue = max;
            invalidate();
        }

        /**
         * Clamps the value and drops any drag offset, so the new value is drawn centred straight
         * away.
         */
        public void setValue(int value) {
            currentValue = Math.max(minValue, Math.min(maxValue, value));
            offsetY = 0;
            invalidate();
        }

        public int getValue() {
            return currentValue;
        }

        public void setFormatter(Formatter f) {
            formatter = f;
            invalidate();
        }

        private String format(int value) {
            if (formatter != null) return formatter.format(value);
            return String.valueOf(value);
        }

        /**
         * Height is fixed at three rows whatever the parent offers, while the width takes the size
         * given by the spec.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = itemHeight * VISIBLE_ROWS;
            setMeasuredDimension(width, height);
        }

        /**
         * Only the selected row and its two neighbours are drawn. A neighbour outside the range is
         * skipped, so at the minimum value the row above stays blank.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            int w = getWidth();
            int centerY = getHeight() / 2;

            for (int i = -1; i <= 1; i++) {
                int val = currentValue + i;
                if (val < minValue || val > maxValue) continue;

                // All three rows sit one itemHeight apart around the vertical centre and move
                // together by offsetY.
                float y = centerY + i * itemHeight + offsetY;
                Paint p = (i == 0) ? selectedPaint : normalPaint;

                if (i != 0) {
                    float distance = Math.abs(offsetY) / itemHeight;
                    // Neighbour alpha starts at 140 (255 × 0.55) and falls by 30% of the drag
                    // distance counted in rows, so half a row gives 140.25 × 0.85, about 119. 50
                    // is the lowest alpha allowed.
                    int alpha = (int) (140.25f * Math.min(1f, 1f - distance * 0.3f));
                    p.setAlpha(Math.max(50, alpha));
                } else {
                    p.setAlpha(255);
                }

                // ascent is negative, so subtracting half of ascent plus descent moves the
                // baseline down until the glyphs are centred on y.
                float baseline = y - (p.ascent() + p.descent()) / 2f;
                canvas.drawText(format(val), w / 2f, baseline, p);
            }

            // The two divider lines frame the centre row, inset 16dp from each side.
            float top = centerY - itemHeight / 2f;
            canvas.drawLine(dp(16), top, w - dp(16), top, dividerPaint);
            canvas.drawLine(dp(16), top + itemHeight, w - dp(16), top + itemHeight, dividerPaint);
        }

        /**
         * Down starts a drag, move feeds offsetY, and up or cancel ends it with a snap. Other
         * actions fall through to the default View handling.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    if (snapAnimator != null) snapAnimator.cancel();
                    lastTouchY = event.getY();
                    isDragging = true;
                    // Asks the parent chain not to intercept, so the bottom sheet or scroll view
                    // does not take over the vertical drag. The request is released on up or
                    // cancel.
                    if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (!isDragging) return false;
                    float dy = event.getY() - lastTouchY;
                    lastTouchY = event.getY();
                    // Finger movement is added one-to-one, so dragging down by a row moves the
                    // rows down and brings the next smaller value to the centre.
                    offsetY += dy;
                    normalizeOffset();
                    invalidate();
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (!isDragging) return false;
                    isDragging = false;
                    snapToCenter();
                    if (getParent() != null)
                        getParent().requestDisallowInterceptTouchEvent(false);
                    return true;
            }
            return super.onTouchEvent(event);
        }

        /**
         * Turns offset beyond half a row into value steps. With itemHeight 108px (half is 54), an
         * offset of +60 decrements currentValue and leaves -48. The loops can step several rows
         * during one fast move. At the range ends the offset is pinned to ±half, so the wheel
         * cannot scroll past the minimum or maximum.
         */
        private void normalizeOffset() {
            float half = itemHeight / 2f;
            while (offsetY > half) {
                if (currentValue <= minValue) {
                    offsetY = half;
                    break;
                }
                currentValue--;
                offsetY -= itemHeight;
            }
            while (offsetY < -half) {
                if (currentValue >= maxValue) {
                    offsetY = -half;
                    break;
                }
                currentValue++;
                offsetY += itemHeight;
            }
        }

        /**
         * Animates the leftover offset, at most half a row, back to 0 over 200ms with
         * deceleration. The value is already final, because normalizeOffset set it during the
         * drag. Offsets under 1px are reset at once without an animation.
         */
        private void snapToCenter() {
            if (Math.abs(offsetY) < 1f) {
                offsetY = 0;
                invalidate();
                return;
            }
            snapAnimator = ValueAnimator.ofFloat(offsetY, 0f);
            snapAnimator.setDuration(200);
            snapAnimator.setInterpolator(new DecelerateInterpolator());
            snapAnimator.addUpdateListener(anim -> {
                offsetY = (float) anim.getAnimatedValue();
                invalidate();
            });
            snapAnimator.start();
        }

        /**
         * Rounds dp to the nearest pixel, like the other dp helpers here.
         */
        private int dp(float v) {
            return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
        }

        /**
         * Uses scaledDensity, so wheel text follows the system font-size setting while row
         * heights, which use dp, do not.
         */
        private float sp(float v) {
            return v * getResources().getDisplayMetrics().scaledDensity;
        }
    }

    /**
     * Sheet of period lengths. It shows a summary card with average, longest and shortest length,
     * then bar charts of up to 12 periods each. The 全部 tab shows one chart per year with the
     * newest year first; 按年 shows only the selected year.
     */
    public static void showPeriodStatsBottomSheet(Context context, PeriodCalculator calculator) {
        BottomSheetDialog dialog = new BottomSheetDialog(context);
        dialog.setDismissWithAnimation(true);
        int defaultYear = Calendar.getInstance().get(Calendar.YEAR);

        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setPadding(dp(context, 20), dp(context, 20), dp(context, 20), dp(context, 20));
        mainLayout.addView(createDragHandle(context));
        mainLayout.addView(createTitle(context, "经期天数统计"));

        // Works on a copy of the calculator's list, so the filtering here leaves the calculator's
        // own list unchanged.
        List<PeriodRecord> mRecords = new ArrayList<>(calculator.getRecords());

        // When the calculator has no records at all, the sheet shows only a message, and no tabs
        // or year selector are built.
        if (mRecords.isEmpty()) {
            TextView emptyTv = new TextView(context);
            emptyTv.setText("暂无已结束的经期记录");
            emptyTv.setTextColor(Theme.onSurfaceVariant);
            emptyTv.setGravity(Gravity.CENTER);
            emptyTv.setTextSize(16.0f);
            emptyTv.setPadding(0, dp(context, 40), 0, dp(context, 40));
            mainLayout.addView(emptyTv);
            setupSheet(dialog, mainLayout);
            return;
        }

        // Fixed tabs that fill the width; the indicator and text colours come from the theme.
        TabLayout tabLayout = new TabLayout(context);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setSelectedTabIndicatorColor(Theme.primary);
        tabLayout.setSelectedTabIndicatorHeight(dp(context, 3));
        tabLayout.setTabTextColors(Theme.onSurfaceVariant, Theme.onSurface);
        tabLayout.setBackgroundColor(Theme.surface);
        LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(-1, -2);
        tabParams.bottomMargin = dp(context, 12);
        tabLayout.setLayoutParams(tabParams);
        // The first tab added becomes selected automatically, so the sheet opens in 全部 mode with
        // the year selector hidden.
        tabLayout.addTab(tabLayout.newTab().setText("全部"));
        tabLayout.addTab(tabLayout.newTab().setText("按年"));

        FrameLayout yearSelectorLayout = new FrameLayout(context);
        LinearLayout.LayoutParams yearSelParams = new LinearLayout.LayoutParams(-1, dp(context, 48));
        yearSelParams.bottomMargin = dp(context, 16);
        yearSelectorLayout.setLayoutParams(yearSelParams);
        yearSelectorLayout.setVisibility(View.GONE);

        LinearLayout yearMiddleGroup = new LinearLayout(context);
        yearMiddleGroup.setOrientation(LinearLayout.HORIZONTAL);
        yearMiddleGroup.setGravity(Gravity.CENTER_VERTICAL);
        yearMiddleGroup.setLayoutParams(new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));

        ImageView btnPrev = new ImageView(context);
        btnPrev.setImageDrawable(Icons.getDrawable(context, "chevron_left", Theme.onSurface));
        btnPrev.setLayoutParams(new LinearLayout.LayoutParams(dp(context, 36), dp(context, 36)));

        TextView tvYear = new TextView(context);
        tvYear.setTextSize(18.0f);
        tvYear.setTextColor(Theme.onSurface);
        tvYear.setTypeface(Typeface.DEFAULT_BOLD);
        tvYear.setPadding(dp(context, 16), 0, dp(context, 16), 0);

        ImageView btnNext = new ImageView(context);
        btnNext.setImageDrawable(Icons.getDrawable(context, "chevron_right", Theme.onSurface));
        btnNext.setLayoutParams(new LinearLayout.LayoutParams(dp(context, 36), dp(context, 36)));

        yearMiddleGroup.addView(btnPrev);
        yearMiddleGroup.addView(tvYear);
        yearMiddleGroup.addView(btnNext);
        yearSelectorLayout.addView(yearMiddleGroup);

        // Shortcut back to the current calendar year, aligned to the right end of the selector
        // row.
        TextView tvBackToday = new TextView(context);
        tvBackToday.setText("回到今年");
        tvBackToday.setTextSize(12.0f);
        tvBackToday.setTextColor(Theme.onPrimaryContainer);
        tvBackToday.setTypeface(Typeface.DEFAULT_BOLD);
        tvBackToday.setPadding(dp(context, 10), dp(context, 4), dp(context, 10), dp(context, 4));
        GradientDrawable bgToday = new GradientDrawable();
        bgToday.setColor(Theme.primaryContainer);
        bgToday.setCornerRadius(dp(context, 12));
        tvBackToday.setBackground(bgToday);
        FrameLayout.LayoutParams todayBtnParams = new FrameLayout.LayoutParams(-2, -2, Gravity.END | Gravity.CENTER_VERTICAL);
        todayBtnParams.rightMargin = dp(context, 8);
        tvBackToday.setLayoutParams(todayBtnParams);
        yearSelectorLayout.addView(tvBackToday);

        LinearLayout contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);

        // A one-element array lets the click lambdas change the year while the variable stays
        // effectively final. The year starts at that of the last record in the list, not at the
        // current year.
        final int[] selectedYear = {defaultYear};
        if (!mRecords.isEmpty()) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(mRecords.get(mRecords.size() - 1).startTime);
            selectedYear[0] = cal.get(Calendar.YEAR);
        }

        // Rebuilds everything below the year selector on each call. It filters the records by mode
        // and year, clears contentLayout, then adds a fresh summary card and charts. Calling it
        // repeatedly is how tab and year changes take effect.
        Runnable updateView = () -> {
            boolean isAllMode = (tabLayout.getSelectedTabPosition() == 0);
            yearSelectorLayout.setVisibility(isAllMode ? View.GONE : View.VISIBLE);
            if (!isAllMode) {
                tvYear.setText(selectedYear[0] + " 年");
                // 回到今年 shows only while the selected year differs from the current one.
                tvBackToday.setVisibility((selectedYear[0] != defaultYear) ? View.VISIBLE : View.GONE);
            }

            List<PeriodRecord> displayList = new ArrayList<>();
            if (isAllMode) {
                displayList.addAll(mRecords);
            } else {
                // A record belongs to the year of its start time, so a period starting on 12/30
                // counts in that year even if it ends in the next.
                Calendar recCal = Calendar.getInstance();
                for (PeriodRecord r : mRecords) {
                    recCal.setTimeInMillis(r.startTime);
                    if (recCal.get(Calendar.YEAR) == selectedYear[0]) displayList.add(r);
                }
            }

            // Old views are removed before any early return, so an empty year replaces the
            // previous charts with just the message.
            contentLayout.removeAllViews();

            if (displayList.isEmpty()) {
                TextView emptyTv = new TextView(context);
                emptyTv.setText("该时间范围内暂无记录");
                emptyTv.setTextColor(Theme.onSurfaceVariant);
                emptyTv.setGravity(Gravity.CENTER);
                emptyTv.setTextSize(16.0f);
                emptyTv.setPadding(0, dp(context, 40), 0, dp(context, 40));
                contentLayout.addView(emptyTv);
                return;
            }

            // Finished records use getLength; a record whose endTime is 0 or less uses the
            // calculator's display length. Lengths of 5, 6 and 4 give a total of 15, an average of
            // round(15 / 3) = 5, a longest of 6 and a shortest of 4.
            int totalDays = 0, mMin = Integer.MAX_VALUE, mMax = 0;
            for (int i = 0; i < displayList.size(); i++) {
                PeriodRecord r = displayList.get(i);
                int len;
                if (r.endTime > 0) {
                    len = r.getLength();
                } else {
                    len = calculator.getRecordDisplayLength(r);
                }
                totalDays += len;
                if (len > mMax) mMax = len;
                if (len < mMin) mMin = len;
            }
            // Math.round rounds halves up, so lengths of 5 and 6 show an average of 6.
            int mAvg = Math.round((float) totalDays / displayList.size());
            if (mMin == Integer.MAX_VALUE) mMin = mAvg;

            MaterialCardView statsCard = new MaterialCardView(context);
            statsCard.setCardBackgroundColor(Theme.surfaceContainerHigh);
            statsCard.setRadius(dp(context, 16));
            statsCard.setCardElevation(0f);
            statsCard.setStrokeWidth(0);
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(-1, -2);
            cardParams.bottomMargin = dp(context, 16);
            statsCard.setLayoutParams(cardParams);

            LinearLayout statsRow = new LinearLayout(context);
            statsRow.setOrientation(LinearLayout.HORIZONTAL);
            statsRow.setGravity(Gravity.CENTER);
            statsRow.setPadding(dp(context, 16), dp(context, 20), dp(context, 16), dp(context, 20));

            statsRow.addView(createStatItem(context, "平均经期", String.valueOf(mAvg)));
            statsRow.addView(createStatDivider(context));
            statsRow.addView(createStatItem(context, "最长经期", String.valueOf(mMax)));
            statsRow.addView(createStatDivider(context));
            statsRow.addView(createStatItem(context, "最短经期", String.valueOf(mMin)));
            statsCard.addView(statsRow);
            contentLayout.addView(statsCard);

            NestedScrollView nestedScroll = new NestedScrollView(context);
            nestedScroll.setFillViewport(true);
            LinearLayout mListContainer = new LinearLayout(context);
            mListContainer.setOrientation(LinearLayout.VERTICAL);

            if (isAllMode) {
                // 按年分组，新年份在前
                Map<Integer, List<PeriodRecord>> grouped = new TreeMap<>(Collections.reverseOrder());
                Calendar cal = Calendar.getInstance();
                for (PeriodRecord r : displayList) {
                    cal.setTimeInMillis(r.startTime);
                    int y = cal.get(Calendar.YEAR);
                    // Groups records by the year of their start time. The reversed TreeMap hands
                    // the years back newest first, so the newest chart comes at the top.
                    if (!grouped.containsKey(y)) grouped.put(y, new ArrayList<>());
                    grouped.get(y).add(r);
                }

                for (Map.Entry<Integer, List<PeriodRecord>> entry : grouped.entrySet()) {
                    int year = entry.getKey();
                    List<PeriodRecord> yearRecords = entry.getValue();
                    // Each year's records are sorted oldest first, so the bars run left to right
                    // in time.
                    Collections.sort(yearRecords, new Comparator<PeriodRecord>() {
                        @Override
                        public int compare(PeriodRecord r1, PeriodRecord r2) {
                            return Long.compare(r1.startTime, r2.startTime);
                        }
                    });

                    MaterialCardView chartCard = new MaterialCardView(context);
                    chartCard.setCardBackgroundColor(Theme.surfaceContainerHigh);
                    chartCard.setRadius(dp(context, 16));
                    chartCard.setCardElevation(0f);
                    chartCard.setStrokeWidth(0);
                    LinearLayout.LayoutParams chartCardParams = new LinearLayout.LayoutParams(-1, -2);
                    chartCardParams.bottomMargin = dp(context, 16);
                    chartCard.setLayoutParams(chartCardParams);

                    LinearLayout chartContainer = new LinearLayout(context);
                    chartContainer.setOrientation(LinearLayout.VERTICAL);
                    chartContainer.setPadding(dp(context, 16), dp(context, 16), dp(context, 16), dp(context, 16));

                    TextView chartTitle = new TextView(context);
                    chartTitle.setText(year + " 年经期趋势");
                    chartTitle.setTextSize(15.0f);
                    chartTitle.setTextColor(Theme.onSurface);
                    chartTitle.setTypeface(Typeface.DEFAULT_BOLD);
                    chartContainer.addView(chartTitle);

                    // Only the newest 12 records of the year are charted. With 15 records,
                    // dataCount is 12 and the loop reads indices 3 to 14, since index i maps to
                    // size - dataCount + i.
                    int dataCount = Math.min(yearRecords.size(), 12);
                    String[] labels = new String[dataCount];
                    float[] values = new float[dataCount];
                    SimpleDateFormat sdf = new SimpleDateFormat("M/d", Locale.getDefault());
                    for (int i = 0; i < dataCount; i++) {
                        PeriodRecord r = yearRecords.get(yearRecords.size() - dataCount + i);
                        labels[i] = sdf.format(new Date(r.startTime));
                        // Bar values follow the same length rule as the summary: recorded length
                        // when finished, display length otherwise.
                        values[i] = r.endTime > 0 ? r.getLength() : calculator.getRecordDisplayLength(r);
                    }
                    BarChart barChart = createBarChart(context, labels, values);
                    barChart.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(context, 200)));
                    chartContainer.addView(barChart);
                    chartCard.addView(chartContainer);
                    mListContainer.addView(chartCard);
                }
            } else {
                // 所选年份的柱状图
                List<PeriodRecord> sortedForYear = new ArrayList<>(displayList);
                Collections.sort(sortedForYear, new Comparator<PeriodRecord>() {
                    @Override
                    public int compare(PeriodRecord r1, PeriodRecord r2) {
                        return Long.compare(r1.startTime, r2.startTime);
                    }
                });

                MaterialCardView chartCard = new MaterialCardView(context);
                chartCard.setCardBackgroundColor(Theme.surfaceContainerHigh);
                chartCard.setRadius(dp(context, 16));
                chartCard.setCardElevation(0f);
                chartCard.setStrokeWidth(0);
                LinearLayout.LayoutParams chartCardParams = new LinearLayout.LayoutParams(-1, -2);
                chartCardParams.bottomMargin = dp(context, 16);
                chartCard.setLayoutParams(chartCardParams);

                LinearLayout chartContainer = new LinearLayout(context);
                chartContainer.setOrientation(LinearLayout.VERTICAL);
                chartContainer.setPadding(dp(context, 16), dp(context, 16), dp(context, 16), dp(context, 16));

                TextView chartTitle = new TextView(context);
                chartTitle.setText(selectedYear[0] + " 年经期趋势");
                chartTitle.setTextSize(15.0f);
                chartTitle.setTextColor(Theme.onSurface);
                chartTitle.setTypeface(Typeface.DEFAULT_BOLD);
                chartContainer.addView(chartTitle);

                int dataCount = Math.min(sortedForYear.size(), 12);
                String[] labels = new String[dataCount];
                float[] values = new float[dataCount];
                SimpleDateFormat sdf = new SimpleDateFormat("M/d", Locale.getDefault());
                for (int i = 0; i < dataCount; i++) {
                    PeriodRecord r = sortedForYear.get(sortedForYear.size() - dataCount + i);
                    labels[i] = sdf.format(new Date(r.startTime));
                    values[i] = r.endTime > 0 ? r.getLength() : calculator.getRecordDisplayLength(r);
                }
                BarChart barChart = createBarChart(context, labels, values);
                barChart.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(context, 200)));
                chartContainer.addView(barChart);
                chartCard.addView(chartContainer);
                mListContainer.addView(chartCard);
            }

            nestedScroll.addView(mListContainer);
            // Height 0 with weight 1 gives the scroll view whatever height contentLayout has left
            // below the summary card.
            contentLayout.addView(nestedScroll, new LinearLayout.LayoutParams(-1, 0, 1));
        };

        // Only a change of tab triggers a rebuild; tapping the current tab again does nothing.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                updateView.run();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // The year can step beyond any recorded year; such a year shows the no-records message.
        btnPrev.setOnClickListener(v -> {
            selectedYear[0]--;
            updateView.run();
        });
        btnNext.setOnClickListener(v -> {
            selectedYear[0]++;
            updateView.run();
        });
        tvBackToday.setOnClickListener(v -> {
            selectedYear[0] = defaultYear;
            updateView.run();
        });

        mainLayout.addView(tabLayout);
        mainLayout.addView(yearSelectorLayout);
        mainLayout.addView(contentLayout, new LinearLayout.LayoutParams(-1, 0, 1));

        // One manual run fills the sheet before it is shown, since the listeners above react only
        // to later changes.
        updateView.run();
        setupSheet(dialog, mainLayout);
    }

    /**
     * Sheet of cycle lengths, meaning the days between consecutive period starts. A summary card
     * of average, longest and shortest cycle sits above a list. 全部 shows coloured bars under year
     * headers, while 按年 shows one card per cycle with its period drawn as a share of the cycle.
     * When onClearCallback is given, a clear button is added and guarded by a confirmation dialog.
     */
    public static void showCycleStatsBottomSheet(Context context, PeriodCalculator calculator, int fallbackCycle, Runnable onClearCallback) {
        BottomSheetDialog dialog = new BottomSheetDialog(context);
        dialog.setDismissWithAnimation(true);
        int defaultYear = Calendar.getInstance().get(Calendar.YEAR);

        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setPadding(dp(context, 20), dp(context, 20), dp(context, 20), dp(context, 20));
        mainLayout.addView(createDragHandle(context));
        mainLayout.addView(createTitle(context, "周期记录"));

        TabLayout tabLayout = new TabLayout(context);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setSelectedTabIndicatorColor(Theme.primary);
        tabLayout.setSelectedTabIndicatorHeight(dp(context, 3));
        tabLayout.setTabTextColors(Theme.onSurfaceVariant, Theme.onSurface);
        tabLayout.setBackgroundColor(Theme.surface);
        LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(-1, -2);
        tabParams.bottomMargin = dp(context, 12);
        tabLayout.setLayoutParams(tabParams);
        tabLayout.addTab(tabLayout.newTab().setText("全部"));
        tabLayout.addTab(tabLayout.newTab().setText("按年"));

        FrameLayout yearSelectorLayout = new FrameLayout(context);
        LinearLayout.LayoutParams yearSelParams = new LinearLayout.LayoutParams(-1, dp(context, 48));
        yearSelParams.bottomMargin = dp(context, 16);
        yearSelectorLayout.setLayoutParams(yearSelParams);
        yearSelectorLayout.setVisibility(View.GONE);

        LinearLayout yearMiddleGroup = new LinearLayout(context);
        yearMiddleGroup.setOrientation(LinearLayout.HORIZONTAL);
        yearMiddleGroup.setGravity(Gravity.CENTER_VERTICAL);
        yearMiddleGroup.setLayoutParams(new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));

        ImageView btnPrev = new ImageView(context);
        btnPrev.setImageDrawable(Icons.getDrawable(context, "chevron_left", Theme.onSurface));
        btnPrev.setLayoutParams(new LinearLayout.LayoutParams(dp(context, 36), dp(context, 36)));

        TextView tvYear = new TextView(context);
        tvYear.setTextSize(18.0f);
        tvYear.setTextColor(Theme.onSurface);
        tvYear.setTypeface(Typeface.DEFAULT_BOLD);
        tvYear.setPadding(dp(context, 16), 0, dp(context, 16), 0);

        ImageView btnNext = new ImageView(context);
        btnNext.setImageDrawable(Icons.getDrawable(context, "chevron_right", Theme.onSurface));
        btnNext.setLayoutParams(new LinearLayout.LayoutParams(dp(context, 36), dp(context, 36)));

        yearMiddleGroup.addView(btnPrev);
        yearMiddleGroup.addView(tvYear);
        yearMiddleGroup.addView(btnNext);
        yearSelectorLayout.addView(yearMiddleGroup);

        TextView tvBackToday = new TextView(context);
        tvBackToday.setText("回到今年");
        tvBackToday.setTextSize(12.0f);
        tvBackToday.setTextColor(Theme.onPrimaryContainer);
        tvBackToday.setTypeface(Typeface.DEFAULT_BOLD);
        tvBackToday.setPadding(dp(context, 10), dp(context, 4), dp(context, 10), dp(context, 4));
        GradientDrawable bgToday = new GradientDrawable();
        bgToday.setColor(Theme.primaryContainer);
        bgToday.setCornerRadius(dp(context, 12));
        tvBackToday.setBackground(bgToday);
        FrameLayout.LayoutParams todayBtnParams = new FrameLayout.LayoutParams(-2, -2, Gravity.END | Gravity.CENTER_VERTICAL);
        todayBtnParams.rightMargin = dp(context, 8);
        tvBackToday.setLayoutParams(todayBtnParams);
        yearSelectorLayout.addView(tvBackToday);

        LinearLayout contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);

        // The list is read once here, and each refreshUI run filters this same list.
        List<PeriodRecord> mRecords = calculator.getRecords();
        final int[] selectedYear = {defaultYear};
        if (!mRecords.isEmpty()) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(mRecords.get(mRecords.size() - 1).startTime);
            selectedYear[0] = cal.get(Calendar.YEAR);
        }

        Runnable refreshUI = () -> {
            boolean isAllMode = (tabLayout.getSelectedTabPosition() == 0);
            yearSelectorLayout.setVisibility(isAllMode ? View.GONE : View.VISIBLE);
            if (!isAllMode) {
                tvYear.setText(selectedYear[0] + " 年");
                tvBackToday.setVisibility((selectedYear[0] != defaultYear) ? View.VISIBLE : View.GONE);
            }

            // Unlike the period sheet, an empty calculator still builds the tabs; the summary then
            // shows fallbackCycle and the list shows the no-records message.
            List<PeriodRecord> displayList = new ArrayList<>();
            if (isAllMode) {
                displayList.addAll(mRecords);
            } else {
                Calendar recCal = Calendar.getInstance();
                for (PeriodRecord r : mRecords) {
                    recCal.setTimeInMillis(r.startTime);
                    if (recCal.get(Calendar.YEAR) == selectedYear[0]) displayList.add(r);
                }
            }

            // 只统计 15-90 天之间的周期
            int totalDays = 0, count = 0, mMax = 0, mMin = Integer.MAX_VALUE;
            // A cycle is the gap between consecutive start dates, in whole days, truncated. Starts
            // 28 days apart give 28. The last record shown runs to the next record overall (a later
            // year's first one); the newest record reuses the gap before it. A lone record takes
            // fallbackCycle.
            for (int i = 0; i < displayList.size(); i++) {
                int days;
                PeriodRecord nextRec = calculator.getNextRecord(displayList.get(i));
                if (nextRec != null) {
                    days = (int) ((nextRec.startTime - displayList.get(i).startTime) / (1000 * 60 * 60 * 24));
                } else if (i > 0) {
                    days = (int) ((displayList.get(i).startTime - displayList.get(i - 1).startTime) / (1000 * 60 * 60 * 24));
                } else {
                    days = fallbackCycle;
                }
                // For gaps of 28, 120 and 30, only 28 and 30 count: the average is round(58 / 2) =
                // 29, the longest 30 and the shortest 28.
                if (days >= 15 && days <= 90) {
                    totalDays += days;
                    count++;
                    if (days > mMax) mMax = days;
                    if (days < mMin) mMin = days;
                }
            }
            // With no usable gap, all three figures fall back to fallbackCycle.
            int mAvg = count > 0 ? Math.round((float) totalDays / count) : fallbackCycle;
            if (mMax == 0) mMax = mAvg;
            if (mMin == Integer.MAX_VALUE) mMin = mAvg;
            // The tolerance for 准时 widens when cycles vary a lot. A longest of 33 and a shortest
            // of 26 differ by 7, which gives ±3 days; a spread of 6 or less gives ±2.
            int regularTolerance = (mMax - mMin >= 7) ? 3 : 2;

            contentLayout.removeAllViews();

            // The summary card is added before the empty check, so a year with no records still
            // shows the three figures, all fallbackCycle when no gap was usable.
            MaterialCardView summaryCard = new MaterialCardView(context);
            summaryCard.setCardBackgroundColor(Theme.surfaceContainerHigh);
            summaryCard.setRadius(dp(context, 16));
            summaryCard.setCardElevation(0f);
            summaryCard.setStrokeWidth(0);
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(-1, -2);
            cardParams.bottomMargin = dp(context, 20);
            summaryCard.setLayoutParams(cardParams);

            LinearLayout summaryLayout = new LinearLayout(context);
            summaryLayout.setOrientation(LinearLayout.HORIZONTAL);
            summaryLayout.setGravity(Gravity.CENTER);
            summaryLayout.setPadding(dp(context, 16), dp(context, 20), dp(context, 16), dp(context, 20));

            summaryLayout.addView(createStatItem(context, "平均周期", String.valueOf(mAvg)));
            summaryLayout.addView(createStatDivider(context));
            summaryLayout.addView(createStatItem(context, "最长周期", String.valueOf(mMax)));
            summaryLayout.addView(createStatDivider(context));
            summaryLayout.addView(createStatItem(context, "最短周期", String.valueOf(mMin)));
            summaryCard.addView(summaryLayout);
            contentLayout.addView(summaryCard);

            if (displayList.isEmpty()) {
                TextView emptyTv = new TextView(context);
                emptyTv.setText("该时间范围内暂无记录");
                emptyTv.setTextColor(Theme.onSurfaceVariant);
                emptyTv.setGravity(Gravity.CENTER);
                emptyTv.setTextSize(16.0f);
                emptyTv.setPadding(0, dp(context, 40), 0, dp(context, 40));
                contentLayout.addView(emptyTv);
                return;
            }

            NestedScrollView nestedScroll = new NestedScrollView(context);
            nestedScroll.setFillViewport(true);
            LinearLayout mListContainer = new LinearLayout(context);
            mListContainer.setOrientation(LinearLayout.VERTICAL);

            // Dates are shown as month and day only; the year comes from the year header or the
            // selected year.
            SimpleDateFormat sdf = new SimpleDateFormat("M月d日", Locale.getDefault());
            // The bar scale is at least 45 days, or 5 past the longest counted cycle. With a
            // longest of 50, bars are measured against 55.
            int chartAxisMax = Math.max(45, mMax + 5);

            // Row data is computed once here, with status text and colour, and is then laid out in
            // either mode.
            List<DisplayItem> priList = new ArrayList<>();
            for (int i = 0; i < displayList.size(); i++) {
                PeriodRecord r = displayList.get(i);
                DisplayItem item = new DisplayItem();
                item.record = r;
                int len;
                boolean isCur = false, isBreak = false;
                // Each record's cycle runs to the next start, in the whole list, so a past year's last
                // cycle ends at the next year's first record. Only the newest record is the cycle in
                // progress, counted from its start to the start of today, and at least 1 day.
                PeriodRecord nextRec = calculator.getNextRecord(r);
                if (nextRec != null) {
                    len = (int) ((nextRec.startTime - r.startTime) / (1000 * 60 * 60 * 24));
                } else {
                    long todayStart = PeriodCalculator.startOfDay(System.currentTimeMillis());
                    len = (int) ((todayStart - r.startTime) / (1000 * 60 * 60 * 24));
                    isCur = true;
                    if (len <= 0) len = 1;
                }
                // 超过 90 天视为记录断档
                if (len > 90) {
                    // A break is shown at the average length, so its bar and card stay an ordinary
                    // size, and it gets the 记录断档 label instead of a lateness label.
                    len = mAvg;
                    isBreak = true;
                }
                item.cycleLen = len;
                item.isCurrent = isCur;
                item.isBreak = isBreak;

                // The checks run in order, so the fixed 21 and 35 bounds win over the tolerance
                // test. With an average of 29 and tolerance 2: 32 gives diff 3, so 推迟 3 天; 27
                // gives diff -2, so 准时; 20 gives 偏短; 37 gives 偏长. The cycle in progress goes
                // through the same rules, so 10 days in shows 偏短.
                int diff = item.cycleLen - mAvg;
                String statusText;
                int statusColor = Theme.primary;
                if (isBreak) {
                    statusText = "记录断档";
                    statusColor = Theme.onSurfaceVariant;
                } else if (item.cycleLen < 21) {
                    statusText = "偏短";
                    statusColor = Theme.tertiary;
                } else if (item.cycleLen > 35) {
                    statusText = "偏长";
                    statusColor = Theme.error;
                } else if (Math.abs(diff) <= regularTolerance) {
                    statusText = "准时";
                    statusColor = Theme.primary;
                } else if (diff < 0) {
                    statusText = "提前 " + Math.abs(diff) + " 天";
                    statusColor = Theme.tertiary;
                } else {
                    statusText = "推迟 " + diff + " 天";
                    statusColor = Theme.error;
                }
                item.statusText = statusText;
                item.statusColor = statusColor;
                priList.add(item);
            }
            // Reversed, so the last record in the list is shown first.
            Collections.reverse(priList);

            if (isAllMode) {
                // lastYear starts at -1, so the range hint is added once above the first row. A
                // year header is added each time a row's year differs from the previous row's.
                int lastYear = -1;
                for (DisplayItem item : priList) {
                    PeriodRecord r = item.record;
                    int len = item.cycleLen;
                    int displayLen = calculator.getRecordDisplayLength(r);
                    long pEnd = r.startTime + (displayLen - 1) * 86400000L;
                    Calendar recordCal = Calendar.getInstance();
                    recordCal.setTimeInMillis(r.startTime);
                    int currentYear = recordCal.get(Calendar.YEAR);

                    if (lastYear == -1) {
                        TextView hintTv = new TextView(context);
                        hintTv.setText("正常范围 21-35 天");
                        hintTv.setTextSize(11.0f);
                        hintTv.setTextColor(0xFFF06292);
                        hintTv.setGravity(Gravity.END);
                        hintTv.setPadding(0, 0, dp(context, 10), dp(context, 8));
                        mListContainer.addView(hintTv);
                    }
                    // The header is a label between two thin lines that share the spare width
                    // equally.
                    if (currentYear != lastYear) {
                        LinearLayout yearHeader = new LinearLayout(context);
                        yearHeader.setOrientation(LinearLayout.HORIZONTAL);
                        yearHeader.setGravity(Gravity.CENTER_VERTICAL);
                        yearHeader.setPadding(0, dp(context, 16), 0, dp(context, 8));
                        View leftLine = new View(context);
                        leftLine.setBackgroundColor(withAlpha(Theme.onSurfaceVariant, 0.2f));
                        leftLine.setLayoutParams(new LinearLayout.LayoutParams(0, dp(context, 1), 1f));
                        TextView yearLabel = new TextView(context);
                        yearLabel.setText(currentYear + "年");
                        yearLabel.setTextSize(12.0f);
                        yearLabel.setTextColor(Theme.onSurfaceVariant);
                        yearLabel.setPadding(dp(context, 10), 0, dp(context, 10), 0);
                        View rightLine = new View(context);
                        rightLine.setBackgroundColor(withAlpha(Theme.onSurfaceVariant, 0.2f));
                        rightLine.setLayoutParams(new LinearLayout.LayoutParams(0, dp(context, 1), 1f));
                        yearHeader.addView(leftLine);
                        yearHeader.addView(yearLabel);
                        yearHeader.addView(rightLine);
                        mListContainer.addView(yearHeader);
                        lastYear = currentYear;
                    }

                    LinearLayout rowLayout = new LinearLayout(context);
                    rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                    rowLayout.setGravity(Gravity.CENTER_VERTICAL);
                    rowLayout.setPadding(0, dp(context, 8), 0, dp(context, 8));

                    LinearLayout dateLayout = new LinearLayout(context);
                    dateLayout.setOrientation(LinearLayout.HORIZONTAL);
                    dateLayout.setGravity(Gravity.CENTER_VERTICAL);
                    // The fixed 120dp date column keeps the bars in every row starting at the same
                    // x position.
                    dateLayout.setLayoutParams(new LinearLayout.LayoutParams(dp(context, 120), -2));

                    TextView dateTv = new TextView(context);
                    dateTv.setText(sdf.format(new Date(r.startTime)));
                    dateTv.setTextSize(13.0f);
                    dateTv.setTextColor(Theme.onSurface);
                    dateLayout.addView(dateTv);

                    TextView statusTv = new TextView(context);
                    statusTv.setText(item.statusText);
                    statusTv.setTextSize(12.0f);
                    statusTv.setTextColor(item.statusColor);
                    LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(-2, -2);
                    statusParams.leftMargin = dp(context, 8);
                    statusTv.setLayoutParams(statusParams);
                    dateLayout.addView(statusTv);
                    rowLayout.addView(dateLayout);

                    CycleBarView barView = new CycleBarView(context);
                    // A bar counts as normal when the cycle is 21 to 35 days, and that flag picks
                    // its colour. Its length is len / chartAxisMax of the track.
                    barView.setData(len, chartAxisMax, item.isCurrent, (len >= 21 && len <= 35));
                    LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(0, dp(context, 28), 1f);
                    barParams.leftMargin = dp(context, 12);
                    rowLayout.addView(barView, barParams);
                    mListContainer.addView(rowLayout);
                }
            } else {
                // 按年 mode: one card per cycle, giving the length, status badge, period dates and a
                // bar for the period's share.
                for (DisplayItem item : priList) {
                    PeriodRecord r = item.record;
                    int len = item.cycleLen;
                    int displayLen = calculator.getRecordDisplayLength(r);
                    // The period ends (displayLen - 1) days after its start, so a 5-day period
                    // starting 3月1日 ends 3月5日. The L suffix keeps this in long, because 30 ×
                    // 86,400,000 would overflow an int.
                    long pEnd = r.startTime + (displayLen - 1) * 86400000L;
                    MaterialCardView itemCard = new MaterialCardView(context);
                    itemCard.setCardBackgroundColor(Theme.surfaceContainerHigh);
                    itemCard.setRadius(dp(context, 14));
                    itemCard.setCardElevation(0f);
                    itemCard.setStrokeWidth(0);
                    LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(-1, -2);
                    itemParams.bottomMargin = dp(context, 6);
                    itemCard.setLayoutParams(itemParams);

                    LinearLayout vLayout = new LinearLayout(context);
                    vLayout.setOrientation(LinearLayout.VERTICAL);
                    vLayout.setPadding(dp(context, 16), dp(context, 16), dp(context, 16), dp(context, 16));

                    LinearLayout hLayout = new LinearLayout(context);
                    hLayout.setOrientation(LinearLayout.HORIZONTAL);
                    hLayout.setGravity(Gravity.CENTER_VERTICAL);

                    LinearLayout daysLayout = new LinearLayout(context);
                    daysLayout.setOrientation(LinearLayout.HORIZONTAL);
                    daysLayout.setGravity(Gravity.BOTTOM);
                    daysLayout.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));

                    TextView tvNum = new TextView(context);
                    // The big number is the cycle length from DisplayItem, which for a break is
                    // the average, not the real gap.
                    tvNum.setText(String.valueOf(len));
                    tvNum.setTextSize(24.0f);
                    tvNum.setTypeface(Typeface.DEFAULT_BOLD);
                    tvNum.setTextColor(Theme.primary);
                    tvNum.setIncludeFontPadding(false);
                    daysLayout.addView(tvNum);

                    TextView tvUnit = new TextView(context);
                    tvUnit.setText("周期");
                    tvUnit.setTextSize(13.0f);
                    tvUnit.setTextColor(Theme.onSurface);
                    tvUnit.setIncludeFontPadding(false);
                    LinearLayout.LayoutParams unitParams = new LinearLayout.LayoutParams(-2, -2);
                    unitParams.bottomMargin = dp(context, 2);
                    tvUnit.setLayoutParams(unitParams);
                    daysLayout.addView(tvUnit);
                    hLayout.addView(daysLayout);

                    TextView badgeTv = new TextView(context);
                    badgeTv.setText(item.statusText);
                    badgeTv.setTextSize(12.0f);
                    badgeTv.setTextColor(item.statusColor);
                    badgeTv.setTypeface(Typeface.DEFAULT_BOLD);
                    GradientDrawable badgeBg = new GradientDrawable();
                    // The badge background is the status colour at 15% alpha, so the badge is
                    // tinted to match its text.
                    badgeBg.setColor(withAlpha(item.statusColor, 0.15f));
                    badgeBg.setCornerRadius(dp(context, 6));
                    badgeTv.setBackground(badgeBg);
                    badgeTv.setPadding(dp(context, 8), dp(context, 4), dp(context, 8), dp(context, 4));
                    hLayout.addView(badgeTv);
                    vLayout.addView(hLayout);

                    TextView dateTv = new TextView(context);
                    dateTv.setText(sdf.format(new Date(r.startTime)) + " - " + sdf.format(new Date(pEnd)));
                    dateTv.setTextSize(13.0f);
                    dateTv.setTextColor(Theme.onSurfaceVariant);
                    dateTv.setPadding(0, dp(context, 4), 0, dp(context, 10));
                    vLayout.addView(dateTv);

                    CycleProgressBar progressBar = new CycleProgressBar(context);
                    // The ratio is period days over cycle days, so 5 / 28 is about 0.18. setData
                    // clamps it to 0 to 1, so a period longer than its cycle fills the bar.
                    progressBar.setData((float) displayLen / len, displayLen);
                    vLayout.addView(progressBar, new LinearLayout.LayoutParams(-1, dp(context, 16)));
                    itemCard.addView(vLayout);
                    mListContainer.addView(itemCard);
                }
            }
            nestedScroll.addView(mListContainer);
            contentLayout.addView(nestedScroll, new LinearLayout.LayoutParams(-1, 0, 1));
        };

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                refreshUI.run();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        btnPrev.setOnClickListener(v -> {
            selectedYear[0]--;
            refreshUI.run();
        });
        btnNext.setOnClickListener(v -> {
            selectedYear[0]++;
            refreshUI.run();
        });
        tvBackToday.setOnClickListener(v -> {
            selectedYear[0] = defaultYear;
            refreshUI.run();
        });

        mainLayout.addView(tabLayout);
        mainLayout.addView(yearSelectorLayout);
        mainLayout.addView(contentLayout, new LinearLayout.LayoutParams(-1, 0, 1));
        if (onClearCallback != null) {
            // Clearing is confirmed first; the caller's callback drops the records.
            MaterialButton clearBtn = new MaterialButton(context);
            clearBtn.setText("清除记录");
            clearBtn.setTextColor(Theme.error);
            clearBtn.setBackgroundTintList(android.content.res.ColorStateList.valueOf(withAlpha(Theme.error, 0.12f)));
            // The sheet closes only after the callback has run; 取消 just closes the confirmation.
            clearBtn.setOnClickListener(v -> new MaterialAlertDialogBuilder(context)
                    .setTitle("清除记录")
                    .setMessage("将删除全部经期记录，且无法恢复。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("清除", (d, w) -> {
                        onClearCallback.run();
                        dialog.dismiss();
                    }).show());
            LinearLayout.LayoutParams clearParams = new LinearLayout.LayoutParams(-1, -2);
            clearParams.topMargin = dp(context, 12);
            mainLayout.addView(clearBtn, clearParams);
        }

        // The first manual run fills the sheet, and the tab and year listeners handle every later
        // refresh.
        refreshUI.run();
        setupSheet(dialog, mainLayout);
    }

    /**
     * Per-record row data computed once in refreshUI. cycleLen is the gap to the next record, the
     * days so far for the current cycle, or the average for a break; statusText and statusColor
     * follow from the status rules.
     */
    private static class DisplayItem {
        PeriodRecord record;
        int cycleLen;
        String statusText;
        int statusColor;
        boolean isCurrent;
        boolean isBreak;
    }

    /**
     * Horizontal pill bar: a faint full-width track with a fill of ratio × width, at least 30dp
     * wide, and the day count written in white inside near the fill's right end.
     */
    static class CycleBarView extends View {
        Paint bgPaint, fgPaint, textPaint;
        float ratio = 0.2f;
        int cycleLen = 0;
        boolean isCurrent = false, isNormalCycle = true;

        public CycleBarView(Context context) {
            super(context);
            bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            bgPaint.setColor(withAlpha(0xFFF48FB1, 0.15f));
            fgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(0xFFFFFFFF);
            textPaint.setTextSize(dp(12));
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        }

        public void setData(int cycleLen, int chartAxisMax, boolean isCurrent, boolean isNormalCycle) {
            this.cycleLen = cycleLen;
            this.isCurrent = isCurrent;
            this.isNormalCycle = isNormalCycle;
            // The ratio is clamped to 5% through 100%: 28 days on a 45-day axis gives 0.62, and 2
            // days gives 0.044, which is raised to 0.05.
            this.ratio = Math.min(1.0f, Math.max(0.05f, (float) cycleLen / chartAxisMax));
            if (isNormalCycle) fgPaint.setColor(0xFFF48FB1);
            else fgPaint.setColor(0xFFFF9800);
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // A corner radius of half the height gives both the track and the fill round ends.
            float w = getWidth(), h = getHeight(), r = h / 2f;
            canvas.drawRoundRect(new RectF(0, 0, w, h), r, r, bgPaint);
            float fillW = w * ratio;
            // The fill never goes below 30dp, which leaves room for at least a short label on tiny
            // ratios.
            if (fillW < dp(30)) fillW = dp(30);
            canvas.drawRoundRect(new RectF(0, 0, fillW, h), r, r, fgPaint);
            // The cycle in progress is prefixed with 当前周期, as in 当前周期12天.
            String label = (isCurrent ? "当前周期" : "") + cycleLen + "天";
            float tw = textPaint.measureText(label);
            float textY = r - (textPaint.ascent() + textPaint.descent()) / 2f;
            // The text is right-aligned 10dp inside the fill but never starts closer than 10dp to
            // the left edge, so a label longer than the fill runs past its end over the track.
            float textX = fillW - tw - dp(10);
            if (textX < dp(10)) textX = dp(10);
            canvas.drawText(label, textX, textY, textPaint);
        }

        private int dp(float v) {
            return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
        }
    }

    /**
     * Thin bar showing how much of a cycle its period took, with the period length written inside
     * when there is room.
     */
    static class CycleProgressBar extends View {
        Paint bgPaint, fgPaint, textPaint;
        float ratio = 0.2f;
        int periodLen = 5;

        public CycleProgressBar(Context context) {
            super(context);
            bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            bgPaint.setColor(Theme.surfaceContainerHighest);
            fgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            fgPaint.setColor(0xFFF48FB1);
            textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(0xFFFFFFFF);
            textPaint.setTextSize(dp(10));
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        }

        /**
         * Out-of-range ratios are clamped to 0 through 1, so the fill never goes past the track.
         */
        public void setData(float ratio, int periodLen) {
            this.ratio = Math.min(1.0f, Math.max(0.0f, ratio));
            this.periodLen = periodLen;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float w = getWidth(), h = getHeight(), r = h / 2f;
            canvas.drawRoundRect(new RectF(0, 0, w, h), r, r, bgPaint);
            float fillW = w * ratio;
            if (fillW <= 0) return;
            // When the fill is narrower than the bar height, its corner radius shrinks to half the
            // fill width, which keeps a short fill a rounded shape instead of forcing a radius
            // wider than the fill.
            if (fillW < h) canvas.drawRoundRect(new RectF(0, 0, fillW, h), fillW / 2f, fillW / 2f, fgPaint);
            else canvas.drawRoundRect(new RectF(0, 0, fillW, h), r, r, fgPaint);
            // The label needs more than 50dp of fill; shorter fills show colour only.
            if (fillW > dp(50))
                canvas.drawText("经期 " + periodLen + " 天", dp(8), r - (textPaint.ascent() + textPaint.descent()) / 2f, textPaint);
        }

        private int dp(float v) {
            return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
        }
    }

    /**
     * Sheet of daily-log statistics read straight from the period_prefs preferences. It parses
     * every daily_log_ entry and then shows a summary card, five pie charts for the category
     * fields, and line charts for weight and temperature.
     */
    public static void showStatusStatsBottomSheet(Context context) {
        BottomSheetDialog dialog = new BottomSheetDialog(context);
        dialog.setDismissWithAnimation(true);
        int defaultYear = Calendar.getInstance().get(Calendar.YEAR);

        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setPadding(dp(context, 20), dp(context, 20), dp(context, 20), dp(context, 20));
        mainLayout.addView(createDragHandle(context));
        mainLayout.addView(createTitle(context, "每日状态统计"));

        // Reads all preferences at once and keeps only keys that start with daily_log_ and whose
        // dates parse.
        android.content.SharedPreferences prefs = context.getSharedPreferences("period_prefs", Context.MODE_PRIVATE);
        Map<String, ?> allEntries = prefs.getAll();
        List<DailyLogData> allLogs = new ArrayList<>();
        SimpleDateFormat sdfData = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        // 每条记录格式：流量|颜色|痛经|症状|白带|体重|体温
        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            if (entry.getKey().startsWith("daily_log_")) {
                String val = (String) entry.getValue();
                if (val == null) continue;
                // The -1 limit keeps trailing empty fields, so "中等|鲜红|||||" still splits into 7
                // parts. With the default split, the trailing empties would be dropped and the
                // entry skipped for having fewer than 7 fields.
                String[] parts = val.split("\\|", -1);
                // Entries with fewer than seven fields are skipped, and any fields past the
                // seventh are ignored.
                if (parts.length >= 7) {
                    DailyLogData data = new DailyLogData();
                    try {
                        String dateStr = entry.getKey().replace("daily_log_", "");
                        // The date comes from the key after the prefix, so daily_log_20240305
                        // gives local midnight of that day. A key whose date does not parse skips
                        // the whole entry.
                        data.time = sdfData.parse(dateStr).getTime();
                    } catch (Exception e) {
                        continue;
                    }
                    data.flow = parts[0];
                    data.color = parts[1];
                    data.pain = parts[2];
                    data.symptom = parts[3];
                    data.discharge = parts[4];
                    data.weight = parts[5];
                    data.temperature = parts[6];
                    allLogs.add(data);
                }
            }
        }

        if (allLogs.isEmpty()) {
            TextView emptyTv = new TextView(context);
            emptyTv.setText("暂无每日状态数据");
            emptyTv.setTextColor(Theme.onSurfaceVariant);
            emptyTv.setGravity(Gravity.CENTER);
            emptyTv.setTextSize(16.0f);
            emptyTv.setPadding(0, dp(context, 40), 0, dp(context, 40));
            mainLayout.addView(emptyTv);
            setupSheet(dialog, mainLayout);
            return;
        }

        // Sorting oldest first makes the line charts run left to right in time and makes the last
        // element the newest log, which sets the starting year.
        Collections.sort(allLogs, new Comparator<DailyLogData>() {
            @Override
            public int compare(DailyLogData l1, DailyLogData l2) {
                return Long.compare(l1.time, l2.time);
            }
        });

        TabLayout tabLayout = new TabLayout(context);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setSelectedTabIndicatorColor(Theme.primary);
        tabLayout.setSelectedTabIndicatorHeight(dp(context, 3));
        tabLayout.setTabTextColors(Theme.onSurfaceVariant, Theme.onSurface);
        tabLayout.setBackgroundColor(Theme.surface);
        LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(-1, -2);
        tabParams.bottomMargin = dp(context, 12);
        tabLayout.setLayoutParams(tabParams);
        tabLayout.addTab(tabLayout.newTab().setText("全部"));
        tabLayout.addTab(tabLayout.newTab().setText("按年"));

        FrameLayout yearSelectorLayout = new FrameLayout(context);
        LinearLayout.LayoutParams yearSelParams = new LinearLayout.LayoutParams(-1, dp(context, 48));
        yearSelParams.bottomMargin = dp(context, 16);
        yearSelectorLayout.setLayoutParams(yearSelParams);
        yearSelectorLayout.setVisibility(View.GONE);

        LinearLayout yearMiddleGroup = new LinearLayout(context);
        yearMiddleGroup.setOrientation(LinearLayout.HORIZONTAL);
        yearMiddleGroup.setGravity(Gravity.CENTER_VERTICAL);
        yearMiddleGroup.setLayoutParams(new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));

        ImageView btnPrev = new ImageView(context);
        btnPrev.setImageDrawable(Icons.getDrawable(context, "chevron_left", Theme.onSurface));
        btnPrev.setLayoutParams(new LinearLayout.LayoutParams(dp(context, 36), dp(context, 36)));

        TextView tvYear = new TextView(context);
        tvYear.setTextSize(18.0f);
        tvYear.setTextColor(Theme.onSurface);
        tvYear.setTypeface(Typeface.DEFAULT_BOLD);
        tvYear.setPadding(dp(context, 16), 0, dp(context, 16), 0);

        ImageView btnNext = new ImageView(context);
        btnNext.setImageDrawable(Icons.getDrawable(context, "chevron_right", Theme.onSurface));
        btnNext.setLayoutParams(new LinearLayout.LayoutParams(dp(context, 36), dp(context, 36)));

        yearMiddleGroup.addView(btnPrev);
        yearMiddleGroup.addView(tvYear);
        yearMiddleGroup.addView(btnNext);
        yearSelectorLayout.addView(yearMiddleGroup);

        TextView tvBackToday = new TextView(context);
        tvBackToday.setText("回到今年");
        tvBackToday.setTextSize(12.0f);
        tvBackToday.setTextColor(Theme.onPrimaryContainer);
        tvBackToday.setTypeface(Typeface.DEFAULT_BOLD);
        tvBackToday.setPadding(dp(context, 10), dp(context, 4), dp(context, 10), dp(context, 4));
        GradientDrawable bgToday = new GradientDrawable();
        bgToday.setColor(Theme.primaryContainer);
        bgToday.setCornerRadius(dp(context, 12));
        tvBackToday.setBackground(bgToday);
        FrameLayout.LayoutParams todayBtnParams = new FrameLayout.LayoutParams(-2, -2, Gravity.END | Gravity.CENTER_VERTICAL);
        todayBtnParams.rightMargin = dp(context, 8);
        tvBackToday.setLayoutParams(todayBtnParams);
        yearSelectorLayout.addView(tvBackToday);

        LinearLayout contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);

        final int[] selectedYear = {defaultYear};
        if (!allLogs.isEmpty()) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(allLogs.get(allLogs.size() - 1).time);
            selectedYear[0] = cal.get(Calendar.YEAR);
        }

        // Rebuilds the summary and all charts for the chosen tab and year each time, following the
        // same pattern as the other two sheets.
        Runnable updateView = () -> {
            boolean isAllMode = (tabLayout.getSelectedTabPosition() == 0);
            yearSelectorLayout.setVisibility(isAllMode ? View.GONE : View.VISIBLE);
            if (!isAllMode) {
                tvYear.setText(selectedYear[0] + " 年");
                tvBackToday.setVisibility((selectedYear[0] != defaultYear) ? View.VISIBLE : View.GONE);
            }

            List<DailyLogData> displayList = new ArrayList<>();
            if (isAllMode) {
                displayList.addAll(allLogs);
            } else {
                Calendar recCal = Calendar.getInstance();
                for (DailyLogData logData : allLogs) {
                    recCal.setTimeInMillis(logData.time);
                    if (recCal.get(Calendar.YEAR) == selectedYear[0]) displayList.add(logData);
                }
            }

            contentLayout.removeAllViews();
            if (displayList.isEmpty()) {
                TextView emptyTv = new TextView(context);
                emptyTv.setText("该时间范围内暂无记录");
                emptyTv.setTextColor(Theme.onSurfaceVariant);
                emptyTv.setGravity(Gravity.CENTER);
                emptyTv.setTextSize(16.0f);
                emptyTv.setPadding(0, dp(context, 40), 0, dp(context, 40));
                contentLayout.addView(emptyTv);
                return;
            }

            MaterialCardView summaryCard = new MaterialCardView(context);
            summaryCard.setCardBackgroundColor(Theme.surfaceContainerHigh);
            summaryCard.setRadius(dp(context, 16));
            summaryCard.setCardElevation(0f);
            summaryCard.setStrokeWidth(0);
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(-1, -2);
            cardParams.bottomMargin = dp(context, 16);
            summaryCard.setLayoutParams(cardParams);

            LinearLayout summaryLayout = new LinearLayout(context);
            summaryLayout.setOrientation(LinearLayout.HORIZONTAL);
            summaryLayout.setGravity(Gravity.CENTER);
            summaryLayout.setPadding(dp(context, 16), dp(context, 20), dp(context, 16), dp(context, 20));

            // 记录天数 counts logs in range, one per date key. 覆盖月份 counts distinct months, and 最近记录
            // is the newest date in M/d form.
            int totalMonths = countCoveredMonths(displayList);
            summaryLayout.addView(createStatItem(context, "记录天数", String.valueOf(displayList.size())));
            summaryLayout.addView(createStatDivider(context));
            summaryLayout.addView(createStatItem(context, "覆盖月份", String.valueOf(totalMonths)));
            summaryLayout.addView(createStatDivider(context));
            summaryLayout.addView(createStatItem(context, "最近记录", getLatestDateLabel(displayList)));
            summaryCard.addView(summaryLayout);
            contentLayout.addView(summaryCard);

            NestedScrollView nestedScroll = new NestedScrollView(context);
            nestedScroll.setFillViewport(true);
            LinearLayout chartsContainer = new LinearLayout(context);
            chartsContainer.setOrientation(LinearLayout.VERTICAL);

            // Indices 0 to 4 select flow, colour, pain, symptom and discharge for the pie charts;
            // 5 and 6 select weight and temperature for the line charts.
            addPieStatsCard(context, chartsContainer, "月经流量分布", displayList, 0);
            addPieStatsCard(context, chartsContainer, "颜色分布", displayList, 1);
            addPieStatsCard(context, chartsContainer, "痛经分布", displayList, 2);
            addPieStatsCard(context, chartsContainer, "症状分布", displayList, 3);
            addPieStatsCard(context, chartsContainer, "白带分布", displayList, 4);
            addLineStatsCard(context, chartsContainer, "体重趋势", displayList, 5);
            addLineStatsCard(context, chartsContainer, "体温趋势", displayList, 6);
            nestedScroll.addView(chartsContainer);
            contentLayout.addView(nestedScroll, new LinearLayout.LayoutParams(-1, 0, 1));
        };

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                updateView.run();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        btnPrev.setOnClickListener(v -> {
            selectedYear[0]--;
            updateView.run();
        });
        btnNext.setOnClickListener(v -> {
            selectedYear[0]++;
            updateView.run();
        });
        tvBackToday.setOnClickListener(v -> {
            selectedYear[0] = defaultYear;
            updateView.run();
        });

        mainLayout.addView(tabLayout);
        mainLayout.addView(yearSelectorLayout);
        mainLayout.addView(contentLayout, new LinearLayout.LayoutParams(-1, 0, 1));

        updateView.run();
        setupSheet(dialog, mainLayout);
    }


    /**
     * Counts how often each value of one field appears and draws the counts as a donut chart.
     * Empty, 无 and 未记录 values are not counted. If nothing is left, the card shows 暂无数据 in place of
     * a chart.
     */
    private static void addPieStatsCard(Context context, LinearLayout container, String title, List<DailyLogData> logs, int dimensionIndex) {
        // The LinkedHashMap keeps first-seen order, so with logs sorted by date, slices and their
        // palette colours follow the order in which values first appeared.
        Map<String, Integer> dimMap = new LinkedHashMap<>();
        for (DailyLogData log : logs) {
            String val = "";
            switch (dimensionIndex) {
                case 0:
                    val = log.flow;
                    break;
                case 1:
                    val = log.color;
                    break;
                case 2:
                    val = log.pain;
                    break;
                case 3:
                    val = log.symptom;
                    break;
                case 4:
                    val = log.discharge;
                    break;
            }
            if (!TextUtils.isEmpty(val) && !"无".equals(val) && !"未记录".equals(val)) {
                Integer cnt = dimMap.get(val);
                dimMap.put(val, cnt == null ? 1 : cnt + 1);
            }
        }

        MaterialCardView card = new MaterialCardView(context);
        card.setCardBackgroundColor(Theme.surfaceContainerHigh);
        card.setRadius(dp(context, 16));
        card.setCardElevation(0f);
        card.setStrokeWidth(0);
        LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(-1, -2);
        cardLp.bottomMargin = dp(context, 12);
        card.setLayoutParams(cardLp);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dp(context, 16), dp(context, 14), dp(context, 16), dp(context, 14));

        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);

        TextView tvTitle = new TextView(context);
        tvTitle.setText(title);
        tvTitle.setTextSize(15.0f);
        tvTitle.setTextColor(Theme.onSurface);
        tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
        tvTitle.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.0f));
        header.addView(tvTitle);

        // Each log adds at most one count, so this total is the number of days with a usable value
        // for the field.
        int totalDays = 0;
        for (Integer c : dimMap.values()) totalDays += c;
        if (totalDays > 0) {
            TextView tvTotal = new TextView(context);
            tvTotal.setText("有效 " + totalDays + " 天");
            tvTotal.setTextSize(12.0f);
            tvTotal.setTextColor(Theme.onSurfaceVariant);
            header.addView(tvTotal);
        }
        layout.addView(header);

        if (dimMap.isEmpty()) {
            TextView emptyTv = new TextView(context);
            emptyTv.setText("暂无数据");
            emptyTv.setTextSize(13.0f);
            emptyTv.setTextColor(Theme.onSurfaceVariant);
            emptyTv.setGravity(Gravity.CENTER);
            emptyTv.setPadding(0, dp(context, 40), 0, dp(context, 40));
            layout.addView(emptyTv);
        } else {
            String[] labels = new String[dimMap.size()];
            float[] values = new float[dimMap.size()];
            int idx = 0;
            // labels and values are filled in the same map order, so slice i pairs label i with
            // its count.
            for (Map.Entry<String, Integer> entry : dimMap.entrySet()) {
                labels[idx] = entry.getKey();
                values[idx] = entry.getValue();
                idx++;
            }
            PieChart chart = createPieChart(context, labels, values);

            chart.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(context, 280)));
            layout.addView(chart);
        }

        card.addView(layout);
        container.addView(card);
    }

    /**
     * Line chart of weight or temperature over time: type 5 reads weight, anything else
     * temperature. Values that fail Float.parseFloat are skipped together with their date, which
     * keeps labels and values index-aligned.
     */
    private static void addLineStatsCard(Context context, LinearLayout container, String title, List<DailyLogData> logs, int type) {
        List<String> labels = new ArrayList<>();
        List<Float> values = new ArrayList<>();
        SimpleDateFormat sdf = new SimpleDateFormat("M/d", Locale.getDefault());
        for (DailyLogData data : logs) {
            String valStr = (type == 5) ? data.weight : data.temperature;
            if (TextUtils.isEmpty(valStr)) continue;
            try {
                float val = Float.parseFloat(valStr);
                labels.add(sdf.format(new Date(data.time)));
                values.add(val);
            } catch (Exception ignored) {
            }
        }
        // 只保留最近 12 条
        if (labels.size() > 12) {
            // Copies the tails into new lists rather than keeping subList views of the old ones.
            // With 15 points, start is 3 and points 3 to 14 remain.
            int start = labels.size() - 12;
            labels = new ArrayList<>(labels.subList(start, labels.size()));
            values = new ArrayList<>(values.subList(start, values.size()));
        }
        MaterialCardView card = new MaterialCardView(context);
        card.setCardBackgroundColor(Theme.surfaceContainerHigh);
        card.setRadius(dp(context, 16));
        card.setCardElevation(0f);
        card.setStrokeWidth(0);
        LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(-1, -2);
        cardLp.bottomMargin = dp(context, 12);
        card.setLayoutParams(cardLp);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dp(context, 16), dp(context, 14), dp(context, 16), dp(context, 14));
        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView tvTitle = new TextView(context);
        tvTitle.setText(title);
        tvTitle.setTextSize(15.0f);
        tvTitle.setTextColor(Theme.onSurface);
        tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
        tvTitle.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.0f));
        header.addView(tvTitle);
        // The count is taken after trimming, so it is never more than 12.
        if (!values.isEmpty()) {
            TextView tvCount = new TextView(context);
            tvCount.setText("有效 " + values.size() + " 条");
            tvCount.setTextSize(12.0f);
            tvCount.setTextColor(Theme.onSurfaceVariant);
            header.addView(tvCount);
        }
        layout.addView(header);
        if (values.isEmpty()) {
            TextView emptyTv = new TextView(context);
            emptyTv.setText("暂无数据");
            emptyTv.setTextSize(13.0f);
            emptyTv.setTextColor(Theme.onSurfaceVariant);
            emptyTv.setGravity(Gravity.CENTER);
            emptyTv.setPadding(0, dp(context, 40), 0, dp(context, 40));
            layout.addView(emptyTv);
        } else {
            // toFloatArray unboxes the values into the primitive array that createLineChart takes.
            LineChart chart = createLineChart(context, labels.toArray(new String[0]), toFloatArray(values));
            chart.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(context, 220)));
            layout.addView(chart);
        }
        card.addView(layout);
        container.addView(card);
    }


    /**
     * Builds a static bar chart: x index i is labelled labels[i], the left axis starts at 0 with
     * whole-number steps, and the right axis and legend are hidden.
     */
    private static BarChart createBarChart(Context context, String[] labels, float[] values) {
        BarChart chart = new BarChart(context);
        chart.getDescription().setEnabled(false);
        chart.setBackgroundColor(Color.TRANSPARENT);
        chart.setDrawGridBackground(false);
        chart.setPinchZoom(false);
        // Touch is off, so the chart inside the scrolling sheet takes no gestures and shows no
        // highlights.
        chart.setTouchEnabled(false);
        chart.setExtraOffsets(8, 8, 8, 8);
        chart.setDrawBarShadow(false);
        chart.setDrawValueAboveBar(true);

        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setTextColor(Theme.onSurfaceVariant);
        xAxis.setTextSize(9);
        xAxis.setGranularity(1f);
        // Labels map by index, so bar i at x = i shows labels[i], for example 3/14; granularity 1
        // stops fractional x labels from appearing.
        xAxis.setValueFormatter(new IndexAxisValueFormatter(labels));

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setDrawGridLines(true);
        leftAxis.setGridColor(Theme.outlineVariant);
        leftAxis.setTextColor(Theme.onSurfaceVariant);
        leftAxis.setTextSize(9);
        // Pinning the axis at 0 makes bar heights proportional to period length, and granularity 1
        // keeps the tick labels to whole days.
        leftAxis.setAxisMinimum(0f);
        leftAxis.setGranularity(1f);
        chart.getAxisRight().setEnabled(false);
        chart.getLegend().setEnabled(false);

        List<BarEntry> entries = new ArrayList<>();
        for (int i = 0; i < values.length; i++) {
            entries.add(new BarEntry(i, values[i]));
        }
        BarDataSet set = new BarDataSet(entries, "");
        set.setColor(Theme.primary);
        set.setValueTextColor(Theme.onSurfaceVariant);
        set.setValueTextSize(9);
        BarData data = new BarData(set);
        // Each bar takes 0.6 of one x step, which leaves a 0.4 gap between neighbours.
        data.setBarWidth(0.6f);
        chart.setData(data);

        // Swaps in the renderer below so the bars get rounded corners; the radius is BAR_RADIUS_DP
        // in pixels.
        chart.setRenderer(new RoundedBarRenderer(chart, chart.getAnimator(), chart.getViewPortHandler(), dp(context, BAR_RADIUS_DP)));

        chart.invalidate();
        return chart;
    }

    // 以圆角矩形绘制柱子
    private static class RoundedBarRenderer extends BarChartRenderer {
        private final float mRadius;

        RoundedBarRenderer(BarDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler, float radius) {
            super(chart, animator, viewPortHandler);
            this.mRadius = radius;
        }

        /**
         * Prepares the bar buffer from the data set and transforms it to pixels, then draws each
         * bar as a rounded rectangle with the shared render paint.
         */
        @Override
        protected void drawDataSet(Canvas c, IBarDataSet dataSet, int index) {
            Transformer trans = mChart.getTransformer(dataSet.getAxisDependency());

            mBarBorderPaint.setColor(dataSet.getBarBorderColor());
            mBarBorderPaint.setStrokeWidth(Utils.convertDpToPixel(dataSet.getBarBorderWidth()));

            float phaseX = mAnimator.getPhaseX();
            float phaseY = mAnimator.getPhaseY();

            // The per-set buffer is refilled on every draw with the current animation phases, the
            // bar width and the axis inversion, then turned from values into pixel coordinates by
            // the transformer.
            BarBuffer buffer = mBarBuffers[index];
            buffer.setPhases(phaseX, phaseY);
            buffer.setDataSet(index);
            buffer.setInverted(mChart.isInverted(dataSet.getAxisDependency()));
            buffer.setBarWidth(mChart.getBarData().getBarWidth());
            buffer.feed(dataSet);
            trans.pointValuesToPixel(buffer.buffer);

            // With a single colour the paint is set once; otherwise each bar picks its own colour
            // inside the loop.
            boolean isSingleColor = dataSet.getColors().size() == 1;
            if (isSingleColor) {
                mRenderPaint.setColor(dataSet.getColor());
            }

            // The buffer holds four floats per bar, left, top, right and bottom, so j steps by 4
            // and j / 4 is the bar index. Bars whose right edge lies left of the view are skipped,
            // and the first bar starting past the right edge ends the loop, since bars run left to
            // right.
            for (int j = 0; j < buffer.size(); j += 4) {
                if (!mViewPortHandler.isInBoundsLeft(buffer.buffer[j + 2]))
                    continue;

                if (!mViewPortHandler.isInBoundsRight(buffer.buffer[j]))
                    break;

                if (!isSingleColor) {
                    mRenderPaint.setColor(dataSet.getColor(j / 4));
                }

                // All four corners get the same radius, so the bottoms of the bars are rounded as
                // well as the tops.
                RectF rect = new RectF(buffer.buffer[j], buffer.buffer[j + 1], buffer.buffer[j + 2], buffer.buffer[j + 3]);
                c.drawRoundRect(rect, mRadius, mRadius, mRenderPaint);
            }
        }
    }

    /**
     * Donut chart of raw counts, with percent mode off, labels drawn on the slices, and a wrapped
     * horizontal legend centred at the bottom. Slice colours come from chartColors.
     */
    private static PieChart createPieChart(Context context, String[] labels, float[] values) {
        PieChart chart = new PieChart(context);
        chart.getDescription().setEnabled(false);
        chart.setBackgroundColor(Color.TRANSPARENT);
        // Percent mode is off, so slice values show the day counts, such as 4, rather than shares
        // of the total.
        chart.setUsePercentValues(false);
        chart.setDrawEntryLabels(true);
        chart.setEntryLabelColor(Theme.onSurface);
        chart.setEntryLabelTextSize(10);
        chart.setExtraOffsets(8, 8, 8, 8);
        chart.setDrawHoleEnabled(true);
        chart.setHoleRadius(50f);
        chart.setTransparentCircleRadius(54f);
        chart.setHoleColor(Color.TRANSPARENT);
        chart.setCenterTextColor(Theme.onSurface);

        Legend legend = chart.getLegend();
        legend.setTextColor(Theme.onSurfaceVariant);
        legend.setTextSize(10);
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
        legend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        legend.setWordWrapEnabled(true);

        List<PieEntry> entries = new ArrayList<>();
        for (int i = 0; i < labels.length; i++) entries.add(new PieEntry(values[i], labels[i]));

        PieDataSet dataSet = new PieDataSet(entries, "");
        dataSet.setColors(chartColors(labels.length));
        dataSet.setValueTextColor(Theme.onSurface);
        dataSet.setValueTextSize(10f);

        // Errors from these two styling calls are swallowed, leaving the library defaults in
        // place; the chart is built either way.
        try {
            dataSet.setSliceSpace(2f);
        } catch (Throwable ignored) {
        }
        try {
            dataSet.setSelectionShift(4f);
        } catch (Throwable ignored) {
        }

        chart.setData(new PieData(dataSet));
        chart.invalidate();
        return chart;
    }

    /**
     * Same static setup as the bar chart, but the left axis has no fixed minimum, so weight or
     * temperature lines use a range fitted to their data. Points are joined with cubic curves.
     */
    private static LineChart createLineChart(Context context, String[] labels, float[] values) {
        LineChart chart = new LineChart(context);
        chart.getDescription().setEnabled(false);
        chart.setBackgroundColor(Color.TRANSPARENT);
        chart.setDrawGridBackground(false);
        chart.setPinchZoom(false);
        chart.setTouchEnabled(false);
        chart.setExtraOffsets(8, 8, 8, 8);

        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setTextColor(Theme.onSurfaceVariant);
        xAxis.setTextSize(9);
        xAxis.setGranularity(1f);
        xAxis.setValueFormatter(new IndexAxisValueFormatter(labels));

        // Unlike the bar chart, no axis minimum is set here, which keeps values around 36.5 from
        // being squeezed against a zero baseline.
        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setDrawGridLines(true);
        leftAxis.setGridColor(Theme.outlineVariant);
        leftAxis.setTextColor(Theme.onSurfaceVariant);
        leftAxis.setTextSize(9);
        chart.getAxisRight().setEnabled(false);
        chart.getLegend().setEnabled(false);

        List<Entry> entries = new ArrayList<>();
        for (int i = 0; i < values.length; i++) entries.add(new Entry(i, values[i]));

        LineDataSet set = new LineDataSet(entries, "");
        set.setColor(Theme.primary);
        set.setCircleColor(Theme.primary);
        set.setLineWidth(2f);
        set.setCircleRadius(4f);
        set.setDrawCircleHole(false);
        set.setValueTextColor(Theme.onSurfaceVariant);
        set.setValueTextSize(9);
        // Cubic mode smooths the line between points; the points themselves stay at the recorded
        // values.
        set.setMode(LineDataSet.Mode.CUBIC_BEZIER);

        chart.setData(new LineData(set));
        chart.invalidate();
        return chart;
    }

    /**
     * Unboxes the list into a primitive array in the same order.
     */
    private static float[] toFloatArray(List<Float> list) {
        float[] arr = new float[list.size()];
        for (int i = 0; i < list.size(); i++) arr[i] = list.get(i);
        return arr;
    }

    /**
     * Counts distinct year-month pairs. Logs on Jan 3, Jan 20 and Feb 1 of one year give 2, and
     * the same month in two different years counts twice.
     */
    private static int countCoveredMonths(List<DailyLogData> logs) {
        if (logs.isEmpty()) return 0;
        Set<String> months = new HashSet<>();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM", Locale.getDefault());
        for (DailyLogData log : logs) months.add(sdf.format(new Date(log.time)));
        return months.size();
    }

    /**
     * Scans for the largest time instead of relying on the list order, then formats it as M/d. An
     * empty list gives "--".
     */
    private static String getLatestDateLabel(List<DailyLogData> logs) {
        if (logs.isEmpty()) return "--";
        long latest = Long.MIN_VALUE;
        for (DailyLogData log : logs) if (log.time > latest) latest = log.time;
        return new SimpleDateFormat("M/d", Locale.getDefault()).format(new Date(latest));
    }


    /**
     * Cycles through a palette of seven colours: four theme colours, then three midpoints between
     * pairs of them. With 9 slices, slices 8 and 9 reuse the first two colours.
     */
    private static int[] chartColors(int count) {
        int[] base = new int[]{Theme.primary, Theme.tertiary, Theme.secondary, Theme.error, blendChartColor(Theme.primary, Theme.tertiary, 0.5f), blendChartColor(Theme.tertiary, Theme.secondary, 0.5f), blendChartColor(Theme.primary, Theme.secondary, 0.5f),};
        int[] out = new int[count];
        for (int i = 0; i < count; i++) out[i] = base[i % base.length];
        return out;
    }

    /**
     * Linear blend of the red, green and blue channels; the inputs' alpha is ignored and the
     * result is always fully opaque.
     */
    private static int blendChartColor(int a, int b, float t) {
        int r1 = (a >> 16) & 0xFF;
        int g1 = (a >> 8) & 0xFF;
        int b1 = a & 0xFF;
        int r2 = (b >> 16) & 0xFF;
        int g2 = (b >> 8) & 0xFF;
        int b2 = b & 0xFF;
        // Each channel is truncated, so blending 255 with 0 at t = 0.5 gives 127, not 128.
        int r = (int) (r1 + (r2 - r1) * t);
        int g = (int) (g1 + (g2 - g1) * t);
        int bl = (int) (b1 + (b2 - b1) * t);
        return 0xFF000000 | (r << 16) | (g << 8) | bl;
    }


    /**
     * A number over a small label. Width 0 with weight 1 lets the three items in a summary row
     * share the width equally around the dividers.
     */
    private static View createStatItem(Context context, String label, String value) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.0f));
        TextView tvNum = new TextView(context);
        tvNum.setText(value);
        tvNum.setTextSize(22.0f);
        tvNum.setTextColor(Theme.primary);
        tvNum.setTypeface(Typeface.DEFAULT_BOLD);
        tvNum.setIncludeFontPadding(false);
        tvNum.setGravity(Gravity.CENTER);
        layout.addView(tvNum);
        TextView tvLabel = new TextView(context);
        tvLabel.setText(label);
        tvLabel.setTextSize(12.0f);
        tvLabel.setTextColor(Theme.onSurfaceVariant);
        tvLabel.setGravity(Gravity.CENTER);
        tvLabel.setPadding(0, dp(context, 4), 0, 0);
        layout.addView(tvLabel);
        return layout;
    }

    /**
     * A 1 by 32 dp vertical rule at 15% alpha, centred in the summary row.
     */
    private static View createStatDivider(Context context) {
        View v = new View(context);
        v.setBackgroundColor(withAlpha(Theme.onSurfaceVariant, 0.15f));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(context, 1), dp(context, 32));
        params.gravity = Gravity.CENTER_VERTICAL;
        v.setLayoutParams(params);
        return v;
    }

    /**
     * A 32 by 4 dp pill at 40% alpha centred above the title, drawn by each sheet itself.
     */
    private static View createDragHandle(Context context) {
        View dragHandle = new View(context);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(context, 32), dp(context, 4));
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        lp.bottomMargin = dp(context, 10);
        dragHandle.setLayoutParams(lp);
        GradientDrawable handleBg = new GradientDrawable();
        handleBg.setCornerRadius(dp(context, 2));
        handleBg.setColor(withAlpha(Theme.onSurfaceVariant, 0.4f));
        dragHandle.setBackground(handleBg);
        return dragHandle;
    }

    /**
     * Shared heading style for every sheet, with 16dp below it before the content.
     */
    private static TextView createTitle(Context context, String titleText) {
        TextView tvTitle = new TextView(context);
        tvTitle.setText(titleText);
        tvTitle.setTextSize(20.0f);
        tvTitle.setTextColor(Theme.onSurface);
        tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
        tvTitle.setPadding(dp(context, 4), dp(context, 4), 0, dp(context, 16));
        return tvTitle;
    }

    /**
     * Sets the content and shows the dialog. Once the sheet is shown, the listener finds its
     * frame, opens it fully expanded and skips the collapsed state when it is dragged down, and
     * sets a surface background with 28dp top corners. If the frame is not found, the sheet keeps
     * the default behaviour and background.
     */
    private static void setupSheet(BottomSheetDialog dialog, View content) {
        dialog.setContentView(content);
        dialog.setOnShowListener(dialogInterface -> {
            BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialogInterface;
            FrameLayout bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                // Expanded together with skipCollapsed means one drag down hides the sheet instead
                // of stopping at a peek height.
                BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                behavior.setSkipCollapsed(true);
                behavior.setHideable(true);
                GradientDrawable bg = new GradientDrawable();
                bg.setColor(Theme.surface);
                float radius = dp(bottomSheetDialog.getContext(), 28);
                // Corner radii come in x/y pairs for top-left, top-right, bottom-right and
                // bottom-left, so only the two top corners are rounded.
                bg.setCornerRadii(new float[]{radius, radius, radius, radius, 0f, 0f, 0f, 0f});
                bottomSheet.setBackgroundDrawable(bg);
            }
        });
        dialog.show();
    }

    /**
     * Scales the colour's existing alpha instead of replacing it: an opaque colour at 0.15 becomes
     * round(255 × 0.15) = 38, while a colour already at half alpha would get half of that.
     */
    private static int withAlpha(int color, float alpha) {
        int a = Math.round(Color.alpha(color) * alpha);
        return Color.argb(a, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Context-based dp conversion, rounding to the nearest pixel: 6dp at density 2.625 is 15.75 +
     * 0.5, which gives 16px.
     */
    private static int dp(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
