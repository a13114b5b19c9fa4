package com.ralroza.u91d1u4ef7;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.card.MaterialCardView;
import com.ralroza.ContainerTransition;
import com.ralroza.Icons;
import com.ralroza.Theme;
import com.ralroza.u90e8u4ef6.Widget;
import com.ralroza.u90e8u4ef6.WidgetHost;
import com.ralroza.u90e8u4ef6.WidgetProvider;
import com.ralroza.u90e8u4ef6.WidgetRegistry;

import java.util.ArrayList;
import java.util.List;

/**
 * 今日金价首页卡片（同油价卡片，WidgetRegistry 中的应用内卡片）：品牌金价，较大尺寸再列银行金条与回收价。
 * 缓存为空或超过 24 小时时请求一次，成功后原地重建；点按打开 GoldPriceActivity。
 */
public final class GoldWidgetProvider {
    private static final String PREF_WIDGET = "gold_widget_prefs";
    private static final String ICON_GOLD = "currency_yuan";
    private static boolean sRegistered = false;
    private static volatile boolean isFetching = false;

    private GoldWidgetProvider() {}

    /** 注册本 Provider（仅注册一次） */
    public static void registerAsWidgetProvider() {
        if (sRegistered) return;
        sRegistered = true;
        WidgetRegistry.get().registerProvider(new WidgetProvider() {
            @Override public String categoryId() { return "gold"; }
            @Override public String categoryName() { return "今日金价"; }
            @Override public String categoryIcon() { return ICON_GOLD; }
            @Override public List<Widget> provideWidgets() {
                List<Widget> list = new ArrayList<>();
                list.add(Widget.of("gold.main")
                        .name("今日金价")
                        .desc("品牌金价、银行金条与回收价")
                        .icon(ICON_GOLD)
                        .category("gold")
                        .spanX(4).spanY(2)
                        .factory(GoldWidgetProvider::buildGoldWidget)
                        .build());
                return list;
            }
        });
    }

    private static View buildGoldWidget(Context ctx, WidgetHost host) {
        SharedPreferences sp = ctx.getSharedPreferences(PREF_WIDGET, Context.MODE_PRIVATE);
        GoldDataManager.GoldData data = GoldDataManager.getInstance().getCache(ctx);
        boolean shouldFetch = data == null || data.brandList.isEmpty()
                || System.currentTimeMillis() - sp.getLong("last_fetch_time", 0) > 24 * 60 * 60 * 1000;

        FrameLayout localRoot = new FrameLayout(ctx);
        localRoot.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        if (shouldFetch && !isFetching) {
            isFetching = true;
            GoldDataManager.getInstance().fetchData(ctx, new GoldDataManager.Callback() {
                @Override
                public void onSuccess(GoldDataManager.GoldData d) {
                    isFetching = false;
                    sp.edit().putLong("last_fetch_time", System.currentTimeMillis()).apply();
                    localRoot.post(() -> {
                        if (localRoot.getParent() != null) {
                            localRoot.removeAllViews();
                            localRoot.addView(buildGoldWidget(ctx, host));
                        }
                    });
                }

                @Override
                public void onFailure(String title, String message, int errorType) {
                    isFetching = false;
                }
            });
        }

        int spanX = host != null ? host.getSpanX("gold.main") : 2;
        int spanY = host != null ? host.getSpanY("gold.main") : 2;
        float density = ctx.getResources().getDisplayMetrics().density;

        MaterialCardView card = new MaterialCardView(ctx);
        card.setCardBackgroundColor(Theme.surfaceContainerHigh);
        card.setRadius(Theme.getCornerLargePx(density));
        card.setCardElevation(0f);
        card.setStrokeWidth(0);
        card.setClickable(true);
        card.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        card.setOnClickListener(v -> open(ctx, card));

        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(ctx, 16), dp(ctx, 12), dp(ctx, 16), dp(ctx, 12));
        LinearLayout head = new LinearLayout(ctx);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(Icons.createIconView(ctx, ICON_GOLD, Theme.primary, 18));
        TextView title = text(ctx, "今日金价", 13, Theme.primary, true);
        title.setPadding(dp(ctx, 6), 0, 0, 0);
        head.addView(title);
        col.addView(head);

        if (data == null || data.brandList.isEmpty()) {
            col.addView(text(ctx, "暂无数据", 20, Theme.onSurfaceVariant, true));
            col.addView(text(ctx, "请稍后...", 12, Theme.onSurfaceVariant, false));
        } else {
            GoldDataManager.BrandPrice first = data.brandList.get(0);
            LinearLayout big = new LinearLayout(ctx);
            big.setGravity(Gravity.BOTTOM);
            big.addView(text(ctx, first.goldPrice, spanY == 1 ? 22 : 30, Theme.onSurface, true));
            big.addView(text(ctx, " 元/克 · " + first.brand, 11, Theme.onSurfaceVariant, false));
            col.addView(big);
            if (spanY > 1) {
                int rows = spanY >= 3 ? 6 : (spanX >= 4 ? 3 : 2);
                List<String[]> items = new ArrayList<>();
                for (int i = 1; i < data.brandList.size(); i++) items.add(new String[]{data.brandList.get(i).brand, data.brandList.get(i).goldPrice});
                for (GoldDataManager.BankBarPrice b : data.bankBarList) items.add(new String[]{b.bank + "金条", b.price});
                for (GoldDataManager.RecyclePrice r : data.recycleList) items.add(new String[]{r.goldType, r.recyclePrice});
                for (int i = 0; i < Math.min(rows, items.size()); i++) {
                    LinearLayout r = new LinearLayout(ctx);
                    r.setPadding(0, dp(ctx, 3), 0, 0);
                    r.addView(text(ctx, items.get(i)[0], 12, Theme.onSurfaceVariant, false), new LinearLayout.LayoutParams(0, -2, 1f));
                    r.addView(text(ctx, items.get(i)[1], 12, Theme.onSurface, true));
                    col.addView(r);
                }
            }
        }
        card.addView(col);
        localRoot.addView(card);
        return localRoot;
    }

    private static void open(Context ctx, View view) {
        Intent i = new Intent(ctx, GoldPriceActivity.class);
        Activity activity = findActivity(ctx);
        if (activity != null) {
            ContainerTransition.open(activity, i, view, ContainerTransition.PAGE_NAME);
            return;
        }
        try {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ContainerTransition.openCtx(ctx, i);
        } catch (Exception ignored) {
        }
    }

    private static Activity findActivity(Context ctx) {
        Context c = ctx;
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) return (Activity) c;
            Context base = ((ContextWrapper) c).getBaseContext();
            if (base == c) break;
            c = base;
        }
        return null;
    }

    private static TextView text(Context ctx, String s, int sp, int color, boolean bold) {
        TextView tv = new TextView(ctx);
        tv.setText(s);
        tv.setTextSize(sp);
        tv.setTextColor(color);
        if (bold) tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setIncludeFontPadding(false);
        return tv;
    }

    private static int dp(Context ctx, float v) {
        return (int) (v * ctx.getResources().getDisplayMetrics().density + 0.5f);
    }
}
