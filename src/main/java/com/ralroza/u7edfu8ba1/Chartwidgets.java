/*
 * Builds themed chart views with MPAndroidChart, each wrapped in a titled card, and adds chart
 * entries to the widget registry. Each public builder creates its chart and applies shared axis or
 * pie setup. It then turns the parallel label and value arrays into entries keyed by array
 * position, styles one data set with Theme colours, sets the data and wraps the chart with
 * chartCard. The bar and horizontal bar builders also install renderers whose drawDataSet draws
 * bars and shadows with rounded corners. register turns a ChartBuilder into a Widget in the
 * "chart" category, and its factory passes only the context to the builder.
 */
package com.ralroza.u7edfu8ba1;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralroza.Theme;
import com.ralroza.u90e8u4ef6.Widget;
import com.ralroza.u90e8u4ef6.WidgetRegistry;
import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.buffer.BarBuffer;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.charts.BubbleChart;
import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.charts.RadarChart;
import com.github.mikephil.charting.charts.ScatterChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.BubbleData;
import com.github.mikephil.charting.data.BubbleDataSet;
import com.github.mikephil.charting.data.BubbleEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.data.RadarData;
import com.github.mikephil.charting.data.RadarDataSet;
import com.github.mikephil.charting.data.RadarEntry;
import com.github.mikephil.charting.data.ScatterData;
import com.github.mikephil.charting.data.ScatterDataSet;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.interfaces.dataprovider.BarDataProvider;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.IRadarDataSet;
import com.github.mikephil.charting.renderer.BarChartRenderer;
import com.github.mikephil.charting.renderer.HorizontalBarChartRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static builders and helpers plus nested types, so it is used without an instance.
 */
public class Chartwidgets {

    /**
     * Callback that produces a widget's view from a Context alone.
     */
    public interface ChartBuilder {
        View build(Context ctx);
    }

    /**
     * A null builder returns without registering anything. The factory lambda drops its host
     * argument and calls builder.build again on every factory call.
     */
    public static void register(String id, String name, String description, String iconLabel,
                                int spanX, int spanY, ChartBuilder builder) {
        if (builder == null) return;
        WidgetRegistry.get().register(Widget.of(id)
                .name(name).desc(description).icon(iconLabel).category("chart")
                .spanX(spanX).spanY(spanY)
                .factory((ctx, host) -> builder.build(ctx))
                .build());
    }

    /**
     * Corner radius in dp, turned into pixels for the current display by dp() in bar and
     * horizontalBar.
     */
    private static final float BAR_RADIUS_DP = 6f;

    /**
     * Each value becomes a bar at x = i, so labels[i] names bar i through the index formatter. An
     * empty values array gives a chart with no bars, and a mismatch between label and value counts
     * does not throw here.
     */
    public static View bar(Context ctx, String title, String[] labels, float[] values) {
        BarChart chart = new BarChart(ctx);
        setupBarLineBase(ctx, chart, labels);
        List<BarEntry> entries = new ArrayList<>();
        for (int i = 0; i < values.length; i++) entries.add(new BarEntry(i, values[i]));
        BarDataSet ds = new BarDataSet(entries, "");
        ds.setColor(Theme.primary);
        ds.setValueTextColor(Theme.onSurfaceVariant);
        ds.setValueTextSize(9f);
        BarData data = new BarData(ds);
        // Bar width is in x units, so with bars one unit apart a width of 0.6 leaves a gap of 0.4
        // between neighbours.
        data.setBarWidth(0.6f);
        chart.setData(data);
        RoundedBarRenderer renderer = new RoundedBarRenderer(
                chart, chart.getAnimator(), chart.getViewPortHandler());
        // With density 2.75, dp() gives 6 × 2.75 + 0.5 = 17.0, so the corners get a 17 px radius.
        renderer.setRadius(dp(ctx, BAR_RADIUS_DP));
        chart.setRenderer(renderer);
        chart.invalidate();
        return chartCard(ctx, title, chart);
    }

    /**
     * Same construction as bar, but it uses the tertiary colour and a renderer whose
     * rounded-corner logic works on the swapped axes of a horizontal chart.
     */
    public static View horizontalBar(Context ctx, String title, String[] labels, float[] values) {
        HorizontalBarChart chart = new HorizontalBarChart(ctx);
        setupBarLineBase(ctx, chart, labels);
        List<BarEntry> entries = new ArrayList<>();
        for (int i = 0; i < values.length; i++) entries.add(new BarEntry(i, values[i]));
        BarDataSet ds = new BarDataSet(entries, "");
        ds.setColor(Theme.tertiary);
        ds.setValueTextColor(Theme.onSurfaceVariant);
        ds.setValueTextSize(9f);
        BarData data = new BarData(ds);
        data.setBarWidth(0.6f);
        chart.setData(data);
        RoundedHorizontalBarRenderer renderer = new RoundedHorizontalBarRenderer(
                chart, chart.getAnimator(), chart.getViewPortHandler());
        renderer.setRadius(dp(ctx, BAR_RADIUS_DP));
        chart.setRenderer(renderer);
        chart.invalidate();
        return chartCard(ctx, title, chart);
    }

    /**
     * Smooths the line with cubic Bézier segments. Turning off the circle hole makes each point
     * marker a solid dot in the line colour.
     */
    public static View line(Context ctx, String title, String[] labels, float[] values) {
        LineChart chart = new LineChart(ctx);
        setupBarLineBase(ctx, chart, labels);
        List<Entry> entries = new ArrayList<>();
        for (int i = 0; i < values.length; i++) entries.add(new Entry(i, values[i]));
        LineDataSet ds = new LineDataSet(entries, "");
        ds.setColor(Theme.primary);
        ds.setCircleColor(Theme.primary);
        ds.setLineWidth(2f);
        ds.setCircleRadius(4f);
        ds.setDrawCircleHole(false);
        ds.setValueTextColor(Theme.onSurfaceVariant);
        ds.setValueTextSize(9f);
        ds.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        chart.setData(new LineData(ds));
        chart.invalidate();
        return chartCard(ctx, title, chart);
    }

    /**
     * Same as line, plus a fill under the curve at alpha 80 of 255, about 31 % opacity, so grid
     * lines stay visible through it.
     */
    public static View area(Context ctx, String title, String[] labels, float[] values) {
        LineChart chart = new LineChart(ctx);
        setupBarLineBase(ctx, chart, labels);
        List<Entry> entries = new ArrayList<>();
        for (int i = 0; i < values.length; i++) entries.add(new Entry(i, values[i]));
        LineDataSet ds = new LineDataSet(entries, "");
        ds.setColor(Theme.primary);
        ds.setCircleColor(Theme.primary);
        ds.setLineWidth(2f);
        ds.setCircleRadius(4f);
        ds.setDrawFilled(true);
        ds.setFillColor(Theme.primary);
        ds.setFillAlpha(80);
        ds.setValueTextColor(Theme.onSurfaceVariant);
        ds.setValueTextSize(9f);
        ds.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        chart.setData(new LineData(ds));
        chart.invalidate();
        return chartCard(ctx, title, chart);
    }

    /**
     * The loop runs over labels.length and indexes values with the same i, so values needs at
     * least as many items as labels. Extra values are ignored.
     */
    public static View pie(Context ctx, String title, String[] labels, float[] values) {
        PieChart chart = new PieChart(ctx);
        setupPieBase(chart);
        trySetRoundedSlices(chart);
        List<PieEntry> entries = new ArrayList<>();
        for (int i = 0; i < labels.length; i++) entries.add(new PieEntry(values[i], labels[i]));
        PieDataSet ds = new PieDataSet(entries, "");
        ds.setColors(colors(labels.length));
        ds.setValueTextColor(Theme.onSurface);
        ds.setValueTextSize(10f);
        // Any Throwable from these optional styling calls is swallowed, so the pie is still built
        // with the library defaults for slice spacing and selection shift.
        try { ds.setSliceSpace(2f); } catch (Throwable ignored) { }
        try { ds.setSelectionShift(4f); } catch (Throwable ignored) { }
        chart.setData(new PieData(ds));
        chart.invalidate();
        return chartCard(ctx, title, chart);
    }

    /**
     * Same data path as pie, but it draws a hole of 58 % of the radius with a translucent ring out
     * to 62 %. The hole is transparent, so the card surface shows through the middle.
     */
    public static View ring(Context ctx, String title, String[] labels, float[] values) {
        PieChart chart = new PieChart(ctx);
        setupPieBase(chart);
        chart.setDrawHoleEnabled(true);
        chart.setHoleRadius(58f);
        chart.setTransparentCircleRadius(62f);
        chart.setHoleColor(Color.TRANSPARENT);
        trySetRoundedSlices(chart);
        List<PieEntry> entries = new ArrayList<>();
        for (int i = 0; i < labels.length; i++) entries.add(new PieEntry(values[i], labels[i]));
        PieDataSet ds = new PieDataSet(entries, "");
        ds.setColors(colors(labels.length));
        ds.setValueTextColor(Theme.onSurface);
        ds.setValueTextSize(10f);
        try { ds.setSliceSpace(2f); } catch (Throwable ignored) { }
        try { ds.setSelectionShift(4f); } catch (Throwable ignored) { }
        chart.setData(new PieData(ds));
        chart.invalidate();
        return chartCard(ctx, title, chart);
    }

    /**
     * Radar charts have no bar-line base, so axis colours, text sizes and the legend are set here
     * directly. Value labels are hidden, and only the web and the filled shape are drawn.
     */
    public static View radar(Context ctx, String title, String[] labels, float[] values) {
        RadarChart chart = new RadarChart(ctx);
        chart.getDescription().setEnabled(false);
        chart.setBackgroundColor(Color.TRANSPARENT);
        chart.setWebColor(Theme.outlineVariant);
        chart.setWebColorInner(Theme.outlineVariant);
        chart.setWebLineWidth(1f);
        chart.setWebLineWidthInner(1f);
        chart.getXAxis().setTextColor(Theme.onSurfaceVariant);
        chart.getXAxis().setTextSize(9f);
        chart.getXAxis().setValueFormatter(new IndexAxisValueFormatter(labels));
        chart.getYAxis().setTextColor(Theme.onSurfaceVariant);
        chart.getYAxis().setTextSize(9f);
        chart.getLegend().setEnabled(false);

        List<RadarEntry> entries = new ArrayList<>();
        // RadarEntry carries no x, so each value's spoke is set by its order in the list. The X
        // axis formatter then names spoke i with labels[i].
        for (float v : values) entries.add(new RadarEntry(v));
        RadarDataSet ds = new RadarDataSet(entries, "");
        ds.setColor(Theme.primary);
        ds.setFillColor(Theme.primary);
        ds.setDrawFilled(true);
        ds.setFillAlpha(80);
        ds.setLineWidth(2f);
        ds.setDrawValues(false);

        // RadarData takes a list of data sets, so the single set is wrapped in one.
        List<IRadarDataSet> sets = new ArrayList<>();
        sets.add(ds);
        chart.setData(new RadarData(sets));
        chart.invalidate();
        return chartCard(ctx, title, chart);
    }

    /**
     * Points sit at x = i like the bar builders, drawn as circles 8 dp across using the secondary
     * colour. Failures from the shape calls are swallowed and leave the library defaults.
     */
    public static View scatter(Context ctx, String title, String[] labels, float[] values) {
        ScatterChart chart = new ScatterChart(ctx);
        setupBarLineBase(ctx, chart, labels);
        List<Entry> entries = new ArrayList<>();
        for (int i = 0; i < values.length; i++) entries.add(new Entry(i, values[i]));
        ScatterDataSet ds = new ScatterDataSet(entries, "");
        ds.setColor(Theme.secondary);
        ds.setValueTextColor(Theme.onSurfaceVariant);
        ds.setValueTextSize(9f);
        try { ds.setScatterShape(com.github.mikephil.charting.charts.ScatterChart.ScatterShape.CIRCLE); } catch (Throwable ignored) { }
        try { ds.setScatterShapeSize(dp(ctx, 8f)); } catch (Throwable ignored) { }
        chart.setData(new ScatterData(ds));
        chart.invalidate();
        return chartCard(ctx, title, chart);
    }

    public static View bubble(Context ctx, String title, String[] labels, float[] values, float[] sizes) {
        BubbleChart chart = new BubbleChart(ctx);
        setupBarLineBase(ctx, chart, labels);
        List<BubbleEntry> entries = new ArrayList<>();
        // For example, values of length three with sizes {3, 0} give bubble sizes 3, 8 and 8.
        for (int i = 0; i < values.length; i++) {
            // Missing or non-positive sizes fall back to a default bubble size.
            float s = (i < sizes.length && sizes[i] > 0) ? sizes[i] : 8f;
            entries.add(new BubbleEntry(i, values[i], s));
        }
        BubbleDataSet ds = new BubbleDataSet(entries, "");
        ds.setColor(Theme.tertiary);
        ds.setValueTextColor(Theme.onSurfaceVariant);
        ds.setValueTextSize(9f);
        chart.setData(new BubbleData(ds));
        chart.invalidate();
        return chartCard(ctx, title, chart);
    }

    /**
     * Shared setup for every axis-based builder. Touch is off, so the charts are static. The left
     * axis is fixed to start at 0, so values below zero fall under the axis floor, and the right
     * axis and legend are hidden.
     */
    private static void setupBarLineBase(Context ctx, BarLineChartBase<?> chart, String[] labels) {
        chart.getDescription().setEnabled(false);
        chart.setBackgroundColor(Color.TRANSPARENT);
        chart.setDrawGridBackground(false);
        chart.setPinchZoom(false);
        chart.setTouchEnabled(false);
        chart.setExtraOffsets(4f, 4f, 4f, 4f);

        XAxis x = chart.getXAxis();
        x.setPosition(XAxis.XAxisPosition.BOTTOM);
        x.setDrawGridLines(false);
        x.setTextColor(Theme.onSurfaceVariant);
        x.setTextSize(9f);
        // Granularity 1 keeps X labels on whole indices, which are the only positions the index
        // formatter maps to a label.
        x.setGranularity(1f);
        // IndexAxisValueFormatter returns labels[i] for index i, and an empty string for an index
        // outside the array.
        x.setValueFormatter(new IndexAxisValueFormatter(labels));

        chart.getAxisLeft().setDrawGridLines(true);
        chart.getAxisLeft().setGridColor(Theme.outlineVariant);
        chart.getAxisLeft().setTextColor(Theme.onSurfaceVariant);
        chart.getAxisLeft().setTextSize(9f);
        chart.getAxisLeft().setAxisMinimum(0f);
        chart.getAxisRight().setEnabled(false);

        chart.getLegend().setEnabled(false);
    }

    /**
     * Pie charts show the raw values rather than percentages and draw each label on its slice. The
     * legend sits centred below the chart and wraps onto more lines when the labels do not fit.
     */
    private static void setupPieBase(PieChart chart) {
        chart.getDescription().setEnabled(false);
        chart.setBackgroundColor(Color.TRANSPARENT);
        chart.setUsePercentValues(false);
        chart.setDrawEntryLabels(true);
        chart.setEntryLabelColor(Theme.onSurface);
        chart.setEntryLabelTextSize(10f);
        chart.setExtraOffsets(8f, 8f, 8f, 8f);
        Legend legend = chart.getLegend();
        legend.setTextColor(Theme.onSurfaceVariant);
        legend.setTextSize(10f);
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
        legend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        legend.setWordWrapEnabled(true);
    }

    /**
     * Cycles a seven-colour palette built from the theme, so n = 9 gives the seven colours and
     * then primary and tertiary again. n = 0 returns an empty array.
     */
    private static int[] colors(int n) {
        int[] palette = {
                Theme.primary, Theme.tertiary, Theme.secondary,
                Theme.error,
                blend(Theme.primary, Theme.tertiary, 0.5f),
                blend(Theme.tertiary, Theme.secondary, 0.5f),
                blend(Theme.primary, Theme.secondary, 0.5f)
        };
        int[] out = new int[n];
        for (int i = 0; i < n; i++) out[i] = palette[i % palette.length];
        return out;
    }

    /**
     * Rounded slices are optional, and any Throwable from the call is swallowed, leaving plain
     * slices.
     */
    private static void trySetRoundedSlices(PieChart chart) {
        try { chart.setDrawRoundedSlices(true); } catch (Throwable ignored) { }
    }

    /**
     * Interpolates each RGB channel linearly from a to b by r, truncating with the int cast. The
     * alpha of both inputs is ignored and the result is always opaque. Example: red channels 32
     * and 160 at r = 0.5 give 32 + 128 × 0.5 = 96.
     */
    private static int blend(int a, int b, float r) {
        int ar = (a >> 16) & 0xFF, ag = (a >> 8) & 0xFF, ab = a & 0xFF;
        int br = (b >> 16) & 0xFF, bg = (b >> 8) & 0xFF, bb = b & 0xFF;
        return 0xFF000000 |
                ((int)(ar + (br - ar) * r) << 16) |
                ((int)(ag + (bg - ag) * r) << 8) |
                (int)(ab + (bb - ab) * r);
    }

    /**
     * Converts dp to whole pixels, rounding to nearest for non-negative input. For example, 14 dp
     * at density 2.625 gives 36.75 + 0.5 = 37.25, which becomes 37 px.
     */
    private static int dp(Context ctx, float v) {
        return (int) (v * ctx.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Puts the title above the chart in a vertical column inside a flat card, with no elevation or
     * stroke. The card uses the theme's large corner radius scaled by the display density.
     */
    private static View chartCard(Context ctx, String title, View chartView) {
        float d = ctx.getResources().getDisplayMetrics().density;
        MaterialCardView card = new MaterialCardView(ctx);
        card.setCardBackgroundColor(Theme.surface);
        card.setRadius(Theme.getCornerLargePx(d));
        card.setCardElevation(0);
        card.setStrokeWidth(0);

        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        // The padding is 14 dp on the sides and 12 dp at the top and bottom, converted to pixels
        // for this display.
        col.setPadding(dp(ctx, 14), dp(ctx, 12), dp(ctx, 14), dp(ctx, 12));

        TextView t = new TextView(ctx);
        t.setText(title);
        t.setTextSize(16);
        t.setTextColor(Theme.onSurface);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        col.addView(t);

        // Height 0 with weight 1 makes the chart take all the vertical space left in the column
        // once the title is measured.
        LinearLayout.LayoutParams chartLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
        chartView.setLayoutParams(chartLp);
        col.addView(chartView);

        card.addView(col);
        return card;
    }

    /** Bar renderer that draws bars and their shadows with rounded corners. */
    private static class RoundedBarRenderer extends BarChartRenderer {
        /**
         * Radius in pixels, with 0 meaning square corners until setRadius is called.
         */
        private float mRadius = 0f;
        RoundedBarRenderer(BarDataProvider chart, ChartAnimator animator, ViewPortHandler vph) {
            super(chart, animator, vph);
        }
        void setRadius(float r) { mRadius = r; }

        /**
         * Follows the library's bar drawing flow but draws with drawRoundRect. The shadows are
         * drawn first, so the bars paint over them.
         */
        @Override
        protected void drawDataSet(Canvas c, IBarDataSet ds, int index) {
            Transformer trans = mChart.getTransformer(ds.getAxisDependency());
            mBarBorderPaint.setColor(ds.getBarBorderColor());
            mBarBorderPaint.setStrokeWidth(Utils.convertDpToPixel(ds.getBarBorderWidth()));

            float phaseX = mAnimator.getPhaseX();
            float phaseY = mAnimator.getPhaseY();

            if (mChart.isDrawBarShadowEnabled()) {
                mShadowPaint.setColor(ds.getBarShadowColor());
                float barWidth = mChart.getBarData().getBarWidth();
                float barWidthHalf = barWidth / 2f;
                float x;
                // Draws shadows only for the share of entries revealed by the X animation phase.
                // For example, 10 entries at phaseX 0.35 give ceil(3.5) = 4 shadows.
                for (int i = 0, count = (int) Math.min(Math.ceil(ds.getEntryCount() * phaseX), ds.getEntryCount());
                     i < count; i++) {
                    BarEntry e = ds.getEntryForIndex(i);
                    x = e.getX();
                    RectF shadow = new RectF();
                    shadow.left = x - barWidthHalf;
                    shadow.right = x + barWidthHalf;
                    trans.rectValueToPixel(shadow);
                    // Bars from bar() have rising x, so once a shadow starts past the right edge
                    // every later one does too and the loop can stop. A shadow ending before the
                    // left edge is just skipped.
                    if (!mViewPortHandler.isInBoundsRight(shadow.left)) break;
                    if (!mViewPortHandler.isInBoundsLeft(shadow.right)) continue;
                    // Shadows span the full content height behind each bar's column.
                    shadow.top = mViewPortHandler.contentTop();
                    shadow.bottom = mViewPortHandler.contentBottom();
                    c.drawRoundRect(shadow, mRadius, mRadius, mShadowPaint);
                }
            }

            // The buffer holds four floats per bar (left, top, right, bottom) in value space,
            // scaled by the animation phases. pointValuesToPixel then converts them in place to
            // screen pixels.
            BarBuffer buffer = mBarBuffers[index];
            buffer.setPhases(phaseX, phaseY);
            buffer.setDataSet(index);
            buffer.setInverted(mChart.isInverted(ds.getAxisDependency()));
            buffer.setBarWidth(mChart.getBarData().getBarWidth());
            buffer.feed(ds);

            trans.pointValuesToPixel(buffer.buffer);

            // With one colour the paint is set once. Otherwise each bar picks its colour by its
            // index, j / 4.
            final boolean singleColor = ds.getColors().size() == 1;
            if (singleColor) mRenderPaint.setColor(ds.getColor());

            for (int j = 0; j < buffer.size(); j += 4) {
                // Bars wholly left of the content area are skipped. The first bar starting past
                // the right edge ends the loop, because the bars that follow lie further right.
                if (!mViewPortHandler.isInBoundsLeft(buffer.buffer[j + 2])) continue;
                if (!mViewPortHandler.isInBoundsRight(buffer.buffer[j])) break;
                if (!singleColor) mRenderPaint.setColor(ds.getColor(j / 4));

                RectF rect = new RectF(buffer.buffer[j], buffer.buffer[j + 1],
                        buffer.buffer[j + 2], buffer.buffer[j + 3]);
                c.drawRoundRect(rect, mRadius, mRadius, mRenderPaint);
                // The border is drawn only for a positive width, using the same radius as the fill
                // so the outline follows the rounded corners.
                if (ds.getBarBorderWidth() > 0f) {
                    c.drawRoundRect(rect, mRadius, mRadius, mBarBorderPaint);
                }
            }
        }
    }

    /** Horizontal bar renderer that draws bars and their shadows with rounded corners. */
    private static class RoundedHorizontalBarRenderer extends HorizontalBarChartRenderer {
        /**
         * Radius in pixels, with 0 meaning square corners until setRadius is called.
         */
        private float mRadius = 0f;
        /**
         * Reused for every shadow, since its top and bottom are overwritten with each entry and
         * its left and right are reset to the content bounds after transforming.
         */
        private final RectF mBarShadowRectBuffer = new RectF();

        RoundedHorizontalBarRenderer(BarDataProvider chart, ChartAnimator animator, ViewPortHandler vph) {
            super(chart, animator, vph);
            // Stroke style makes the border paint outline a shape rather than fill it.
            mBarBorderPaint.setStyle(Paint.Style.STROKE);
        }
        void setRadius(float r) { mRadius = r; }

        /**
         * In a horizontal chart the x value sets each bar's vertical position, so the bounds
         * checks here test top and bottom instead of left and right.
         */
        @Override
        protected void drawDataSet(Canvas c, IBarDataSet ds, int index) {
            Transformer trans = mChart.getTransformer(ds.getAxisDependency());
            mBarBorderPaint.setColor(ds.getBarBorderColor());
            mBarBorderPaint.setStrokeWidth(Utils.convertDpToPixel(ds.getBarBorderWidth()));

            float phaseX = mAnimator.getPhaseX();
            float phaseY = mAnimator.getPhaseY();

            if (mChart.isDrawBarShadowEnabled()) {
                mShadowPaint.setColor(ds.getBarShadowColor());
                float barWidth = mChart.getBarData().getBarWidth();
                float barWidthHalf = barWidth / 2f;
                float x;
                for (int i = 0, count = (int) Math.min(Math.ceil(ds.getEntryCount() * phaseX), ds.getEntryCount());
                     i < count; i++) {
                    BarEntry e = ds.getEntryForIndex(i);
                    x = e.getX();
                    // The entry's x goes into top and bottom because this chart's transformer maps
                    // x values onto the vertical axis.
                    mBarShadowRectBuffer.top = x - barWidthHalf;
                    mBarShadowRectBuffer.bottom = x + barWidthHalf;
                    trans.rectValueToPixel(mBarShadowRectBuffer);
                    // A shadow whose bottom is above the content top is skipped. Once a shadow's
                    // top falls below the content bottom, the loop stops.
                    if (!mViewPortHandler.isInBoundsTop(mBarShadowRectBuffer.bottom)) continue;
                    if (!mViewPortHandler.isInBoundsBottom(mBarShadowRectBuffer.top)) break;
                    // The shadow spans the full content width behind each bar's row.
                    mBarShadowRectBuffer.left = mViewPortHandler.contentLeft();
                    mBarShadowRectBuffer.right = mViewPortHandler.contentRight();
                    c.drawRoundRect(mBarShadowRectBuffer, mRadius, mRadius, mShadowPaint);
                }
            }

            BarBuffer buffer = mBarBuffers[index];
            buffer.setPhases(phaseX, phaseY);
            buffer.setDataSet(index);
            buffer.setInverted(mChart.isInverted(ds.getAxisDependency()));
            buffer.setBarWidth(mChart.getBarData().getBarWidth());
            buffer.feed(ds);

            trans.pointValuesToPixel(buffer.buffer);

            final boolean singleColor = ds.getColors().size() == 1;
            if (singleColor) mRenderPaint.setColor(ds.getColor());

            for (int j = 0; j < buffer.size(); j += 4) {
                // Mirrors the vertical renderer on the y axis. A bar whose bottom edge is above
                // the content top ends the loop, and a bar whose top edge is below the content
                // bottom is skipped.
                if (!mViewPortHandler.isInBoundsTop(buffer.buffer[j + 3])) break;
                if (!mViewPortHandler.isInBoundsBottom(buffer.buffer[j + 1])) continue;
                if (!singleColor) mRenderPaint.setColor(ds.getColor(j / 4));

                RectF rect = new RectF(buffer.buffer[j], buffer.buffer[j + 1],
                        buffer.buffer[j + 2], buffer.buffer[j + 3]);
                c.drawRoundRect(rect, mRadius, mRadius, mRenderPaint);
            }
        }
    }
}
