/*
 * Builds the home-screen views for period tracking and registers them with WidgetRegistry as two
 * entries: a 2×2 countdown card and a ring whose layout follows the host's width. Every builder
 * reads a fresh PeriodCalculator from preferences and takes today at start of day, then turns the
 * stage, day in cycle and cycle lengths into plain Android views, so the numbers are fixed when
 * the view is built. The ring builders share MiniWheelView for the arcs and overlay the text in a
 * centred stack. The calendar variant also adds a month grid. Tapping any card goes through
 * openPeriodActivity.
 */
package com.ralroza.u82b1u6f3eu65e5u8bb0;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralroza.ContainerTransition;
import com.ralroza.Icons;
import com.ralroza.Theme;
import com.ralroza.u90e8u4ef6.Widget;
import com.ralroza.u90e8u4ef6.WidgetRegistry;
import com.google.android.material.card.MaterialCardView;

import java.util.Calendar;

/**
 * 经期追踪小部件提供器
 * 支持 2×2 圆环 和 4×2 圆环+日历 的动态规格
 */
public class PeriodWidgetProvider {

    /**
     * Stage colours indexed by stage 0 to 3 through getStageColor. The ring, badge, marker and
     * calendar fills all derive from them, often faded with withAlpha.
     */
    private static final int COLOR_PERIOD = 0xFFF48FB1;
    private static final int COLOR_FOLLICULAR = 0xFF9575CD;
    private static final int COLOR_OVULATION = 0xFF80DEEA;
    private static final int COLOR_LUTEAL = 0xFFFFD54F;

    /**
     * Registers both widget ids with the shared registry. The factories run per build, so each
     * view is rebuilt from current preferences rather than cached.
     */
    public static void registerAsWidgetProvider() {
        WidgetRegistry.get().register(Widget.of("period.card")
                .name("经期卡片")
                .desc("清晰直观的经期倒计时")
                .icon("calendar_month")
                .category("period")
                .spanX(2).spanY(2)
                .factory((ctx, host) -> buildCardWidget(ctx))
                .build()
        );
        // The ring entry declares a 2×2 default span but decides its layout inside the factory
        // from the span the host actually reports.
        WidgetRegistry.get().register(Widget.of("period.ring")
                .name("经期圆环")
                .desc("2×2 圆环 / 4×2 圆环+日历")
                .icon("schedule")
                .category("period")
                .spanX(2).spanY(2)
                .factory((ctx, host) -> {
                    // With no host, such as a preview, the span is taken as 2, which selects the
                    // ring-only layout.
                    int spanX = host != null ? host.getSpanX("period.ring") : 2;
                    // Any width of 4 or more cells gets the ring plus calendar. Widths 2 and 3
                    // both fall back to the ring alone.
                    if (spanX >= 4) {
                        return buildRingWithCalendar(ctx);
                    } else {
                        return buildRingOnly(ctx);
                    }
                })
                .build()
        );
    }

    /**
     * Launches the activity by explicit class name inside this package via ContainerTransition,
     * passing the tapped view. Any exception from building or starting the intent is swallowed, so
     * a failed launch leaves the widget unchanged instead of crashing the host.
     */
    private static void openPeriodActivity(Context ctx, View v) {
        try {
            Intent intent = new Intent();
            intent.setClassName(ctx.getPackageName(),
                    Activity.class.getName());
            ContainerTransition.openCtx(ctx, intent, v);
        } catch (Exception ignored) {
        }
    }

    // ═════════════════════════ 第一方案：卡片（默认现代风格）═════════════════════════

    private static View buildCardWidget(Context ctx) {
        // All four values come from the same calculator and the same start-of-day timestamp, so
        // stage, cycle day and countdown stay consistent with each other.
        PeriodCalculator calc = PeriodCalculator.fromPrefs(ctx);
        long today = PeriodCalculator.startOfDay(System.currentTimeMillis());
        int stage = calc.getStageByDay(today);
        int cd = calc.getDayInCycle(today);
        int cycleLen = calc.getAvgCycleLength();
        int daysToNext = calc.getDaysUntilNextPeriod(today);
        int accent = getStageColor(stage);
        // Stage 0 is the period stage, named in getStageName. It switches the big number from the
        // countdown to the current cycle day.
        boolean isP = stage == 0;

        MaterialCardView card = new MaterialCardView(ctx);
        card.setCardBackgroundColor(Theme.surface);
        card.setRadius(Theme.getCornerLargePx(ctx.getResources().getDisplayMetrics().density));
        card.setCardElevation(0f);
        card.setStrokeWidth(0);
        card.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        // Clipping to the outline keeps the progress bar and badge inside the rounded corners
        // given by Theme.getCornerLargePx.
        card.setClipToOutline(true);
        card.setOnClickListener(v -> openPeriodActivity(ctx, v));

        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        // Horizontal and vertical padding differ. For example, at density 2.0 they give 32 px at
        // the sides and 28 px at top and bottom.
        int hp = dp(ctx, 16), vp = dp(ctx, 14);
        root.setPadding(hp, vp, hp, vp);
        root.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));

        // 头部
        LinearLayout header = new LinearLayout(ctx);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);

        FrameLayout iconBg = new FrameLayout(ctx);
        GradientDrawable bgDr = new GradientDrawable();
        bgDr.setShape(GradientDrawable.OVAL);
        // The icon circle uses the accent at 15% of its alpha. For an opaque accent that is
        // round(255 × 0.15) = 38.
        bgDr.setColor(withAlpha(accent, 0.15f));
        iconBg.setBackground(bgDr);
        iconBg.setLayoutParams(new LinearLayout.LayoutParams(dp(ctx, 26), dp(ctx, 26)));

        ImageView icon = new ImageView(ctx);
        icon.setImageDrawable(Icons.getDrawable(ctx, "calendar_month", accent));
        iconBg.addView(icon, new FrameLayout.LayoutParams(dp(ctx, 15), dp(ctx, 15), Gravity.CENTER));
        header.addView(iconBg);

        TextView title = new TextView(ctx);
        title.setText("经期预测");
        title.setTextSize(13);
        title.setTextColor(Theme.onSurfaceVariant);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(-2, -2);
        tlp.leftMargin = dp(ctx, 8);
        title.setLayoutParams(tlp);
        header.addView(title);

        View spacer = new View(ctx);
        // A zero-size view with weight 1 takes all leftover header width, pushing the stage badge
        // to the right edge.
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(0, 0, 1);
        header.addView(spacer, sp);

        TextView badge = new TextView(ctx);
        badge.setText(getStageName(stage));
        badge.setTextSize(11);
        badge.setTextColor(accent);
        badge.setTypeface(Typeface.DEFAULT_BOLD);
        badge.setPadding(dp(ctx, 8), dp(ctx, 3), dp(ctx, 8), dp(ctx, 3));
        GradientDrawable badgeBg = new GradientDrawable();
        badgeBg.setColor(withAlpha(accent, 0.12f));
        badgeBg.setCornerRadius(dp(ctx, 10));
        badge.setBackground(badgeBg);
        header.addView(badge);

        root.addView(header);

        // 主体
        FrameLayout body = new FrameLayout(ctx);
        // Zero height with weight 1 lets the body fill whatever height the header, progress bar
        // and info row leave over.
        body.setLayoutParams(new LinearLayout.LayoutParams(-1, 0, 1));

        LinearLayout numRow = new LinearLayout(ctx);
        numRow.setOrientation(LinearLayout.HORIZONTAL);
        // Baseline alignment makes the smaller prefix and suffix sit on the same baseline as the
        // large number, instead of at its top.
        numRow.setBaselineAligned(true);

        // During the period the number counts up as the cycle day. Otherwise it counts down the
        // days to the next period. Its digit count then picks the font size.
        int bigNum = isP ? cd : daysToNext;
        String bigText = String.valueOf(bigNum);
        int digits = bigText.length();
        // Sizes shrink with digit count so long numbers still fit. For example, "12" has 2 digits,
        // giving 58 sp for the number and 18 sp for the unit.
        int sizeBig = getNumberSize(digits, false);
        int sizeUnit = getUnitSize(digits, false);

        // The "第" prefix is added only in the period stage, so the row reads "第 N 天" there and
        // just "N 天" in the countdown.
        if (isP) {
            TextView pre = new TextView(ctx);
            pre.setText("第");
            pre.setTextSize(sizeUnit);
            pre.setTextColor(accent);
            pre.setTypeface(Typeface.DEFAULT_BOLD);
            pre.setIncludeFontPadding(false);
            LinearLayout.LayoutParams prLp = new LinearLayout.LayoutParams(-2, -2);
            prLp.rightMargin = dp(ctx, 2);
            numRow.addView(pre, prLp);
        }

        TextView numTv = new TextView(ctx);
        numTv.setText(bigText);
        numTv.setTextSize(sizeBig);
        numTv.setTextColor(accent);
        numTv.setTypeface(Typeface.DEFAULT_BOLD);
        numTv.setIncludeFontPadding(false);
        numRow.addView(numTv);

        TextView suf = new TextView(ctx);
        suf.setText("天");
        suf.setTextSize(sizeUnit);
        suf.setTextColor(accent);
        suf.setTypeface(Typeface.DEFAULT_BOLD);
        suf.setIncludeFontPadding(false);
        LinearLayout.LayoutParams seLp = new LinearLayout.LayoutParams(-2, -2);
        seLp.leftMargin = dp(ctx, 3);
        numRow.addView(suf, seLp);

        body.addView(numRow, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));

        TextView sub = new TextView(ctx);
        sub.setText(isP ? "经期进行中" : "距下次月经");
        sub.setTextSize(11);
        sub.setTextColor(Theme.onSurfaceVariant);
        // Bottom-centred in the same FrameLayout as the centred number, so the caption sits under
        // it without affecting its position.
        FrameLayout.LayoutParams sbLp = new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER | Gravity.BOTTOM);
        sbLp.bottomMargin = dp(ctx, 8);
        body.addView(sub, sbLp);

        root.addView(body);

        // 进度条
        float prog = Math.min(1f, Math.max(0.04f, (float) cd / cycleLen));
        FrameLayout pTrack = new FrameLayout(ctx);
        LinearLayout.LayoutParams ptLp = new LinearLayout.LayoutParams(-1, dp(ctx, 6));
        ptLp.topMargin = dp(ctx, 4);
        pTrack.setLayoutParams(ptLp);
        GradientDrawable trackBg = new GradientDrawable();
        trackBg.setColor(withAlpha(Theme.onSurfaceVariant, 0.15f));
        trackBg.setCornerRadius(dp(ctx, 3));
        pTrack.setBackground(trackBg);

        View pFill = new View(ctx);
        GradientDrawable fillBg = new GradientDrawable();
        fillBg.setColor(accent);
        fillBg.setCornerRadius(dp(ctx, 3));
        pFill.setBackground(fillBg);
        // The fill starts at width 0 because the track's width is unknown until layout.
        pTrack.addView(pFill, new FrameLayout.LayoutParams(0, -1));
        // Posting defers the sizing until after the track is laid out. If the width is still 0,
        // the fill stays invisible.
        pTrack.post(() -> {
            int tw = pTrack.getWidth();
            if (tw <= 0) return;
            ViewGroup.LayoutParams fp = pFill.getLayoutParams();
            // The fill is never narrower than 6 dp, the track's height, so small progress still
            // shows as a rounded dot. For example, a 300 px track at 0.25 gives 75 px.
            fp.width = Math.max(dp(ctx, 6), (int) (tw * prog));
            pFill.setLayoutParams(fp);
        });
        root.addView(pTrack);

        // 信息行
        LinearLayout info = new LinearLayout(ctx);
        info.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams ifLp = new LinearLayout.LayoutParams(-1, -2);
        ifLp.topMargin = dp(ctx, 6);
        info.setLayoutParams(ifLp);

        TextView infoLeft = new TextView(ctx);
        infoLeft.setText("周期第 " + cd + " 天");
        infoLeft.setTextSize(10);
        infoLeft.setTextColor(Theme.onSurfaceVariant);
        // Weight 1 with zero width lets the left label take the free space, keeping the
        // cycle-length text flush right.
        infoLeft.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        info.addView(infoLeft);

        TextView infoRight = new TextView(ctx);
        infoRight.setText(cycleLen + " 天周期");
        infoRight.setTextSize(10);
        infoRight.setTextColor(Theme.onSurfaceVariant);
        infoRight.setGravity(Gravity.END);
        info.addView(infoRight);

        root.addView(info);

        card.addView(root);
        return card;
    }

    // ═════════════════════════ 第二方案：2×2 圆环（仅圆环+日期）═════════════════════════

    private static View buildRingOnly(Context ctx) {
        // Unlike the card, this builder also needs period length and the ovulation window, because
        // MiniWheelView draws one arc per stage.
        PeriodCalculator calc = PeriodCalculator.fromPrefs(ctx);
        long today = PeriodCalculator.startOfDay(System.currentTimeMillis());
        int stage = calc.getStageByDay(today);
        int cd = calc.getDayInCycle(today);
        int cycleLen = calc.getAvgCycleLength();
        int avgPeriod = calc.getAvgPeriodLength();
        int ovuStart = calc.getOvulationStart(cycleLen);
        int ovuEnd = calc.getOvulationEnd(cycleLen);
        int accent = getStageColor(stage);

        MaterialCardView card = new MaterialCardView(ctx);
        card.setCardBackgroundColor(Theme.surface);
        card.setRadius(Theme.getCornerLargePx(ctx.getResources().getDisplayMetrics().density));
        card.setCardElevation(0f);
        card.setStrokeWidth(0);
        card.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        card.setClipToOutline(true);
        card.setOnClickListener(v -> openPeriodActivity(ctx, v));

        FrameLayout root = new FrameLayout(ctx);
        root.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        // The ring fills the root, and the root's 8 dp padding keeps it clear of the card's
        // rounded edge.
        root.setPadding(dp(ctx, 8), dp(ctx, 8), dp(ctx, 8), dp(ctx, 8));

        // 圆环（占满）
        MiniWheelView ring = new MiniWheelView(ctx, cd, cycleLen, avgPeriod, ovuStart, ovuEnd, stage);
        ring.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        root.addView(ring);

        // 中心内容：阶段标签 + 日期
        LinearLayout centerStack = new LinearLayout(ctx);
        centerStack.setOrientation(LinearLayout.VERTICAL);
        centerStack.setGravity(Gravity.CENTER_HORIZONTAL);
        FrameLayout.LayoutParams csLp = new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER);
        root.addView(centerStack, csLp);

        // 阶段标签（在日期上方）
        TextView stageLabel = new TextView(ctx);
        stageLabel.setText(getStageName(stage));
        stageLabel.setTextSize(11);
        stageLabel.setTextColor(Theme.onSurfaceVariant);
        stageLabel.setIncludeFontPadding(false);
        stageLabel.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(-2, -2);
        slp.bottomMargin = dp(ctx, 2);
        centerStack.addView(stageLabel, slp);

        // 日期行：第 XX 天
        LinearLayout numRow = new LinearLayout(ctx);
        numRow.setOrientation(LinearLayout.HORIZONTAL);
        numRow.setBaselineAligned(true);

        String dayText = String.valueOf(cd);
        int digits = dayText.length();
        // The mini sizes are used because the number must fit inside the ring. One digit gets 28
        // sp, two digits get 22 sp.
        int sizeBig = getNumberSize(digits, true);
        int sizeUnit = getUnitSize(digits, true);

        TextView pre = new TextView(ctx);
        pre.setText("第");
        pre.setTextSize(sizeUnit);
        pre.setTextColor(accent);
        pre.setTypeface(Typeface.DEFAULT_BOLD);
        pre.setIncludeFontPadding(false);
        LinearLayout.LayoutParams prLp = new LinearLayout.LayoutParams(-2, -2);
        // Margins are 1 dp here against 2 and 3 dp on the card, keeping the row narrow enough for
        // the ring's centre.
        prLp.rightMargin = dp(ctx, 1);
        numRow.addView(pre, prLp);

        TextView numTv = new TextView(ctx);
        numTv.setText(dayText);
        numTv.setTextSize(sizeBig);
        numTv.setTextColor(accent);
        numTv.setTypeface(Typeface.DEFAULT_BOLD);
        numTv.setIncludeFontPadding(false);
        numRow.addView(numTv);

        TextView suf = new TextView(ctx);
        suf.setText("天");
        suf.setTextSize(sizeUnit);
        suf.setTextColor(accent);
        suf.setTypeface(Typeface.DEFAULT_BOLD);
        suf.setIncludeFontPadding(false);
        LinearLayout.LayoutParams seLp = new LinearLayout.LayoutParams(-2, -2);
        seLp.leftMargin = dp(ctx, 1);
        numRow.addView(suf, seLp);

        centerStack.addView(numRow, new LinearLayout.LayoutParams(-2, -2));

        card.addView(root);
        return card;
    }

    // ═════════════════════════ 第二方案：4×2 圆环 + 日历 ═════════════════════════

    private static View buildRingWithCalendar(Context ctx) {
        // Reads the same values as buildRingOnly. The calculator is also passed to
        // buildMiniCalendar so the grid uses the same records and predictions.
        PeriodCalculator calc = PeriodCalculator.fromPrefs(ctx);
        long today = PeriodCalculator.startOfDay(System.currentTimeMillis());
        int stage = calc.getStageByDay(today);
        int cd = calc.getDayInCycle(today);
        int cycleLen = calc.getAvgCycleLength();
        int avgPeriod = calc.getAvgPeriodLength();
        int ovuStart = calc.getOvulationStart(cycleLen);
        int ovuEnd = calc.getOvulationEnd(cycleLen);
        int accent = getStageColor(stage);

        MaterialCardView card = new MaterialCardView(ctx);
        card.setCardBackgroundColor(Theme.surface);
        card.setRadius(Theme.getCornerLargePx(ctx.getResources().getDisplayMetrics().density));
        card.setCardElevation(0f);
        card.setStrokeWidth(0);
        card.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        card.setClipToOutline(true);
        card.setOnClickListener(v -> openPeriodActivity(ctx, v));

        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setGravity(Gravity.CENTER_VERTICAL);
        int pad = dp(ctx, 12);
        root.setPadding(pad, dp(ctx, 10), pad, dp(ctx, 10));
        root.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        // Both clip flags keep the fixed-width calendar cells from drawing over the padding when
        // the card is narrower than the grid.
        root.setClipChildren(true);
        root.setClipToPadding(true);

        // 左侧：圆环
        FrameLayout wheelContainer = new FrameLayout(ctx);
        // Zero width with weight 1 against the calendar's 1.3 gives the ring 1/2.3, about 43%, of
        // the width left after the calendar's 4 dp margin.
        LinearLayout.LayoutParams wcLp = new LinearLayout.LayoutParams(0, -1, 1);
        wheelContainer.setLayoutParams(wcLp);

        MiniWheelView ring = new MiniWheelView(ctx, cd, cycleLen, avgPeriod, ovuStart, ovuEnd, stage);
        wheelContainer.addView(ring, new FrameLayout.LayoutParams(-1, -1));

        // 圆环中心：阶段标签 + 日期
        LinearLayout centerStack = new LinearLayout(ctx);
        centerStack.setOrientation(LinearLayout.VERTICAL);
        centerStack.setGravity(Gravity.CENTER_HORIZONTAL);
        FrameLayout.LayoutParams csLp = new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER);
        wheelContainer.addView(centerStack, csLp);

        TextView stageLabel = new TextView(ctx);
        stageLabel.setText(getStageName(stage));
        // The stage label and margins are one step smaller than in buildRingOnly because the ring
        // here gets less than half the card width.
        stageLabel.setTextSize(10);
        stageLabel.setTextColor(Theme.onSurfaceVariant);
        stageLabel.setIncludeFontPadding(false);
        stageLabel.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(-2, -2);
        slp.bottomMargin = dp(ctx, 1);
        centerStack.addView(stageLabel, slp);

        LinearLayout numRow = new LinearLayout(ctx);
        numRow.setOrientation(LinearLayout.HORIZONTAL);
        numRow.setBaselineAligned(true);

        String dayText = String.valueOf(cd);
        int digits = dayText.length();
        int sizeBig = getNumberSize(digits, true);
        int sizeUnit = getUnitSize(digits, true);

        TextView pre = new TextView(ctx);
        pre.setText("第");
        pre.setTextSize(sizeUnit);
        pre.setTextColor(accent);
        pre.setTypeface(Typeface.DEFAULT_BOLD);
        pre.setIncludeFontPadding(false);
        LinearLayout.LayoutParams prLp = new LinearLayout.LayoutParams(-2, -2);
        prLp.rightMargin = dp(ctx, 1);
        numRow.addView(pre, prLp);

        TextView numTv = new TextView(ctx);
        numTv.setText(dayText);
        numTv.setTextSize(sizeBig);
        numTv.setTextColor(accent);
        numTv.setTypeface(Typeface.DEFAULT_BOLD);
        numTv.setIncludeFontPadding(false);
        numRow.addView(numTv);

        TextView suf = new TextView(ctx);
        suf.setText("天");
        suf.setTextSize(sizeUnit);
        suf.setTextColor(accent);
        suf.setTypeface(Typeface.DEFAULT_BOLD);
        suf.setIncludeFontPadding(false);
        LinearLayout.LayoutParams seLp = new LinearLayout.LayoutParams(-2, -2);
        seLp.leftMargin = dp(ctx, 1);
        numRow.addView(suf, seLp);

        centerStack.addView(numRow, new LinearLayout.LayoutParams(-2, -2));

        root.addView(wheelContainer);

        // 右侧：日历
        FrameLayout calendarContainer = new FrameLayout(ctx);
        // The calendar's weight of 1.3 gives it the larger share, about 57%. The grid itself wraps
        // its content and is centred inside.
        LinearLayout.LayoutParams calLp = new LinearLayout.LayoutParams(0, -1, 1.3f);
        calLp.leftMargin = dp(ctx, 4);
        calendarContainer.setLayoutParams(calLp);
        calendarContainer.setClipChildren(true);

        // The grid is built independently of the ring and reads today again from the system clock.
        View calendar = buildMiniCalendar(ctx, calc);
        calendarContainer.addView(calendar, new FrameLayout.LayoutParams(
                -2, -2, Gravity.CENTER));

        root.addView(calendarContainer);

        card.addView(root);
        return card;
    }

    // ═════════════════════════ 精简版日历 ═════════════════════════

    private static View buildMiniCalendar(Context ctx, PeriodCalculator calc) {
        // Builds a weekday header and a fixed six-row month grid for the current month, colouring
        // each day from the calculator's records and predictions.
        LinearLayout calRoot = new LinearLayout(ctx);
        calRoot.setOrientation(LinearLayout.VERTICAL);
        calRoot.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
        calRoot.setGravity(Gravity.CENTER_HORIZONTAL);

        Calendar todayCal = Calendar.getInstance();
        long today = PeriodCalculator.startOfDay(todayCal.getTimeInMillis());
        int year = todayCal.get(Calendar.YEAR);
        int month = todayCal.get(Calendar.MONTH);
        // The ovulation day is compared against each date's day in cycle. A date is marked only if
        // it lands exactly on that day.
        int ovuDay = calc.getOvulationDay();

        // Each row is seven cells of 22 dp plus 1 dp on each side, so the grid is 168 dp wide at
        // any content.
        int cellW = dp(ctx, 22);
        int cellH = dp(ctx, 20);
        int cellMargin = dp(ctx, 1);

        // 星期标题行（周末用经期色）
        LinearLayout weekRow = new LinearLayout(ctx);
        weekRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams wrlLp = new LinearLayout.LayoutParams(-2, dp(ctx, 16));
        wrlLp.bottomMargin = dp(ctx, 2);
        weekRow.setLayoutParams(wrlLp);

        String[] weeks = {"日", "一", "二", "三", "四", "五", "六"};
        for (int i = 0; i < 7; i++) {
            TextView wt = new TextView(ctx);
            wt.setText(weeks[i]);
            wt.setTextSize(9);
            // Columns 0 and 6 are Sunday and Saturday because the header starts on Sunday,
            // matching the firstDow offset below.
            boolean weekend = i == 0 || i == 6;
            wt.setTextColor(weekend ? withAlpha(COLOR_PERIOD, 0.8f) : withAlpha(Theme.onSurfaceVariant, 0.7f));
            wt.setGravity(Gravity.CENTER);
            wt.setIncludeFontPadding(false);
            LinearLayout.LayoutParams wtLp = new LinearLayout.LayoutParams(cellW, -1);
            wtLp.leftMargin = cellMargin;
            wtLp.rightMargin = cellMargin;
            wt.setLayoutParams(wtLp);
            weekRow.addView(wt);
        }
        calRoot.addView(weekRow);

        // 日期格子
        Calendar first = Calendar.getInstance();
        // set keeps the current time of day, so every later timestamp from this Calendar goes
        // through startOfDay before being compared.
        first.set(year, month, 1);
        // Turns DAY_OF_WEEK (Sunday = 1) into a 0-based column. For example, a month starting on
        // Wednesday (4) gives firstDow 3, so day 1 lands in the fourth column.
        int firstDow = first.get(Calendar.DAY_OF_WEEK) - 1;
        // Read before the loop, which reuses the same Calendar for each date. Computing these
        // afterwards would read a changed date.
        int daysInMonth = first.getActualMaximum(Calendar.DAY_OF_MONTH);

        int row = 0;
        // Always six rows, 42 cells, which covers any month's layout. Rows that fall wholly past
        // the month's end still appear as empty cells.
        while (row < 6) {
            LinearLayout dayRow = new LinearLayout(ctx);
            dayRow.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams drLp = new LinearLayout.LayoutParams(-2, cellH);
            if (row > 0) drLp.topMargin = cellMargin;
            dayRow.setLayoutParams(drLp);

            for (int col = 0; col < 7; col++) {
                int idx = row * 7 + col;
                // Maps a cell to a day of the month. For example, with firstDow 3, cell 0 gives
                // day -2 and cell 3 gives day 1, and values outside 1 to daysInMonth leave the
                // cell empty.
                int day = idx - firstDow + 1;

                FrameLayout cell = new FrameLayout(ctx);
                LinearLayout.LayoutParams clLp = new LinearLayout.LayoutParams(cellW, -1);
                clLp.leftMargin = cellMargin;
                clLp.rightMargin = cellMargin;
                // Empty cells still get full layout params and are added to the row, so every
                // column keeps its width and the days stay aligned.
                cell.setLayoutParams(clLp);

                if (day >= 1 && day <= daysInMonth) {
                    first.set(year, month, day);
                    long dayStart = PeriodCalculator.startOfDay(first.getTimeInMillis());
                    boolean isToday = dayStart == today;

                    boolean isRecord = calc.findRealRecordForDay(dayStart) != null;
                    boolean isPredicted = calc.isPredictedPeriod(dayStart);
                    int dc = calc.getDayInCycle(dayStart);
                    // Ovulation marking is suppressed on recorded or predicted period days, so it
                    // never overrides a period colour.
                    boolean isOvu = (dc == ovuDay && !isRecord && !isPredicted);

                    TextView dt = new TextView(ctx);
                    dt.setText(String.valueOf(day));
                    dt.setTextSize(11);
                    dt.setTypeface(Typeface.DEFAULT_BOLD);
                    dt.setIncludeFontPadding(false);
                    dt.setGravity(Gravity.CENTER);
                    dt.setLayoutParams(new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));

                    GradientDrawable bg = new GradientDrawable();
                    bg.setCornerRadius(dp(ctx, 4));

                    // Colour priority is today, then a recorded period, then ovulation, then a
                    // predicted period, then plain. A recorded day that is also today shows only
                    // the today colour.
                    if (isToday) {
                        bg.setColor(Theme.primary);
                        dt.setTextColor(Theme.onPrimary);
                    } else if (isRecord) {
                        bg.setColor(COLOR_PERIOD);
                        dt.setTextColor(0xFFFFFFFF);
                    } else if (isOvu) {
                        bg.setColor(COLOR_OVULATION);
                        dt.setTextColor(0xFFFFFFFF);
                    } else if (isPredicted) {
                        // Predicted days get a faint fill with a solid-coloured number, which
                        // keeps them distinct from the solid fill of recorded days.
                        bg.setColor(withAlpha(COLOR_PERIOD, 0.15f));
                        dt.setTextColor(COLOR_PERIOD);
                    } else {
                        bg.setColor(Color.TRANSPARENT);
                        dt.setTextColor(Theme.onSurface);
                    }
                    dt.setBackground(bg);
                    cell.addView(dt);
                }

                dayRow.addView(cell);
            }
            calRoot.addView(dayRow);
            row++;
        }

        return calRoot;
    }

    // ═════════════════════════ Mini 圆环 ═════════════════════════

    /**
     * Mini 圆环：带底色轨道，无中心文字
     * 中心文字由外层 FrameLayout 的 centerStack 负责
     */
    static class MiniWheelView extends View {
        /**
         * The cycle values are fixed at construction. Lengths are clamped to at least 1 so the
         * degrees-per-day division in onDraw can never be by zero.
         */
        private final int dayInCycle, cycleLen, periodLen, ovuStart, ovuEnd, stage;
        /**
         * One stroke paint per stage arc. Their colours are set once in applyColors and only
         * markerPaint is changed while drawing.
         */
        private final Paint bgPaint, periodPaint, folPaint, ovuPaint, lutPaint, markerPaint;
        private final RectF oval = new RectF();
        private final float density;
        /**
         * Centre and radius in pixels. They are set only in onSizeChanged and stay 0 before the
         * first layout, which makes onDraw skip drawing.
         */
        private int cx, cy, radius;

        MiniWheelView(Context ctx, int dayInCycle, int cycleLen, int periodLen,
                      int ovuStart, int ovuEnd, int stage) {
            super(ctx);
            density = ctx.getResources().getDisplayMetrics().density;
            this.dayInCycle = dayInCycle;
            this.cycleLen = Math.max(1, cycleLen);
            this.periodLen = Math.max(1, periodLen);
            this.ovuStart = ovuStart;
            this.ovuEnd = ovuEnd;
            this.stage = stage;

            bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The background disc uses the current stage colour at 6% alpha, which is round(255 ×
            // 0.06) = 15 for an opaque colour.
            bgPaint.setColor(withAlpha(getStageColor(stage), 0.06f));

            // The arc stroke is 11 dp. onSizeChanged insets the radius by 15 dp so the stroke and
            // the 8 dp marker stay inside the view.
            float lw = dp(11);
            periodPaint = makeArc(lw);
            folPaint = makeArc(lw);
            ovuPaint = makeArc(lw);
            lutPaint = makeArc(lw);
            markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

            applyColors();
        }

        /**
         * Gives every stage arc its colour at 15% alpha, then restores full opacity only on the
         * arc for the current stage. An unknown stage value leaves all four arcs faded.
         */
        private void applyColors() {
            int ca = getStageColor(0), cb = getStageColor(1);
            int cc = getStageColor(2), cd = getStageColor(3);
            float a = 0.15f;

            periodPaint.setColor(withAlpha(ca, a));
            folPaint.setColor(withAlpha(cb, a));
            ovuPaint.setColor(withAlpha(cc, a));
            lutPaint.setColor(withAlpha(cd, a));

            switch (stage) {
                case 0: periodPaint.setColor(ca); break;
                case 1: folPaint.setColor(cb); break;
                case 2: ovuPaint.setColor(cc); break;
                case 3: lutPaint.setColor(cd); break;
            }
        }

        private Paint makeArc(float lw) {
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(lw);
            // Round caps extend each arc by half the stroke width at both ends. The gap subtracted
            // in drawArc keeps neighbouring arcs from touching.
            p.setStrokeCap(Paint.Cap.ROUND);
            return p;
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldW, int oldH) {
            super.onSizeChanged(w, h, oldW, oldH);
            cx = w / 2;
            cy = h / 2;
            // The radius is half the shorter side minus 15 dp. For example, 300×150 px at density
            // 2 gives 75 − 30 = 45 px.
            radius = Math.min(w, h) / 2 - dp(15);
            // Sizes smaller than 30 dp give a zero or negative radius, so the oval is left as it
            // was and onDraw's size check skips drawing.
            if (radius > 0) {
                oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Rings with a radius of 20 dp or less are not drawn, so a very small widget shows
            // only its centred text.
            if (radius <= dp(20)) return;

            canvas.drawCircle(cx, cy, radius + dp(2), bgPaint);

            // Each cycle day gets an equal slice of the circle. For example, a 28-day cycle gives
            // about 12.86° per day, with day 1 starting at the top.
            float degPerDay = 360f / cycleLen;

            // 各阶段首尾相接，不重叠
            int ps = 1;
            int pe = Math.min(periodLen, cycleLen);
            int fs = pe + 1;
            // If ovulation starts on or before the period's last day, fe equals pe, so the
            // follicular range is empty (fs > fe) and drawArc skips it.
            int fe = Math.max(pe, ovuStart - 1);
            int os = Math.max(fe + 1, ovuStart);
            // The ovulation end is capped at the cycle length. An end before its start collapses
            // the range to empty.
            int oe = Math.min(cycleLen, Math.max(os - 1, ovuEnd));
            int ls = oe + 1;
            int le = cycleLen;

            drawArc(canvas, ps, pe, degPerDay, periodPaint);
            drawArc(canvas, fs, fe, degPerDay, folPaint);
            drawArc(canvas, os, oe, degPerDay, ovuPaint);
            drawArc(canvas, ls, le, degPerDay, lutPaint);

            // 当前指示点
            float angle = -90f + (dayInCycle - 0.5f) * degPerDay;
            // Rotating the canvas lets the marker always be drawn at (cx + radius, cy). save and
            // restore confine the rotation to the marker.
            canvas.save();
            canvas.rotate(angle, cx, cy);
            markerPaint.setStyle(Paint.Style.FILL);
            markerPaint.setColor(0xFFFFFFFF);
            // A white 8 dp disc under a 4.5 dp stage-coloured disc gives the marker a white ring
            // where it crosses an arc.
            canvas.drawCircle(cx + radius, cy, dp(8), markerPaint);
            markerPaint.setColor(getStageColor(stage));
            canvas.drawCircle(cx + radius, cy, dp(4.5f), markerPaint);
            canvas.restore();
        }

        /**
         * Draws one stage's inclusive day range as an arc, shortened by a gap at each end. Empty
         * or tiny ranges draw nothing.
         */
        private void drawArc(Canvas canvas, int startDay, int endDay,
                             float degPerDay, Paint paint) {
            if (endDay < startDay) return;
            float sweep = (endDay - startDay + 1) * degPerDay;
            if (sweep <= 0.3f) return;
            // The gap is 6° or a quarter of the sweep, whichever is smaller. For example, 5 days
            // at 12.86° make a 64.3° sweep, drawn from −84° for 52.3°.
            float gap = Math.min(6f, sweep * 0.25f);
            float start = -90f + (startDay - 1) * degPerDay + gap;
            float swp = sweep - gap * 2;
            if (swp <= 0.3f) return;
            canvas.drawArc(oval, start, swp, false, paint);
        }

        /**
         * Rounds to the nearest pixel using the density cached in the constructor, like the static
         * dp but without a Context lookup.
         */
        private int dp(float dp) {
            return (int) (dp * density + 0.5f);
        }
    }

    // ═════════════════════════ 工具方法 ═════════════════════════

    private static String getStageName(int s) {
        // Names for stage indices 0 to 3. Any other value shows "未知", while getStageColor falls
        // back to the period colour for the same values.
        switch (s) {
            case 0: return "经期";
            case 1: return "卵泡期";
            case 2: return "排卵期";
            case 3: return "黄体期";
            default: return "未知";
        }
    }

    private static int dp(Context ctx, float dp) {
        // Converts dp to pixels, rounding half up. For example, 16 dp at density 2.75 gives 44.5,
        // which truncates to 44.
        return (int) (dp * ctx.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Scales the colour's existing alpha rather than replacing it, so an already translucent
     * colour gets fainter still. RGB is unchanged.
     */
    private static int withAlpha(int color, float a) {
        return Color.argb(Math.round(Color.alpha(color) * a),
                Color.red(color), Color.green(color), Color.blue(color));
    }

    private static int getStageColor(int stage) {
        switch (stage) {
            case 0: return COLOR_PERIOD;
            case 1: return COLOR_FOLLICULAR;
            case 2: return COLOR_OVULATION;
            case 3: return COLOR_LUTEAL;
            default: return COLOR_PERIOD;
        }
    }

    /**
     * Picks the large-number size from its digit count. Mini (ring) sizes have three steps and the
     * card has four, so a 3-digit number gets 18 sp in a ring and 46 sp on the card.
     */
    private static int getNumberSize(int digits, boolean mini) {
        if (mini) {
            if (digits <= 1) return 28;
            if (digits == 2) return 22;
            return 18;
        } else {
            if (digits <= 1) return 72;
            if (digits == 2) return 58;
            if (digits == 3) return 46;
            return 36;
        }
    }

    /**
     * Picks the size for the "第" and "天" units, shrinking alongside the number so the row keeps
     * roughly the same proportions.
     */
    private static int getUnitSize(int digits, boolean mini) {
        if (mini) {
            if (digits <= 1) return 12;
            return 11;
        } else {
            if (digits <= 1) return 22;
            if (digits == 2) return 18;
            return 15;
        }
    }
}
