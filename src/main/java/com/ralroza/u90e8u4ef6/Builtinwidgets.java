/*
 * Registers the built-in dashboard widgets. Three stat cards and a tools grid go straight into
 * WidgetRegistry as Widget objects. Nine charts go through Chartwidgets.register, each with a
 * lambda that builds its view from a Context. Each factory reads UsageTracker when it runs, not
 * when registerAll runs, so a chart always shows current counts. The dynamic charts share
 * aggregate, which sums per-day key counts over recent days, and topByPrefix, which ranks keys
 * under one prefix. Any chart with nothing to show falls back to emptyChart, and the stat cards
 * come from simpleStat.
 */
package com.ralroza.u90e8u4ef6;

import android.content.Context;
import android.view.View;

import com.ralroza.Icons;
import com.ralroza.Theme;
import com.ralroza.u5de5u5177.CommonToolsCard;
import com.ralroza.u7edfu8ba1.Chartwidgets;
import com.ralroza.u7edfu8ba1.UsageTracker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 内置 Widget 注册 — 提供开箱即用的 Widget
 */
public class Builtinwidgets {

    /**
     * Number of days, counting back from and including today, that aggregate covers for the two
     * ranking charts and the category pie.
     */
    private static final int STATS_DAYS = 30;
    /**
     * Upper bound on bars in the tool and page rankings. The chart titles say Top 8 as literal
     * text, so they must change along with this value.
     */
    private static final int TOP_LIMIT = 8;

    /**
     * Only registers descriptors and factories; no view is built and no statistics are read here.
     * The stat factories ignore the host argument.
     */
    public static void registerAll() {
        WidgetRegistry reg = WidgetRegistry.get();

        // ==================== 统计 Widget ====================

        // 今日文档（2×1）
        reg.register(Widget.of("stat.today_docs")
                .name("今日文档").desc("今天新增")
                .icon("description").category("stat")
                .spanX(2).spanY(1)
                .factory((ctx, h) -> simpleStat(ctx, "今日文档",
                        String.valueOf(UsageTracker.getTodayDocs(ctx)),
                        "description",
                        Theme.primaryContainer, Theme.onPrimaryContainer))
                .build());

        // 本周文档（2×1）
        reg.register(Widget.of("stat.week_docs")
                .name("本周文档").desc("本周累计")
                .icon("folder").category("stat")
                .spanX(2).spanY(1)
                .factory((ctx, h) -> simpleStat(ctx, "本周文档",
                        String.valueOf(UsageTracker.getWeekDocs(ctx)),
                        "folder",
                        Theme.tertiaryContainer, Theme.onTertiaryContainer))
                .build());

        // 今日工具使用（2×1）
        reg.register(Widget.of("stat.today_tools")
                .name("今日使用").desc("调用次数")
                .icon("bolt").category("stat")
                .spanX(2).spanY(1)
                .factory((ctx, h) -> simpleStat(ctx, "今日使用",
                        String.valueOf(UsageTracker.getTodayTools(ctx)),
                        "bolt",
                        Theme.secondaryContainer, Theme.onSecondaryContainer))
                .build());

        // ==================== 图表 Widget ====================

        // 固定数据图表
        registerFixedCharts();

        // 动态数据图表
        registerDynamicCharts();

        // ==================== 常用工具 ====================

        reg.register(Widget.of("tools.grid")
                .name("常用工具").desc("快捷工具网格")
                .icon("bolt").category("tool")
                .spanX(4).spanY(2)
                .factory((ctx, h) -> CommonToolsCard.build(ctx, h, CommonToolsCard.WIDGET_ID))
                .build());
    }

    // ==================== 固定数据图表 ====================

    private static void registerFixedCharts() {
        // 柱状图 — 7天文档
        Chartwidgets.register("chart.bar", "柱状图", "最近 7 天文档",
                "space_dashboard", 4, 2, ctx -> {
                    // Counts and labels come from two separate calls, so the bar chart relies on
                    // both arrays having the same length and day order. toFloat turns a null count
                    // array into an empty one.
                    int[] data = UsageTracker.getLast7DaysDocs(ctx);
                    return Chartwidgets.bar(ctx, "最近 7 天文档",
                            UsageTracker.getLast7DayLabels(), toFloat(data));
                });

        // 折线图 — 7天工具
        Chartwidgets.register("chart.line", "折线图", "最近 7 天工具使用",
                "space_dashboard", 4, 2, ctx -> {
                    int[] data = UsageTracker.getLast7DaysTools(ctx);
                    return Chartwidgets.line(ctx, "最近 7 天工具使用",
                            UsageTracker.getLast7DayLabels(), toFloat(data));
                });

        // 面积图 — 7天文档
        Chartwidgets.register("chart.area", "面积图", "最近 7 天文档趋势",
                "space_dashboard", 4, 2, ctx -> {
                    // Same document counts as the bar chart, drawn as an area chart with its own
                    // title.
                    int[] data = UsageTracker.getLast7DaysDocs(ctx);
                    return Chartwidgets.area(ctx, "最近 7 天文档趋势",
                            UsageTracker.getLast7DayLabels(), toFloat(data));
                });

        // 雷达图 — 7天文档
        Chartwidgets.register("chart.radar", "雷达图", "一周活动强度",
                "space_dashboard", 4, 2, ctx -> {
                    // The radar reuses the seven daily document counts, one axis per day label.
                    int[] data = UsageTracker.getLast7DaysDocs(ctx);
                    return Chartwidgets.radar(ctx, "一周活动强度",
                            UsageTracker.getLast7DayLabels(), toFloat(data));
                });
    }

    // ==================== 动态数据图表（聚合每日统计） ====================

    private static void registerDynamicCharts() {
        // 动态横向柱状图 — 工具使用排行
        Chartwidgets.register("chart.tools_top", "工具榜", "Top 8 工具使用",
                "bolt", 4, 2, ctx -> {
                    // Ranks tool.-prefixed keys summed over STATS_DAYS. Labels are the key text
                    // after the prefix, shortened by shortLabel, and values are the summed counts
                    // in descending order.
                    List<Entry> data = topByPrefix(ctx, "tool.", TOP_LIMIT);
                    // An empty ranking shows a placeholder card instead of a chart with no bars.
                    if (data.isEmpty()) return emptyChart(ctx, "工具榜", "暂无数据");
                    String[] labels = new String[data.size()];
                    float[] values = new float[data.size()];
                    for (int i = 0; i < data.size(); i++) {
                        labels[i] = data.get(i).label;
                        values[i] = data.get(i).count;
                    }
                    return Chartwidgets.horizontalBar(ctx, "Top 8 工具使用",
                            labels, values);
                });

        // 动态横向柱状图 — 页面访问排行
        Chartwidgets.register("chart.pages_top", "页面榜", "Top 8 页面访问",
                "browser", 4, 2, ctx -> {
                    // Same ranking as the tool chart, but over page.-prefixed keys.
                    List<Entry> data = topByPrefix(ctx, "page.", TOP_LIMIT);
                    if (data.isEmpty()) return emptyChart(ctx, "页面榜", "暂无数据");
                    String[] labels = new String[data.size()];
                    float[] values = new float[data.size()];
                    for (int i = 0; i < data.size(); i++) {
                        labels[i] = data.get(i).label;
                        values[i] = data.get(i).count;
                    }
                    return Chartwidgets.horizontalBar(ctx, "Top 8 页面访问",
                            labels, values);
                });

        // 动态饼图 — 各类活动占比
        Chartwidgets.register("chart.category_pie", "分类占比", "各类活动占比",
                "space_dashboard", 4, 2, ctx -> {
                    // Sums every key over STATS_DAYS, then splits the totals into groups by key
                    // prefix.
                    Map<String, Integer> stats = aggregate(ctx, STATS_DAYS);
                    if (stats.isEmpty()) return emptyChart(ctx, "分类占比", "暂无数据");
                    // 按前缀分组
                    int tools = sumPrefix(stats, "tool.");
                    int pages = sumPrefix(stats, "page.");
                    int docs = sumPrefix(stats, "doc.");
                    int actions = sumPrefix(stats, "action.");
                    int total = 0;
                    for (int v : stats.values()) total += v;
                    // Other is the total minus the four prefixed groups and minus the four bare
                    // keys tool, page, doc and action. Example: {tool=5, tool.x=3, tool.y=2,
                    // misc=4} gives total 14, tools 5, and other 14 - 5 - 5 = 4, which is just
                    // misc. Math.max only matters if some stored count is negative.
                    int other = Math.max(0, total - tools - pages - docs - actions
                            - getVal(stats, "tool") - getVal(stats, "page")
                            - getVal(stats, "doc") - getVal(stats, "action"));
                    List<String> labelList = new ArrayList<>();
                    List<Float> valueList = new ArrayList<>();
                    // Only groups with a positive sum get a slice, always in the order tools,
                    // pages, docs, actions, other.
                    if (tools > 0) { labelList.add("工具"); valueList.add((float) tools); }
                    if (pages > 0) { labelList.add("页面"); valueList.add((float) pages); }
                    if (docs > 0) { labelList.add("文档"); valueList.add((float) docs); }
                    if (actions > 0) { labelList.add("动作"); valueList.add((float) actions); }
                    if (other > 0) { labelList.add("其它"); valueList.add((float) other); }
                    // When every group sums to zero, for example when only bare keys were
                    // recorded, one placeholder slice of weight 1 keeps the label and value arrays
                    // from being empty.
                    if (labelList.isEmpty()) { labelList.add("暂无"); valueList.add(1f); }
                    String[] lab = labelList.toArray(new String[0]);
                    float[] val = new float[valueList.size()];
                    for (int i = 0; i < valueList.size(); i++) val[i] = valueList.get(i);
                    return Chartwidgets.pie(ctx, "各类活动占比", lab, val);
                });

        // 动态面积图 — 最近活动趋势（合并所有类别）
        Chartwidgets.register("chart.trend_all", "总趋势", "近 7 天全部活动",
                "space_dashboard", 4, 2, ctx -> {
                    // Index 6 holds today and index 0 holds six days ago. The loop starts at the
                    // current date and steps back one day per pass while filling from the end, so
                    // the array runs oldest first.
                    int[] data = new int[7];
                    Calendar cal = Calendar.getInstance();
                    // Dates are formatted as yyyy-MM-dd to match the keys passed to UsageTracker.
                    // A new formatter is made per call because SimpleDateFormat instances are not
                    // thread-safe to share.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                    for (int i = 0; i < 7; i++) {
                        String date = sdf.format(cal.getTime());
                        data[6 - i] = UsageTracker.getDateTotal(ctx, date);
                        cal.add(Calendar.DATE, -1);
                    }
                    return Chartwidgets.area(ctx, "近 7 天全部活动",
                            UsageTracker.getLast7DayLabels(), toFloat(data));
                });

        // 动态环形图 — 今日活动分布
        Chartwidgets.register("chart.today_ring", "今日分布", "今日各活动占比",
                "space_dashboard", 4, 2, ctx -> {
                    // Only today's counts are used. Removing the four bare keys below leaves only
                    // per-item keys for the ring.
                    Map<String, Integer> today = UsageTracker.getDateStats(
                            ctx, UsageTracker.todayStr());
                    // 过滤出有效条目并取 top N
                    today.remove("tool"); today.remove("page");
                    today.remove("doc"); today.remove("action");
                    if (today.isEmpty()) return emptyChart(ctx, "今日分布", "暂无数据");
                    List<Entry> entries = new ArrayList<>();
                    for (Map.Entry<String, Integer> e : today.entrySet()) {
                        entries.add(new Entry(e.getKey(), shortLabel(e.getKey()), e.getValue()));
                    }
                    Collections.sort(entries, new Comparator<Entry>() {
                        @Override public int compare(Entry a, Entry b) {
                            return Integer.compare(b.count, a.count);
                        }
                    });
                    // The list is sorted in descending order, so the first six entries are today's
                    // six largest. Copying the subList gives a list that no longer depends on the
                    // sorted one.
                    if (entries.size() > 6) entries = new ArrayList<>(
                            entries.subList(0, 6));
                    String[] labels = new String[entries.size()];
                    float[] values = new float[entries.size()];
                    for (int i = 0; i < entries.size(); i++) {
                        labels[i] = entries.get(i).label;
                        values[i] = entries.get(i).count;
                    }
                    // Labels come from shortLabel applied to the full key, so the prefix is
                    // dropped here as well.
                    return Chartwidgets.ring(ctx, "今日各活动占比", labels, values);
                });
    }

    // ==================== 聚合辅助 ====================

    /** 聚合最近 N 天的每日统计 */
    private static Map<String, Integer> aggregate(Context ctx, int days) {
        // LinkedHashMap keeps keys in first-seen order, starting with today's keys. Because
        // Collections.sort is stable, entries with equal counts keep this order in the rankings.
        Map<String, Integer> total = new LinkedHashMap<>();
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        // Pass 0 reads today and each later pass reads one day earlier, so days = 30 covers today
        // plus the 29 days before it.
        for (int i = 0; i < days; i++) {
            Map<String, Integer> daily = UsageTracker.getDateStats(
                    ctx, sdf.format(cal.getTime()));
            for (Map.Entry<String, Integer> e : daily.entrySet()) {
                Integer old = total.get(e.getKey());
                // Counts for the same key on different days add up. For example, tool.a with 2
                // today and 3 yesterday yields 5.
                total.put(e.getKey(), (old != null ? old : 0) + e.getValue());
            }
            cal.add(Calendar.DATE, -1);
        }
        return total;
    }

    /** 按前缀提取排名 Entry 列表 */
    private static List<Entry> topByPrefix(Context ctx, String prefix, int limit) {
        // The caller chooses the prefix and the limit, but the window is always STATS_DAYS.
        Map<String, Integer> all = aggregate(ctx, STATS_DAYS);
        List<Entry> list = new ArrayList<>();
        for (Map.Entry<String, Integer> e : all.entrySet()) {
            // For prefix tool., the bare key tool is skipped, and so is any key not starting with
            // tool.. With a null prefix, every key is kept and used whole for its label.
            String key = e.getKey();
            // 跳过与前缀同名的汇总键以及不带该前缀的键
            if (prefix != null && (key.equals(prefix.endsWith(".") ?
                    prefix.substring(0, prefix.length() - 1) : prefix)
                    || !key.startsWith(prefix))) {
                continue;
            }
            // The prefix is stripped before shortLabel runs: tool.measure.x becomes measure.x,
            // then x, then X.
            String displayKey = (prefix != null && key.startsWith(prefix))
                    ? key.substring(prefix.length()) : key;
            list.add(new Entry(key, shortLabel(displayKey), e.getValue()));
        }
        // Sorted by count in descending order. Ties keep the insertion order that aggregate
        // produced.
        Collections.sort(list, new Comparator<Entry>() {
            @Override public int compare(Entry a, Entry b) {
                return Integer.compare(b.count, a.count);
            }
        });
        // Returns a copy of the first limit entries; shorter lists are returned unchanged.
        if (list.size() > limit) return new ArrayList<>(list.subList(0, limit));
        return list;
    }

    /** 聚合指定前缀的总数 */
    private static int sumPrefix(Map<String, Integer> stats, String prefix) {
        // Matches the full prefix including its dot, so the bare key tool is not counted in the
        // tool. sum.
        int sum = 0;
        for (Map.Entry<String, Integer> e : stats.entrySet()) {
            if (e.getKey().startsWith(prefix)) sum += e.getValue();
        }
        return sum;
    }

    /** 安全取值 */
    private static int getVal(Map<String, Integer> map, String key) {
        // A missing key counts as 0, so callers can subtract it without a null check.
        Integer v = map.get(key);
        return v != null ? v : 0;
    }

    /** 截取短标签 */
    private static String shortLabel(String fullKey) {
        // Text up to the last dot is dropped only when something follows the dot. Example:
        // "a.b_c" becomes "b c", then "B c"; "tool.measure.指南针" becomes "指南针"; "tool." stays as "tool " and becomes "Tool ".
        if (fullKey == null) return "";
        int dot = fullKey.lastIndexOf('.');
        if (dot >= 0 && dot < fullKey.length() - 1) {
            fullKey = fullKey.substring(dot + 1);
        }
        fullKey = fullKey.replace('.', ' ').replace('_', ' ');
        // An empty string returns before charAt(0), which would otherwise throw.
        if (fullKey.isEmpty()) return fullKey;
        return Character.toUpperCase(fullKey.charAt(0)) + fullKey.substring(1);
    }

    /**
     * Widens each count to float for the chart API. A null input yields an empty array instead of
     * throwing.
     */
    private static float[] toFloat(int[] ints) {
        if (ints == null) return new float[0];
        float[] f = new float[ints.length];
        for (int i = 0; i < ints.length; i++) f[i] = ints[i];
        return f;
    }

    /**
     * Placeholder card with the same outer card styling as simpleStat: a bold 16sp title centered
     * above a 12sp message, inside 16dp padding on every side.
     */
    private static View emptyChart(Context ctx, String title, String msg) {
        float density = ctx.getResources().getDisplayMetrics().density;
        com.google.android.material.card.MaterialCardView card =
                new com.google.android.material.card.MaterialCardView(ctx);
        card.setCardBackgroundColor(Theme.surface);
        card.setRadius(Theme.getCornerLargePx(density));
        card.setCardElevation(0f);
        card.setStrokeWidth(0);
        android.widget.LinearLayout v = new android.widget.LinearLayout(ctx);
        v.setOrientation(android.widget.LinearLayout.VERTICAL);
        v.setGravity(android.view.Gravity.CENTER);
        v.setPadding(dp(ctx, 16), dp(ctx, 16), dp(ctx, 16), dp(ctx, 16));

        android.widget.TextView tv = new android.widget.TextView(ctx);
        tv.setText(title);
        tv.setTextSize(16);
        tv.setTextColor(Theme.onSurface);
        tv.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        tv.setGravity(android.view.Gravity.CENTER);
        v.addView(tv);

        android.widget.TextView sub = new android.widget.TextView(ctx);
        sub.setText(msg);
        sub.setTextSize(12);
        sub.setTextColor(Theme.onSurfaceVariant);
        sub.setGravity(android.view.Gravity.CENTER);
        sub.setPadding(0, dp(ctx, 8), 0, 0);
        v.addView(sub);

        card.addView(v);
        return card;
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel. For example, 12dp at density 2.625 is
     * 31.5, plus 0.5 gives 32.
     */
    private static int dp(Context ctx, float d) {
        float density = ctx.getResources().getDisplayMetrics().density;
        return (int) (d * density + 0.5f);
    }

    // ==================== 共享数据条目类 ====================

    public static class Entry {
        public String key;      // 原始键
        public String label;    // 显示标签
        public int count;       // 使用次数

        public Entry(String key, String label, int count) {
            this.key = key;
            this.label = label;
            this.count = count;
        }
    }

    // ==================== 统计卡片构建器 ====================

    private static View simpleStat(android.content.Context ctx, String label,
                                    String value, String icon, int bgColor,
                                    int iconColor) {
        // Builds the card as a row: a 40dp tinted icon tile with a 12dp right margin, then a
        // column with the bold value above the label. bgColor tints only the icon tile; the card
        // itself always uses Theme.surface.
        float density = ctx.getResources().getDisplayMetrics().density;
        com.google.android.material.card.MaterialCardView card =
                new com.google.android.material.card.MaterialCardView(ctx);
        card.setCardBackgroundColor(Theme.surface);
        card.setRadius(Theme.getCornerLargePx(density));
        card.setCardElevation(0f);
        card.setStrokeWidth(0);

        android.widget.LinearLayout row = new android.widget.LinearLayout(ctx);
        row.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
        row.setPadding(dp(ctx, 16), dp(ctx, 12), dp(ctx, 16), dp(ctx, 12));

        // 图标
        com.google.android.material.card.MaterialCardView iconCard =
                new com.google.android.material.card.MaterialCardView(ctx);
        iconCard.setCardBackgroundColor(bgColor);
        iconCard.setRadius(Theme.getCornerSmallPx(density));
        iconCard.setCardElevation(0f);
        iconCard.setStrokeWidth(0);
        android.widget.LinearLayout.LayoutParams iconLp =
                new android.widget.LinearLayout.LayoutParams(dp(ctx, 40), dp(ctx, 40));
        iconLp.rightMargin = dp(ctx, 12);
        iconCard.setLayoutParams(iconLp);

        android.widget.ImageView iv = new android.widget.ImageView(ctx);
        iv.setScaleType(android.widget.ImageView.ScaleType.CENTER_INSIDE);
        // iconColor tints the drawable, so the icon contrasts with the tile color in bgColor.
        iv.setImageDrawable(Icons.getDrawable(ctx, icon, iconColor));
        iv.setLayoutParams(new android.view.ViewGroup.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT));
        iconCard.addView(iv);
        row.addView(iconCard);

        // 文字
        android.widget.LinearLayout texts = new android.widget.LinearLayout(ctx);
        texts.setOrientation(android.widget.LinearLayout.VERTICAL);
        // Zero width with weight 1 lets the text column take all width left after the icon tile.
        texts.setLayoutParams(new android.widget.LinearLayout.LayoutParams(
                0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        android.widget.TextView tv = new android.widget.TextView(ctx);
        tv.setText(value);
        tv.setTextSize(22);
        tv.setTextColor(Theme.onSurface);
        tv.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        texts.addView(tv);

        android.widget.TextView tvLabel = new android.widget.TextView(ctx);
        tvLabel.setText(label);
        tvLabel.setTextSize(16);
        tvLabel.setTextColor(Theme.onSurfaceVariant);
        texts.addView(tvLabel);

        row.addView(texts);
        card.addView(row);
        return card;
    }
}
