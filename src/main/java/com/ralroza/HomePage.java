/*
 * Builds and runs a home screen of resizable cards on a four-column grid, and acts as the
 * WidgetHost those cards call back into. The constructor registers every card provider, loads the
 * ordered pinned card ids from SharedPreferences and forces each stored size into that card's
 * allowed set. It then builds a toolbar and a RecyclerView whose HomeAdapter asks the registry's
 * factory for each card's view. The pinned list, the span cache and the grid layout manager are
 * shared state: drag reordering, the long-press size/remove popup, the add-cards bottom sheet and
 * data-change broadcasts all read or edit them and then notify the adapter. Sizes go to
 * SharedPreferences and the span cache together, after which the grid's span-index cache must be
 * invalidated. destroy() unregisters the broadcast receiver and drops the view references.
 */
package com.ralroza;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.ralroza.excel.ExcelWidgetProvider;
import com.ralroza.pdf.PdfWidgetProvider;
import com.ralroza.u5206u8d1du4eea.DecibelWidgetProvider;
import com.ralroza.u5f85u529eu6e05u5355.TodoWidgetProvider;
import com.ralroza.u6307u5357u9488.CompassWidgetProvider;
import com.ralroza.u641cu7d22.SearchActivity;
import com.ralroza.u6cb9u4ef7.OilWidgetProvider;
import com.ralroza.u82b1u6f3eu65e5u8bb0.PeriodWidgetProvider;
import com.ralroza.u90e8u4ef6.Builtinwidgets;
import com.ralroza.u90e8u4ef6.Widget;
import com.ralroza.u90e8u4ef6.WidgetHost;
import com.ralroza.u90e8u4ef6.WidgetRegistry;
import com.ralroza.u91d1u4ef7.GoldWidgetProvider;
import com.ralroza.word.WordWidgetProvider;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 首页容器：MaterialToolbar + RecyclerView 网格根布局
 *
 *  - 根 = LinearLayout 垂直，首项 = MaterialToolbar（固定在顶部）
 *  - 下方 RecyclerView 占满剩余空间，内部自滚动
 *  - Toolbar 位于 RecyclerView 的兄弟位置，不会重叠
 */
public class HomePage implements WidgetHost {

    // ===== 尺寸（单位 dp）=====

    private static final int PAGE_H_PAD_DP          = 16;


    // Section 标题
    private static final int FONT_TOP_TITLE         = 28;
    /**
     * Text size in sp, used for the remove label in the long-press menu and for the empty-state
     * text in the add sheet.
     */
    private static final int FONT_SECTION           = 14;
    /**
     * Heading size of the add-cards sheet title.
     */
    private static final int FONT_CARD_TITLE        = 22;

    // 网格
    private static final int GRID_COLS              = 4;
    /**
     * Gap between cards in dp. Each grid cell gets half of it as a margin on every side (8dp), so
     * neighbours end up 16dp apart, and multi-row cards add it once per extra row.
     */
    private static final int GAP_DP                 = 16;
    /**
     * Height in dp of one row unit. A card's height is CELL_H_DP × spanY plus GAP_DP × (spanY −
     * 1), so spanY 2 gives 88×2 + 16 = 192dp.
     */
    private static final int CELL_H_DP              = 88;     // 单位视觉行高

    // 列表
    private static final String PREFS = "home_widgets";
    /**
     * Preference key holding the pinned ids as one comma-joined string in on-screen order;
     * savePinned writes it and loadPinned reads it.
     */
    private static final String KEY_PINNED = "pinned";
    /**
     * Stored width in grid columns, keyed as this prefix plus the card id.
     */
    private static final String KEY_SPAN_X_PREFIX = "spanx_";  // + widgetId
    /**
     * Stored height in row units. Both setWidgetSpan and normalizeAllSpans write it in the same
     * edit as the width key.
     */
    private static final String KEY_SPAN_Y_PREFIX = "spany_";  // + widgetId
    /** 默认已上架的卡片：仅用于 SP 中没有任何保存值时 */
    private static final String DEFAULT_PINNED = "stat.today_docs,stat.week_docs,stat.today_tools,chart.bar,chart.line,chart.category_pie,chart.today_ring,chart.radar,tools.grid,pdf.list,word.list,excel.list";

    /** 默认四种尺寸，按"半宽单行/半宽双行/全宽双行/全宽三行"顺序排列 */
    private static final int[][] DEFAULT_SIZES = {{2,1},{2,2},{4,2},{4,3}};

    /**
     * Side of the square search and add buttons in the toolbar. Their corner radius is half of it,
     * which makes them circles.
     */
    private static final int TOP_BTN_SIZE_DP = 40;
    /** Toolbar 上下内边距 */
    private static final int TOP_BAR_VERTICAL_PAD_DP = 8;

    // 长按拖拽反馈
    private static final int ANIM_SELECT_MS = 140;
    /**
     * Fade-back duration when a dragged card is released in clearView. The select duration above
     * also serves as the delay before the long-press menu appears.
     */
    private static final int ANIM_CLEAR_MS = 180;
    /** dp 单位：认为"用户真的在拖拽"的最小位移阈值（超过则取消长按弹层） */
    private static final int DRAG_THRESHOLD_DP = 4;
    /** 长按弹出菜单：图标宽度/高度（dp） */
    private static final int MENU_CELL_DP = 64;
    /** 长按弹出菜单：内边距（dp） */
    private static final int MENU_PADDING_DP = 6;
    /** 长按弹出菜单：移除按钮行高（dp） */
    private static final int MENU_REMOVE_H_DP = 44;
    /** 长按弹出菜单：圆角（dp） */
    private static final int MENU_RADIUS_DP = 16;
    /** 长按弹出菜单：与 widget 容器之间的间距（dp） */
    private static final int MENU_ANCHOR_GAP_DP = 20;
    /** 弹出/收起动画时长 */
    private static final int ANIM_EXPAND_MS = 240;
    /**
     * Menu entry animation length. The fade-out in dismissWidgetMenu uses three fifths of it: 200
     * × 3 / 5 = 120ms.
     */
    private static final int ANIM_MENU_IN_MS = 200;

    /**
     * 各 widget 允许的"半宽/全宽"尺寸白名单。
     * key = widget.id；value = 一组 {spanX, spanY}。
     *  - {2,1} 半宽单行  - {2,2} 半宽双行
     *  - {4,2} 全宽双行  - {4,3} 全宽三行
     * 默认情况下使用 DEFAULT_SIZES（四种尺寸全部可选）。
     * 列表中没有的尺寸在调整时不可选。
     */
    private static final Map<String, int[][]> WIDGET_SIZE_RESTRICTIONS = new HashMap<>();
    static {
        // 首页工具合集：不允许半宽单行（2×1）
        WIDGET_SIZE_RESTRICTIONS.put("tools.grid", new int[][]{{2,2},{4,2},{4,3}});
         // 指南针仅允许半宽双行（2×2）和全宽（4×2、4×3）
        WIDGET_SIZE_RESTRICTIONS.put("compass.main", new int[][]{{2,2},{4,2},{4,3}});
        // 分贝仪支持半宽双行/全宽双行/全宽三行
        WIDGET_SIZE_RESTRICTIONS.put("decibel.main", new int[][]{{2,2},{4,2},{4,3}});
    }

    // 数据刷新广播 action
    public static final String ACTION_PDF_CHANGED = "com.ralroza.PDF_LIST_CHANGED";
    public static final String ACTION_WORD_CHANGED = "com.ralroza.WORD_LIST_CHANGED";
    public static final String ACTION_EXCEL_CHANGED = "com.ralroza.EXCEL_LIST_CHANGED";
    /**
     * A statistics broadcast refreshes both stat.* and chart.* cards, as handled in
     * refreshWidgetsByCategory.
     */
    public static final String ACTION_STATS_CHANGED = "com.ralroza.STATS_CHANGED";
    public static final String ACTION_CHART_CHANGED = "com.ralroza.CHART_CHANGED";

    // ===== 状态 =====

    private final Context ctx;
    /**
     * Main-looper handler. It moves category refreshes onto the UI thread and coalesces
     * refreshWidgets calls; destroy() clears every pending callback on it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Display density captured once at construction; dp() multiplies by it.
     */
    private final float density;

    /**
     * Root view returned by getView. Each buildUI run replaces it with a new instance, and
     * destroy() sets it to null.
     */
    private LinearLayout root;
    private RecyclerView recycler;
    private HomeAdapter adapter;
    private GridLayoutManager gridLayout;
    /**
     * Ordered ids of the cards on the home grid. Adapter position i renders pinnedIds.get(i), so
     * every edit here must be paired with the matching adapter notify call.
     */
    private final List<String> pinnedIds = new ArrayList<>();

    /** span 缓存：避免重复读 SharedPreferences */
    private final Map<String, int[]> spanCache = new HashMap<>();

    /** 页面基础底部 padding（24dp） */
    private int baseBottomPad = 0;
    /** 主屏给入的底部内边距 */
    private int bottomInset = 0;

    /** 当前拖拽中是否已经发生位移（用于延迟弹层前再次校验是否仍然"在原位不动"） */
    private boolean dragMoved = false;

    /** 当前 widget 尺寸弹层引用（可能为 null） */
    private PopupWindow widgetMenu;

    /** 标记长按中是否已经触发过"延迟弹层"，避免同一次拖拽多次弹出 */
    private boolean menuShownForThisDrag = false;

    /** 监听数据变化广播（PDF/Word/Excel/统计/图表）刷新对应卡片 */
    private final BroadcastReceiver dataChangedReceiver = new BroadcastReceiver() {
        // No handler is given at registration, so onReceive runs on the main thread. Actions
        // outside the five constants map to null and are ignored.
        @Override public void onReceive(Context c, Intent i) {
            if (i == null || i.getAction() == null) return;
            String cat = actionToCategory(i.getAction());
            if (cat != null) refreshWidgetsByCategory(cat);
        }
    };

    /** 防抖标记：多事件合并为一次刷新 */
    private boolean refreshScheduled = false;

    /**
     * Order matters here. Providers must be registered before loadPinned, because loadPinned drops
     * any id the registry does not contain, and normalizeAllSpans and buildUI both look widgets up
     * in the registry.
     */
    public HomePage(Context ctx) {
        this.ctx = ctx;
        this.density = ctx.getResources().getDisplayMetrics().density;
        // 注册所有内置 widget
        Builtinwidgets.registerAll();
        // 把 PDF/Word/Excel/指南针/分贝仪/待办清单/花漾日记/金价行情/油价行情 注册为 widget
        PdfWidgetProvider.registerAsWidgetProvider();
        WordWidgetProvider.registerAsWidgetProvider();
        ExcelWidgetProvider.registerAsWidgetProvider();
        CompassWidgetProvider.registerAsWidgetProvider();
        DecibelWidgetProvider.registerAsWidgetProvider();
        TodoWidgetProvider.registerAsWidgetProvider();
        PeriodWidgetProvider.registerAsWidgetProvider();
        GoldWidgetProvider.registerAsWidgetProvider();
        OilWidgetProvider.registerAsWidgetProvider();
        loadPinned();
        // 把白名单外的卡片尺寸统一改成第一个允许尺寸（如首页工具 → 半宽双行）
        normalizeAllSpans();
        buildUI();
        // 注册广播：监听数据变化，刷新对应类别卡片
        registerDataReceivers();
    }

    /**
     * Returns the root from the latest buildUI. After refreshTheme the caller has to fetch it
     * again and attach it, because a new root replaces the old one.
     */
    public View getView() { return root; }

    /**
     * Rebuilds the whole view tree with the current Theme colors, creating a new root,
     * RecyclerView, adapter and layout manager. The pinned ids and the span cache are kept.
     */
    public void refreshTheme() { buildUI(); }

    /**
     * Unregistering first stops broadcasts from reaching the adapter. The exception is swallowed,
     * so a second call, when the receiver is no longer registered, does not throw.
     */
    public void destroy() {
        try { ctx.unregisterReceiver(dataChangedReceiver); } catch (Exception e) {}
        // 拖拽/菜单：清理引用与挂起的延迟任务
        dismissWidgetMenu(false);
        // Removing callbacks with a null token drops every pending post on the handler, including
        // a coalesced refresh and queued category refreshes.
        try { mainHandler.removeCallbacksAndMessages(null); } catch (Throwable ignored) {}
        // 释放 span 缓存
        spanCache.clear();
        // 释放 RecyclerView（adapter 持有所有卡片视图引用）
        try { if (recycler != null) recycler.setAdapter(null); } catch (Throwable ignored) {}
        // With these set to null, later refreshes and broadcasts that still reach this object
        // return early at their adapter null checks.
        recycler = null;
        adapter = null;
        gridLayout = null;
        root = null;
    }

    /**
     * Stores the inset so a later buildUI includes it, and applies baseBottomPad + inset now only
     * when it differs, which avoids a needless layout pass. For example, base 24dp at density 3 is
     * 72px, and an inset of 126px gives 198px of bottom padding.
     */
    public void setBottomInset(int inset) {
        bottomInset = inset;
        if (recycler != null) {
            int targetPad = baseBottomPad + inset;
            if (recycler.getPaddingBottom() != targetPad) {
                recycler.setPadding(
                        recycler.getPaddingLeft(),
                        recycler.getPaddingTop(),
                        recycler.getPaddingRight(),
                        targetPad);
            }
        }
    }

    // ===== 工具方法 =====

    private int dp(float v) {
        // Converts dp to pixels, rounding half up: 5dp at density 1.5 is 7.5, plus 0.5 gives 8.
        return (int) (v * density + 0.5f);
    }

    /** 通用 dp→px（不需实例化 HomePage） */
    private static int dpv(Context c, float v) {
        // Same rounding as dp(), but reads the density from the given context on each call.
        return (int) (v * c.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Asks the package manager for this application's label. Any exception or an empty label falls
     * back to the fixed name below.
     */
    private String getAppLabel() {
        try {
            android.content.pm.ApplicationInfo info = ctx.getApplicationInfo();
            CharSequence label = ctx.getPackageManager().getApplicationLabel(info);
            if (label != null && label.length() > 0) return label.toString();
        } catch (Exception ignore) {}
        return "CH工具箱";
    }

    // ===== 尺寸白名单 / 标签 =====

    /** 取某 widget 的可用尺寸白名单；无特例则 fallback 到默认四种 */
    private static int[][] getAllowedSizesFor(String widgetId) {
        // A widget without an entry in the restriction map may use all four default sizes.
        int[][] r = WIDGET_SIZE_RESTRICTIONS.get(widgetId);
        return r != null ? r : DEFAULT_SIZES;
    }

    /** 校验某 widget 当前/选择的尺寸是否在白名单内 */
    private static boolean isSizeAllowed(String widgetId, int sx, int sy) {
        // Needs an exact match on both axes. For example, tools.grid at 2×1 returns false, because
        // its list starts at 2×2.
        for (int[] wh : getAllowedSizesFor(widgetId)) {
            if (wh[0] == sx && wh[1] == sy) return true;
        }
        return false;
    }

    /**
     * 启动时统一规范化：
     * 把 SP 中保存的尺寸若不在白名单里 → 改为该 widget 白名单的第一项（如首页工具 → 2×2）。
     * 仅修改"违反限制"的卡片，不动其他卡片。
     */
    private void normalizeAllSpans() {
        // Reads each pinned card's stored size, falling back to the widget's declared span, and
        // rewrites only out-of-list sizes to the first allowed entry; a stored 2×1 for
        // compass.main becomes 2×2. Ids missing from the registry are skipped. This runs before
        // buildUI, while spanCache is still empty, so the grid reads the corrected values.
        SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        boolean changed = false;
        for (String id : pinnedIds) {
            Widget w = WidgetRegistry.get().get(id);
            if (w == null) continue;
            int sx = sp.getInt(KEY_SPAN_X_PREFIX + id, w.spanX);
            int sy = sp.getInt(KEY_SPAN_Y_PREFIX + id, w.spanY);
            if (!isSizeAllowed(id, sx, sy)) {
                int[][] allowed = getAllowedSizesFor(id);
                ed.putInt(KEY_SPAN_X_PREFIX + id, allowed[0][0]);
                ed.putInt(KEY_SPAN_Y_PREFIX + id, allowed[0][1]);
                changed = true;
            }
        }
        // All edits go out in one apply, which is skipped when nothing changed. apply updates the
        // in-memory preferences at once, so reads made right after see the new values.
        if (changed) ed.apply();
    }

    /**
     * Builds a dialog label: width × height, then a two-space gap and a size name for the four
     * known sizes. Any other pair, such as 3×1, yields just "3 × 1".
     */
    private static String labelOf(int sx, int sy) {
        String name;
        if (sx == 2 && sy == 1) name = "半宽单行";
        else if (sx == 2 && sy == 2) name = "半宽双行";
        else if (sx == 4 && sy == 2) name = "全宽双行";
        else if (sx == 4 && sy == 3) name = "全宽三行";
        else name = "";
        return sx + " × " + sy + (name.isEmpty() ? "" : "  " + name);
    }

    /** 把广播 action 转为 WidgetRegistry 的 category 字符串 */
    private static String actionToCategory(String action) {
        // Maps each data-change action to the category stem used by refreshWidgetsByCategory.
        // Unknown actions yield null, so the receiver does nothing.
        switch (action) {
            case ACTION_PDF_CHANGED:   return "pdf";
            case ACTION_WORD_CHANGED:  return "word";
            case ACTION_EXCEL_CHANGED: return "excel";
            case ACTION_STATS_CHANGED: return "stat";
            case ACTION_CHART_CHANGED: return "chart";
            default: return null;
        }
    }

    /** 刷新 category 前缀下的所有 widget：逐项 notifyItemChanged 而不是 dataSetChanged */
    private void refreshWidgetsByCategory(String cat) {
        // Callers may run on any thread. Off the main looper the call re-posts itself to
        // mainHandler, because adapter notifications must happen on the UI thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> refreshWidgetsByCategory(cat));
            return;
        }
        if (adapter == null) return;
        // stat 包含 chart.*
        String[] prefixes;
        // A stats change also refreshes chart cards, whose ids start with "chart.", while a chart
        // change touches only chart ids. Every other category matches cat plus a dot, and the dot
        // limits the match to that exact category stem.
        if ("stat".equals(cat)) prefixes = new String[]{"stat.", "chart."};
        else if ("chart".equals(cat)) prefixes = new String[]{"chart."};
        else prefixes = new String[]{cat + "."};
        // 逐个刷新所有匹配的位置
        for (int i = 0; i < pinnedIds.size(); i++) {
            // Scans by position, so each notify index equals the adapter position. The break stops
            // one id from being notified twice when it matches several prefixes.
            String id = pinnedIds.get(i);
            if (id == null) continue;
            for (String pfx : prefixes) {
                if (id.startsWith(pfx)) {
                    // 带 payload 通知刷新
                    adapter.notifyItemChanged(i, "cat");
                    break;
                }
            }
        }
    }

    /** 注册所有数据变化广播（PDF/Word/Excel/统计/图表） */
    private void registerDataReceivers() {
        // Any registration failure is swallowed. The page still works, but it gets no
        // broadcast-driven refreshes.
        try {
            IntentFilter f = new IntentFilter();
            f.addAction(ACTION_PDF_CHANGED);
            f.addAction(ACTION_STATS_CHANGED);
            f.addAction(ACTION_CHART_CHANGED);
            f.addAction(ACTION_WORD_CHANGED);
            f.addAction(ACTION_EXCEL_CHANGED);
            if (Build.VERSION.SDK_INT >= 33) {
                // 与页面生命周期绑定（destroy 中对称 unregister），无需 EXPORTED。此处用 4（RECEIVER_NOT_EXPORTED）。
                ctx.registerReceiver(dataChangedReceiver, f, 4);
            } else {
                ctx.registerReceiver(dataChangedReceiver, f);
            }
        } catch (Exception ignored) {}
    }

    // ===== UI 构建 =====

    private void buildUI() {
        // Everything is created fresh: root, toolbar, RecyclerView, layout manager and adapter.
        // The fields are overwritten, so the previous tree stays with whatever view still holds
        // it.
        root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        // 背景 containerHigh
        root.setBackgroundColor(Theme.surfaceContainerHigh);

        // 顶部工具栏（Material Toolbar 组件）
        View topBar = createTopBar();
        root.addView(topBar);

        // 主内容区：RecyclerView（作为根 root 的第二个子项，占满剩余空间）
        recycler = new RecyclerView(ctx);
        gridLayout = new GridLayoutManager(ctx, GRID_COLS);
        recycler.setLayoutManager(gridLayout);
        int hPad = dp(PAGE_H_PAD_DP) - dp(GAP_DP / 2);  // 加上卡片外边距后，可见左边距 = PAGE_H_PAD_DP
        // Clamped so that a gap larger than twice the page padding cannot give negative padding.
        if (hPad < 0) hPad = 0;
        // Bottom padding is base 24dp plus the inset from setBottomInset. clipToPadding false
        // below lets cards scroll through that padding instead of being cut off at it.
        baseBottomPad = dp(24);
        recycler.setPadding(hPad, dp(GAP_DP / 2), hPad, baseBottomPad + bottomInset);
        recycler.setClipToPadding(false);
        recycler.setOverScrollMode(View.OVER_SCROLL_NEVER);
        recycler.setBackgroundColor(Theme.surfaceContainerHigh);
        // A fixed size fits here because the RecyclerView's own size comes from its weight in
        // root, not from its items.
        recycler.setHasFixedSize(true);
        // Keeps up to 16 off-screen holders bound, so scrolling back to them does not rerun the
        // widget factories.
        recycler.setItemViewCacheSize(16);
        try {
            // GridLayoutManager extends LinearLayoutManager, so the cast succeeds. The prefetch
            // count takes effect when this list is nested inside another scrolling list.
            LinearLayoutManager lm = (LinearLayoutManager) recycler.getLayoutManager();
            if (lm != null) lm.setInitialPrefetchItemCount(6);
        } catch (Exception ignored) {}

        adapter = new HomeAdapter();
         recycler.setAdapter(adapter);

         // 按 spanSize 处理布局
        gridLayout.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            // Returns the number of columns at this position: the stored width clamped into 1..4,
            // so 2 gives half width and 6 would give 4. A position with no widget spans the full
            // row.
            @Override public int getSpanSize(int position) {
                Widget w = adapter.widgetAt(position);
                if (w == null) return GRID_COLS;
                 int sx = getStoredSpanX(w.id, w.spanX);
                return Math.max(1, Math.min(GRID_COLS, sx));
            }
        });

        // 启用 spanIndex 缓存；删除/尺寸/拖拽改变时必须显式失效，
        // 否则 spanIndex 仍指向旧布局，导致相邻行/下方格子 top 被推挤。
        gridLayout.getSpanSizeLookup().setSpanIndexCacheEnabled(true);

        // 启用长按拖拽：ItemTouchHelper
        setupDragAndDrop();

        // weight=1：占满 root 剩余高度，内部自滚动；Toolbar 已固定在 root 顶部
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
        recycler.setLayoutParams(rlp);
        root.addView(recycler);
    }

    // ===== 顶部工具栏（Material Toolbar 组件）=====

    private View createTopBar() {
        // Builds a MaterialToolbar with the app label as its title and, at the end, a row with the
        // search and add buttons. Its top padding adds the status bar height so the title sits
        // below the status bar.
        MaterialToolbar toolbar = new MaterialToolbar(ctx);
        // 标题用应用名
        toolbar.setTitle(getAppLabel());
        toolbar.setBackgroundColor(Theme.surfaceContainerHigh);
        // 内容内边距清零；水平内边距由下方 setPadding 定为 16dp
        toolbar.setContentInsetsAbsolute(0, 0);
        // 标题样式（缺 TextAppearance_Material3_TitleLarge 时静默降级为默认样式）
        try { toolbar.setTitleTextAppearance(ctx, R.style.TextAppearance_Material3_TitleLarge); } catch (Throwable ignored) {}
        toolbar.setTitleTextColor(Theme.onSurface);

        // Material Toolbar 的 title 是内部 TextView；通过遍历拿引用修改 Typeface
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // Only the child whose text equals the title is restyled. This depends on setTitle
            // above having run, because the toolbar creates its title TextView when a title is
            // first set; if no child matches, the title keeps the text appearance set earlier.
            View child = toolbar.getChildAt(i);
            if (child instanceof TextView) {
                TextView tv = (TextView) child;
                CharSequence cs = tv.getText();
                if (cs != null && cs.toString().contentEquals(toolbar.getTitle())) {
                    tv.setTypeface(Typeface.DEFAULT_BOLD);
                    tv.setTextSize(FONT_TOP_TITLE);
                    tv.setMaxLines(1);
                    tv.setEllipsize(TextUtils.TruncateAt.END);
                    break;
                }
            }
        }

        // 固定内边距 16dp + TOP_BAR_VERTICAL_PAD_DP：包含状态栏高度
        int statusBar = getStatusBarHeightPx();
        // The initial padding uses the status bar height from resources. The insets listener below
        // replaces it once real insets arrive.
        int topPad = statusBar + dp(TOP_BAR_VERTICAL_PAD_DP);
        toolbar.setPadding(dp(PAGE_H_PAD_DP), topPad, dp(PAGE_H_PAD_DP), dp(TOP_BAR_VERTICAL_PAD_DP));

        // 动态监听 WindowInsets（可能在部分设备下 statusBar 值稍后才就绪）
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> {
            // Takes the larger of the reported inset and the resource height, so a zero inset on
            // an early dispatch does not pull the title up under the status bar.
            int sb = Math.max(insets.getInsets(WindowInsetsCompat.Type.statusBars()).top, getStatusBarHeightPx());
            int pad = dp(TOP_BAR_VERTICAL_PAD_DP);
            v.setPadding(dp(PAGE_H_PAD_DP), sb + pad, dp(PAGE_H_PAD_DP), pad);
            return insets;
        });
        // Requests a fresh insets dispatch, so the listener runs even if the window already
        // delivered its insets.
        ViewCompat.requestApplyInsets(toolbar);

        // 右侧操作容器（全局搜索 + 添加）：放入 Toolbar 标准 LayoutParams，不与 title 重叠
        // 全局搜索：放在"添加卡片"加号左侧。点击跳转独立 SearchActivity
        MaterialCardView searchBtn = new MaterialCardView(ctx);
        searchBtn.setCardBackgroundColor(Theme.surface);
        searchBtn.setRadius(dp(TOP_BTN_SIZE_DP / 2));
        searchBtn.setCardElevation(0);
        searchBtn.setStrokeWidth(0);
        searchBtn.setClickable(true);
        searchBtn.setFocusable(true);
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(dp(TOP_BTN_SIZE_DP), dp(TOP_BTN_SIZE_DP));
        slp.rightMargin = dp(8);   // 与右边加号按钮留一点间距
        searchBtn.setLayoutParams(slp);
        ImageView sIv = new ImageView(ctx);
        sIv.setScaleType(ImageView.ScaleType.CENTER);
        sIv.setImageDrawable(Icons.getDrawable(ctx, "search", Theme.onSurface));
        MaterialCardView.LayoutParams sIvLp = new MaterialCardView.LayoutParams(
                dp(24), dp(24));
        sIvLp.gravity = Gravity.CENTER;
        sIv.setLayoutParams(sIvLp);
        searchBtn.addView(sIv);
        // Opens the search screen. A failed start is swallowed and the tap then does nothing.
        searchBtn.setOnClickListener(v -> {
            try {
                ctx.startActivity(new android.content.Intent(ctx, SearchActivity.class));
            } catch (Throwable ignored) {}
        });

        MaterialCardView addBtn = new MaterialCardView(ctx);
        addBtn.setCardBackgroundColor(Theme.surface);
        addBtn.setRadius(dp(TOP_BTN_SIZE_DP / 2));
        addBtn.setCardElevation(0);
        addBtn.setStrokeWidth(0);
        addBtn.setClickable(true);
        addBtn.setFocusable(true);
        addBtn.setLayoutParams(new LinearLayout.LayoutParams(dp(TOP_BTN_SIZE_DP), dp(TOP_BTN_SIZE_DP)));
        ImageView iv = new ImageView(ctx);
        iv.setScaleType(ImageView.ScaleType.CENTER);
        iv.setImageDrawable(Icons.getDrawable(ctx, "add", Theme.onSurface));
        MaterialCardView.LayoutParams ivLp = new MaterialCardView.LayoutParams(dp(24), dp(24));
        ivLp.gravity = Gravity.CENTER;
        iv.setLayoutParams(ivLp);
        addBtn.addView(iv);
        // Opens the bottom sheet for adding and removing home cards.
        addBtn.setOnClickListener(v -> showAddWidgetSheet());

        LinearLayout topRight = new LinearLayout(ctx);
        topRight.setOrientation(LinearLayout.HORIZONTAL);
        topRight.setGravity(Gravity.CENTER_VERTICAL);
        topRight.addView(searchBtn);
        topRight.addView(addBtn);
        // Toolbar.LayoutParams：定位到右侧并垂直居中
        Toolbar.LayoutParams trLp = new Toolbar.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        trLp.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        topRight.setLayoutParams(trLp);
        toolbar.addView(topRight);
        return toolbar;
    }

    /** 获取状态栏高度（失败回退 24dp） */
    private int getStatusBarHeightPx() {
        // Looks up the platform's status bar dimension by name. A missing id (0) or a non-positive
        // size falls back to 24dp, which is 72px at density 3.
        int h = 0;
        try {
            int id = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (id > 0) h = ctx.getResources().getDimensionPixelSize(id);
        } catch (Exception ignored) {}
        if (h <= 0) h = dp(24);
        return h;
    }

    // ===== 长按拖拽 =====

    /**
     * 配置 ItemTouchHelper：仅支持"长按拖拽"，拖拽结束后持久化顺序。
     * 不支持滑动删除（避免误删）；删除改为长按弹层。
     */
    private void setupDragAndDrop() {
        // Dragging is allowed in all four directions, so cards can move across rows and columns.
        // The swipe directions are 0, so a swipe never triggers.
        ItemTouchHelper.SimpleCallback cb = new ItemTouchHelper.SimpleCallback(
                ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0) {
            @Override public boolean onMove(RecyclerView rv, RecyclerView.ViewHolder v, RecyclerView.ViewHolder t) {
                // A binding adapter position is -1 while an item is being added or removed, and
                // such moves are refused.
                int from = v.getBindingAdapterPosition();
                int to = t.getBindingAdapterPosition();
                if (from < 0 || to < 0 || from == to) return false;
                if (from >= pinnedIds.size() || to >= pinnedIds.size()) return false;
                // 发生换位即视为"真的在拖拽"，取消延迟弹层
                if (!dragMoved) { dragMoved = true; dismissWidgetMenu(false); }
                // Remove-then-insert moves one id and shifts the ones in between: moving from 1 to
                // 3 in [a,b,c,d] gives [a,c,d,b]. Only memory changes here; clearView saves the
                // order when the drag ends.
                String id = pinnedIds.remove(from);
                pinnedIds.add(to, id);
                adapter.notifyItemMoved(from, to);
                return true;
            }
            @Override public void onSwiped(RecyclerView.ViewHolder v, int dir) {
                // 已禁用滑动删除；此处保留以满足抽象要求
            }
            @Override public boolean isLongPressDragEnabled() { return true; }
            @Override public void onChildDraw(android.graphics.Canvas c, RecyclerView rv,
                                              RecyclerView.ViewHolder v, float dX, float dY,
                                              int actionState, boolean isCurrentlyActive) {
                // Super applies the translation first. The threshold check runs only for the
                // active drag, so the settle animation after release cannot mark movement.
                super.onChildDraw(c, rv, v, dX, dY, actionState, isCurrentlyActive);
                // 仅在拖拽中检测位移，超过阈值立即标记 dragMoved，取消长按弹层
                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && isCurrentlyActive) {
                    // For example, 4dp at density 3 is 12px, so moving 13px along either axis
                    // cancels the pending menu.
                    float th = dp(DRAG_THRESHOLD_DP);
                    if (!dragMoved && (Math.abs(dX) > th || Math.abs(dY) > th)) {
                        dragMoved = true;
                        dismissWidgetMenu(false);
                    }
                }
            }
            @Override public void onSelectedChanged(RecyclerView.ViewHolder vh, int actionState) {
                // A non-null holder with the drag state marks a new long press. Release arrives
                // with a null holder and is handled in clearView.
                super.onSelectedChanged(vh, actionState);
                if (vh != null && actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                    // 新一轮长按开始：重置标记
                    dragMoved = false;
                    menuShownForThisDrag = false;
                    dismissWidgetMenu(false);
                    // 长按选中：透明度 0.9 + 轻浮起 elevation
                    vh.itemView.animate().alpha(0.9f).setDuration(ANIM_SELECT_MS)
                            .setInterpolator(new DecelerateInterpolator()).start();
                    vh.itemView.setElevation(dp(8));
                    // 长按持续 ~140ms（与 alpha 动画同步）后弹出"调整大小 + 移除"菜单
                    int holderPos = vh.getBindingAdapterPosition();
                    View holderView = vh.itemView;
                    if (holderPos >= 0 && holderPos < pinnedIds.size()) {
                        final Widget curWidget = adapter.widgetAt(holderPos);
                        if (curWidget != null) {
                            // Fires after ANIM_SELECT_MS. It bails out if the card moved, if the
                            // menu already opened for this gesture, if the item view was detached,
                            // or if the widget is no longer pinned.
                            holderView.postDelayed(() -> {
                                // 校验：①用户未移动；②当前未重复弹层；③item 仍挂载且 widget 仍是同一个
                                if (dragMoved) return;
                                if (menuShownForThisDrag) return;
                                if (holderView.getParent() == null) return;
                                int curPos = findPinnedPos(curWidget.id);
                                if (curPos < 0) return;
                                if (!curWidget.id.equals(pinnedIds.get(curPos))) return;
                                menuShownForThisDrag = true;
                                showWidgetMenu(holderView, curWidget, curPos);
                            }, ANIM_SELECT_MS);
                        }
                    }
                }
            }
            // Called when the dragged item settles. Saving here stores any reorder from onMove in
            // one write, and resetting the flags readies the next gesture.
            @Override public void clearView(RecyclerView rv, RecyclerView.ViewHolder vh) {
                super.clearView(rv, vh);
                if (vh != null) {
                    // 恢复：透明度回 1 + elevation 归 0
                    vh.itemView.animate().alpha(1f).setDuration(ANIM_CLEAR_MS)
                            .setInterpolator(new DecelerateInterpolator()).start();
                    vh.itemView.setElevation(0);
                }
                savePinned();
                dragMoved = false;
                menuShownForThisDrag = false;
            }
        };
        // Attaching hooks the helper's touch listener and item decoration into the current
        // RecyclerView. buildUI calls this again for each new RecyclerView it creates.
        ItemTouchHelper ith = new ItemTouchHelper(cb);
        ith.attachToRecyclerView(recycler);
    }

    // ===== 长按弹出菜单（调整大小 + 移除）=====

    /** 计算某 widget 在 pinnedIds 中的当前位置；id 找不到返回 -1 */
    private int findPinnedPos(String widgetId) {
        // Linear search. Returns the first index whose id equals the argument, or -1 for a null or
        // absent id.
        if (widgetId == null) return -1;
        for (int i = 0; i < pinnedIds.size(); i++) {
            if (widgetId.equals(pinnedIds.get(i))) return i;
        }
        return -1;
    }

    /** 安全关闭菜单（必须在 UI 线程；支持渐隐动画） */
    private void dismissWidgetMenu(boolean animate) {
        // The field is cleared before dismissing, so the popup's dismiss listener and any
        // re-entrant call see no menu. With animate, the popup stays on screen until the 120ms
        // shrink-and-fade ends.
        PopupWindow p = widgetMenu;
        if (p == null) return;
        widgetMenu = null;
        if (animate && p.getContentView() != null) {
            View cv = p.getContentView();
            cv.animate().alpha(0f).scaleX(0.92f).scaleY(0.92f)
                    .setDuration(ANIM_MENU_IN_MS * 3 / 5)
                    .setInterpolator(new DecelerateInterpolator())
                    .withEndAction(() -> { try { p.dismiss(); } catch (Exception ignore) {} })
                    .start();
        } else {
            try { p.dismiss(); } catch (Exception ignore) {}
        }
    }

    // 尺寸图标为程序绘制（半宽单行/半宽双行/全宽双行/全宽三行）：
    //  - 用 4×3 迷你网格画出对应尺寸。
    //  - 仅展示用户可选的尺寸；被 WIDGET_SIZE_RESTRICTIONS 禁用的项不显示。
    //  - 移除按钮固定在菜单底部，颜色 error。
    //  - 弹出时带淡入 + 轻微缩放 200ms（overshoot 回弹）；关闭时反向 120ms。
    //  - 弹出位置：根据 anchor 在屏幕四象限自适应，避免出屏。
    private void showWidgetMenu(View anchor, Widget widget, int pinnedIndex) {
        // 同一手势内若发生过位移，禁止弹菜单（再次校验，保险）
        if (dragMoved) return;
        // Closes any earlier menu, so widgetMenu refers to at most one popup.
        dismissWidgetMenu(false);

        int[][] allowed = getAllowedSizesFor(widget.id);

        int cell = dp(MENU_CELL_DP);
        int pad = dp(MENU_PADDING_DP);
        int removeH = dp(MENU_REMOVE_H_DP);
        int divPad = dp(4);
        int cols = Math.min(GRID_COLS, Math.max(1, allowed.length));
        int anchorGap = dp(MENU_ANCHOR_GAP_DP);

        // Width fits one row of options: four default sizes give 4 × 64dp + 12dp = 268dp, and
        // restricted widgets with three sizes give 204dp. Height is one 64dp row plus padding, the
        // 4dp divider gap and the 44dp remove row, 124dp in all.
        int gridW = cols * cell;
        int totalW = gridW + pad * 2;
        int gridH = cell * 1 + pad * 2;
        int totalH = gridH + removeH + divPad;

        int colorBg = Theme.surface;
        int colorAccent = Theme.primary;
        int colorTextOn = Theme.onSurface;
        // Unselected cells in the size icons use the variant text color at 20% of its alpha.
        int colorDim = withAlpha(Theme.onSurfaceVariant, 0.2f);

        LinearLayout content = new LinearLayout(ctx);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(pad, pad, pad, pad);
        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
        bg.setColor(colorBg);
        bg.setCornerRadius(dp(MENU_RADIUS_DP));
        bg.setStroke(dp(1), withAlpha(Theme.outline, 0.1f));
        content.setBackground(bg);

        // Passing focusable as true lets the popup take touches and the back key. With the
        // transparent background and outside touches enabled, a tap outside dismisses it.
        PopupWindow popup = new PopupWindow(content, totalW, totalH, true);
        popup.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(Color.TRANSPARENT));
        popup.setElevation(dp(8));
        popup.setOutsideTouchable(true);
        // Clears the field only if it still points to this popup, so a newer menu opened in the
        // meantime is not forgotten.
        popup.setOnDismissListener(() -> { if (widgetMenu == popup) widgetMenu = null; });
        widgetMenu = popup;

        // 顶部尺寸图标网格
        LinearLayout sizeRow = new LinearLayout(ctx);
        sizeRow.setOrientation(LinearLayout.HORIZONTAL);
        sizeRow.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, cell));
        // Adds one option per allowed size, in the list's order. buildSizeItem highlights the
        // current size.
        for (int i = 0; i < allowed.length; i++) {
            int[] wh = allowed[i];
            sizeRow.addView(buildSizeItem(wh[0], wh[1], widget, pinnedIndex,
                    cell, colorAccent, colorTextOn, colorDim));
        }
        content.addView(sizeRow);

        // 底部"移除"按钮（占满菜单宽，error 色）
        LinearLayout removeRow = new LinearLayout(ctx);
        removeRow.setOrientation(LinearLayout.HORIZONTAL);
        removeRow.setGravity(Gravity.CENTER);
        removeRow.setClickable(true);
        removeRow.setFocusable(true);
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, removeH);
        rlp.topMargin = divPad;
        removeRow.setLayoutParams(rlp);
        ImageView del = new ImageView(ctx);
        del.setScaleType(ImageView.ScaleType.CENTER);
        del.setImageDrawable(Icons.getDrawable(ctx, "delete", Theme.error));
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(dp(18), dp(18));
        dlp.rightMargin = dp(6);
        del.setLayoutParams(dlp);
        removeRow.addView(del);
        TextView removeTv = new TextView(ctx);
        removeTv.setText("移除");
        removeTv.setTextSize(FONT_SECTION);
        removeTv.setTextColor(Theme.error);
        removeTv.setTypeface(Typeface.DEFAULT_BOLD);
        removeRow.addView(removeTv);
        removeRow.setOnClickListener(v -> {
            dismissWidgetMenu(true);
            // The index is looked up before unpinning, because unpinWidget removes the id and
            // saves the shorter list.
            int w = findPinnedPos(widget.id);
            unpinWidget(widget.id);
            // After removal the list is one shorter, so a valid old index w satisfies w < size +
            // 1. A -1 from the lookup falls back to a full rebind.
            if (w >= 0 && w < pinnedIds.size() + 1) {
                adapter.notifyItemRemoved(w);
            } else {
                adapter.notifyDataSetChanged();
            }
            Toast.makeText(ctx, "已移除：" + widget.name, Toast.LENGTH_SHORT).show();
        });
        content.addView(removeRow);

        // 智能定位：根据 anchor 中点与屏幕四象限，决定菜单显示方向
        //  - 上半屏 → 菜单放在 anchor 下方；下半屏 → 放在 anchor 上方
        //  - 左半屏 → 菜单左对齐 anchor；右半屏 → 菜单右对齐 anchor
        int[] loc = new int[2];
        // Screen coordinates of the anchor's top-left corner, compared with the display size to
        // pick a quadrant.
        anchor.getLocationOnScreen(loc);
        int ax = loc[0], ay = loc[1], aw = anchor.getWidth(), ah = anchor.getHeight();
        int screenW = ctx.getResources().getDisplayMetrics().widthPixels;
        int screenH = ctx.getResources().getDisplayMetrics().heightPixels;
        // Example at density 3: an anchor at x 600 with width 400 on a 1080px screen has its
        // centre at 800 ≥ 540, so onRight. The 804px menu then gets offsetX 400 − 804 = −404, and
        // its right edge lines up with the anchor's.
        int cx = ax + aw / 2, cy = ay + ah / 2;
        boolean onRight = cx >= screenW / 2;
        boolean onDown = cy >= screenH / 2;
        int offsetX = onRight ? (aw - totalW) : 0;      // 负数 = 菜单右端对齐、向左延伸
        // showAsDropDown measures y from the anchor's bottom edge. Subtracting ah moves the
        // reference to the anchor's top, and totalH plus the gap then places the whole menu above
        // it with 20dp to spare.
        int offsetY = onDown ? -ah - totalH - anchorGap : anchorGap;  // 负数 = 菜单在 anchor 上方

        // 边界保护：菜单不能超出屏幕
        int menuLeft = ax + offsetX;
        // Both checks use the left edge computed before any clamp and keep an 8dp margin. If the
        // menu is wider than the screen minus the margins, the second assignment wins and the
        // right edge is kept on screen.
        if (menuLeft < dp(8)) offsetX = dp(8) - ax;
        if (menuLeft + totalW > screenW - dp(8)) offsetX = (screenW - dp(8)) - totalW - ax;

        try {
            // On failure the menu is shown again at the anchor's bottom, keeping only the
            // horizontal offset.
            popup.showAsDropDown(anchor, offsetX, offsetY);
        } catch (Exception e) {
            // 失败时降级为不带纵向偏移
            try { popup.showAsDropDown(anchor, offsetX, 0); } catch (Exception ignored) {}
        }

        // 进入动画：渐现 + 轻微缩放（以靠近 anchor 的角为支点展开）
        View cv = popup.getContentView();
        if (cv != null) {
            // The pivot is the corner nearest the anchor: menus on the right grow from their right
            // edge, and menus in the lower half grow from their bottom edge.
            float px = onRight ? totalW : 0f;
            float py = onDown ? totalH : 0f;
            cv.setAlpha(0f);
            cv.setScaleX(0.9f); cv.setScaleY(0.9f);
            cv.setPivotX(px); cv.setPivotY(py);
            cv.animate().alpha(1f).scaleX(1f).scaleY(1f)
                    .setDuration(ANIM_MENU_IN_MS)
                    .setInterpolator(new OvershootInterpolator(0.9f))
                    .start();
        }
    }

    /**
     * 构造单个尺寸选项按钮（迷你网格 + 选中渲染）。点击即调 setWidgetSpan + 关菜单 + 局部刷新。
     * 用 4 列 × 3 行（最大尺寸）作为外框，按 sx/sy 在对应格子涂色表示尺寸。
     */
    private View buildSizeItem(int sx, int sy, Widget widget, int pinnedIndex,
                               int cell, int accentColor, int normalColor, int dimColor) {
        // Reads the current stored size to decide the highlight. Only the option exactly equal to
        // it uses the accent color.
        int curSx = getStoredSpanX(widget.id, widget.spanX);
        int curSy = getStoredSpanY(widget.id, widget.spanY);
        boolean isSelected = (curSx == sx && curSy == sy);

        LinearLayout item = new LinearLayout(ctx);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setGravity(Gravity.CENTER);
        item.setClickable(true);
        item.setFocusable(true);
        item.setLayoutParams(new LinearLayout.LayoutParams(cell, cell));

        FrameLayout grid = new FrameLayout(ctx);
        // The 36×27dp frame is a 4×3 grid of slots. Each cell view is 1dp smaller than its slot
        // and inset by half a dp, which leaves thin gaps; at density 3 the slots are 27px, the
        // cells 24px, and each cell starts at c × 27 + 1.
        int gw = dp(36);
        int gh = dp(27);
        LinearLayout.LayoutParams glp = new LinearLayout.LayoutParams(gw, gh);
        grid.setLayoutParams(glp);

        int cellW = gw / GRID_COLS;
        int cellH = gh / 3;
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < GRID_COLS; c++) {
                View cellView = new View(ctx);
                int w = Math.max(1, cellW - dp(1));
                int h = Math.max(1, cellH - dp(1));
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
                lp.leftMargin = c * cellW + dp(1) / 2;
                lp.topMargin = r * cellH + dp(1) / 2;
                cellView.setLayoutParams(lp);
                android.graphics.drawable.GradientDrawable cd = new android.graphics.drawable.GradientDrawable();
                cd.setCornerRadius(dp(1));
                // Fills the top-left sx columns and sy rows. For 4×2 the top two rows are filled
                // and the bottom row stays dim.
                if (c < sx && r < sy) {
                    cd.setColor(isSelected ? accentColor : normalColor);
                } else {
                    cd.setColor(dimColor);
                }
                cellView.setBackground(cd);
                grid.addView(cellView);
            }
        }
        item.addView(grid);

        // 点击 = 应用选择 + 关菜单 + 局部刷新
        final int idx = pinnedIndex;
        item.setOnClickListener(v -> {
            // The menu is dismissed first, so its fade runs while the new size is stored and the
            // card rebinds.
            dismissWidgetMenu(true);
            setWidgetSpan(widget.id, sx, sy);
            int curPos = findPinnedPos(widget.id);
            if (curPos < 0 && idx >= 0 && idx < pinnedIds.size() && widget.id.equals(pinnedIds.get(idx))) {
                curPos = idx;
            }
            if (curPos >= 0) {
                // Rebinding recomputes the card height from spanY. The layout request lets the
                // grid repack its rows once both span and height have changed.
                adapter.notifyItemChanged(curPos);
                // 尺寸变化可能影响相邻 item 行位置，重新布局
                if (recycler != null) recycler.requestLayout();
            } else {
                adapter.notifyDataSetChanged();
            }
        });
        return item;
    }

    /** Material3 风格的尺寸选择对话框。 */
    private void showResizeDialog(Widget widget, int pinnedIndex) {
        // Offers the same allowed sizes as the popup, as a single-choice list labelled by labelOf.
        // Choosing one stores it, closes the dialog and rebinds the card if it is still pinned.
        int[][] allowed = getAllowedSizesFor(widget.id);

        String[] items = new String[allowed.length];
        for (int i = 0; i < allowed.length; i++) {
            int[] wh = allowed[i];
            items[i] = labelOf(wh[0], wh[1]);
        }
        int curSx = getStoredSpanX(widget.id, widget.spanX);
        int curSy = getStoredSpanY(widget.id, widget.spanY);
        // Starts at 0, so a current size that is not in the list preselects the first option.
        int checked = 0;
        // 默认勾选"当前尺寸"
        for (int i = 0; i < allowed.length; i++) {
            int[] wh = allowed[i];
            if (wh[0] == curSx && wh[1] == curSy) { checked = i; break; }
        }

        new MaterialAlertDialogBuilder(ctx)
                .setTitle("调整大小 · " + widget.name)
                .setSingleChoiceItems(items, checked, (dlg, which) -> {
                    setWidgetSpan(widget.id, allowed[which][0], allowed[which][1]);
                    dlg.dismiss();
                    int curPos = findPinnedPos(widget.id);
                    if (curPos >= 0) {
                        adapter.notifyItemChanged(curPos);
                        if (recycler != null) recycler.requestLayout();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Writes both axes in one edit, then updates the span cache so later reads skip the
     * preferences.
     */
    private void setWidgetSpan(String widgetId, int sx, int sy) {
        SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        sp.edit()
                .putInt(KEY_SPAN_X_PREFIX + widgetId, sx)
                .putInt(KEY_SPAN_Y_PREFIX + widgetId, sy)
                .apply();
        // 更新 span 缓存，并失效 spanIndex 缓存
        spanCache.put(widgetId, new int[]{sx, sy});
        invalidateSpanIndexCache();
    }

     /** 尺寸变化必须失效 spanSizeLookup 缓存，才能让行数变化影响后续 spanIndex */
     private void invalidateSpanIndexCache() {
        try {
            if (gridLayout != null && gridLayout.getSpanSizeLookup() != null) {
                gridLayout.getSpanSizeLookup().invalidateSpanIndexCache();
            }
        } catch (Throwable ignored) {}
    }

    /** 读本页面存的 span；无存值则用默认 */
    private int[] spanOf(String widgetId, int defX, int defY) {
        // A cache hit returns the stored array itself, so callers must not modify it. A miss reads
        // both axes with the given defaults and caches them together; for an id with nothing
        // saved, defaults 4 and 2 are cached as {4, 2}.
        int[] cached = spanCache.get(widgetId);
        if (cached != null) return cached;
        int[] r = new int[2];
        SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        r[0] = sp.getInt(KEY_SPAN_X_PREFIX + widgetId, defX);
        r[1] = sp.getInt(KEY_SPAN_Y_PREFIX + widgetId, defY);
        spanCache.put(widgetId, r);
        return r;
    }

    /**
     * The default for the other axis matters too, because spanOf caches both axes together. It
     * comes from the registry widget, or is 2 when the id is unknown.
     */
    private int getStoredSpanX(String widgetId, int defX) {
        int[] c = spanCache.get(widgetId);
        if (c != null) return c[0];
        Widget w = WidgetRegistry.get().get(widgetId);
        return spanOf(widgetId, defX, w != null ? w.spanY : 2)[0];
    }

    /**
     * Mirrors getStoredSpanX: the width default comes from the registry widget, or is 4 when the
     * id is unknown.
     */
    private int getStoredSpanY(String widgetId, int defY) {
        int[] c = spanCache.get(widgetId);
        if (c != null) return c[1];
        Widget w = WidgetRegistry.get().get(widgetId);
        return spanOf(widgetId, w != null ? w.spanX : 4, defY)[1];
    }

    // ===== 添加卡片弹层 =====
    // 按分组折叠展示；每组内用横向 ViewPager2 左右滑动浏览卡片。

    private void showAddWidgetSheet() {
        // Builds a bottom sheet that lists every registry category as a collapsible card.
        // Expanding a category shows its widgets as tappable previews that pin or unpin them.
        // Nothing is reused between openings: each one rebuilds all previews through the widget
        // factories.
        BottomSheetDialog sheet = new BottomSheetDialog(ctx);
        sheet.setDismissWithAnimation(true);
        // 弹出时直接展开
        sheet.setOnShowListener(d -> {
            // The sheet container is found by the Material library's view id once the dialog is
            // shown, so its behavior and background can be changed.
            FrameLayout bs = ((BottomSheetDialog) d).findViewById(R.id.design_bottom_sheet);
            if (bs != null) {
                BottomSheetBehavior<FrameLayout> bb = BottomSheetBehavior.from(bs);
                bb.setState(BottomSheetBehavior.STATE_EXPANDED);
                bb.setSkipCollapsed(false);
                // peek 高度 600dp
                bb.setPeekHeight(dp(600));
                // 顶部圆角
                android.graphics.drawable.GradientDrawable bsGd = new android.graphics.drawable.GradientDrawable();
                bsGd.setColor(Theme.surface);
                float r = dp(24);
                // The eight values are corner pairs starting at the top-left and going clockwise,
                // so the first four round only the top corners and the bottom stays square.
                bsGd.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});
                bs.setBackgroundDrawable(bsGd);
            }
        });

        // 根容器：背景透明；顶部圆角 24dp，由 BottomSheet 背景负责
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(0, dp(12), 0, dp(24));
        root.setBackgroundColor(Color.TRANSPARENT);

        // 顶部拖动 handle 条
        View handle = new View(ctx);
        LinearLayout.LayoutParams handleLp = new LinearLayout.LayoutParams(
                dp(32), dp(4));
        handleLp.gravity = Gravity.CENTER_HORIZONTAL;
        handleLp.bottomMargin = dp(12);
        handle.setLayoutParams(handleLp);
        android.graphics.drawable.GradientDrawable handleDr = new android.graphics.drawable.GradientDrawable();
        handleDr.setCornerRadius(dp(2));
        handleDr.setColor(withAlpha(Theme.onSurfaceVariant, 0.4f));
        handle.setBackground(handleDr);
        root.addView(handle);

        // 标题（字号 22 Bold）
        LinearLayout titleRow = new LinearLayout(ctx);
        titleRow.setOrientation(LinearLayout.HORIZONTAL);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        titleRow.setPadding(dp(24), 0, dp(24), 0);

        TextView title = new TextView(ctx);
        title.setText("添加部件");
        title.setTextSize(FONT_CARD_TITLE);
        title.setTextColor(Theme.onSurface);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        titleRow.addView(title);

        // 关闭按钮：点击关弹层
        MaterialCardView closeBtn = new MaterialCardView(ctx);
        closeBtn.setCardBackgroundColor(Theme.surfaceContainerHigh);
        closeBtn.setRadius(dp(20));
        closeBtn.setCardElevation(0);
        closeBtn.setStrokeWidth(0);
        closeBtn.setClickable(true);
        closeBtn.setFocusable(true);
        closeBtn.setLayoutParams(new LinearLayout.LayoutParams(dp(40), dp(40)));
        ImageView closeIv = new ImageView(ctx);
        closeIv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        closeIv.setImageDrawable(Icons.getDrawable(ctx, "close", Theme.onSurface));
        closeBtn.addView(closeIv);
        closeBtn.setOnClickListener(v -> sheet.dismiss());
        titleRow.addView(closeBtn);

        root.addView(titleRow);

        // 提示文案：点击分组展开或收起
        TextView hint = new TextView(ctx);
        hint.setText("点击分组展开或收起");
        hint.setTextSize(13);
        hint.setTextColor(Theme.onSurfaceVariant);
        hint.setPadding(dp(24), dp(4), dp(24), dp(8));
        root.addView(hint);

        // 滚动容器：直接 LinearLayout 填入 N 个 category 卡片
        NestedScrollView scroll = new NestedScrollView(ctx);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scroll.setClipToPadding(false);
        scroll.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout body = new LinearLayout(ctx);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(16), dp(4), dp(16), dp(16));

        // 拉取所有分组，依据 categories 顺序渲染
        List<WidgetRegistry.Category> categories = sortCategories(
                WidgetRegistry.get().categories());
        int n = categories.size();
        // When the registry has no categories, an empty-state text replaces the list.
        if (categories.isEmpty()) {
            TextView empty = new TextView(ctx);
            empty.setText("还没有可用的部件");
            empty.setTextSize(FONT_SECTION);
            empty.setTextColor(Theme.onSurfaceVariant);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(0, dp(60), 0, dp(60));
            body.addView(empty);
        } else {
for (int ci = 0; ci < n; ci++) {
            WidgetRegistry.Category c = categories.get(ci);
            // A one-element array lets the header's click lambda flip the collapsed state. Each
            // group starts collapsed.
            final boolean[] collapsed = {true};

            // 分组卡片，所有卡片整体横向铺满
            // 大圆角仅在外侧（顶部卡片顶边、底部卡片底边），内侧为小圆角，形成贴边圆角分割组
            MaterialCardView card = new MaterialCardView(ctx);
            card.setCardBackgroundColor(Theme.surfaceContainerHigh);
            card.setCardElevation(0);
            card.setStrokeWidth(0);
            float rOuter = dp(20);   // 外侧圆角
            float rInner = dp(4);    // 内侧小圆角
            float rTop, rBottom;
            // Corner sizes depend on position. With three groups, the first gets 20dp on top and
            // 4dp at the bottom, the middle 4dp on both, and the last 4dp on top and 20dp at the
            // bottom; a lone group gets 20dp all round.
            if (n <= 1) {
                rTop = rBottom = rOuter;
            } else if (ci == 0) {
                rTop = rOuter; rBottom = rInner;
            } else if (ci == n - 1) {
                rTop = rInner; rBottom = rOuter;
            } else {
                rTop = rBottom = rInner;
            }
            card.setShapeAppearanceModel(card.getShapeAppearanceModel().toBuilder()
                    .setTopLeftCornerSize(rTop)
                    .setTopRightCornerSize(rTop)
                    .setBottomLeftCornerSize(rBottom)
                    .setBottomRightCornerSize(rBottom)
                    .build());
            LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Leaves a 2dp gap between groups and none after the last one.
            if (ci < n - 1) cardLp.bottomMargin = dp(2);
            card.setLayoutParams(cardLp);

            LinearLayout cardContent = new LinearLayout(ctx);
            cardContent.setOrientation(LinearLayout.VERTICAL);

            // 分组头部：可点击展开/收起
            LinearLayout header = new LinearLayout(ctx);
            header.setOrientation(LinearLayout.HORIZONTAL);
            header.setGravity(Gravity.CENTER_VERTICAL);
            header.setPadding(dp(16), dp(14), dp(16), dp(14));
            header.setClickable(true);
            header.setFocusable(true);

            // 类别图标：圆形容器背景
            MaterialCardView iconBg = new MaterialCardView(ctx);
            iconBg.setCardBackgroundColor(Theme.primary);
            iconBg.setRadius(dp(40) / 2f);
            iconBg.setCardElevation(0);
            iconBg.setStrokeWidth(0);
            LinearLayout.LayoutParams iblp = new LinearLayout.LayoutParams(
                    dp(40), dp(40));
            iblp.rightMargin = dp(12);
            iconBg.setLayoutParams(iblp);
            ImageView iv = Icons.createIconViewSized(ctx, c.icon, Theme.onPrimary, 24);
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            MaterialCardView.LayoutParams ivLp = new MaterialCardView.LayoutParams(
                    dp(24), dp(24));
            ivLp.gravity = Gravity.CENTER;
            iv.setLayoutParams(ivLp);
            iconBg.addView(iv);
            header.addView(iconBg);

            // 类别名 + 数量
            LinearLayout nameBox = new LinearLayout(ctx);
            nameBox.setOrientation(LinearLayout.VERTICAL);
            nameBox.setLayoutParams(new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            TextView nameTv = new TextView(ctx);
            nameTv.setText(c.name);
            nameTv.setTextSize(16);
            nameTv.setTextColor(Theme.onSurface);
            nameTv.setTypeface(Typeface.DEFAULT_BOLD);
            nameBox.addView(nameTv);
            TextView countTv = new TextView(ctx);
            // The count covers all widgets in the category, pinned or not.
            countTv.setText(c.widgets.size() + " 个部件");
            countTv.setTextSize(12);
            countTv.setTextColor(Theme.onSurfaceVariant);
            countTv.setPadding(0, dp(2), 0, 0);
            nameBox.addView(countTv);
            header.addView(nameBox);

            // 展开/收起箭头
            MaterialCardView arrowBg = new MaterialCardView(ctx);
            // 折叠按钮背景：极简图标按钮 → surface
            arrowBg.setCardBackgroundColor(Theme.surface);
            arrowBg.setRadius(dp(11f));
            arrowBg.setCardElevation(0);
            arrowBg.setStrokeWidth(0);
            LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(
                    dp(22), dp(32));
            arrowBg.setLayoutParams(alp);
            ImageView arrow = Icons.createIconViewSized(ctx, "arrow_drop_down", Theme.onSurfaceVariant, 20);
            arrow.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Rotation 0 means collapsed and 180 means expanded; the header click animates between
            // the two.
            arrow.setRotation(collapsed[0] ? 0f : 180f);
            FrameLayout.LayoutParams arLp = new FrameLayout.LayoutParams(dp(20), dp(20));
            arLp.gravity = Gravity.CENTER;
            arrow.setLayoutParams(arLp);
            arrowBg.addView(arrow);
            header.addView(arrowBg);

            // 分组内容（单卡或横向 ViewPager2），默认折叠(高度 0)，点击头部展开/收起。
            // 返回视图的 tag 为同组最大容器高度，供展开动画终点引用。
            final View pager = createCategoryPager(c.widgets, sheet);
            // Starts hidden with height 0, so expanding can animate from 0 to the packed height.
            pager.setVisibility(collapsed[0] ? View.GONE : View.VISIBLE);
            pager.getLayoutParams().height = 0;
            // createCategoryPager stores the full content height as the view's tag. 100dp is the
            // fallback when no tag is present.
            final Integer _packedTag = (Integer) pager.getTag();
            final int _packedH = _packedTag != null ? _packedTag : dp(100);

            // Each click flips the shared state and animates the arrow and the content height
            // together over 240ms.
            header.setOnClickListener(v -> {
                collapsed[0] = !collapsed[0];
                // 箭头 0 = 折叠 / 180 = 展开
                float targetRot = collapsed[0] ? 0f : 180f;
                arrow.animate().rotation(targetRot).setDuration(240).start();

                if (!collapsed[0]) {
                    // 展开：显示内容
                    pager.setVisibility(View.VISIBLE);
                    // 容器 height：0 → 目标高度，动画 240ms
                    final int _finalH = _packedH;
                    // The height steps from 0 to the packed value; a group whose tallest widget
                    // has three rows gets 88×3 + 16×2 + 12 + 20 = 328dp.
                    ValueAnimator va = ValueAnimator.ofInt(0, _finalH);
                    va.setDuration(240);
                    va.addUpdateListener(a -> {
                        ViewGroup.LayoutParams lp = pager.getLayoutParams();
                        lp.height = (Integer) a.getAnimatedValue();
                        pager.setLayoutParams(lp);
                    });
                    va.start();
                    va.addListener(new AnimatorListenerAdapter() {
                        @Override public void onAnimationEnd(Animator animation) {
                            // 动画结束后固定高度
                            ViewGroup.LayoutParams lp = pager.getLayoutParams();
                            // Sets the target height once more at the end, so the container rests
                            // at the packed height.
                            lp.height = _finalH;
                            pager.setLayoutParams(lp);
                        }
                    });
                } else {
                    // 折叠：高度动画到 0 后隐藏
                    final int _initH = pager.getHeight();
                    ValueAnimator va = ValueAnimator.ofInt(_initH, 0);
                    va.setDuration(240);
                    va.addUpdateListener(a -> {
                        ViewGroup.LayoutParams lp = pager.getLayoutParams();
                        lp.height = (Integer) a.getAnimatedValue();
                        pager.setLayoutParams(lp);
                    });
                    va.start();
                        va.addListener(new AnimatorListenerAdapter() {
                        @Override public void onAnimationEnd(Animator animation) {
                            // The content is hidden only after its height reaches 0, so it visibly
                            // shrinks before it disappears.
                            pager.setVisibility(View.GONE);
                        }
                    });
                }
            });

            cardContent.addView(header);
            cardContent.addView(pager);
            card.addView(cardContent);

            body.addView(card);
        }
        } // end else（有分组时）
        scroll.addView(body);
        root.addView(scroll);

        sheet.setContentView(root);

        sheet.show();
    }

    /**
     * 构建一个分组的内容容器：单卡直接居中放置，多卡用横向 ViewPager2（每屏一张卡片）。
     * 卡片高度按 spanY 计算，容器高度 = 同组最大卡片高度 + 上下外边距，并写入 tag。
     */
    private View createCategoryPager(List<Widget> widgets, BottomSheetDialog sheet) {
        // maxSpanY ends up as the height in pixels of the tallest card in the group. It uses each
        // widget's declared spanY, not any stored home size, and an empty list leaves it at one
        // row.
        int maxSpanY = 0;
        for (Widget w : widgets) {
            int sy = Math.max(1, w.spanY);
            int h = dp(CELL_H_DP) * sy + (sy - 1) * dp(GAP_DP);
            if (h > maxSpanY) maxSpanY = h;
        }
        if (maxSpanY <= 0) maxSpanY = dp(CELL_H_DP);

        FrameLayout wrapper = new FrameLayout(ctx);
        LinearLayout.LayoutParams wlp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0);
        wrapper.setLayoutParams(wlp);

        int hPad = dp(PAGE_H_PAD_DP);
        int top = dp(12);
        int bot = dp(20);
        // Content height plus the 12dp top and 20dp bottom margins. This value is returned to the
        // caller through the tag.
        int containerH = maxSpanY + top + bot;

        // A single widget is placed directly; several go into a horizontal ViewPager2 with one
        // preview per page.
        if (widgets.size() == 1) {
            // 单卡 → 直接 FrameLayout 居中放置（不需要 ViewPager2）
            View card = buildWidgetCard(widgets.get(0), 0, maxSpanY,
                    null);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, maxSpanY);
            lp.gravity = Gravity.CENTER;
            lp.leftMargin = hPad; lp.rightMargin = hPad;
            lp.topMargin = top; lp.bottomMargin = bot;
            card.setLayoutParams(lp);
            wrapper.addView(card);
        } else {
            ViewPager2 pager = new ViewPager2(ctx);
            pager.setOrientation(ViewPager2.ORIENTATION_HORIZONTAL);
            // Keeps up to three pages on each side of the current one built, so nearby previews
            // are already laid out when the user swipes to them.
            pager.setOffscreenPageLimit(3);
            FrameLayout.LayoutParams plp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, containerH);
            pager.setLayoutParams(plp);
            pager.setAdapter(new WidgetPageAdapter(widgets, sheet, maxSpanY));
            wrapper.addView(pager);
        }
        wrapper.setTag(containerH);
        return wrapper;
    }

    /**
     * 构建单张预览卡：复用 widget.factory 真实内容，
     * 顶层透明覆盖层处理点击（添加/移除）。
     */
    private View buildWidgetCard(Widget w, int gridPos, int cardH,
                                 Runnable forceRebind) {
        // 决定状态：是否已添加到首页
        boolean pinned = isPinned(w.id);

        // The pinned state is read once here and sets a thicker primary stroke and 55% alpha. A
        // later toggle changes this look only if forceRebind rebuilds the card.
        MaterialCardView card = new MaterialCardView(ctx);
        card.setCardBackgroundColor(Theme.surface);
        card.setRadius(Theme.getCornerLargePx(density));
        card.setCardElevation(0);
        card.setStrokeWidth(dp(pinned ? 2f : 1f));
        card.setStrokeColor(pinned ? Theme.primary : Theme.outlineVariant);
        card.setClickable(true);
        card.setFocusable(true);

        // 实际内容（widget 真实视图）
        FrameLayout content = new FrameLayout(ctx);
        content.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        try {
            // Uses the same factory as the home grid, and passes this host so the widget can call
            // back into it. A factory exception falls back to the widget's icon, centred at 40dp.
            View inner = w.factory.create(ctx, this);
            // A view can have only one parent, so a view returned already attached elsewhere is
            // detached first.
            if (inner.getParent() instanceof ViewGroup) {
                ((ViewGroup) inner.getParent()).removeView(inner);
            }
            inner.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            content.addView(inner);
        } catch (Exception e) {
            ImageView iv = new ImageView(ctx);
            iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            iv.setImageDrawable(Icons.getDrawable(ctx, w.iconName, Theme.primary));
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(40), dp(40));
            lp.gravity = Gravity.CENTER;
            iv.setLayoutParams(lp);
            content.addView(iv);
        }
        // 顶层透明覆盖 View：拦截 click，切换添加状态后 notifyDataSetChanged + forceRebind
        View clickOverlay = new View(ctx);
        clickOverlay.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        clickOverlay.setBackgroundColor(Color.TRANSPARENT);
        clickOverlay.setClickable(true);
        clickOverlay.setFocusable(true);
        // The overlay covers the whole card and takes the clicks, so the widget inside never
        // receives taps in the preview. The toggle changes pinnedIds, which also saves them, then
        // rebinds the home grid, rebuilds this preview and shows a toast based on the new state.
        clickOverlay.setOnClickListener(v -> {
            if (isPinned(w.id)) unpinWidget(w.id); else pinWidget(w);
            HomeAdapter a = adapter;
            // Rebinds everything, because pinning appends at the end and unpinning removes from an
            // index not known here.
            if (a != null) a.notifyDataSetChanged();
            if (forceRebind != null) forceRebind.run();
            Toast.makeText(ctx, isPinned(w.id) ? ("已添加：" + w.name) : ("已移除：" + w.name), Toast.LENGTH_SHORT).show();
        });
        content.addView(clickOverlay);

        card.addView(content);

        // 已添加：整卡半透明（变灰）
        if (pinned) {
            card.setAlpha(0.55f);
        }
        return card;
    }

    /** 给颜色乘以 alpha（0~1）——生成带透明度的颜色 int */
    private int withAlpha(int color, float alpha) {
        // Scales the color's existing alpha rather than replacing it: an opaque 255 × 0.4 rounds
        // to 102, and a color already at 128 becomes 51.
        int a = Math.round(Color.alpha(color) * alpha);
        return Color.argb(a, Color.red(color), Color.green(color), Color.blue(color));
    }


    /**
     * 按预设顺序排序类别；未列出的类别按原顺序追加在后。
     */
    private List<WidgetRegistry.Category> sortCategories(List<WidgetRegistry.Category> src) {
        // Listed ids come first in this order, each taking the first category with that id.
        // Categories not listed follow in their source order, and a listed id with no matching
        // category is simply absent from the output.
        String[] order = {
                "period",                                  // 花漾日记
                "pdf", "word",                            // 文档管理
                "excel",                                   // 表格管理
                "stat",                                   // 统计
                "chart",                                  // 图表（折线/饼/环/雷达）
                "tool",                                   // 工具
                "compass",                                // 指南针
                "decibel",                                // 分贝仪
                "todo"                                    // 待办清单
        };
        java.util.List<WidgetRegistry.Category> out = new java.util.ArrayList<>();
        for (String id : order) {
            for (WidgetRegistry.Category c : src) {
                if (id.equals(c.id)) { out.add(c); break; }
            }
        }
        // Appends every category the first pass did not pick, checking by id against the output.
        for (WidgetRegistry.Category c : src) {
            boolean exists = false;
            for (WidgetRegistry.Category e : out) if (e.id.equals(c.id)) { exists = true; break; }
            if (!exists) out.add(c);
        }
        return out;
    }

    /**
     * 卡片按 pinned 状态排序：未添加在前、已添加在后。
     * 同状态下保持原顺序。
     */
    private List<Widget> sortWidgetsByPinned(List<Widget> src) {
        // Sorts a copy of the list. Collections.sort is stable, so the comparator's 0 for equal
        // pinned state keeps the original order: [A pinned, B, C pinned, D] becomes [B, D, A, C].
        java.util.List<Widget> r = new java.util.ArrayList<>(src);
        Collections.sort(r, new Comparator<Widget>() {
            @Override
            public int compare(Widget a, Widget b) {
                boolean ap = isPinned(a.id);
                boolean bp = isPinned(b.id);
                if (ap == bp) return 0;
                return ap ? 1 : -1;
            }
        });
        return r;
    }

    // ===== WidgetHost 实现 =====

    private void loadPinned() {
        // The default list is used only when the key is absent, so a saved empty string yields no
        // pins. Empty pieces between commas are skipped, and ids unknown to the registry are then
        // dropped, so every loaded id resolves at load time.
        SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String saved = sp.getString(KEY_PINNED, DEFAULT_PINNED);
        pinnedIds.clear();
        for (String id : saved.split(",")) {
            if (!id.isEmpty()) pinnedIds.add(id);
        }
                // 过滤：只保留 Registry 中真正存在的 widget id
        java.util.List<String> cleaned = new java.util.ArrayList<>();
        for (String id : pinnedIds) {
            if (WidgetRegistry.get().contains(id)) cleaned.add(id);
        }
        pinnedIds.clear();
        pinnedIds.addAll(cleaned);
    }

    private void savePinned() {
        // Writes every id followed by a comma. The trailing comma adds no entry on reload, because
        // split drops trailing empty strings and loadPinned skips empty ones.
        StringBuilder sb = new StringBuilder();
        for (String id : pinnedIds) sb.append(id).append(",");
        SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        sp.edit().putString(KEY_PINNED, sb.toString()).apply();
    }

    /**
     * Looks the id up by equals in the list, a linear scan over the pinned ids.
     */
    @Override public boolean isPinned(String widgetId) {
        return pinnedIds.contains(widgetId);
    }

    /**
     * New pins go to the end of the grid. An id already present is not added again, but the list
     * is still saved.
     */
    @Override public void pinWidget(Widget w) {
        if (!pinnedIds.contains(w.id)) pinnedIds.add(w.id);
        savePinned();
    }

    /**
     * Removes the first occurrence and saves. Callers send the matching adapter notification
     * themselves.
     */
    @Override public void unpinWidget(String widgetId) {
        pinnedIds.remove(widgetId);
        savePinned();
    }


    /**
     * Widgets call this through WidgetHost. Calls made before the posted task runs collapse into a
     * single rebind on the main thread.
     */
    @Override public void refreshWidgets() {
        // 合并多事件为一次刷新，避免连续 rebind
        if (refreshScheduled) return;
        refreshScheduled = true;
        mainHandler.post(() -> {
            refreshScheduled = false;
            if (adapter == null) return;
            // 仅重绑定可视范围内的项；无法确定范围时整体刷新
            RecyclerView rv = recycler;
            // The visible range comes from the first and last attached children: children at
            // positions 3 through 8 give notifyItemRangeChanged(3, 6). With no children, or a
            // child without a position (-1), the whole list is rebound.
            int first = -1, last = -1;
            if (rv != null && rv.getLayoutManager() != null) {
                android.view.View fc = rv.getChildAt(0);
                android.view.View lc = rv.getChildAt(rv.getChildCount() - 1);
                if (fc != null) first = rv.getChildAdapterPosition(fc);
                if (lc != null) last = rv.getChildAdapterPosition(lc);
            }
            if (first >= 0 && last >= first) {
                    adapter.notifyItemRangeChanged(first, last - first + 1);
            } else {
                    adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Uses the stored width when one exists; otherwise the registry default, or 4 for an unknown
     * id.
     */
    @Override public int getSpanX(String widgetId) {
        Widget w = WidgetRegistry.get().get(widgetId);
        return getStoredSpanX(widgetId, w != null ? w.spanX : 4);
    }

    /**
     * Uses the stored height when one exists; otherwise the registry default, or 2 for an unknown
     * id.
     */
    @Override public int getSpanY(String widgetId) {
        Widget w = WidgetRegistry.get().get(widgetId);
        return getStoredSpanY(widgetId, w != null ? w.spanY : 2);
    }

    /**
     * Column count reported to widgets, the same constant the grid layout uses.
     */
    @Override public int getColumns() { return GRID_COLS; }

    // ===== 首页网格 Adapter =====

    private class HomeAdapter extends RecyclerView.Adapter<HomeVH> {

        /**
         * One item per pinned id, so the count follows pinnedIds directly.
         */
        @Override public int getItemCount() { return pinnedIds.size(); }

        /**
         * Returns null for an out-of-range position or an id the registry no longer knows. The
         * span lookup and onBindViewHolder treat null as an empty full-width slot.
         */
        Widget widgetAt(int position) {
            if (position < 0 || position >= pinnedIds.size()) return null;
            return WidgetRegistry.get().get(pinnedIds.get(position));
        }

        @Override
        public HomeVH onCreateViewHolder(ViewGroup parent, int viewType) {
            // 容器固定为 FrameLayout
            FrameLayout frame = new FrameLayout(ctx);
            // An 8dp margin on every side is half of GAP_DP, which gives 16dp between neighbours.
            // The initial one-row height is corrected during binding.
            int margin = dp(8);
            RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    dp(CELL_H_DP));
            lp.setMargins(margin, margin, margin, margin);
            frame.setLayoutParams(lp);
            // Turning clipping off lets child content draw beyond the frame's bounds.
            frame.setClipChildren(false);
            frame.setClipToPadding(false);
            return new HomeVH(frame);
        }

        @Override
        public void onBindViewHolder(HomeVH holder, int position) {
            FrameLayout frame = (FrameLayout) holder.itemView;
            // Each bind discards the old content and asks the factory again, so a rebind shows the
            // widget's current state.
            frame.removeAllViews();
            // 透明背景容器
            frame.setBackgroundColor(Color.TRANSPARENT);
            // 重置复用残留的拖拽视觉属性（拖动动画可能把 alpha/translation 留在 holder 上）
            if (frame.getAlpha() != 1f) frame.setAlpha(1f);
            if (frame.getScaleX() != 1f) frame.setScaleX(1f);
            if (frame.getScaleY() != 1f) frame.setScaleY(1f);
            if (frame.getTranslationX() != 0f) frame.setTranslationX(0f);
            if (frame.getTranslationY() != 0f) frame.setTranslationY(0f);
            if (frame.getElevation() != 0f) frame.setElevation(0f);
            // 尺寸变化后旧 height 会被复用，需按 span 更新
            RecyclerView.LayoutParams existing = (RecyclerView.LayoutParams) frame.getLayoutParams();
            // Falls back to new params if none are set yet, with the same margins and height as
            // onCreateViewHolder.
            if (existing == null) {
                int margin = dp(8);
                existing = new RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, dp(CELL_H_DP));
                existing.setMargins(margin, margin, margin, margin);
                frame.setLayoutParams(existing);
            }

            Widget w = widgetAt(position);
            // A missing widget or factory leaves an empty one-row frame, which the span lookup
            // gives the full width.
            if (w == null || w.factory == null) {
                // 兜底：空卡 + 重置为默认 1 行高度
                int defH = dp(CELL_H_DP);
                if (existing.height != defH) {
                    existing.height = defH;
                    frame.setLayoutParams(existing);
                }
                return;
            }
            // 按 spanY 缩放卡片高度：每"行单位"多叠加 GAP_DP 间距
            int spanY = Math.max(1, getStoredSpanY(w.id, w.spanY));
            int cardH = dp(CELL_H_DP) * spanY + (spanY - 1) * dp(GAP_DP);
            // For example, a stored spanY of 3 gives 88×3 + 16×2 = 296dp, matching three one-row
            // cards stacked with their 16dp gaps.
            if (existing.height != cardH) {
                existing.height = cardH;
                frame.setLayoutParams(existing);
            }
            View cardView;
            try {
                // A factory error shows a red placeholder text, so one failing card does not break
                // the grid.
                cardView = w.factory.create(ctx, HomePage.this);
            } catch (Exception e) {
                // 加载失败展示占位
                TextView tv = new TextView(ctx);
                tv.setText("加载失败");
                tv.setTextColor(Theme.error);
                tv.setPadding(dp(12), dp(12), dp(12), dp(12));
                cardView = tv;
            }
            // 先把 cardView 从旧 parent 中分离，再加入当前容器
            if (cardView.getParent() instanceof ViewGroup) {
                ((ViewGroup) cardView.getParent()).removeView(cardView);
            }
            // MATCH_PARENT 覆盖容器
            FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            cardView.setLayoutParams(clp);
            frame.addView(cardView);
        }
    }

    /** 仅作为 RecyclerView 的 ViewHolder，不持有 itemView 引用以外的特殊状态 */
    private static class HomeVH extends RecyclerView.ViewHolder {
        HomeVH(View v) { super(v); }
    }

    /**
     * 单 widget 展示（横向 ViewPager2 的每一页内容）——
     * 每页按 widget 自身 spanY 计算卡片高度，居中展示。
     */
    private class WidgetPageAdapter extends RecyclerView.Adapter<WidgetPageVH> {
        private final java.util.List<Widget> widgets;
        private final BottomSheetDialog sheet;
        private final int cardContentH;
        WidgetPageAdapter(java.util.List<Widget> w, BottomSheetDialog s, int cH) {
            widgets = w; sheet = s; cardContentH = cH;
        }
        @Override public int getItemCount() { return widgets.size(); }
        @Override
        public WidgetPageVH onCreateViewHolder(ViewGroup parent, int viewType) {
            FrameLayout frame = new FrameLayout(ctx);
            // Each page fills the ViewPager2, with padding equal to the margins
            // createCategoryPager uses for a single card.
            frame.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            frame.setPadding(dp(16), dp(12), dp(16), dp(20));
            return new WidgetPageVH(frame);
        }
        @Override
        public void onBindViewHolder(WidgetPageVH holder, int position) {
            FrameLayout frame = (FrameLayout) holder.itemView;
            frame.removeAllViews();
             Widget w = widgets.get(position);
            // 用 widget 自身 spanY 计算真实卡片高度，按高度居中
            int sy = Math.max(1, w.spanY);
            // Each page uses its own widget's height, so shorter previews sit centred in a pager
            // sized for the tallest one.
            int realH = dp(CELL_H_DP) * sy + (sy - 1) * dp(GAP_DP);
            // The rebind callback runs this bind again for the same position, which refreshes the
            // stroke and alpha after a pin toggle.
            View card = buildWidgetCard(w, position, realH,
                    () -> notifyItemChanged(position));
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, realH);
            lp.gravity = Gravity.CENTER;
            card.setLayoutParams(lp);
            frame.addView(card);
        }
    }

    /**
     * ViewHolder for the pager pages, holding only the item view.
     */
    static class WidgetPageVH extends RecyclerView.ViewHolder { WidgetPageVH(View v) { super(v); } }
}
