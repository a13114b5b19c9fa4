/*
 * Shows a full-screen overlay listing the current year and the three years before it, newest
 * first. Each year has a header row followed by twelve small month grids, and each day is coloured
 * from PeriodCalculator as a recorded period, a predicted period, ovulation, today or the selected
 * day. The constructor fixes the year range and calls init, which builds the toolbar and
 * precomputes every day's flags in buildData before creating the adapter. It then sets up a
 * three-column grid in which headers take the full width. Scrolling shows or hides the
 * back-to-this-year button depending on whether the current year's header is on screen. Tapping a
 * day stores it as selected, rebinds the rows and reports the day through OnActionListener, and
 * the close button reports onDismiss.
 */
package com.ralroza.u82b1u6f3eu65e5u8bb0;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralroza.Icons;
import com.ralroza.Theme;
import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class YearCalendarOverlay extends FrameLayout {

    // ===== 颜色 =====
    private static final int COLOR_PERIOD = 0xFFF48FB1;
    private static final int COLOR_OVULATION = 0xFF80DEEA;

    private Context context;
    private PeriodCalculator calculator;
    /**
     * Compared by exact equality with each day's start-of-day millis, so a day is highlighted only
     * when the caller passes a start-of-day value. A day tap overwrites it.
     */
    private long selectedTimeMillis;
    private OnActionListener listener;

    private RecyclerView rvCalendar;
    private TextView backToTodayBtn;
    /**
     * Read from the device clock once, at construction. If it is year Y, startYear is Y-3, so the
     * list covers four years: 4 × (1 header + 12 months) = 52 items.
     */
    private int currentYear;
    private int startYear;

    /**
     * Shared by the adapter, the span lookup and both scroll helpers. Adapter positions index into
     * it directly, and it is filled only once, by buildData.
     */
    private List<CalendarItem> dataList = new ArrayList<>();
    private CalendarAdapter adapter;

    // -------------------- 接口 --------------------
    public interface OnActionListener {
        /**
         * Receives the tapped day's start-of-day millis, after selectedTimeMillis has been updated
         * and all rows have been asked to rebind.
         */
        void onDateSelected(long dateMillis);
        /**
         * Fired by the toolbar close button.
         */
        void onDismiss();
        void onBackToToday();
    }

    // -------------------- 构造 --------------------
    public YearCalendarOverlay(Context context, PeriodCalculator calculator, long selectedTimeMillis, OnActionListener listener) {
        super(context);
        this.context = context;
        this.calculator = calculator;
        this.selectedTimeMillis = selectedTimeMillis;
        this.listener = listener;

        Calendar cal = Calendar.getInstance();
        this.currentYear = cal.get(Calendar.YEAR);
        this.startYear = currentYear - 3;

        // Must run after the fields above are set, because buildData reads calculator, currentYear
        // and startYear.
        init();
    }

    private void init() {
        setBackgroundColor(Theme.background);
        // A clickable root consumes touches that hit empty parts of the overlay, so they do not
        // fall through to views underneath.
        setClickable(true);

        LinearLayout rootLayout = new LinearLayout(context);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        FrameLayout.LayoutParams rootParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        rootLayout.setLayoutParams(rootParams);

        // -------------------- 1. 顶部 Toolbar --------------------
        LinearLayout toolbar = new LinearLayout(context);
        toolbar.setOrientation(LinearLayout.HORIZONTAL);
        toolbar.setGravity(Gravity.CENTER_VERTICAL);
        toolbar.setPadding(dp(16), dp(20), dp(16), dp(8));
        toolbar.setBackgroundColor(Theme.background);

        // 关闭按钮
        MaterialCardView closeBtn = new MaterialCardView(context);
        closeBtn.setCardBackgroundColor(Theme.surfaceContainerHigh);
        closeBtn.setRadius(dp(20));
        closeBtn.setCardElevation(0);
        closeBtn.setStrokeWidth(0);
        LinearLayout.LayoutParams closeBtnP = new LinearLayout.LayoutParams(dp(40), dp(40));
        closeBtn.setLayoutParams(closeBtnP);
        closeBtn.setClickable(true);

        ImageView closeIcon = new ImageView(context);
        closeIcon.setImageDrawable(Icons.getDrawable(context, "close", Theme.onSurface));
        closeBtn.addView(closeIcon, new FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER));
        closeBtn.setOnClickListener(v -> { if (listener != null) listener.onDismiss(); });
        toolbar.addView(closeBtn);

        TextView title = new TextView(context);
        title.setText("日历");
        title.setTextSize(20);
        title.setTextColor(Theme.onBackground);
        title.setTypeface(null, Typeface.BOLD);
        LinearLayout.LayoutParams titleP = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        titleP.leftMargin = dp(16);
        title.setLayoutParams(titleP);
        toolbar.addView(title);

        backToTodayBtn = new TextView(context);
        backToTodayBtn.setText("回到今年");
        backToTodayBtn.setTextSize(13);
        backToTodayBtn.setTextColor(Theme.onPrimary);
        backToTodayBtn.setTypeface(null, Typeface.BOLD);
        backToTodayBtn.setPadding(dp(12), dp(6), dp(12), dp(6));

        GradientDrawable bgBtn = new GradientDrawable();
        bgBtn.setColor(Theme.primary);
        bgBtn.setCornerRadius(dp(16));

        backToTodayBtn.setBackground(bgBtn);
        // Starts hidden and is shown by checkCurrentYearVisibility once the current year's header
        // has left the visible range.
        backToTodayBtn.setVisibility(GONE);
        backToTodayBtn.setOnClickListener(v -> scrollToCurrentYear());
        toolbar.addView(backToTodayBtn);

        rootLayout.addView(toolbar);

        // -------------------- 2. 核心 RecyclerView --------------------
        buildData();

        // dataList is already complete here, so the adapter sees all 52 items from its first
        // layout pass.
        rvCalendar = new RecyclerView(context);
        LinearLayout.LayoutParams rvParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1
        );
        rvCalendar.setLayoutParams(rvParams);
        rvCalendar.setBackgroundColor(Theme.background);
        rvCalendar.setClipToPadding(false);
        rvCalendar.setPadding(dp(12), dp(4), dp(12), dp(40));
        // With no item animator, the notifyDataSetChanged on every day tap redraws cards without
        // change animations on each visible month.
        rvCalendar.setItemAnimator(null);
        // Valid because the item count never changes after buildData.
        rvCalendar.setHasFixedSize(true);

        final int SPAN_COUNT = 3;
        GridLayoutManager lm = new GridLayoutManager(context, SPAN_COUNT);
        lm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Headers take all three spans and month cards take one. Each year therefore lays
                // out as one header row plus four rows of three months. adapter is assigned before
                // the layout manager ever queries this.
                return adapter.getItemViewType(position) == TYPE_HEADER ? SPAN_COUNT : 1;
            }
        });
        rvCalendar.setLayoutManager(lm);

        adapter = new CalendarAdapter();
        rvCalendar.setAdapter(adapter);

        rvCalendar.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Runs on every scroll callback, so the button tracks the header continuously.
                checkCurrentYearVisibility();
            }
        });

        rootLayout.addView(rvCalendar);
        addView(rootLayout);

        // Waits briefly so the list has been attached and laid out before jumping to the current
        // year.
        rvCalendar.postDelayed(this::scrollToCurrentYear, 50);
    }

    private void checkCurrentYearVisibility() {
        if (rvCalendar == null || adapter == null) return;

        GridLayoutManager lm = (GridLayoutManager) rvCalendar.getLayoutManager();
        if (lm == null) return;

        // Both are -1 when nothing is laid out, and the bounds check inside the loop skips such
        // positions.
        int firstVisible = lm.findFirstVisibleItemPosition();
        int lastVisible = lm.findLastVisibleItemPosition();

        boolean isCurrentYearVisible = false;

        for (int i = firstVisible; i <= lastVisible; i++) {
            if (i >= 0 && i < dataList.size()) {
                CalendarItem item = dataList.get(i);
                // Only the header counts. If just the current year's month cards are visible, the
                // button still appears.
                if (item.type == TYPE_HEADER && item.year == currentYear) {
                    isCurrentYearVisible = true;
                    break;
                }
            }
        }

        backToTodayBtn.setVisibility(isCurrentYearVisible ? GONE : VISIBLE);
    }

    private void scrollToCurrentYear() {
        if (rvCalendar == null || adapter == null) return;

        // buildData adds the current year first, so its header is found at position 0. The default
        // of 0 gives the same result.
        int scrollPos = 0;
        for (int i = 0; i < dataList.size(); i++) {
            CalendarItem item = dataList.get(i);
            if (item.type == TYPE_HEADER && item.year == currentYear) {
                scrollPos = i;
                break;
            }
        }

        GridLayoutManager lm = (GridLayoutManager) rvCalendar.getLayoutManager();
        if (lm != null) {
            // Puts the header at the top with a small 10dp gap.
            lm.scrollToPositionWithOffset(scrollPos, dp(10));
        }
    }

    private void buildData() {
        dataList.clear();

        // Normalised the same way as each day below, so isToday can use plain equality.
        long todayMs = PeriodCalculator.startOfDay(System.currentTimeMillis());
        int ovulationDay = calculator.getOvulationDay();

        // Counts down, so the newest year comes first in the list.
        for (int y = currentYear; y >= startYear; y--) {
            dataList.add(new CalendarItem(TYPE_HEADER, y, -1));

            for (int m = 0; m < 12; m++) {
                CalendarItem mItem = new CalendarItem(TYPE_MONTH, y, m);
                mItem.days = new ArrayList<>();

                Calendar cal = Calendar.getInstance();
                // set leaves the time of day from getInstance in place. Each day's value is passed
                // through startOfDay before it is stored or compared.
                cal.set(y, m, 1);

                // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday). Minus one gives the number of
                // leading blanks for a Sunday-first grid, matching the weekday labels. For
                // example, a month starting on Wednesday (4) gets 3 nulls.
                int firstDayOfWeek = cal.get(Calendar.DAY_OF_WEEK) - 1;
                int maxDays = cal.getActualMaximum(Calendar.DAY_OF_MONTH);

                for (int i = 0; i < firstDayOfWeek; i++) mItem.days.add(null);

                for (int d = 1; d <= maxDays; d++) {
                    cal.set(Calendar.DAY_OF_MONTH, d);
                    long dayMs = PeriodCalculator.startOfDay(cal.getTimeInMillis());

                    DayData dd = new DayData();
                    dd.dayOfMonth = d;
                    dd.timeMillis = dayMs;
                    dd.isToday = dayMs == todayMs;
                    dd.isRealPeriod = calculator.findRealRecordForDay(dayMs) != null;
                    dd.isPredicted = calculator.isPredictedPeriod(dayMs);
                    // Ovulation is marked only when the cycle day equals the calculator's
                    // ovulation day and the day is not already a recorded or predicted period day.
                    dd.isOvu = calculator.getDayInCycle(dayMs) == ovulationDay && !dd.isRealPeriod && !dd.isPredicted;

                    mItem.days.add(dd);
                }

                while (mItem.days.size() < 42) mItem.days.add(null);
                // Before this add, days is padded with nulls to exactly 42 entries (6 weeks × 7).
                // The worst case needs 6 leading blanks + 31 days = 37. onBindViewHolder reads
                // indexes 0 to 41 without a size check.
                dataList.add(mItem);
            }
        }
    }

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_MONTH = 1;

    /**
     * A header uses month -1 and leaves days null. Only TYPE_MONTH items carry the 42-entry day
     * list.
     */
    static class CalendarItem {
        int type;
        int year, month;
        List<DayData> days;

        public CalendarItem(int type, int year, int month) {
            this.type = type;
            this.year = year;
            this.month = month;
        }
    }

    /**
     * Per-day flags computed once in buildData. Binding reads these flags and does not query the
     * calculator again.
     */
    static class DayData {
        int dayOfMonth;
        long timeMillis;
        boolean isToday, isRealPeriod, isPredicted, isOvu;
    }

    private class CalendarAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemViewType(int position) {
            // The item type constants double as RecyclerView view types, which also drives the
            // span lookup and holder creation.
            return dataList.get(position).type;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Header: a year label between two weighted hairlines that share the leftover width
            // equally.
            if (viewType == TYPE_HEADER) {
                LinearLayout headerLayout = new LinearLayout(context);
                headerLayout.setOrientation(LinearLayout.HORIZONTAL);
                headerLayout.setGravity(Gravity.CENTER_VERTICAL);

                RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.setMargins(dp(4), dp(16), dp(4), dp(8));
                headerLayout.setLayoutParams(lp);

                View line1 = new View(context);
                line1.setBackgroundColor(withAlpha(Theme.outlineVariant, 0.5f));
                line1.setLayoutParams(new LinearLayout.LayoutParams(0, dp(1), 1));

                TextView tvYear = new TextView(context);
                tvYear.setTextSize(15);
                tvYear.setTextColor(Theme.primary);
                tvYear.setTypeface(null, Typeface.BOLD);
                tvYear.setPadding(dp(12), 0, dp(12), 0);

                View line2 = new View(context);
                line2.setBackgroundColor(withAlpha(Theme.outlineVariant, 0.5f));
                line2.setLayoutParams(new LinearLayout.LayoutParams(0, dp(1), 1));

                headerLayout.addView(line1);
                headerLayout.addView(tvYear);
                headerLayout.addView(line2);

                return new HeaderVH(headerLayout, tvYear);

            } else {
                // Month card: title, weekday row, and a 7×6 grid of day cells built once per
                // holder and reused on every bind.
                MaterialCardView cardView = new MaterialCardView(context);
                RecyclerView.LayoutParams clp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                clp.setMargins(dp(4), dp(4), dp(4), dp(8));
                cardView.setLayoutParams(clp);
                cardView.setCardBackgroundColor(Theme.surfaceContainerHigh);
                cardView.setRadius(dp(12));
                cardView.setCardElevation(0);
                cardView.setStrokeWidth(0);

                LinearLayout content = new LinearLayout(context);
                content.setOrientation(LinearLayout.VERTICAL);
                content.setPadding(dp(4), dp(6), dp(4), dp(6));

                TextView tvMonth = new TextView(context);
                tvMonth.setTextSize(12);
                tvMonth.setTextColor(Theme.onSurface);
                tvMonth.setTypeface(null, Typeface.BOLD);
                tvMonth.setGravity(Gravity.CENTER);
                tvMonth.setPadding(0, 0, 0, dp(2));
                content.addView(tvMonth);

                LinearLayout weekRow = new LinearLayout(context);
                weekRow.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams wlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                wlp.bottomMargin = dp(2);
                weekRow.setLayoutParams(wlp);

                String[] weeks = {"日", "一", "二", "三", "四", "五", "六"};
                for (String w : weeks) {
                    TextView tvWeek = new TextView(context);
                    tvWeek.setText(w);
                    tvWeek.setTextSize(8);
                    tvWeek.setTextColor(withAlpha(Theme.onSurfaceVariant, 0.4f));
                    tvWeek.setGravity(Gravity.CENTER);
                    weekRow.addView(tvWeek, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                }
                content.addView(weekRow);

                GridLayout gridLayout = new GridLayout(context);
                gridLayout.setColumnCount(7);
                gridLayout.setRowCount(6);
                gridLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                for (int i = 0; i < 42; i++) {
                    GridLayout.LayoutParams glp = new GridLayout.LayoutParams();
                    // Zero width plus a column weight of 1 splits the card width evenly across the
                    // seven columns.
                    glp.width = 0;
                    glp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    glp.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
                    glp.setMargins(dp(1), dp(1), dp(1), dp(1));

                    // Height follows width, so each cell is square whatever the card's width.
                    SquareTextView dayCell = new SquareTextView(context);
                    dayCell.setGravity(Gravity.CENTER);
                    dayCell.setTextSize(8);
                    dayCell.setTypeface(null, Typeface.BOLD);
                    dayCell.setLayoutParams(glp);
                    gridLayout.addView(dayCell);
                }

                content.addView(gridLayout);
                cardView.addView(content);

                return new MonthVH(cardView, tvMonth, gridLayout);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            CalendarItem item = dataList.get(position);

            if (holder instanceof HeaderVH) {
                ((HeaderVH) holder).tvTitle.setText(String.valueOf(item.year));
            } else if (holder instanceof MonthVH) {
                MonthVH vh = (MonthVH) holder;
                // Calendar months are zero-based, so 1 is added for display.
                vh.tvMonthTitle.setText((item.month + 1) + "月");

                for (int i = 0; i < 42; i++) {
                    // Child i corresponds to day-list entry i, that is row i / 7 and column i % 7.
                    SquareTextView cell = (SquareTextView) vh.gridLayout.getChildAt(i);
                    DayData ds = item.days.get(i);

                    // Recycled holders may still show another month's day here, so text,
                    // background and listener are all cleared.
                    if (ds == null) {
                        cell.setText("");
                        cell.setBackground(null);
                        cell.setOnClickListener(null);
                        continue;
                    }

                    cell.setText(String.valueOf(ds.dayOfMonth));

                    boolean isSelected = ds.timeMillis == selectedTimeMillis;

                    // A fresh drawable per cell per bind, so cells never share mutable background
                    // state.
                    GradientDrawable bg = new GradientDrawable();
                    bg.setShape(GradientDrawable.RECTANGLE);
                    bg.setCornerRadius(dp(4));

                    // Precedence is selected, then real period, then predicted, then today, then
                    // plain. Ovulation is checked after the chain, so it recolours the text of any
                    // of these except a selected cell.
                    if (isSelected) {
                        bg.setColor(Theme.primary);
                        bg.setStroke(dp(1), Theme.primary);
                        cell.setTextColor(Theme.onPrimary);
                    } else if (ds.isRealPeriod) {
                        bg.setColor(COLOR_PERIOD);
                        cell.setTextColor(Color.WHITE);
                    } else if (ds.isPredicted) {
                        bg.setColor(withAlpha(COLOR_PERIOD, 0.15f));
                        cell.setTextColor(COLOR_PERIOD);
                    } else if (ds.isToday) {
                        bg.setColor(Color.TRANSPARENT);
                        bg.setStroke(dp(1), COLOR_PERIOD);
                        cell.setTextColor(COLOR_PERIOD);
                    } else {
                        bg.setColor(Color.TRANSPARENT);
                        cell.setTextColor(Theme.onSurface);
                    }

                    if (ds.isOvu && !isSelected) {
                        cell.setTextColor(Theme.primary);
                    }

                    cell.setBackground(bg);
                    // Copied into a final local so the lambda captures this day's value rather
                    // than the loop variable.
                    final long t = ds.timeMillis;
                    cell.setOnClickListener(v -> {
                        selectedTimeMillis = t;
                        // Rebinding everything clears the highlight from the previously selected
                        // cell, which may be in another card.
                        notifyDataSetChanged();
                        if (listener != null) listener.onDateSelected(t);
                    });
                }
            }
        }

        @Override
        public int getItemCount() {
            return dataList.size();
        }
    }

    static class HeaderVH extends RecyclerView.ViewHolder {
        TextView tvTitle;
        HeaderVH(View v, TextView t) { super(v); tvTitle = t; }
    }

    static class MonthVH extends RecyclerView.ViewHolder {
        TextView tvMonthTitle;
        GridLayout gridLayout;
        MonthVH(View v, TextView t, GridLayout g) { super(v); tvMonthTitle = t; gridLayout = g; }
    }

    public static class SquareTextView extends TextView {
        public SquareTextView(Context context) { super(context); }
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Measures with the width spec for both dimensions, which makes the height equal to
            // the width.
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        }
    }

    private int dp(float v) {
        // Rounds to the nearest pixel. For example, 10dp at density 2.75 gives 27.5 + 0.5 = 28
        // pixels.
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }

    private int withAlpha(int color, float alpha) {
        // Scales the colour's existing alpha rather than replacing it. For an opaque colour, 255 ×
        // 0.15 = 38.25 rounds to 38.
        int a = Math.round(Color.alpha(color) * alpha);
        return Color.argb(a, Color.red(color), Color.green(color), Color.blue(color));
    }
}
