/*
 * Builds a card that lays out the most used tools in a grid of equal cells. The grid size comes
 * from the widget host's span, mapped through pickGrid. buildInternal then asks getTopTools for
 * that many tools, ranked by the last 30 days of daily counts. It pads the list with empty cells
 * and adds one clickable cell per tool, and a tapped cell passes the tool's action, name and
 * statistics key to CategoryPage.openTool. collectUsage gives outside callers the same 30-day
 * totals as a map keyed by statistics key.
 */
package com.ralroza.u5de5u5177;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralroza.CategoryPage;
import com.ralroza.Icons;
import com.ralroza.Theme;
import com.ralroza.u7edfu8ba1.UsageTracker;
import com.ralroza.u90e8u4ef6.WidgetHost;
import com.google.android.material.card.MaterialCardView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Widget card showing the most used tools of the last 30 days.
 */
public final class CommonToolsCard {

    public static final String WIDGET_ID = "tools.grid";

    public static final String TITLE = "常用工具";

    private static final int MAX_SPAN = 4;
    /**
     * Counts back from today, with today included.
     */
    private static final int STATS_DAYS = 30;

    private CommonToolsCard() {}

    public static View build(Context ctx) {
        return buildInternal(ctx, 4, 2);
    }

    /**
     * Falls back to a 4 by 2 span when host or widgetId is null; otherwise the host's stored spans
     * decide the grid.
     */
    public static View build(Context ctx, WidgetHost host, String widgetId) {
        int spanX = 4;
        int spanY = 2;
        if (host != null && widgetId != null) {
            spanX = host.getSpanX(widgetId);
            spanY = host.getSpanY(widgetId);
        }
        int[] grid = pickGrid(widgetId, spanX, spanY);
        return buildInternal(ctx, grid[0], grid[1]);
    }

    /**
     * Maps a span to columns and rows, each at least 1. For this card's id, or a null id, a 4-wide
     * span of 3 or more rows becomes a full 4 by 4 grid, so 4x3 gives 16 cells. Any other span is
     * only clamped, so 0x2 gives 1x2.
     */
    private static int[] pickGrid(String widgetId, int sX, int sY) {
        if (widgetId != null && !WIDGET_ID.equals(widgetId)) {
            return new int[]{Math.max(1, sX), Math.max(1, sY)};
        }
        if (sX == 2 && sY == 2) return new int[]{2, 2};
        if (sX == 4 && sY == 2) return new int[]{4, 2};
        if (sX == 4 && sY >= 3) return new int[]{4, 4};
        return new int[]{Math.max(1, sX), Math.max(1, sY)};
    }

    /**
     * The cell count is cols times rows; for 4 by 2 that is 8, so up to 8 tools are shown and any
     * remaining slots stay blank.
     */
    private static View buildInternal(Context ctx, int cols, int rows) {
        float density = ctx.getResources().getDisplayMetrics().density;
        int capacity = cols * rows;

        MaterialCardView card = new MaterialCardView(ctx);
        card.setCardBackgroundColor(Theme.surface);
        card.setRadius(Theme.getCornerLargePx(density));
        card.setCardElevation(0);
        card.setStrokeWidth(0);

        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(ctx, 16), dp(ctx, 16), dp(ctx, 16), dp(ctx, 16));

        TextView title = new TextView(ctx);
        title.setText(TITLE);
        title.setTextSize(16);
        title.setTextColor(Theme.onSurface);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setPadding(0, 0, 0, dp(ctx, 10));
        root.addView(title);

        List<CategoryPage.ToolEntry> tools = getTopTools(ctx, capacity);
        // Pads with nulls so every grid slot has an entry; each null becomes an empty cell that
        // still takes its share of the row width.
        while (tools.size() < capacity) {
            tools.add(null);
        }

        LinearLayout grid = new LinearLayout(ctx);
        grid.setOrientation(LinearLayout.VERTICAL);
        // Zero height with weight 1 makes the grid fill the height left under the title, and each
        // row below takes an equal share of it.
        grid.setLayoutParams(new LinearLayout.LayoutParams(-1, 0, 1));

        for (int row = 0; row < rows; row++) {
            LinearLayout rowLayout = new LinearLayout(ctx);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            rowLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, 0, 1));
            rowLayout.setGravity(Gravity.CENTER_VERTICAL);

            for (int col = 0; col < cols; col++) {
                CategoryPage.ToolEntry tool = null;
                // Row-major index: in a 4-column grid, row 1 column 2 reads entry 6.
                int index = row * cols + col;
                if (index < tools.size()) tool = tools.get(index);
                View cell = tool == null ? buildEmptyCell(ctx) : buildCell(ctx, tool, rows);
                rowLayout.addView(cell);
            }
            grid.addView(rowLayout);
        }

        root.addView(grid);
        card.addView(root);
        return card;
    }

    /**
     * Ranks every tool from CategoryPage by its 30-day count, highest first, and keeps at most
     * maxCount. The sort is stable, so tools with equal counts, including all unused ones at 0,
     * keep their order from the flat list. An empty flat list gives an empty result.
     */
    private static List<CategoryPage.ToolEntry> getTopTools(Context ctx, int maxCount) {
        List<CategoryPage.ToolEntry> allTools = CategoryPage.getAllToolsFlat();
        if (allTools.isEmpty()) {
            return new ArrayList<>();
        }

        Map<String, Integer> countMap = new HashMap<>();
        for (CategoryPage.ToolEntry tool : allTools) {
            // Daily stats key each tool as "tool." + statKey, as collectUsage reads them.
            countMap.put(tool.statKey, getToolCount(ctx, "tool." + tool.statKey));
        }

        List<CategoryPage.ToolEntry> sorted = new ArrayList<>(allTools);
        Collections.sort(sorted, new Comparator<CategoryPage.ToolEntry>() {
            @Override
            public int compare(CategoryPage.ToolEntry a, CategoryPage.ToolEntry b) {
                int countA = countMap.getOrDefault(a.statKey, 0);
                int countB = countMap.getOrDefault(b.statKey, 0);
                return Integer.compare(countB, countA);
            }
        });

        if (sorted.size() > maxCount) {
            return new ArrayList<>(sorted.subList(0, maxCount));
        }
        return sorted;
    }

    /**
     * Returns statKey mapped to its 30-day total, or an empty map if ctx or tools is null. Each
     * day's stats are fetched once and reused for every tool. Null tools and null statKeys are
     * skipped.
     */
    public static Map<String, Integer> collectUsage(
            Context ctx, List<CategoryPage.ToolEntry> tools) {
        Map<String, Integer> usage = new HashMap<>();
        if (ctx == null || tools == null) return usage;

        List<Map<String, Integer>> cachedStats = new ArrayList<>();
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        for (int i = 0; i < STATS_DAYS; i++) {
            try {
                // A day whose lookup throws is left out, so the totals cover only the days that
                // loaded.
                cachedStats.add(UsageTracker.getDateStats(ctx, sdf.format(cal.getTime())));
            } catch (Throwable ignored) {
            }
            cal.add(Calendar.DATE, -1);
        }

        for (CategoryPage.ToolEntry tool : tools) {
            if (tool == null || tool.statKey == null) continue;
            String key = "tool." + tool.statKey;
            int total = 0;
            for (Map<String, Integer> stats : cachedStats) {
                Integer count = stats.get(key);
                // Zero or negative counts add nothing, so a bad entry cannot lower a total.
                if (count != null && count > 0) total += count;
            }
            usage.put(tool.statKey, total);
        }
        return usage;
    }

    /**
     * Sums UsageTracker.getCount over today and the 29 days before it; a day that throws adds 0,
     * and a null or empty key gives 0 without any lookup.
     */
    private static int getToolCount(Context ctx, String statKey) {
        if (statKey == null || statKey.isEmpty()) return 0;
        int total = 0;
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        for (int i = 0; i < STATS_DAYS; i++) {
            try {
                total += UsageTracker.getCount(ctx, sdf.format(cal.getTime()), statKey);
            } catch (Throwable ignored) {
            }
            cal.add(Calendar.DATE, -1);
        }
        return total;
    }

    private static View buildCell(Context ctx, CategoryPage.ToolEntry tool, int rows) {
        // Grids of 4 or more rows use the smaller 22dp icon and 11sp label, and all others use
        // 26dp and 12sp, so the 4 by 4 layout fits its shorter cells.
        boolean compact = rows >= 4;
        int iconSizeDp = compact ? 22 : 26;
        float nameSize = compact ? 11f : 12f;

        LinearLayout cell = new LinearLayout(ctx);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER);
        cell.setPadding(dp(ctx, 2), dp(ctx, 2), dp(ctx, 2), dp(ctx, 2));
        cell.setLayoutParams(new LinearLayout.LayoutParams(0, -1, 1));
        cell.setClickable(true);
        cell.setFocusable(true);

        ImageView icon = new ImageView(ctx);
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        icon.setImageDrawable(Icons.getDrawable(
                ctx, tool.icon != null ? tool.icon : "apps", Theme.primary));
        icon.setLayoutParams(new LinearLayout.LayoutParams(
                dp(ctx, iconSizeDp), dp(ctx, iconSizeDp)));
        cell.addView(icon);

        TextView name = new TextView(ctx);
        name.setText(tool.name);
        name.setTextSize(nameSize);
        name.setTextColor(Theme.onSurface);
        name.setGravity(Gravity.CENTER);
        name.setPadding(0, dp(ctx, 2), 0, 0);
        name.setMaxLines(1);
        name.setEllipsize(TextUtils.TruncateAt.END);
        cell.addView(name);

        cell.setOnClickListener(v -> onClick(ctx, tool));
        return cell;
    }

    private static View buildEmptyCell(Context ctx) {
        LinearLayout cell = new LinearLayout(ctx);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setLayoutParams(new LinearLayout.LayoutParams(0, -1, 1));
        return cell;
    }

    private static void onClick(Context ctx, CategoryPage.ToolEntry tool) {
        CategoryPage.openTool(ctx, tool.action, tool.name, tool.statKey);
    }

    private static int dp(Context ctx, float value) {
        // Rounds to the nearest pixel: 10dp at density 2.75 is 27.5, and adding 0.5 gives 28 after
        // the cast.
        return (int) (value * ctx.getResources().getDisplayMetrics().density + 0.5f);
    }
}
