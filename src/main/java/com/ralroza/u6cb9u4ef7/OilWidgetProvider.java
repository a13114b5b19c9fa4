/*
 * Builds a fuel-price widget for the launcher's widget registry, with every view made in code.
 * buildOilWidget is the factory. It may start a background fetch, then reads the cached data
 * through loadRealData, which turns each fuel grade into a PageData holding prices, a trend and
 * normalized chart points. It then picks a layout from the host's span. Layouts with more than one
 * page use a ViewPager2 whose adapter builds each page through buildSinglePage; the last fetch
 * time and the current page are kept in shared preferences. Tapping the card, the pager frame or
 * any page opens OilPriceActivity through ContainerTransition, and the static flags sRegistered
 * and isFetching are shared by every widget instance in the process.
 */
package com.ralroza.u6cb9u4ef7;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.ralroza.ContainerTransition;
import com.ralroza.Icons;
import com.ralroza.Theme;
import com.ralroza.u90e8u4ef6.Widget;
import com.ralroza.u90e8u4ef6.WidgetHost;
import com.ralroza.u90e8u4ef6.WidgetProvider;
import com.ralroza.u90e8u4ef6.WidgetRegistry;
import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * 今日油价小部件 Provider — 多页面变体 + MaterialCardView 容器 + 容器过渡动画。
 *
 * 变体体系（复用 WidgetRegistry）：
 * - 2x1 变体：当前油价 + 涨跌
 * - 2x2 变体：标题 + 涨跌 + 当前油价 + 折线图 + 全国均价/最高省份价格
 * - 4x2 变体：左侧当前油价 + 涨跌 + 折线图，右侧全国均价/最高/最低省份价格
 * - 4x3 变体：顶部当前油价 + 涨跌，中部折线图，底部三个统计卡片
 *
 * 实现方式：
 * 1. 实现 WidgetProvider 接口
 * 2. 通过 WidgetRegistry.get().registerProvider() 注册
 * 3. 仅使用 Java 代码构建视图（不引用任何 XML 布局文件）
 */
public final class OilWidgetProvider {

    /**
     * Preferences file holding "last_fetch_time" and "last_page". The selected province is read
     * from a different file, "oil_price_prefs".
     */
    private static final String PREF_WIDGET = "oil_widget_prefs";

    /**
     * Set before the provider is registered, so any later call to registerAsWidgetProvider returns
     * early for the rest of the process.
     */
    private static boolean sRegistered = false;

    /** 注册本 Provider（仅注册一次） */
    public static void registerAsWidgetProvider() {
        // Early return keeps the registry from receiving a second copy of the "oil" category.
        if (sRegistered) return;
        sRegistered = true;

        // The anonymous provider exposes exactly one widget under category "oil". Its factory is a
        // method reference, so each widget instance the host creates calls buildOilWidget with
        // that host.
        WidgetRegistry.get().registerProvider(new WidgetProvider() {
            @Override
            public String categoryId() { return "oil"; }

            @Override
            public String categoryName() { return "今日油价"; }

            @Override
            public String categoryIcon() { return ICON_GAS; }

            @Override
            public List<Widget> provideWidgets() {
                List<Widget> list = new ArrayList<>();
                // The 4x2 default span means buildOilWidget takes its 4x2 branch unless the host
                // reports another span for "oil.main".
                list.add(Widget.of("oil.main")
                        .name("今日油价")
                        .desc("全国各省实时油价")
                        .icon(ICON_GAS)
                        .category("oil")
                        .spanX(4).spanY(2)   // 默认 4x2 变体
                        .factory(OilWidgetProvider::buildOilWidget)
                        .build());
                return list;
            }
        });
    }

    /**
     * Icon name used both as the registry icon and by Icons.getDrawable in the 4x3 header, so
     * changing it affects both.
     */
    private static final String ICON_GAS = "local_gas_station";

    /** 共享元素容器名称 */
    private static final String SHARED_ELEMENT_NAME = "oil_page_container";

    /**
     * Private constructor; every member is static and used through registerAsWidgetProvider and
     * the widget factory.
     */
    private OilWidgetProvider ()
    {
        // 工具类不实例化
    }
    /**
     * 静态防抖锁：fetchData 正在执行时，不再发起新的请求。
     */
    private static volatile boolean isFetching = false;

    /**
     * Walks down the ContextWrapper chain until it finds an Activity. It returns null for
     * application or service contexts, which makes openOilActivity fall back to starting a new
     * task.
     */
    private static Activity findActivity(Context ctx) {
        Context c = ctx;
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) {
                return (Activity) c;
            }
            Context base = ((ContextWrapper) c).getBaseContext();
            // Stops when a wrapper returns itself as its base context; without this check the loop
            // would never end.
            if (base == c) {
                break;
            }
            c = base;
        }
        // Reached when the chain ends in a context that is not a wrapper, or at a wrapper that
        // points to itself.
        return c instanceof Activity
                ? (Activity) c
                : null;
    }

    // ==================== 数据与色彩算法 ====================

    /** 根据页面类别和主色调生成对应的颜色 */
    private static int getColorForCategory(int pageIndex)
    {
        // Gives each fuel-grade page its own hue derived from Theme.primary. The page index picks
        // the offset: 0 keeps the hue, 1 adds 25, 2 adds 50, 3 subtracts 25.
        float[] hsv = new float[3];
        Color.colorToHSV(Theme.primary, hsv);
        // 通过色相偏移区分各页面
        float hueShift = 0;
        if (pageIndex == 1) hueShift = 25;
        else if (pageIndex == 2) hueShift = 50;
        else if (pageIndex == 3) hueShift = -25;
        // Adding 360 before the modulo keeps a negative shift in range. Example: hue 10 on page 3
        // gives (10 - 25 + 360) % 360 = 345; hue 210 on page 2 gives 260.
        hsv[0] = (hsv[0] + hueShift + 360) % 360;

        // 限制饱和度与明度范围，保证浅/深主题下文字都清晰可读
        hsv[1] = Math.max(0.35f, Math.min(0.7f, hsv[1]));
        // Saturation is clamped to 0.35–0.7 and value to 0.7–0.9. For example, saturation 0.9
        // becomes 0.7 and value 0.5 becomes 0.7, so every page color stays in the same
        // mid-brightness band.
        hsv[2] = Math.max(0.7f, Math.min(0.9f, hsv[2]));
        return Color.HSVToColor(hsv);
    }

    /** 根据涨跌方向从主色派生颜色 */
    private static int getTrendColor(double change)
    {
        // Only the sign of change matters, not its size. createPage has already zeroed differences
        // under 0.01, so tiny changes fall through to the neutral color.
        if (change > 0)
        {
            float[] hsv = new float[3];
            Color.colorToHSV(Theme.primary, hsv);
            // 色相偏移 20°，并提高明度
            hsv[0] = (hsv[0] + 20) % 360;
            // Brightens by 15% with a cap at 1. Example: value 0.8 becomes 0.92, value 0.95
            // becomes 1.0; a hue of 350 plus 20 wraps to 10.
            hsv[2] = Math.min(1f, hsv[2] * 1.15f);
            return Color.HSVToColor(hsv);
        }
        else if (change < 0) {
            float[] hsv = new float[3];
            Color.colorToHSV(Theme.primary, hsv);
            // 色相偏移 200°，并限制饱和度与明度
            hsv[0] = (hsv[0] + 200) % 360;
            // For a price below average the hue is rotated 200 degrees and saturation and value
            // are clamped, so the down color sits roughly opposite the up color on the wheel.
            hsv[1] = Math.max(0.4f, Math.min(0.65f, hsv[1]));
            hsv[2] = Math.max(0.7f, Math.min(0.85f, hsv[2]));
            return Color.HSVToColor(hsv);
        }
        // A change of exactly zero gets the theme's muted text color, the same one the placeholder
        // page uses.
        return Theme.onSurfaceVariant;
    }

    /**
     * Holds one page's data. listItems holds label/value pairs in a fixed order (national average,
     * highest, lowest); build2x2 reads index 1 as the highest price. chartData holds sorted prices
     * normalized into 0.1–0.9.
     */
    private static class PageData {
        String title;
        int themeColor;
        int trendColor;
        double currentPrice;
        double avgPrice;
        double change;
        List<String[]> listItems = new ArrayList<>();
        float[] chartData;
    }

    /**
     * Turns the cached data into pages for the saved province, which defaults to "北京市". It returns
     * four pages in grade order when a province matches; otherwise it returns a single placeholder
     * page. The list is never empty, so callers may always read index 0.
     */
    private static List<PageData> loadRealData(Context ctx) {
        List<PageData> pages = new ArrayList<>();
        // The cache may be null before the first successful fetch; the check below then falls
        // through to the placeholder.
        OilDataManager.OilData data = OilDataManager.getInstance().getCache(ctx);
        String myProv = ctx.getSharedPreferences("oil_price_prefs", Context.MODE_PRIVATE)
            .getString("province", "北京市");

        if (data != null && !data.provinces.isEmpty())
        {
            // 先精确匹配省份名，再做包含匹配
            OilDataManager.ProvinceOil myOil = null;
            // An exact match is tried first so the looser containment pass cannot pick an earlier
            // province whose name only overlaps the saved one.
            for (OilDataManager.ProvinceOil p : data.provinces)
            {
                if (p.name.equals(myProv))
                {
                    myOil = p;
                    break;
                }
            }
            if (myOil == null)
            {
                for (OilDataManager.ProvinceOil p : data.provinces)
                {
                    // Containment is checked in both directions, so a saved name with an extra
                    // suffix and a shorter cached name (or the reverse) still match. The first
                    // province in list order wins.
                    if (p.name.contains(myProv) || myProv.contains(p.name))
                    {
                        myOil = p;
                        break;
                    }
                }
            }

            if (myOil != null)
            {
                // The page index passed here picks both the grade field in createPage and the hue
                // offset in getColorForCategory, so the title order and the index must stay
                // aligned.
                pages.add(createPage("92号汽油", data.provinces, myOil, 0));
                pages.add(createPage("95号汽油", data.provinces, myOil, 1));
                pages.add(createPage("98号汽油", data.provinces, myOil, 2));
                pages.add(createPage("0号柴油", data.provinces, myOil, 3));
            }
        }

        // 无数据时返回一个占位页
        if (pages.isEmpty())
        {
            // Placeholder with change 0 and a single list item. Its change tag is hidden, the 2x2
            // "最高" label shows "--", and its two equal chart points draw a flat line at
            // mid-height. With only one page, buildPagerContent skips the pager and the dots.
            PageData phPage = new PageData();
            phPage.title = "暂无数据";
            phPage.currentPrice = 0.0;
            phPage.avgPrice = 0.0;
            phPage.change = 0.0;
            phPage.themeColor = Theme.primary;
            phPage.trendColor = Theme.onSurfaceVariant;
            phPage.listItems.add(new String[]{"请稍后...", "--"});
            phPage.chartData = new float[]{0.5f, 0.5f};
            pages.add(phPage);
        }
        return pages;
    }

    /**
     * Computes one grade's figures in one pass over all provinces, picking the price field by
     * pageIndex. A province whose price is not positive is left out of the average, the highest,
     * the lowest and the chart.
     */
    private static PageData createPage(String title, List<OilDataManager.ProvinceOil> all, OilDataManager.ProvinceOil myOil, int pageIndex)
    {
        PageData p = new PageData();
        p.title = title;
        p.themeColor = getColorForCategory(pageIndex);

        double currentPrice = 0.0;
        double sum = 0.0;
        int count = 0;
        List<Double> pricesOnly = new ArrayList<>();

        for (OilDataManager.ProvinceOil po : all) {
            double price = 0.0;
            if (pageIndex == 0) price = po.n92;
            else if (pageIndex == 1) price = po.n95;
            else if (pageIndex == 2) price = po.n98;
            else if (pageIndex == 3) price = po.n0;

            // Zero prices are treated as "no data for this grade", so they never pull the average
            // down or become the lowest value.
            if (price > 0) {
                pricesOnly.add(price);
                sum += price;
                count++;
            }
        }

        // The province's own price may be 0 when it lacks this grade. In that case change becomes
        // the negative average and the tag shows a drop.
        if (pageIndex == 0) currentPrice = myOil.n92;
        else if (pageIndex == 1) currentPrice = myOil.n95;
        else if (pageIndex == 2) currentPrice = myOil.n98;
        else if (pageIndex == 3) currentPrice = myOil.n0;

        p.currentPrice = currentPrice;
        // With no usable prices the average is 0 rather than a division by zero.
        p.avgPrice = count > 0 ? sum / count : 0.0;
        // Example: own price 7.95 with provinces at 7.80, 7.90 and 8.10 gives an average of 7.9333
        // and a change of 0.0167, shown as "↑ 0.02".
        p.change = currentPrice - p.avgPrice;
        // 差值过小时视为 0
        if (Math.abs(p.change) < 0.01) p.change = 0.0;
        
        // Must run after the small-change zeroing so that a difference such as 0.004 gets the
        // neutral color instead of the up color.
        p.trendColor = getTrendColor(p.change);

        // 统计项：全国均价、最高省份、最低省份
        p.listItems.add(new String[]{"全国均价", String.format(Locale.getDefault(), "%.2f", p.avgPrice)});
        p.listItems.add(new String[]{"最高省份", String.format(Locale.getDefault(), "%.2f", pricesOnly.isEmpty() ? 0.0 : Collections.max(pricesOnly))});
        p.listItems.add(new String[]{"最低省份", String.format(Locale.getDefault(), "%.2f", pricesOnly.isEmpty() ? 0.0 : Collections.min(pricesOnly))});

        // 排序后归一化为图表数据
        Collections.sort(pricesOnly);
        // pricesOnly is sorted only after max and min are taken; either order would give the same
        // list items.
        p.chartData = normalizeData(pricesOnly);

        return p;
    }

    /**
     * Maps values linearly into 0.1–0.9. Example: 7.8, 7.9, 8.1 has min 7.8 and range 0.3, giving
     * 0.1, 0.367 and 0.9.
     */
    private static float[] normalizeData(List<Double> list) {
        if (list.isEmpty()) return new float[]{0.5f, 0.5f};
        // Fewer than two values cannot form a line, so the chart gets two equal midpoints instead.
        if (list.size() == 1) return new float[]{0.5f, 0.5f};
        float max = Float.MIN_VALUE;
        float min = Float.MAX_VALUE;
        for (double val : list) {
            max = Math.max(max, (float) val);
            min = Math.min(min, (float) val);
        }
        float range = max - min;
        // When all values are (nearly) equal the range becomes 1 to avoid dividing by about zero.
        // Each point then maps close to 0.1, giving a flat line near the bottom.
        if (range <= 0.001f) range = 1.0f;

        float[] normalized = new float[list.size()];
        for (int i = 0; i < list.size(); i++) {
            // 增加0.1到0.9的留白空间，防止线条上下触边
            normalized[i] = 0.1f + 0.8f * (float) ((list.get(i) - min) / range);
        }
        return normalized;
    }

    /**
     * Widget factory. It fetches when the cache is empty or more than 24 hours (86,400,000 ms)
     * have passed since the last recorded success; the stored time defaults to 0, so the first run
     * always qualifies. It always builds the view at once from whatever is cached.
     */
    private static View buildOilWidget(Context ctx, WidgetHost host) {
        SharedPreferences sp = ctx.getSharedPreferences(PREF_WIDGET, Context.MODE_PRIVATE);
        long lastFetch = sp.getLong("last_fetch_time", 0);
        OilDataManager.OilData cache = OilDataManager.getInstance().getCache(ctx);
        boolean shouldFetch = (cache == null || cache.provinces.isEmpty())
                || (System.currentTimeMillis() - lastFetch > 24 * 60 * 60 * 1000);

        // The returned outer frame stays fixed so a later successful fetch can swap its contents
        // in place without the host replacing the widget view.
        FrameLayout localRoot = new FrameLayout(ctx);
        localRoot.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // isFetching is shared by every widget instance. While one fetch is running, other
        // instances built in that time render from the cache without fetching. Both callbacks
        // clear the flag.
        if (shouldFetch && !isFetching) {
            isFetching = true;
            OilDataManager.getInstance().fetchData(ctx, new OilDataManager.Callback() {
                @Override
                public void onSuccess(OilDataManager.OilData data) {
                    isFetching = false;
                    // The time is stored only on success, so after a failure the next build tries
                    // again.
                    sp.edit().putLong("last_fetch_time", System.currentTimeMillis()).apply();

                    // post() runs the rebuild on the view's UI queue. It is skipped when the frame
                    // has been detached (no parent). The recursive buildOilWidget call now finds a
                    // fresh cache and a recent timestamp, so it does not fetch again; it nests a
                    // new frame and card inside this one.
                    localRoot.post(() -> {
                        if (localRoot.getParent() != null) {
                            localRoot.removeAllViews();
                            localRoot.addView(buildOilWidget(ctx, host));
                        }
                    });
                }

                @Override
                public void onFailure(String msg, String rawResponse, int code) {
                    isFetching = false;
                }
            });
        }

        // Without a host the widget falls back to the 2x2 layout.
        int spanX = host != null ? host.getSpanX("oil.main") : 2;
        int spanY = host != null ? host.getSpanY("oil.main") : 2;

        // Loaded after the fetch starts, so this build always shows the old cache. Fresh data
        // appears only through the rebuild posted on success.
        final List<PageData> pages = loadRealData(ctx);

        MaterialCardView card = new MaterialCardView(ctx);
        // Background is the first page's color at 6% of its alpha. For pager layouts
        // buildPagerContent overrides it with the restored page's color.
        card.setCardBackgroundColor(withAlpha(pages.get(0).themeColor, 0.06f));
        card.setRadius(Theme.getCornerLargePx(ctx.getResources().getDisplayMetrics().density));
        card.setCardElevation(0f);
        card.setStrokeWidth(0);
        card.setClickable(true);
        card.setFocusable(true);
        card.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        card.setClipToOutline(true);
        // The card itself is the view handed to the container transition, including when a click
        // comes from an inner page.
        card.setOnClickListener(v -> openOilActivity(ctx, card));

        View widgetView;
        // The third argument to buildPagerContent is a layout code, not a real span: 2 means 2x2,
        // 4 means 4x2, and anything else, here 5, means 4x3. Any span matching none of the first
        // three tests, such as 3x2 or 2x3, also gets the 4x3 layout.
        if (spanX == 2 && spanY == 1) {
            widgetView = build2x1(ctx, pages.get(0));
        } else if (spanX == 2 && spanY == 2) {
            widgetView = buildPagerContent(ctx, pages, 2, card);
        } else if (spanX >= 4 && spanY == 2) {
            // 4x2 变体支持滑动切换
            widgetView = buildPagerContent(ctx, pages, 4, card);
        } else {
            // 4x3 变体支持滑动切换
            widgetView = buildPagerContent(ctx, pages, 5, card);
        }
        card.addView(widgetView);

        localRoot.addView(card);
        return localRoot;
    }

    /**
     * Shows only the first page (92-grade gasoline or the placeholder), with no pager. The
     * weighted left column pushes the change tag to the right edge.
     */
    private static View build2x1(Context ctx, PageData p) {
        // 横向排版，垂直居中
        LinearLayout container = new LinearLayout(ctx);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setGravity(android.view.Gravity.CENTER_VERTICAL);
        container.setPadding(dpv(ctx, 16), 0, dpv(ctx, 16), 0);

        // 左侧：大号油价 + 底部单位
        LinearLayout leftCol = new LinearLayout(ctx);
        leftCol.setOrientation(LinearLayout.HORIZONTAL);
        leftCol.setGravity(android.view.Gravity.BOTTOM);
        leftCol.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        TextView tvBigPrice = new TextView(ctx);
        // Shows "--" when the price is not positive, which covers the placeholder; the larger
        // layouts print "0.00" in that case.
        tvBigPrice.setText(p.currentPrice > 0 ? String.format(Locale.getDefault(), "%.2f", p.currentPrice) : "--");
        tvBigPrice.setTextSize(24);
        tvBigPrice.setTextColor(p.themeColor);
        tvBigPrice.setTypeface(Typeface.DEFAULT_BOLD);
        tvBigPrice.setIncludeFontPadding(false);
        leftCol.addView(tvBigPrice);

        TextView tvUnit = new TextView(ctx);
        tvUnit.setText(" 元/升");
        tvUnit.setTextSize(11);
        tvUnit.setTextColor(Theme.onSurfaceVariant);
        tvUnit.setPadding(0, 0, 0, dpv(ctx, 2));
        leftCol.addView(tvUnit);
        container.addView(leftCol);

        // 右侧：药丸形涨跌标签
        if (p.change != 0)
        {
            // The tag is added only for a nonzero change. The arrow shows the sign and the number
            // is the magnitude to two decimals, on a rounded background in the trend color.
            TextView tvChange = new TextView(ctx);
            String changeStr = p.change > 0 ? 
                    "↑ " + String.format(Locale.getDefault(), "%.2f", Math.abs(p.change)) : 
                    "↓ " + String.format(Locale.getDefault(), "%.2f", Math.abs(p.change));
            tvChange.setText(changeStr);
            tvChange.setTextSize(11);
            tvChange.setTextColor(Color.WHITE);
            tvChange.setTypeface(Typeface.DEFAULT_BOLD);
            tvChange.setPadding(dpv(ctx, 8), dpv(ctx, 2), dpv(ctx, 8), dpv(ctx, 2));
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(dpv(ctx, 6));
            bg.setColor(p.trendColor);
            tvChange.setBackground(bg);
            
            container.addView(tvChange);
        }

        return container;
    }

    // ==================== ViewPager 支持 ====================

    private static View buildPagerContent(Context ctx, List<PageData> pages, int spanX, MaterialCardView card) {
        // Returns either a single static page or a swipeable pager with dot indicators. The card
        // is passed through so every page's click and the background tint refer to the outer card.
        FrameLayout layout = new FrameLayout(ctx);
        layout.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));

        // A single page (the placeholder) skips the pager, the dots and the saved page index.
        if (pages.size() == 1) {
            View v = buildSinglePage(ctx, pages.get(0), spanX, card);
            layout.addView(v, new FrameLayout.LayoutParams(-1, -1));
            return layout;
        }

        ViewPager2 viewPager = new ViewPager2(ctx);
        viewPager.setOrientation(ViewPager2.ORIENTATION_HORIZONTAL);
        viewPager.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        // A limit of 4 keeps the neighbouring pages built while the user swipes through the four
        // grades, instead of rebuilding them on each swipe.
        viewPager.setOffscreenPageLimit(4);
        
        OilPageAdapter adapter = new OilPageAdapter(pages, spanX, card);
        viewPager.setAdapter(adapter);

        // 恢复上次滑到的页码
        SharedPreferences sp = ctx.getSharedPreferences(PREF_WIDGET, Context.MODE_PRIVATE);
        // The saved index is shared by every instance of this widget, since all use the same key.
        // It falls back to 0 if the stored value is beyond the current page count.
        int lastPos = sp.getInt("last_page", 0);
        if (lastPos >= pages.size()) lastPos = 0;
        // false jumps straight to the page with no scroll animation.
        viewPager.setCurrentItem(lastPos, false);
        // 初始化卡片背景色
        card.setCardBackgroundColor(withAlpha(pages.get(lastPos).themeColor, 0.06f));

        // First callback: saves the selected page and retints the card to that page's color at 6%
        // alpha.
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                sp.edit().putInt("last_page", position).apply();
                // 切换卡片背景色调
                card.setCardBackgroundColor(withAlpha(pages.get(position).themeColor, 0.06f));
            }
        });
        layout.addView(viewPager);

        // 制作 Pager Indicator dots
        LinearLayout bottomBar = new LinearLayout(ctx);
        bottomBar.setOrientation(LinearLayout.HORIZONTAL);
        bottomBar.setGravity(android.view.Gravity.CENTER);
        FrameLayout.LayoutParams pillParams = new FrameLayout.LayoutParams(-2, -2, android.view.Gravity.BOTTOM | android.view.Gravity.CENTER_HORIZONTAL);
        pillParams.bottomMargin = dpv(ctx, 8);
        bottomBar.setLayoutParams(pillParams);

        // Draws the initial dots by hand for the same reason as the initial tint: the dot callback
        // below is registered after setCurrentItem.
        updateDots(bottomBar, ctx, pages.size(), lastPos, pages.get(lastPos).themeColor);

        // Second callback: redraws the dots, coloured to match the newly selected page.
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                updateDots(bottomBar, ctx, pages.size(), position, pages.get(position).themeColor);
            }
        });
        layout.addView(bottomBar);

        // 点击进入详情页
        layout.setClickable(true);
        // Also makes the pager frame open the activity, animating from the outer card just like
        // the pages do.
        layout.setOnClickListener(v -> openOilActivity(ctx, card));
        return layout;
    }

    /** 更新底部页签圆点 */
    private static void updateDots(LinearLayout bar, Context ctx, int count, int activePos, int activeColor)
    {
        // Rebuilds every dot on each call rather than updating existing ones. The active dot is
        // 6dp at full alpha and the others are 4dp at 30%, all in the active page's color.
        bar.removeAllViews();
        // With zero or one page the bar is simply left empty.
        if (count <= 1) return;
        for (int i = 0; i < count; i++) {
            View dot = new View(ctx);
            int dotSize = dpv(ctx, i == activePos ? 6 : 4);
            GradientDrawable gd = new GradientDrawable();
            gd.setShape(GradientDrawable.OVAL);
            gd.setColor(withAlpha(activeColor, i == activePos ? 1.0f : 0.3f));
            dot.setBackground(gd);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dotSize, dotSize);
            lp.setMargins(dpv(ctx, 2), 0, dpv(ctx, 2), 0);
            lp.gravity = android.view.Gravity.CENTER_VERTICAL;
            dot.setLayoutParams(lp);
            bar.addView(dot);
        }
    }

    /** 构建单个页面的内部结构 (供布局或 Pager adapter 调用) */
    private static View buildSinglePage(Context ctx, PageData p, int spanX, MaterialCardView card)
    {
        // The spanX code chooses the layout: 2 gives 2x2, 4 gives 4x2, and any other value gives
        // 4x3.
        View res;
        if (spanX == 2) res = build2x2(ctx, p);
        else if (spanX == 4) res = build4x2(ctx, p);
        else res = build4x3(ctx, p);

        // 将页面本身也设为可点击，这样点击卡片其他位置也会进入
        res.setClickable(true);
        // The click animates from the outer card, not from the page view, so the transition covers
        // the whole widget.
        res.setOnClickListener(v -> openOilActivity(ctx, card));
        return res;
    }

    /** 2x2 变体：标题 + 涨跌 + 当前油价 + 折线图 + 全国均价/最高价 */
    private static View build2x2(Context ctx, PageData p)
    {
        // A vertical stack: header, price, chart and a bottom row. The chart takes the height left
        // over by the other rows.
        LinearLayout mainCol = new LinearLayout(ctx);
        mainCol.setOrientation(LinearLayout.VERTICAL);
        mainCol.setPadding(dpv(ctx, 16), dpv(ctx, 12), dpv(ctx, 16), dpv(ctx, 12));

        LinearLayout header = new LinearLayout(ctx);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(android.view.Gravity.CENTER_VERTICAL);

        TextView tvTitle = new TextView(ctx);
        tvTitle.setText(p.title);
        tvTitle.setTextSize(13);
        tvTitle.setTextColor(p.themeColor);
        tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
        tvTitle.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        header.addView(tvTitle);

        TextView tvChange = new TextView(ctx);
        // Text is built for both signs; a change of 0 would read "↓ 0.00" but is hidden just
        // below.
        String changeStr = p.change > 0 ? 
                "↑ " + String.format(Locale.getDefault(), "%.2f", Math.abs(p.change)) : 
                "↓ " + String.format(Locale.getDefault(), "%.2f", Math.abs(p.change));
        tvChange.setText(changeStr);
        // 无涨跌时不显示标签（同 2x1）
        if (p.change == 0) tvChange.setVisibility(View.GONE);
        tvChange.setTextSize(10);
        tvChange.setTextColor(Color.WHITE);
        tvChange.setTypeface(Typeface.DEFAULT_BOLD);
        tvChange.setPadding(dpv(ctx, 6), dpv(ctx, 2), dpv(ctx, 6), dpv(ctx, 2));
        GradientDrawable bg1 = new GradientDrawable();
        bg1.setCornerRadius(dpv(ctx, 6));
        bg1.setColor(p.trendColor);
        tvChange.setBackground(bg1);
        header.addView(tvChange);
        mainCol.addView(header);

        LinearLayout bodyRow = new LinearLayout(ctx);
        bodyRow.setOrientation(LinearLayout.HORIZONTAL);
        bodyRow.setGravity(android.view.Gravity.BOTTOM);
        bodyRow.setPadding(0, dpv(ctx, 4), 0, 0);

        TextView tvBigPrice = new TextView(ctx);
        // Always formatted, so the placeholder page shows "0.00" here, unlike the 2x1 layout's
        // "--".
        tvBigPrice.setText(String.format(Locale.getDefault(), "%.2f", p.currentPrice));
        tvBigPrice.setTextSize(34);
        tvBigPrice.setTextColor(p.themeColor);
        tvBigPrice.setTypeface(Typeface.DEFAULT_BOLD);
        tvBigPrice.setIncludeFontPadding(false);
        bodyRow.addView(tvBigPrice);

        TextView tvUnit = new TextView(ctx);
        tvUnit.setText(" 元/升");
        tvUnit.setTextSize(12);
        tvUnit.setTextColor(Theme.onSurfaceVariant);
        tvUnit.setPadding(0, 0, 0, dpv(ctx, 4));
        bodyRow.addView(tvUnit);
        mainCol.addView(bodyRow);

        // 折线图
        OilLineChartView chart = new OilLineChartView(ctx);
        chart.setColor(p.themeColor);
        chart.setData(p.chartData);
        // Height 0 with weight 1 makes the chart fill the gap between the price row and the bottom
        // row.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, 0, 1f);
        lp.topMargin = dpv(ctx, 6);
        lp.bottomMargin = dpv(ctx, 4); // 底部与全国均价有适当间隙
        chart.setLayoutParams(lp);
        mainCol.addView(chart);

        LinearLayout bottomRow = new LinearLayout(ctx);
        bottomRow.setOrientation(LinearLayout.HORIZONTAL);
        TextView tvAvgSub = new TextView(ctx);
        tvAvgSub.setText("全国均 " + String.format(Locale.getDefault(), "%.2f", p.avgPrice));
        tvAvgSub.setTextSize(10);
        tvAvgSub.setTextColor(p.themeColor);
        tvAvgSub.setTypeface(Typeface.DEFAULT_BOLD);
        tvAvgSub.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        bottomRow.addView(tvAvgSub);
        TextView tvMinSub = new TextView(ctx);
        // Index 1 is the highest price set by createPage. The placeholder has only one item, so
        // "--" is shown.
        String nMax = p.listItems.size() > 1 ? p.listItems.get(1)[1] : "--";
        tvMinSub.setText("最高 " + nMax);
        tvMinSub.setTextSize(10);
        tvMinSub.setTextColor(p.themeColor);
        tvMinSub.setTypeface(Typeface.DEFAULT_BOLD);
        tvMinSub.setGravity(android.view.Gravity.END);
        bottomRow.addView(tvMinSub);
        mainCol.addView(bottomRow);

        return mainCol;
    }

    /** 4x2 变体：左侧油价与折线图，右侧统计项 */
    private static View build4x2(Context ctx, PageData p)
    {
        // Two columns: the price and chart on the left (weight 1.1) and up to three stat rows on
        // the right (weight 1), with a thin divider between them.
        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // 画面四周留更充足的 20dp 空间
        row.setPadding(dpv(ctx, 20), dpv(ctx, 16), dpv(ctx, 20), dpv(ctx, 16));

        LinearLayout left = new LinearLayout(ctx);
        left.setOrientation(LinearLayout.VERTICAL);
        // 避免被右侧挤压
        left.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.1f));

        LinearLayout topRow = new LinearLayout(ctx);
        topRow.setOrientation(LinearLayout.HORIZONTAL);
        topRow.setGravity(android.view.Gravity.CENTER_VERTICAL);

        TextView tvTitle = new TextView(ctx);
        tvTitle.setText(p.title);
        tvTitle.setTextSize(13);
        tvTitle.setTextColor(p.themeColor);
        tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
        tvTitle.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        topRow.addView(tvTitle);

        TextView tvChange = new TextView(ctx);
        String changeStr = p.change > 0 ? 
                "↑ " + String.format(Locale.getDefault(), "%.2f", Math.abs(p.change)) : 
                "↓ " + String.format(Locale.getDefault(), "%.2f", Math.abs(p.change));
        tvChange.setText(changeStr);
        // 无涨跌时不显示标签（同 2x1）
        if (p.change == 0) tvChange.setVisibility(View.GONE);
        tvChange.setTextSize(10);
        // Unlike the other layouts, the change here is coloured text with no pill background.
        tvChange.setTextColor(p.trendColor);
        tvChange.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams changeLp = new LinearLayout.LayoutParams(-2, -2);
        changeLp.rightMargin = dpv(ctx, 16);
        tvChange.setLayoutParams(changeLp);
        topRow.addView(tvChange);
        left.addView(topRow);

        LinearLayout bodyRow = new LinearLayout(ctx);
        bodyRow.setOrientation(LinearLayout.HORIZONTAL);
        bodyRow.setGravity(android.view.Gravity.BOTTOM);
        bodyRow.setPadding(0, dpv(ctx, 2), 0, 0);

        TextView tvBigPrice = new TextView(ctx);
        tvBigPrice.setText(String.format(Locale.getDefault(), "%.2f", p.currentPrice));
        tvBigPrice.setTextSize(32);
        tvBigPrice.setTextColor(p.themeColor);
        tvBigPrice.setTypeface(Typeface.DEFAULT_BOLD);
        tvBigPrice.setIncludeFontPadding(false);
        bodyRow.addView(tvBigPrice);

        TextView tvUnit = new TextView(ctx);
        tvUnit.setText(" 元/升");
        tvUnit.setTextSize(11);
        tvUnit.setTextColor(Theme.onSurfaceVariant);
        tvUnit.setPadding(0, 0, 0, dpv(ctx, 4));
        bodyRow.addView(tvUnit);
        left.addView(bodyRow);

        OilLineChartView chart = new OilLineChartView(ctx);
        chart.setColor(p.themeColor);
        chart.setData(p.chartData);
        LinearLayout.LayoutParams lpc = new LinearLayout.LayoutParams(-1, 0, 1f);
        // The right margin keeps the chart line away from the divider.
        lpc.rightMargin = dpv(ctx, 16);
        lpc.topMargin = dpv(ctx, 4);
        chart.setLayoutParams(lpc);
        left.addView(chart);

        row.addView(left);

        // 分隔竖线
        View divider = new View(ctx);
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(dpv(ctx, 1), -1);
        dlp.topMargin = dpv(ctx, 10);
        dlp.bottomMargin = dpv(ctx, 10);
        dlp.rightMargin = dpv(ctx, 16);
        divider.setLayoutParams(dlp);
        divider.setBackgroundColor(withAlpha(p.themeColor, 0.2f));
        row.addView(divider);

        LinearLayout rightCol = new LinearLayout(ctx);
        rightCol.setOrientation(LinearLayout.VERTICAL);
        rightCol.setLayoutParams(new LinearLayout.LayoutParams(0, -1, 1f));
        rightCol.setGravity(android.view.Gravity.CENTER_VERTICAL);
        // Caps the rows at three. createPage always supplies exactly three items; the placeholder
        // supplies one.
        int c = 0;
        for (String[] item : p.listItems)
        {
            if (c >= 3) break;
            addBrandRow(ctx, rightCol, item[0], item[1], p.themeColor);
            c++;
        }
        row.addView(rightCol);

        return row;
    }

    /** 4x3 变体：顶部油价与涨跌，中部折线图，底部统计卡片 */
    private static View build4x3(Context ctx, PageData p)
    {
        // A vertical stack: a header with icon, title, price and change pill; a fixed-height
        // chart; a divider; then a row of stat cards filling the remaining height.
        LinearLayout mainCol = new LinearLayout(ctx);
        mainCol.setOrientation(LinearLayout.VERTICAL);
        mainCol.setPadding(dpv(ctx, 20), dpv(ctx, 16), dpv(ctx, 20), dpv(ctx, 12));

        LinearLayout topRow = new LinearLayout(ctx);
        topRow.setOrientation(LinearLayout.HORIZONTAL);
        topRow.setGravity(android.view.Gravity.CENTER_VERTICAL);

        LinearLayout titleGroup = new LinearLayout(ctx);
        titleGroup.setOrientation(LinearLayout.VERTICAL);
        titleGroup.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        LinearLayout titleRow1 = new LinearLayout(ctx);
        titleRow1.setOrientation(LinearLayout.HORIZONTAL);
        titleRow1.setGravity(android.view.Gravity.CENTER_VERTICAL);
        ImageView icon = new ImageView(ctx);
        // The icon is tinted with the page color, matching the title beside it.
        icon.setImageDrawable(Icons.getDrawable(ctx, ICON_GAS, p.themeColor));
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(dpv(ctx, 14), dpv(ctx, 14));
        iconLp.rightMargin = dpv(ctx, 4);
        icon.setLayoutParams(iconLp);
        titleRow1.addView(icon);
        TextView tvMainTitle = new TextView(ctx);
        tvMainTitle.setText(p.title);
        tvMainTitle.setTextSize(13);
        tvMainTitle.setTextColor(p.themeColor);
        tvMainTitle.setTypeface(Typeface.DEFAULT_BOLD);
        titleRow1.addView(tvMainTitle);
        titleGroup.addView(titleRow1);

        LinearLayout priceRow2 = new LinearLayout(ctx);
        priceRow2.setOrientation(LinearLayout.HORIZONTAL);
        priceRow2.setGravity(android.view.Gravity.BOTTOM);
        priceRow2.setPadding(0, dpv(ctx, 4), 0, 0);
        TextView tvBigPrice = new TextView(ctx);
        tvBigPrice.setText(String.format(Locale.getDefault(), "%.2f", p.currentPrice));
        tvBigPrice.setTextSize(36);
        tvBigPrice.setTextColor(p.themeColor);
        tvBigPrice.setTypeface(Typeface.DEFAULT_BOLD);
        tvBigPrice.setIncludeFontPadding(false);
        priceRow2.addView(tvBigPrice);
        TextView tvUnit = new TextView(ctx);
        tvUnit.setText(" 元/升");
        tvUnit.setTextSize(12);
        tvUnit.setTextColor(Theme.onSurfaceVariant);
        tvUnit.setPadding(0, 0, 0, dpv(ctx, 4));
        priceRow2.addView(tvUnit);
        titleGroup.addView(priceRow2);
        topRow.addView(titleGroup);

        TextView tvChange = new TextView(ctx);
        String changeStr = p.change > 0 ? 
                "↑ " + String.format(Locale.getDefault(), "%.2f", Math.abs(p.change)) : 
                "↓ " + String.format(Locale.getDefault(), "%.2f", Math.abs(p.change));
        tvChange.setText(changeStr);
        // 无涨跌时不显示标签（同 2x1）
        if (p.change == 0) tvChange.setVisibility(View.GONE);
        tvChange.setTextSize(12);
        tvChange.setTextColor(Color.WHITE);
        tvChange.setTypeface(Typeface.DEFAULT_BOLD);
        tvChange.setPadding(dpv(ctx, 10), dpv(ctx, 4), dpv(ctx, 10), dpv(ctx, 4));
        GradientDrawable bg1 = new GradientDrawable();
        bg1.setCornerRadius(dpv(ctx, 8));
        bg1.setColor(p.trendColor);
        tvChange.setBackground(bg1);
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-2, -2);
        clp.gravity = android.view.Gravity.CENTER_VERTICAL;
        tvChange.setLayoutParams(clp);
        topRow.addView(tvChange);
        mainCol.addView(topRow);

        // 折线图
        OilLineChartView chart = new OilLineChartView(ctx);
        chart.setColor(p.themeColor);
        chart.setData(p.chartData);
        // Unlike the other layouts the chart has a fixed 28dp height, leaving the weighted card
        // grid below to take the remaining space.
        LinearLayout.LayoutParams lpc = new LinearLayout.LayoutParams(-1, dpv(ctx, 28));
        lpc.topMargin = dpv(ctx, 8);
        lpc.bottomMargin = dpv(ctx, 12);
        chart.setLayoutParams(lpc);
        mainCol.addView(chart);

        // 分隔线
        View divider = new View(ctx);
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(-1, dpv(ctx, 1));
        dlp.bottomMargin = dpv(ctx, 12);
        divider.setLayoutParams(dlp);
        divider.setBackgroundColor(withAlpha(p.themeColor, 0.2f));
        mainCol.addView(divider);

        // 统计卡片区域纵向填满剩余空间
        LinearLayout gridWrapper = new LinearLayout(ctx);
        gridWrapper.setOrientation(LinearLayout.VERTICAL);
        // The wrapper and its row both use height 0 with weight 1, so the stat cards stretch to
        // fill the rest of the column.
        gridWrapper.setLayoutParams(new LinearLayout.LayoutParams(-1, 0, 1f));
        
        LinearLayout eleRow = new LinearLayout(ctx);
        eleRow.setOrientation(LinearLayout.HORIZONTAL);
        eleRow.setLayoutParams(new LinearLayout.LayoutParams(-1, 0, 1f)); // 高度拉伸

        // Passing true for the third card (icHit == 2) drops its right margin. With the
        // placeholder's single item, that card keeps its margin.
        int icHit = 0;
        for (String[] a : p.listItems)
        {
            if (icHit >= 3) break;
            addGridItem(ctx, eleRow, a[0], a[1], p.themeColor, icHit == 2);
            icHit++;
        }
        gridWrapper.addView(eleRow);
        mainCol.addView(gridWrapper);

        return mainCol;
    }

    private static void addBrandRow(Context ctx, LinearLayout col, String k, String v, int color)
    {
        // One tinted, rounded row with the label on the left (ellipsized to one line) and the
        // value on the right; the 6dp bottom margin spaces the stacked rows.
        LinearLayout brandLayer = new LinearLayout(ctx);
        brandLayer.setOrientation(LinearLayout.HORIZONTAL);
        brandLayer.setGravity(android.view.Gravity.CENTER_VERTICAL);
        brandLayer.setPadding(dpv(ctx, 10), dpv(ctx, 6), dpv(ctx, 10), dpv(ctx, 6));
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dpv(ctx, 8));
        bg.setColor(withAlpha(color, 0.12f));
        brandLayer.setBackground(bg);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(-1, -2);
        blp.bottomMargin = dpv(ctx, 6);
        brandLayer.setLayoutParams(blp);

        TextView tvB1 = new TextView(ctx);
        tvB1.setText(k);
        tvB1.setTextSize(12);
        tvB1.setTextColor(color);
        tvB1.setTypeface(Typeface.DEFAULT_BOLD);
        tvB1.setMaxLines(1);
        tvB1.setEllipsize(TextUtils.TruncateAt.END);
        tvB1.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1f));
        brandLayer.addView(tvB1);
        TextView tvB2 = new TextView(ctx);
        tvB2.setText(v);
        tvB2.setTextSize(14);
        tvB2.setTextColor(Theme.onSurface);
        tvB2.setTypeface(Typeface.DEFAULT_BOLD);
        brandLayer.addView(tvB2);
        col.addView(brandLayer);
    }

    private static void addGridItem(Context ctx, LinearLayout row, String k, String v, int color, boolean isLast)
    {
        // Each stat is an equal-weight card that fills the row height. Every card except the last
        // has an 8dp right margin so the gaps stay even.
        MaterialCardView card = new MaterialCardView(ctx);
        card.setCardBackgroundColor(withAlpha(color, 0.12f));
        card.setRadius(dpv(ctx, 10));
        card.setCardElevation(0f);
        card.setStrokeWidth(0);
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(0, -1, 1f);
        if (!isLast) clp.rightMargin = dpv(ctx, 8);
        card.setLayoutParams(clp);

        LinearLayout inner = new LinearLayout(ctx);
        inner.setOrientation(LinearLayout.VERTICAL);
        inner.setGravity(android.view.Gravity.CENTER);
        inner.setPadding(dpv(ctx, 4), dpv(ctx, 8), dpv(ctx, 4), dpv(ctx, 8));

        TextView tvKey = new TextView(ctx);
        tvKey.setText(k);
        tvKey.setTextSize(11);
        tvKey.setTextColor(color);
        tvKey.setTypeface(Typeface.DEFAULT_BOLD);
        tvKey.setMaxLines(1);
        tvKey.setEllipsize(TextUtils.TruncateAt.END);
        inner.addView(tvKey);
        TextView tvVal = new TextView(ctx);
        tvVal.setText(v);
        tvVal.setTextSize(15);
        tvVal.setTextColor(Theme.onSurface);
        tvVal.setTypeface(Typeface.DEFAULT_BOLD);
        tvVal.setPadding(0, dpv(ctx, 2), 0, 0);
        inner.addView(tvVal);
        card.addView(inner);
        row.addView(card);
    }

    // ==================== 页面过渡 ====================

    /**
     * 打开油价页面：能找到 Activity 时使用容器过渡，否则以新任务启动。
     */
    private static void openOilActivity(Context ctx, View view) {
        // With an Activity, the activity opens through ContainerTransition, morphing from the
        // given view. Otherwise it starts in a new task, which Android requires when starting an
        // activity from a non-Activity context.
        Intent i = new Intent();
        i.setClass(ctx, OilPriceActivity.class);

        Activity activity = findActivity(ctx);
        if (activity != null) {
            ContainerTransition.open(activity, i, view, "ct_page_container");
            return;
        }
        try {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Any exception from the fallback start is swallowed, so a failed start leaves the
            // widget unchanged.
            ContainerTransition.openCtx(ctx, i);
        } catch (Exception ignored) {
        }
    }

    /**
     * Pager adapter over the shared pages list. It holds the layout code and the outer card so
     * each page's click animates from that card.
     */
    private static class OilPageAdapter extends RecyclerView.Adapter<OilPageVH> {
        private final List<PageData> pages;
        private final int spanX;
        private final MaterialCardView card;

        OilPageAdapter(List<PageData> pages, int spanX, MaterialCardView card) {
            this.pages = pages; this.spanX = spanX; this.card = card;
        }

        /**
         * Each holder is an empty full-size frame; the actual page content is built in
         * onBindViewHolder.
         */
        @Override public OilPageVH onCreateViewHolder(ViewGroup parent, int vt) {
            FrameLayout fl = new FrameLayout(parent.getContext());
            fl.setLayoutParams(new RecyclerView.LayoutParams(-1, -1));
            return new OilPageVH(fl);
        }

        @Override public void onBindViewHolder(OilPageVH holder, int position)
        {
            FrameLayout frame = (FrameLayout) holder.itemView;
            // Holders are recycled, so the previous page's views must be removed before the new
            // page is added; otherwise pages would stack.
            frame.removeAllViews();
            View pageView = buildSinglePage(frame.getContext(), pages.get(position), spanX, card);
            frame.addView(pageView, new FrameLayout.LayoutParams(-1, -1));
        }

        @Override public int getItemCount() { return pages.size(); }
    }

    private static class OilPageVH extends RecyclerView.ViewHolder {
        OilPageVH(View itemView) { super(itemView); }
    }

    // ==================== Canvas 自绘图形 ====================

    /** 折线趋势图表 View（渐变填充 + 抗锯齿线条） */
    static class OilLineChartView extends View
    {
        /**
         * Draws the given values (each 0 to 1, with 1 at the top) as a line spread evenly across
         * the width, plus a fill that fades from under the line to transparent at the bottom.
         */
        private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path linePath = new Path();
        private final Path fillPath = new Path();
        /**
         * Black until setColor is called; every caller in this class sets the page color right
         * after construction.
         */
        private int color = Color.BLACK;
        /**
         * Two equal midpoints, so a chart that never receives data still draws a flat mid-height
         * line.
         */
        private float[] dataPoints = { 0.5f, 0.5f };

        public OilLineChartView(Context ctx)
        {
            super(ctx);
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeWidth(dpv(ctx, 2));
            linePaint.setStrokeCap(Paint.Cap.ROUND);
            linePaint.setStrokeJoin(Paint.Join.ROUND);
            fillPaint.setStyle(Paint.Style.FILL);
        }

        /**
         * Updates the line paint at once, but the fill gradient is only rebuilt in onSizeChanged.
         * The color must therefore be set before the first layout for the fill to match.
         */
        public void setColor(int color)
        {
            this.color = color;
            linePaint.setColor(color);
            invalidate();
        }

        /**
         * Null or empty input is ignored and the previous points are kept; either way the view is
         * redrawn.
         */
        public void setData(float[] data)
        {
            if (data != null && data.length > 0)
                this.dataPoints = data;
            invalidate();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh)
        {
            super.onSizeChanged(w, h, oldw, oldh);
            // Vertical gradient from the color at 30% of its alpha at the top to fully transparent
            // at the bottom of the view's height.
            fillPaint.setShader(new LinearGradient(
                    0, 0, 0, h,
                    withAlpha(color, 0.3f),
                    withAlpha(color, 0.0f),
                    Shader.TileMode.CLAMP));
        }

        @Override
        protected void onDraw(Canvas canvas)
        {
            super.onDraw(canvas);
            int w = getWidth();
            int h = getHeight();
            // Needs a laid-out size and at least two points. normalizeData never returns fewer
            // than two.
            if (w <= 0 || h <= 0 || dataPoints == null || dataPoints.length < 2)
                return;

            // Spreads the points edge to edge. Example: width 300 with 4 points gives a 100px
            // step, so x is 0, 100, 200 and 300.
            float stepX = w / (float) (dataPoints.length - 1);
            float pad = dpv(getContext(), 4);
            // A 4dp margin above and below keeps the 2dp stroke from being clipped at the edges.
            float chartH = h - pad * 2;

            linePath.reset();
            fillPath.reset();

            for (int i = 0; i < dataPoints.length; i++)
            {
                float x = i * stepX;
                // Flipped because canvas y grows downward. Example: height 100 with an 8px pad
                // gives chartH 84, so value 0.9 lands at 8 + 84 - 75.6 = 16.4 and value 0.1 at
                // 83.6.
                float y = pad + chartH - dataPoints[i] * chartH;
                if (i == 0)
                {
                    linePath.moveTo(x, y);
                    // The fill starts at the bottom-left corner and rises to the first point, so
                    // the closed shape covers the area under the line.
                    fillPath.moveTo(x, h);
                    fillPath.lineTo(x, y);
                }
                else
                {
                    linePath.lineTo(x, y);
                    fillPath.lineTo(x, y);
                }
            }
            // The last point's x equals w, so this drops straight down to the bottom-right corner
            // before the fill shape is closed.
            fillPath.lineTo(w, h);
            fillPath.close();

            // The fill is drawn first so the line stays visible on top of it.
            canvas.drawPath(fillPath, fillPaint);
            canvas.drawPath(linePath, linePaint);

        }

    }

    // ==================== 工具方法 ====================

    private static int dpv(Context ctx, float dp) {
        // Converts dp to pixels, rounding to the nearest pixel. Example: 2dp at density 2.625 is
        // 5.25 + 0.5, truncated to 5.
        float d = ctx.getResources().getDisplayMetrics().density;
        return (int) (dp * d + 0.5f);
    }

    private static int withAlpha(int color, float alpha) {
        // Scales the color's existing alpha rather than replacing it. Example: an opaque color at
        // 0.06 gives round(255 × 0.06) = 15, while a color already at alpha 128 gives 8.
        int a = Math.round(Color.alpha(color) * alpha);
        return Color.argb(a, Color.red(color), Color.green(color), Color.blue(color));
    }
}
