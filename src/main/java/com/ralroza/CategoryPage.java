/*
 * Builds the category screen: a vertically scrolling RecyclerView of collapsible group cards, one
 * per row of CATEGORY_GROUPS, each listing that group's tools either as a three-column grid of
 * tiles or as wrapping chips. Display mode, collapsed groups and drag-reordered group order are
 * read from SharedPreferences in the constructor and written back on each change. The adapter
 * binds cached card views keyed by group and mode, and reshapes card corners so the stacked cards
 * read as one block. Tool taps go through openTool, which records usage and resolves an action
 * string to an Activity class, and static helpers expose the same tool tables to other screens as
 * a flat list.
 */
package com.ralroza;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.ralroza.BMIu8ba1u7b97.BmiCalculatorActivity;
import com.ralroza.GIFu5236u4f5c.GifMakerActivity;
import com.ralroza.exam.ExamPaperActivity;
import com.ralroza.excel.ExcelActivity;
import com.ralroza.htmlu9884u89c8.HtmlListActivity;
import com.ralroza.pdf.PdfActivity;
import com.ralroza.svgu8f6cu6362.SvgConvertActivity;
import com.ralroza.u4e2au7a0eu8ba1u7b97.TaxCalculatorActivity;
import com.ralroza.u4e8cu7ef4u7801.QrCodeActivity;
import com.ralroza.u5206u8d1du4eea.DecibelActivity;
import com.ralroza.u5355u4f4du6362u7b97.UnitConverterActivity;
import com.ralroza.u538bu7f29.FileCompressActivity;
import com.ralroza.u56feu7247u52a0u6c34u5370.ImageWatermarkActivity;
import com.ralroza.u56feu7247u538bu7f29.ImageCompressActivity;
import com.ralroza.u56feu7247u683cu5f0fu8f6cu6362.ImageFormatConvertActivity;
import com.ralroza.u5761u5ea6u4eea.SlopeActivity;
import com.ralroza.u5927u6587u4ef6u626bu63cf.LargeFileActivity;
import com.ralroza.u5c4fu5e55u4fe1u606f.ScreenInfoActivity;
import com.ralroza.u5f85u529eu6e05u5355.TodoActivity;
import com.ralroza.u623fu8d37u8ba1u7b97.MortgageActivity;
import com.ralroza.u6307u5357u9488.CompassActivity;
import com.ralroza.u641cu7d22.SearchActivity;
import com.ralroza.u6469u65afu5bc6u7801.MorseActivity;
import com.ralroza.u6587u672cu52a0u5bc6.TextEncryptionActivity;
import com.ralroza.u6587u672cu53bbu91cd.TextDeduplicationActivity;
import com.ralroza.u6587u672cu5bf9u6bd4.TextCompareActivity;
import com.ralroza.u6587u672cu6392u5e8f.TextSortingActivity;
import com.ralroza.u6587u672cu7edfu8ba1.TextStatisticsActivity;
import com.ralroza.u6587u6863u8bc6u522b.DocumentScannerActivity;
import com.ralroza.u65e5u671fu8ba1u7b97.DateCalculatorActivity;
import com.ralroza.u661fu5ea7u8fd0u52bf.HoroscopeActivity;
import com.ralroza.u6761u5f62u7801.BarcodeActivity;
import com.ralroza.u6a21u578bu9884u89c8.ModelListActivity;
import com.ralroza.u6c34u5e73u4eea.LevelActivity;
import com.ralroza.u6c47u7387u6362u7b97.CurrencyConverterActivity;
import com.ralroza.u6cb9u4ef7.OilPriceActivity;
import com.ralroza.u6d4bu5149u4eea.LightActivity;
import com.ralroza.u756au8304u949f.PomodoroActivity;
import com.ralroza.u76f4u5c3a.RulerActivity;
import com.ralroza.u79d2u8868.StopwatchActivity;
import com.ralroza.u7edfu8ba1.UsageTracker;
import com.ralroza.u7f51u7edcu6d4bu901f.NetworkTestActivity;
import com.ralroza.u82b1u6f3eu65e5u8bb0.Activity;
import com.ralroza.u8ba1u7b97u5668.CalculatorActivity;
import com.ralroza.u8bb0u5206u677f.ScoreboardActivity;
import com.ralroza.u8bbeu5907u4fe1u606f.DeviceInfoActivity;
import com.ralroza.u8fdbu5236u8f6cu6362.BaseConverterActivity;
import com.ralroza.u91cfu89d2u5668.ProtractorActivity;
import com.ralroza.u91d1u4ef7.GoldPriceActivity;
import com.ralroza.u91d1u5c5eu63a2u6d4bu4eea.MetalDetectorActivity;
import com.ralroza.u968fu673au8f6cu76d8.WheelActivity;
import com.ralroza.u989cu8272u8bc6u522b.ColorRecognitionActivity;
import com.ralroza.word.WordActivity;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.shape.CornerSize;
import com.google.android.material.shape.ShapeAppearanceModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class CategoryPage {

    /**
     * Title size in sp, because the one-argument TextView.setTextSize takes scaled pixels.
     */
    private static final int FONT_TOP_TITLE = 28;

    /**
     * The two display modes. mode is persisted under KEY_MODE and is also part of the card cache
     * key, so each group can hold one cached card per mode.
     */
    private static final int MODE_GRID = 0;
    private static final int MODE_FLOW = 1;
    private int mode = MODE_GRID;

    /**
     * Tiles per grid row; buildGridContent pads a short last row with weighted Space views so
     * tiles keep the same width in every row.
     */
    private static final int GRID_COLS = 3;
    private static final int GRID_ICON_SIZE_DP = 24;
    /**
     * SharedPreferences file and its three keys: an int display mode, a comma-joined set of
     * collapsed group keys, and a comma-joined group key order.
     */
    private static final String PREFS = "category_page_prefs";
    private static final String KEY_MODE = "display_mode";
    private static final String KEY_COLLAPSED = "collapsed_groups";
    private static final String KEY_ORDER = "group_order";

    /**
     * One list row: display name, key (used in prefs, the card cache key and the stat key), icon
     * name and the tool table for that key. collapsed mirrors membership of key in collapsedKeys,
     * though a header click resets it from the content's visibility first.
     */
    static class Group {
        String name;
        String key;
        String icon;
        String[][] tools;
        boolean collapsed = false;
        Group(String name, String key, String icon, String[][] tools) {
            this.name = name; this.key = key; this.icon = icon; this.tools = tools;
        }
    }

    /**
     * Each row is {display name, key, icon name}. Array order is the default list order, and each
     * key must match a case in getToolsForCategory, since any other key gets LIFE_TOOLS.
     */
    private static final String[][] CATEGORY_GROUPS = {
        {"生活工具", "life", "home"},
        {"计算工具", "calc", "calculate"},
        {"图片工具", "image", "image"},
        {"文字工具", "text", "text_snippet"},
        {"办公工具", "office", "work"},
        {"系统工具", "system", "devices"},
        {"测量工具", "measure", "straighten"},
        {"文件工具", "file", "folder"},
    };

    /**
     * Tool rows are {name, description, icon name, action}. The action at index 3 is looked up in
     * resolveClass, and the name joined with the group key forms the usage stat key, so renaming a
     * tool starts a new stat key.
     */
    private static final String[][] LIFE_TOOLS = {
        {"今日油价","全国各省实时油价查询","local_gas_station","oil_price"},
        {"今日金价","首饰/银行金条/黄金回收实时报价","currency_yuan","gold_price"},
        {"星座运势","十二星座今日/本周/本月运势","horoscope","horoscope"},
        {"花漾日记","经期/排卵智能预测","menstrual","period_tracker"},
        {"记分板","两队记分","leaderboard","scoreboard"},
        {"随机转盘","权重转盘抽奖，选项可增删改","casino","wheel"},
    };
    private static final String[][] CALC_TOOLS = {
        {"计算器","科学计算","calculate","calculator"},
        {"单位换算","长度/重量/温度...","swap","unit_convert"},
        {"汇率换算","24 种主流货币","currency_exchange","currency"},
        {"房贷计算","商贷/公积金/组合贷","account_balance","mortgage"},
        {"个税计算","工资 / 奖金 / 劳务报酬","receipt_long","tax"},
        {"日期计算","日期差 / 推算","calendar_month","date_calc"},
        {"进制转换","2/8/10/16/32/36 进制","sync_alt","base_convert"},
        {"BMI计算","身体质量指数","bmi","bmi"},
    };
    /**
     * Icon names need not be unique ("compare" appears more than once across the tables); only the
     * action column decides which screen opens.
     */
    private static final String[][] IMAGE_TOOLS = {
        {"图片压缩","批量压缩 + 记录","compress","image_compress"},
        {"格式转换","格式互转","compare","image_format_convert"},
        {"图片加水印","文字/图片水印","branding_watermark","image_watermark"},
        {"文档识别","扫描文档 / 生成 PDF","document_scanner","document_scan"},
        {"GIF制作","图片/视频合成GIF","gif","gif_maker"},
        {"预览模型","支持 SKP 模型 3D 预览与编辑","model_3d","model_viewer"},
        {"SVG转换","SVG转XML/PNG/JPG 批量转换","compare","svg_convert"},
    };
    private static final String[][] TEXT_TOOLS = {
        {"文本统计","字数统计","format_list_numbered","text_statistics"},
        {"文本去重","去重","delete_sweep","text_deduplicate"},
        {"文本排序","排序","sort_by_alpha","text_sort"},
        {"文本加密","加密解密","lock","text_encrypt"},
        {"文本对比","差异对比","compare","text_compare"},
        {"摩斯密码","文本 ⇄ 摩斯 / 声音振动闪光","morse_code","morse"},
        {"条形码","Code128/EAN13/Code39/UPC-A","barcode","barcode_generate"},
    };
    private static final String[][] OFFICE_TOOLS = {
        {"PDF 工具","PDF 转换 / 合并 / 拆分","pdf","pdf"},
        {"Word 工具","Word 转换 / 合并 / 拆分","description","word"},
        {"Excel 表格","表格预览 / 转换 / 拆分","all_inbox","excel"},
        {"试卷生成","小学考试卷自动生成","assignment","exam"},
        {"待办清单","待办事项","checklist","todo"},
        {"番茄钟","番茄工作法","timer","pomodoro"},
        {"二维码","生成二维码","qr_code","qr_generate"},
    };
    private static final String[][] SYSTEM_TOOLS = {
        {"设备信息","设备详情","smartphone","device_info"},
        {"屏幕信息","屏幕参数","monitor","screen_info"},
        {"网络测速","网络速度测试","network","network_test"},
    };
    /**
     * Ten rows, the longest table; in grid mode (10 + 2) / 3 gives four rows, the last holding one
     * tile and two fillers.
     */
    private static final String[][] MEASURE_TOOLS = {
        {"直尺","屏幕直尺","ruler","ruler"},
        {"量角器","量角器","protractor","protractor"},
        {"水平仪","水平仪","tools_level","level"},
        {"指南针","指南针","compass","compass"},
        {"分贝仪","噪音检测","graphic_eq","decibel"},
        {"测光仪","光照检测","light_mode","light"},
        {"金属探测仪","磁场变化探测金属","scanner","metal"},
        {"坡度仪","倾角/坡度测量","architecture","slope"},
        {"秒表","分段计时 / 计次","timer","stopwatch"},
        {"颜色识别","拍照/相册识色，自动分类并查看 HEX/RGB","colorize","color"},
    };

    /**
     * The action "compress" here resolves to FileCompressActivity and is distinct from
     * "image_compress" in IMAGE_TOOLS.
     */
    private static final String[][] FILE_TOOLS = {
        {"文件压缩","压缩文件","folder_zip","compress"},
        {"大文件扫描","扫描手机大文件并按来源分类清理","database","large_file_scan"},
        {"HTML 预览","打开 / 编辑本地 HTML 页面","code","html_preview"},
    };

    /**
     * Maps a group key to its tool table. An unknown key falls back to LIFE_TOOLS instead of
     * returning null, while a null key throws NullPointerException in the String switch.
     */
    static String[][] getToolsForCategory(String key) {
        switch (key) {
            case "life": return LIFE_TOOLS;
            case "calc": return CALC_TOOLS;
            case "image": return IMAGE_TOOLS;
            case "text": return TEXT_TOOLS;
            case "office": return OFFICE_TOOLS;
            case "system": return SYSTEM_TOOLS;
            case "measure": return MEASURE_TOOLS;
            case "file": return FILE_TOOLS;
            default: return LIFE_TOOLS;
        }
    }

    /**
     * Current display order of the groups; adapter positions index straight into it, drag moves
     * reorder it in place, and applyOrderFromPrefs sets it at startup.
     */
    private final List<Group> groups = new ArrayList<>();
    /**
     * Persisted form of the collapsed flags. As a HashSet it gives no iteration order, so the
     * saved string's order is arbitrary.
     */
    private final Set<String> collapsedKeys = new HashSet<>();
    /**
     * Bottom margin between adjacent cards in dp; the last card gets 24dp instead.
     */
    private static final int LIST_GAP_DP = 2;
    private static final int GROUP_ICON_SIZE_DP = 24;
    /**
     * Corner radii in dp: large for the outer corners of the first and last card, small where
     * cards meet.
     */
    private static final float CORNER_LARGE_DP = 20f;
    private static final float CORNER_SMALL_DP = 4f;

    private final Context ctx;
    /**
     * Captured once at construction; every dp() conversion uses it.
     */
    private final float density;
    private SharedPreferences prefs;

    private LinearLayout root;
    private RecyclerView recycler;
    private CategoryAdapter adapter;
    /**
     * Icon inside the top bar's mode button; replaced each time createTopBar runs, and
     * updateModeIcon does nothing while it is null.
     */
    private ImageView modeIconView;
    /**
     * Extra bottom list padding in px, kept so that a list rebuilt by buildUI gets it too.
     */
    private int bottomInset = 0;

    private static final int EXPAND_DURATION = 240; // ms
    /**
     * Only one expand or collapse animation runs at a time; a new toggle ends the running one
     * first so its end listener settles its view.
     */
    private ValueAnimator activeExpandAnimator = null;
    private static final int TOP_BTN_SIZE_DP = 40;
    /**
     * Built group cards keyed by group key + "#" + mode, so switching modes back reuses earlier
     * cards along with their expanded or collapsed state. Cleared on each buildUI and destroy.
     */
    private final Map<String, View> cardCache = new HashMap<>();
    private static final long RADIUS_ANIM_MS = 220L;
    /**
     * Bounds passed to CornerSize.getCornerSize; absolute corner sizes ignore it, but the call
     * needs a rect to resolve relative sizes.
     */
    private static final RectF RADIUS_PROBE = new RectF(0, 0, 100, 100);
    private static final Object PAYLOAD_RADIUS = new Object();
    /**
     * Running corner animations per card. Weak keys let a card dropped from cardCache be collected
     * without an explicit remove.
     */
    private final Map<View, ValueAnimator> radiusAnims =
            new WeakHashMap<>();

    /**
     * Order matters: prefs are read before buildGroups copies collapsed flags from collapsedKeys,
     * the saved order is then applied to the built list, and buildUI reads mode and groups last.
     */
    CategoryPage(Context context, String placeholder) {
        ctx = context;
        density = ctx.getResources().getDisplayMetrics().density;
        prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        loadMode();
        loadCollapsed();
        buildGroups();
        applyOrderFromPrefs();
        buildUI();
    }

    /**
     * Returns the current root; buildUI creates a new one, so a host must fetch it again after
     * refreshTheme.
     */
    View getView() { return root; }

    /**
     * Rebuilds the whole view tree so current Theme colors apply; cached cards are discarded and
     * the new list starts scrolled to the top, which getListScrollOffset and restoreListScroll can
     * bridge.
     */
    void refreshTheme() { buildUI(); }

    /**
     * Returns the list's vertical scroll offset in px, or -1 when there is no list or the
     * computation throws, so callers can tell an unknown offset from the top (0).
     */
    public int getListScrollOffset() {
        try {
            return recycler == null ? -1 : recycler.computeVerticalScrollOffset();
        } catch (Exception ignore) {
            return -1;
        }
    }

    /**
     * Scrolls down by offset px in a posted task, giving the list a chance to lay out its items
     * first; zero, negative values and the -1 from getListScrollOffset are ignored.
     */
    public void restoreListScroll(int offset) {
        if (recycler == null) return;
        if (offset <= 0) return;
        recycler.post(() -> {
            try {
                recycler.scrollBy(0, offset);
            } catch (Exception ignore) {}
        });
    }

    /**
     * Converts dp to px rounding half up: at density 2.75, 24dp gives (int)(66.0 + 0.5) = 66, and
     * 0.8dp gives (int)(2.2 + 0.5) = 2.
     */
    private int dp(float value) { return (int) (value * density + 0.5f); }

    /**
     * Recreates groups in CATEGORY_GROUPS order with collapsed flags taken from collapsedKeys; the
     * saved user order is applied afterwards by applyOrderFromPrefs.
     */
    private void buildGroups() {
        groups.clear();
        for (String[] row : CATEGORY_GROUPS) {
            Group group = new Group(row[0], row[1], row[2], getToolsForCategory(row[1]));
            group.collapsed = collapsedKeys.contains(row[1]);
            groups.add(group);
        }
    }

    private void buildUI() {
        // Cached cards and corner animators belong to the old tree, so they are dropped first.
        // Animators are cancelled over a copy because each cancel listener removes its own entry
        // from radiusAnims while the loop runs.
        cardCache.clear();
        for (ValueAnimator animator : new ArrayList<>(radiusAnims.values())) {
            try { animator.cancel(); } catch (Throwable ignore) {}
        }
        radiusAnims.clear();

        // The old root is emptied and a new LinearLayout takes its place, which is why hosts must
        // re-read getView().
        if (root != null) root.removeAllViews();

        root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Theme.surfaceContainerHigh);
        root.addView(createTopBar());

        recycler = new RecyclerView(ctx);
        recycler.setLayoutManager(new LinearLayoutManager(ctx));
        recycler.setBackgroundColor(Theme.surfaceContainerHigh);
        // With clipToPadding off, cards scroll through the bottom padding, which includes
        // bottomInset, so the last card can still scroll clear of the inset area.
        recycler.setClipToPadding(false);
        recycler.setPadding(dp(16), dp(8), dp(16), dp(24) + bottomInset);

        recycler.setOverScrollMode(View.OVER_SCROLL_NEVER);

        androidx.recyclerview.widget.RecyclerView.ItemAnimator itemAnimator =
                recycler.getItemAnimator();
        // Change animations are turned off and their duration zeroed, so notifyItemRangeChanged
        // after a mode switch or a drop rebinds in place without a cross-fade; moves still animate
        // over 180ms while dragging.
        if (itemAnimator instanceof androidx.recyclerview.widget.SimpleItemAnimator) {
            ((androidx.recyclerview.widget.SimpleItemAnimator) itemAnimator)
                    .setSupportsChangeAnimations(false);
        }
        if (recycler.getItemAnimator() != null) {
            recycler.getItemAnimator().setChangeDuration(0);
            recycler.getItemAnimator().setMoveDuration(180);
        }

        adapter = new CategoryAdapter();
        // Stable ids come from the key hash in getItemId, which keeps holders matched to groups as
        // drag moves shift positions.
        adapter.setHasStableIds(true);
        // Ten cached item views is more than the eight groups, so holders scrolled off screen can
        // be reused without a rebind.
        recycler.setItemViewCacheSize(10);
        recycler.setAdapter(adapter);

        setupDragAndDrop();
        // Height 0 with weight 1 makes the list take all the vertical space the top bar leaves in
        // the root.
        LinearLayout.LayoutParams recExpLp = new LinearLayout.LayoutParams(-1, 0, 1);
        recycler.setLayoutParams(recExpLp);
        root.addView(recycler);
    }

    /**
     * Stores the inset for later rebuilds and applies it to the live list at once; an unchanged
     * value returns early and requests no relayout.
     */
    public void setBottomInset(int inset) {
        if (bottomInset == inset) return;
        bottomInset = inset;
        if (recycler != null) {
            recycler.setPadding(dp(16), dp(8), dp(16), dp(24) + bottomInset);
        }
    }

    private View createTopBar() {
        LinearLayout topBar = new LinearLayout(ctx);
        topBar.setOrientation(LinearLayout.HORIZONTAL);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        topBar.setBackgroundColor(Theme.surfaceContainerHigh);
        // Initial top padding uses the status bar dimen before any insets arrive; the listener
        // below then uses the larger of the real status bar inset and that dimen.
        int statusBarHeight = getStatusBarHeightPx();
        int topPad = statusBarHeight + dp(8);
        topBar.setPadding(dp(16), topPad, dp(16), dp(8));

        ViewCompat.setOnApplyWindowInsetsListener(topBar, (view, insets) -> {
            Insets sysBar = insets.getInsets(WindowInsetsCompat.Type.statusBars());
            // Taking the max means a reported top inset of 0 never shrinks the padding below the
            // dimen or its 24dp fallback.
            int calcHeight = Math.max(sysBar.top, getStatusBarHeightPx());
            view.setPadding(dp(16), calcHeight + dp(8), dp(16), dp(8));
            return insets;
        });
        // Asks for a fresh inset dispatch so the listener also runs for this newly created bar.
        ViewCompat.requestApplyInsets(topBar);

        TextView titleText = new TextView(ctx);
        titleText.setText("分类");
        titleText.setTextSize(FONT_TOP_TITLE);
        titleText.setTextColor(Theme.onSurface);
        titleText.setTypeface(Typeface.DEFAULT_BOLD);
        titleText.setMaxLines(1);
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, -2, 1f);
        titleText.setLayoutParams(titleParams);
        topBar.addView(titleText);

        MaterialCardView modeBtn = new MaterialCardView(ctx);
        modeBtn.setCardBackgroundColor(Theme.surface);
        // Half of the 40dp side, computed as int 20, turns the square card into a circle.
        modeBtn.setRadius(dp(TOP_BTN_SIZE_DP / 2));
        modeBtn.setCardElevation(0f);
        modeBtn.setStrokeWidth(0);
        modeBtn.setClickable(true);
        modeBtn.setFocusable(true);
        LinearLayout.LayoutParams modeBtnLp = new LinearLayout.LayoutParams(dp(TOP_BTN_SIZE_DP), dp(TOP_BTN_SIZE_DP));
        modeBtn.setLayoutParams(modeBtnLp);

        modeIconView = new ImageView(ctx);
        modeIconView.setScaleType(ImageView.ScaleType.CENTER);
        FrameLayout.LayoutParams iconLp = new FrameLayout.LayoutParams(dp(GRID_ICON_SIZE_DP), dp(GRID_ICON_SIZE_DP));
        iconLp.gravity = Gravity.CENTER;
        modeIconView.setLayoutParams(iconLp);
        modeBtn.addView(modeIconView);
        // Shows the icon for the mode loaded from prefs; toggleMode calls it again after each
        // switch.
        updateModeIcon();
        modeBtn.setOnClickListener(view -> toggleMode());

        MaterialCardView searchBtn = new MaterialCardView(ctx);
        searchBtn.setCardBackgroundColor(Theme.surface);
        searchBtn.setRadius(dp(TOP_BTN_SIZE_DP / 2));
        searchBtn.setCardElevation(0f);
        searchBtn.setStrokeWidth(0);
        searchBtn.setClickable(true);
        searchBtn.setFocusable(true);
        LinearLayout.LayoutParams searchBtnLp = new LinearLayout.LayoutParams(dp(TOP_BTN_SIZE_DP), dp(TOP_BTN_SIZE_DP));
        // Search is added before the mode button, so it sits to its left, with the 8dp right
        // margin between the two.
        searchBtnLp.rightMargin = dp(8);
        searchBtn.setLayoutParams(searchBtnLp);
        ImageView searchIconView = new ImageView(ctx);
        searchIconView.setScaleType(ImageView.ScaleType.CENTER);
        searchIconView.setImageDrawable(Icons.getDrawable(ctx, "search", Theme.onSurface));
        FrameLayout.LayoutParams siLp = new FrameLayout.LayoutParams(dp(GRID_ICON_SIZE_DP), dp(GRID_ICON_SIZE_DP));
        siLp.gravity = Gravity.CENTER;
        searchIconView.setLayoutParams(siLp);
        searchBtn.addView(searchIconView);
        searchBtn.setOnClickListener(v -> {
            // Any failure to start the search screen is swallowed, and the tap then has no visible
            // effect.
            try { ctx.startActivity(new android.content.Intent(ctx, SearchActivity.class)); } catch (Throwable ignored) {}
        });
        topBar.addView(searchBtn);
        topBar.addView(modeBtn);

        return topBar;
    }

    /**
     * Looks up the platform status_bar_height dimen by name; if it is missing, zero or the lookup
     * throws, 24dp is used instead.
     */
    private int getStatusBarHeightPx() {
        int height = 0;
        try {
            int resourceId = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                height = ctx.getResources().getDimensionPixelSize(resourceId);
            }
        } catch (Exception ignored) {}
        if (height <= 0) {
            height = dp(24);
        }
        return height;
    }

    /**
     * Flips the mode, persists it and swaps the icon, then rebinds every row; obtainCard then
     * looks up key#mode, so each group's card for the other mode is built or taken from cache.
     */
    private void toggleMode() {
        mode = mode == MODE_GRID ? MODE_FLOW : MODE_GRID;
        saveMode();
        updateModeIcon();
        if (adapter != null) {
            adapter.notifyItemRangeChanged(0, adapter.getItemCount());
        }
    }

    /**
     * Picks the top bar icon by mode: "legend" in grid mode, "view_comfy" in flow mode.
     */
    private void updateModeIcon() {
        if (modeIconView == null) return;
        String iconName = (mode == MODE_GRID) ? "legend" : "view_comfy";
        modeIconView.setImageDrawable(Icons.getDrawable(ctx, iconName, Theme.onSurface));
    }

    /**
     * Flips the group's flag, persists it, rotates the arrow and animates the content height
     * between 0 and its measured height. The header click sets group.collapsed from the content's
     * visibility just before calling, so wasCollapsed reflects what the card shows.
     */
    private void toggleGroupCollapseAnimated(Group group, View contentView, ImageView arrowView) {
        boolean wasCollapsed = group.collapsed;
        group.collapsed = !wasCollapsed;
        if (group.collapsed) collapsedKeys.add(group.key); else collapsedKeys.remove(group.key);
        saveCollapsed();

        // Arrow sits at 0 degrees when collapsed and 180 when expanded, matching the initial
        // rotation set in createHeaderRow.
        float targetRotation = group.collapsed ? 0f : 180f;
        arrowView.animate().rotation(targetRotation).setDuration(EXPAND_DURATION).setInterpolator(new FastOutSlowInInterpolator()).start();

        // end() jumps the running animation to its final value and runs its end listener, leaving
        // that view at WRAP_CONTENT with its final visibility before this animation starts.
        if (activeExpandAnimator != null && activeExpandAnimator.isRunning()) {
            activeExpandAnimator.end();
        }

        int startHeight;
        int endHeight;

        // Collapsed content is GONE, so it is made visible and measured against the parent's
        // width, or the list's width when the parent has not been laid out yet, to find the height
        // to grow to.
        if (wasCollapsed) {
            // expanding
            contentView.setVisibility(View.VISIBLE);
            View parent = (View) contentView.getParent();
            int parentWidth = parent != null ? parent.getWidth() : 0;
            if (parentWidth <= 0) parentWidth = recycler.getWidth();
            // For a 360px-wide parent the width is forced to exactly 360 while the height is
            // unbounded, so getMeasuredHeight returns the full wrapped height of all rows or
            // chips.
            int widthSpec = View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.EXACTLY);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            contentView.measure(widthSpec, heightSpec);
            endHeight = contentView.getMeasuredHeight();
            startHeight = 0;
        } else {
            // collapsing
            endHeight = 0;
            // Collapsing shrinks from the current laid-out height down to 0.
            startHeight = contentView.getHeight();
        }

        // Pinning the start height before start stops the content from showing at full
        // WRAP_CONTENT height for a frame when it expands from 0.
        ViewGroup.LayoutParams lp = contentView.getLayoutParams();
        lp.height = startHeight;
        contentView.setLayoutParams(lp);

        activeExpandAnimator = ValueAnimator.ofInt(startHeight, endHeight);
        activeExpandAnimator.setDuration(EXPAND_DURATION);
        activeExpandAnimator.setInterpolator(new FastOutSlowInInterpolator());
        activeExpandAnimator.addUpdateListener(animation -> {
            int value = (int) animation.getAnimatedValue();
            ViewGroup.LayoutParams lparams = contentView.getLayoutParams();
            lparams.height = value;
            contentView.setLayoutParams(lparams);
        });
        // On end the height goes back to WRAP_CONTENT so later content or width changes size
        // correctly, and visibility follows the flag: GONE after a collapse, so no fixed 0 height
        // is left behind.
        activeExpandAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ViewGroup.LayoutParams endLp = contentView.getLayoutParams();
                endLp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                contentView.setLayoutParams(endLp);
                if (group.collapsed) {
                    contentView.setVisibility(View.GONE);
                } else {
                    contentView.setVisibility(View.VISIBLE);
                }
            }
        });
        activeExpandAnimator.start();
    }

    /**
     * Returns radii as {topLeft, topRight, bottomLeft, bottomRight}. A lone card is fully rounded,
     * the first has large top corners, the last large bottom corners, the rest small corners. At
     * density 2, big is 40px and small 8px, so position 0 of 8 gives {40, 40, 8, 8}.
     */
    private float[] cornerTargets(int pos, int total) {
        float big = dp(CORNER_LARGE_DP);
        float small = dp(CORNER_SMALL_DP);
        if (total <= 1) {
            return new float[] { big, big, big, big };
        }
        if (pos == 0) {
            return new float[] { big, big, small, small };
        }
        if (pos == total - 1) {
            return new float[] { small, small, big, big };
        }
        return new float[] { small, small, small, small };
    }

    /**
     * Sets the corners at once with no animation, cancelling any running animation for the card
     * first so its next frame cannot overwrite the shape. Called for freshly built cards from
     * obtainCard.
     */
    private void applyGroupCardRadius(MaterialCardView card, int pos, int total) {
        if (card == null) return;
        cancelRadiusAnim(card);
        float[] radii = cornerTargets(pos, total);
        card.setShapeAppearanceModel(card.getShapeAppearanceModel().toBuilder()
                .setTopLeftCornerSize(radii[0])
                .setTopRightCornerSize(radii[1])
                .setBottomLeftCornerSize(radii[2])
                .setBottomRightCornerSize(radii[3])
                .build());
    }

    /**
     * Animates the card from its current corners to the ones its position needs, as when a drag
     * takes a card from first to a middle slot.
     */
    private void animateGroupCardRadius(MaterialCardView card, int pos, int total) {
        if (card == null) return;
        float[] targets = cornerTargets(pos, total);

        ShapeAppearanceModel model = card.getShapeAppearanceModel();
        CornerSize topLeft = model.getTopLeftCornerSize();
        float curTL = topLeft.getCornerSize(RADIUS_PROBE);
        float curTR = model.getTopRightCornerSize().getCornerSize(RADIUS_PROBE);
        float curBL = model.getBottomLeftCornerSize().getCornerSize(RADIUS_PROBE);
        float curBR = model.getBottomRightCornerSize().getCornerSize(RADIUS_PROBE);

        // Within 1px on all four corners counts as already in place, so rebinding an unmoved card
        // starts no animator and leaves any running one alone.
        if (Math.abs(curTL - targets[0]) < 1f && Math.abs(curTR - targets[1]) < 1f
                && Math.abs(curBL - targets[2]) < 1f && Math.abs(curBR - targets[3]) < 1f) {
            return;
        }

        cancelRadiusAnim(card);
        // One 0-to-1 fraction drives all four corners between the captured start values and
        // targets; halfway, a corner going from 8 to 40 is lerp(8, 40, 0.5) = 24.
        ValueAnimator va = ValueAnimator.ofFloat(0f, 1f);
        va.setDuration(RADIUS_ANIM_MS);
        va.setInterpolator(new FastOutSlowInInterpolator());
        va.addUpdateListener(a -> {
            float t = a.getAnimatedFraction();
            float nTL = lerp(curTL, targets[0], t);
            float nTR = lerp(curTR, targets[1], t);
            float nBL = lerp(curBL, targets[2], t);
            float nBR = lerp(curBR, targets[3], t);
            card.setShapeAppearanceModel(card.getShapeAppearanceModel().toBuilder()
                    .setTopLeftCornerSize(nTL)
                    .setTopRightCornerSize(nTR)
                    .setBottomLeftCornerSize(nBL)
                    .setBottomRightCornerSize(nBR)
                    .build());
        });
        // Both end and cancel drop the entry, so radiusAnims holds only animations still running.
        va.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) { radiusAnims.remove(card); }
            @Override public void onAnimationCancel(Animator animation) { radiusAnims.remove(card); }
        });
        radiusAnims.put(card, va);
        va.start();
    }

    /**
     * Linear interpolation: t = 0 gives a, t = 1 gives b.
     */
    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /**
     * Removes the entry before cancelling, so the cancel listener's own remove finds nothing left
     * to do.
     */
    private void cancelRadiusAnim(View view) {
        ValueAnimator va = radiusAnims.remove(view);
        if (va != null) {
            try { va.cancel(); } catch (Throwable ignore) {}
        }
    }

    /**
     * Long-press drag moves groups up and down, with swipe directions set to 0. Each onMove
     * updates groups immediately, and the final order is saved when the drag ends in clearView.
     */
    private void setupDragAndDrop() {
        ItemTouchHelper.SimpleCallback callback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {

            @Override
            public boolean onMove(androidx.recyclerview.widget.RecyclerView r, androidx.recyclerview.widget.RecyclerView.ViewHolder src, androidx.recyclerview.widget.RecyclerView.ViewHolder tgt) {
                int from = src.getBindingAdapterPosition();
                int to = tgt.getBindingAdapterPosition();
                // A position of NO_POSITION (-1) comes from a holder not bound to the adapter;
                // refusing those moves keeps groups and the adapter in step.
                if (from < 0 || to < 0 || from == to) return false;
                // Dragging from 0 to 2 in [A, B, C, D] removes A to give [B, C, D], then inserts
                // it at 2 to give [B, C, A, D].
                groups.add(to, groups.remove(from));
                adapter.notifyItemMoved(from, to);
                return true;
            }

            @Override
            public void onSwiped(androidx.recyclerview.widget.RecyclerView.ViewHolder vh, int direction) {}

            @Override
            public boolean isLongPressDragEnabled() {
                return true;
            }

            @Override
            public void onSelectedChanged(androidx.recyclerview.widget.RecyclerView.ViewHolder viewHolder, int actionState) {
                super.onSelectedChanged(viewHolder, actionState);
                // Raised look while dragging; clearView resets these four properties, and
                // onBindViewHolder resets them again for a recycled holder.
                if (viewHolder != null && actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                    viewHolder.itemView.setAlpha(0.92f);
                    viewHolder.itemView.setScaleX(1.02f);
                    viewHolder.itemView.setScaleY(1.02f);
                    viewHolder.itemView.setElevation(dp(8));
                }
            }

            @Override
            public void clearView(androidx.recyclerview.widget.RecyclerView r, androidx.recyclerview.widget.RecyclerView.ViewHolder vh) {
                super.clearView(r, vh);
                if (vh != null) {
                    View v = vh.itemView;
                    v.animate().cancel();
                    v.setAlpha(1f);
                    v.setScaleX(1f);
                    v.setScaleY(1f);
                    v.setElevation(0f);
                }
                // Order is saved once per drag, then every row is rebound so bottom margins and
                // corner shapes follow the new positions.
                saveOrder();
                if (adapter != null) {
                    adapter.notifyItemRangeChanged(0, adapter.getItemCount());
                }
            }
        };
        new ItemTouchHelper(callback).attachToRecyclerView(recycler);
    }

    /**
     * Returns this group's cached card for the current mode, or builds one. Corners are set
     * directly only when a card is built; later binds animate them from whatever they were. A
     * cached card keeps the expanded or collapsed state it was last left in.
     */
    private View obtainCard(Group group, int pos, int total) {
        String key = group.key + "#" + mode;
        View v = cardCache.get(key);
        if (v == null) {
            v = buildGroupCard(group);
            if (v instanceof MaterialCardView) {
                applyGroupCardRadius((MaterialCardView) v, pos, total);
            }
            cardCache.put(key, v);
        }
        return v;
    }

    /**
     * Cancels animations, detaches adapter and layout manager and clears the view references;
     * afterwards getView returns null, getListScrollOffset returns -1 and restoreListScroll does
     * nothing.
     */
    void destroy() {
        try { if (activeExpandAnimator != null) { activeExpandAnimator.cancel(); activeExpandAnimator = null; } } catch (Throwable ignore) {}
        cardCache.clear();
        for (ValueAnimator animator : new ArrayList<>(radiusAnims.values())) {
            try { animator.cancel(); } catch (Throwable ignore) {}
        }
        radiusAnims.clear();
        try {
            if (recycler != null) { recycler.setAdapter(null); recycler.setLayoutManager(null); }
        } catch (Throwable ignore) {}
        adapter = null;
        try { if (root != null) root.removeAllViews(); } catch (Throwable ignore) {}
        root = null;
        recycler = null;
        modeIconView = null;
    }

    /**
     * Builds one card: the header row on top, then grid or chip content for the current mode,
     * hidden when the group is collapsed.
     */
    private View buildGroupCard(Group group) {
        MaterialCardView card = new MaterialCardView(ctx);
        card.setCardBackgroundColor(Theme.surface);
        card.setCardElevation(0f);
        card.setStrokeWidth(0);

        LinearLayout inner = new LinearLayout(ctx);
        inner.setOrientation(LinearLayout.VERTICAL);

        View content = (mode == MODE_GRID) ? buildGridContent(group) : buildFlowContent(group);
        if (group.collapsed) content.setVisibility(View.GONE);

        // A one-slot array lets createHeaderRow hand back the arrow view as well as the header it
        // returns.
        ImageView[] arrowRef = new ImageView[1];
        LinearLayout header = createHeaderRow(group, arrowRef);
        ImageView arrow = arrowRef[0];
        header.setClickable(true);
        header.setFocusable(true);
        header.setOnClickListener(v -> {
            // Ending a running animation first settles that view's visibility, so the GONE check
            // below reads a final state rather than one mid-animation.
            if (activeExpandAnimator != null && activeExpandAnimator.isRunning()) {
                activeExpandAnimator.end();
            }
            // A card cached in the other mode may show a state older than the group flag, so the
            // state this card shows is the one toggled.
            group.collapsed = content.getVisibility() == View.GONE;
            toggleGroupCollapseAnimated(group, content, arrow);
        });
        inner.addView(header);
        inner.addView(content);

        card.addView(inner);
        return card;
    }

    private View buildGridContent(Group group) {
        LinearLayout grid = new LinearLayout(ctx);
        grid.setOrientation(LinearLayout.VERTICAL);
        grid.setPadding(dp(12), dp(4), dp(12), dp(16));

        String key = group.key;
        int count = group.tools.length;
        // Ceiling division: 7 tools give (7 + 2) / 3 = 3 rows, the last holding one tile and two
        // weight-1 Space fillers that keep the tile at a third of the row width.
        int rows = (count + GRID_COLS - 1) / GRID_COLS;
        int gap = dp(6);

        for (int r = 0; r < rows; r++) {
            LinearLayout row = new LinearLayout(ctx);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.TOP);
            LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(-1, -2);
            row.setLayoutParams(rowLp);
            for (int c = 0; c < GRID_COLS; c++) {
                int idx = r * GRID_COLS + c;
                if (idx < count) {
                    row.addView(createGridCell(group.tools[idx], key));
                } else {
                    Space sp = new Space(ctx);
                    LinearLayout.LayoutParams spLp = new LinearLayout.LayoutParams(0, 1, 1f);
                    spLp.setMargins(gap, gap, gap, gap);
                    sp.setLayoutParams(spLp);
                    row.addView(sp);
                }
            }
            grid.addView(row);
        }
        return grid;
    }

    /**
     * Builds a tappable tile with the tool's icon above its name on a single ellipsized line; a
     * tap passes the tile to openTool as its source view.
     */
    private View createGridCell(String[] tool, String groupKey) {
        MaterialCardView cellCard = new MaterialCardView(ctx);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1f);
        lp.setMargins(dp(4), dp(4), dp(4), dp(4));
        cellCard.setLayoutParams(lp);
        cellCard.setRadius(dp(28));
        cellCard.setCardBackgroundColor(Theme.surfaceContainerHighest);
        cellCard.setCardElevation(0f);
        cellCard.setStrokeWidth(0);
        cellCard.setClickable(true);
        cellCard.setFocusable(true);

        LinearLayout cellInner = new LinearLayout(ctx);
        cellInner.setOrientation(LinearLayout.VERTICAL);
        cellInner.setGravity(Gravity.CENTER);
        cellInner.setPadding(dp(8), dp(18), dp(8), dp(14));
        cellCard.addView(cellInner);

        // tool[2] is the icon name column of the tool row.
        ImageView iconView = Icons.createIconViewSized(ctx, tool[2], Theme.primary, GRID_ICON_SIZE_DP);
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(dp(GRID_ICON_SIZE_DP), dp(GRID_ICON_SIZE_DP));
        iconLp.bottomMargin = dp(8);
        iconLp.gravity = Gravity.CENTER_HORIZONTAL;
        iconView.setLayoutParams(iconLp);
        cellInner.addView(iconView);

        TextView label = new TextView(ctx);
        label.setText(tool[0]);
        label.setTextSize(13);
        label.setTextColor(Theme.onSurface);
        label.setGravity(Gravity.CENTER);
        label.setMaxLines(1);
        label.setEllipsize(TextUtils.TruncateAt.END);
        label.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        label.setIncludeFontPadding(false);
        cellInner.addView(label);

        cellCard.setOnClickListener(v -> onClickTool(tool, groupKey, v));
        return cellCard;
    }

    /**
     * Builds a wrapping ChipGroup holding one chip per tool name in table order; unlike the grid
     * tiles, chips carry no icon.
     */
    private View buildFlowContent(Group group) {
        ChipGroup chipGroup = new ChipGroup(ctx);
        chipGroup.setChipSpacingHorizontal(dp(8));
        chipGroup.setChipSpacingVertical(dp(8));
        chipGroup.setSingleLine(false);
        chipGroup.setPadding(dp(16), 0, dp(16), dp(14));

        String key = group.key;
        for (String[] tool : group.tools) {
            Chip chip = new Chip(ctx);
            chip.setText(tool[0]);
            chip.setTextSize(13);
            chip.setCheckable(false);
            chip.setClickable(true);
            chip.setFocusable(true);
            // Turning this off keeps each chip at its drawn height instead of padding it out to
            // the minimum touch target size.
            chip.setEnsureMinTouchTargetSize(false);
            chip.setChipBackgroundColor(ColorStateList.valueOf(Theme.surfaceContainerHigh));
            chip.setTextColor(Theme.onSurface);
            chip.setChipStrokeWidth(0);
            chip.setChipCornerRadius(dp(12));
            chip.setOnClickListener(v -> onClickTool(tool, key, v));
            chipGroup.addView(chip);
        }
        return chipGroup;
    }

    /**
     * Builds the header: circular icon badge, group name taking the spare width, a pill with the
     * tool count, and the arrow, which is also handed back through arrowRef[0].
     */
    private LinearLayout createHeaderRow(Group group, ImageView[] arrowRef) {
        LinearLayout header = new LinearLayout(ctx);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(16), dp(14), dp(16), dp(14));

        MaterialCardView iconBg = new MaterialCardView(ctx);
        iconBg.setCardBackgroundColor(Theme.primary);
        // The badge is 40dp square and its radius is half that side, making it a circle; dividing
        // by 2f keeps any half pixel.
        iconBg.setRadius(dp(GROUP_ICON_SIZE_DP + 16) / 2f);
        iconBg.setCardElevation(0f);
        iconBg.setStrokeWidth(0);
        LinearLayout.LayoutParams bgLp = new LinearLayout.LayoutParams(dp(GROUP_ICON_SIZE_DP + 16), dp(GROUP_ICON_SIZE_DP + 16));
        bgLp.rightMargin = dp(12);
        iconBg.setLayoutParams(bgLp);
        ImageView groupIconView = Icons.createIconViewSized(ctx, group.icon, Theme.onPrimary, GROUP_ICON_SIZE_DP);
        groupIconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        FrameLayout.LayoutParams giLp = new FrameLayout.LayoutParams(dp(GROUP_ICON_SIZE_DP), dp(GROUP_ICON_SIZE_DP));
        giLp.gravity = Gravity.CENTER;
        groupIconView.setLayoutParams(giLp);
        iconBg.addView(groupIconView);
        header.addView(iconBg);

        TextView nameText = new TextView(ctx);
        nameText.setText(group.name);
        nameText.setTextSize(16);
        nameText.setTextColor(Theme.onSurface);
        nameText.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        nameText.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1f));
        header.addView(nameText);

        TextView countText = new TextView(ctx);
        countText.setText(String.valueOf(group.tools.length));
        countText.setTextSize(11);
        countText.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        countText.setTextColor(Theme.onSecondaryContainer);
        countText.setGravity(Gravity.CENTER);
        countText.setIncludeFontPadding(false);
        countText.setMinWidth(dp(22));
        countText.setMinHeight(dp(20));
        countText.setPadding(dp(7), dp(3), dp(7), dp(3));
        GradientDrawable pillBg = new GradientDrawable();
        pillBg.setShape(GradientDrawable.RECTANGLE);
        pillBg.setColor(Theme.secondaryContainer);
        pillBg.setCornerRadius(dp(20));
        // Keeps the RGB of onSecondaryContainer and replaces its alpha with 0x1A (26 of 255, about
        // 10%), giving a faint outline in the same hue.
        int strokeColor = (Theme.onSecondaryContainer & 0x00FFFFFF) | 0x1A000000;
        // dp(0.8f) rounds to 0 at densities below 0.625, so Math.max keeps the stroke at least 1px
        // wide.
        pillBg.setStroke(Math.max(1, dp(0.8f)), strokeColor);
        countText.setBackground(pillBg);
        countText.setElevation(dp(0.5f));
        LinearLayout.LayoutParams countLp = new LinearLayout.LayoutParams(-2, -2);
        countLp.rightMargin = dp(8);
        countText.setLayoutParams(countLp);
        header.addView(countText);

        ImageView arrowView = Icons.createIconViewSized(ctx, "arrow_drop_down", Theme.onSurfaceVariant, 20);
        arrowView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Starts at 0 degrees when collapsed and 180 when expanded, the same targets
        // toggleGroupCollapseAnimated rotates to.
        arrowView.setRotation(group.collapsed ? 0f : 180f);
        LinearLayout.LayoutParams aLp = new LinearLayout.LayoutParams(dp(20), dp(20));
        aLp.leftMargin = dp(8);
        arrowView.setLayoutParams(aLp);
        header.addView(arrowView);
        arrowRef[0] = arrowView;
        return header;
    }

    /**
     * Immutable copy of one tool row plus its group key and precomputed stat key, for use outside
     * this page.
     */
    public static class ToolEntry {
        public final String name;
        public final String desc;
        public final String icon;
        public final String action;
        public final String statKey;
        public final String groupKey;
        public ToolEntry(String name, String desc, String icon, String action, String statKey, String groupKey) {
            this.name = name; this.desc = desc; this.icon = icon; this.action = action; this.statKey = statKey; this.groupKey = groupKey;
        }
    }

    /**
     * Walks groups in CATEGORY_GROUPS order, not the user's saved order, and each table in row
     * order.
     */
    public static List<ToolEntry> getAllToolsFlat() {
        List<ToolEntry> result = new ArrayList<>();
        for (String[] categoryRow : CATEGORY_GROUPS) {
            String key = categoryRow[1];
            String[][] tools = getToolsForCategory(key);
            for (String[] toolArr : tools) {
                // Short rows get "" for name and description and null for icon and action;
                // openTool then shows the 功能开发中 toast for a null action.
                String name = toolArr.length > 0 ? toolArr[0] : "";
                String desc = toolArr.length > 1 ? toolArr[1] : "";
                String icon = toolArr.length > 2 ? toolArr[2] : null;
                String action = toolArr.length >= 4 ? toolArr[3] : null;
                String statKey = buildStatKey(key, name);
                result.add(new ToolEntry(name, desc, icon, action, statKey, key));
            }
        }
        return result;
    }

    /**
     * Linear search of CATEGORY_GROUPS by key; any unmatched key, null included since equals(null)
     * is false, gets the generic "工具".
     */
    public static String getGroupDisplayName(String groupKey) {
        for (String[] row : CATEGORY_GROUPS) {
            if (row[1].equals(groupKey)) return row[0];
        }
        return "工具";
    }

    /**
     * For example, group "life" and tool "记分板" give "life.记分板". UsageTracker records it
     * as "tool." + this key, which the usage readers look up.
     */
    public static String buildStatKey(String groupKey, String name) {
        return groupKey + "." + name;
    }

    /**
     * Overload with no stat key, so openTool records no usage for this call.
     */
    public static void openTool(Context ctx, String action, String toolName) {
        openTool(ctx, action, toolName, null);
    }

    /**
     * Overload with no source view, passing null on to ContainerTransition.openCtx.
     */
    public static void openTool(Context ctx, String action, String toolName, String statKey) {
        openTool(ctx, action, toolName, statKey, null);
    }

    /**
     * Records usage before anything else, so a tap counts even if the screen then fails to open.
     * Empty or unknown actions show the 功能开发中 toast; a resolved class is opened through
     * ContainerTransition.openCtx with sourceView, and an exception there shows the open-failed
     * toast.
     */
    public static void openTool(Context ctx, String action, String toolName,
                                 String statKey, View sourceView) {
        if (statKey != null && !statKey.isEmpty()) {
            // Errors from recording are swallowed so usage tracking cannot stop the tool from
            // opening.
            try { UsageTracker.record(ctx, "tool", "tool." + statKey); } catch (Throwable ignore) {}
        }
        if (action == null || action.isEmpty()) {
            Toast.makeText(ctx, toolName + " - 功能开发中", Toast.LENGTH_SHORT).show();
            return;
        }
        Class<?> target = resolveClass(action);
        if (target != null) {
            try {
                ContainerTransition.openCtx(ctx, new Intent(ctx, target), sourceView);
            } catch (Exception e) {
                Toast.makeText(ctx, "打开 " + toolName + " 失败", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(ctx, toolName + " - 功能开发中", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Maps each action string to its Activity class; null, empty and unlisted actions give null.
     * An action column value without a case here leaves its tool showing the 功能开发中 toast.
     */
    public static Class<?> resolveClass(String action) {
        if (action == null || action.isEmpty()) return null;
        switch (action) {
            case "oil_price": return OilPriceActivity.class;
            case "gold_price": return GoldPriceActivity.class;
            case "horoscope": return HoroscopeActivity.class;
            // Activity here is the class imported from a com.ralroza subpackage, which shadows
            // android.app.Activity within this file.
            case "period_tracker": return Activity.class;
            case "scoreboard": return ScoreboardActivity.class;
            case "wheel": return WheelActivity.class;
            case "calculator": return CalculatorActivity.class;
            case "unit_convert": return UnitConverterActivity.class;
            case "currency": return CurrencyConverterActivity.class;
            case "mortgage": return MortgageActivity.class;
            case "tax": return TaxCalculatorActivity.class;
            case "date_calc": return DateCalculatorActivity.class;
            case "base_convert": return BaseConverterActivity.class;
            case "bmi": return BmiCalculatorActivity.class;
            case "image_compress": return ImageCompressActivity.class;
            case "image_format_convert": return ImageFormatConvertActivity.class;
            case "image_watermark": return ImageWatermarkActivity.class;
            case "document_scan": return DocumentScannerActivity.class;
            case "gif_maker": return GifMakerActivity.class;
            case "model_viewer": return ModelListActivity.class;
            case "svg_convert": return SvgConvertActivity.class;
            case "text_statistics": return TextStatisticsActivity.class;
            case "text_deduplicate": return TextDeduplicationActivity.class;
            case "text_sort": return TextSortingActivity.class;
            case "text_encrypt": return TextEncryptionActivity.class;
            case "text_compare": return TextCompareActivity.class;
            case "morse": return MorseActivity.class;
            case "barcode_generate": return BarcodeActivity.class;
            case "pdf": return PdfActivity.class;
            case "word": return WordActivity.class;
            case "excel": return ExcelActivity.class;
            case "exam": return ExamPaperActivity.class;
            case "todo": return TodoActivity.class;
            case "pomodoro": return PomodoroActivity.class;
            case "qr_generate": return QrCodeActivity.class;
            case "large_file_scan": return LargeFileActivity.class;
            case "html_preview": return HtmlListActivity.class;
            case "device_info": return DeviceInfoActivity.class;
            case "screen_info": return ScreenInfoActivity.class;
            case "network_test": return NetworkTestActivity.class;
            case "ruler": return RulerActivity.class;
            case "protractor": return ProtractorActivity.class;
            case "level": return LevelActivity.class;
            case "compass": return CompassActivity.class;
            case "decibel": return DecibelActivity.class;
            case "light": return LightActivity.class;
            case "metal": return MetalDetectorActivity.class;
            case "slope": return SlopeActivity.class;
            case "stopwatch": return StopwatchActivity.class;
            case "color": return ColorRecognitionActivity.class;
            case "compress": return FileCompressActivity.class;
            default: return null;
        }
    }

    private void onClickTool(String[] tool, String groupKey) {
        onClickTool(tool, groupKey, null);
    }

    /**
     * Takes the name and the action at index 3, if present, from a tool row and builds the stat
     * key as getAllToolsFlat does, so taps here and on screens using ToolEntry.statKey count under
     * the same key.
     */
    private void onClickTool(String[] tool, String groupKey, View sourceView) {
        if (tool == null || tool.length == 0) return;
        String toolName = tool[0];
        String action = tool.length >= 4 ? tool[3] : null;
        String statKey = buildStatKey(groupKey, toolName);
        openTool(ctx, action, toolName, statKey, sourceView);
    }

    /**
     * Any stored value other than the two known modes falls back to grid.
     */
    private void loadMode() {
        int storedMode = prefs.getInt(KEY_MODE, MODE_GRID);
        if (storedMode == MODE_GRID || storedMode == MODE_FLOW) {
            mode = storedMode;
        } else {
            mode = MODE_GRID;
        }
    }

    /**
     * apply() writes asynchronously, so toggling returns without waiting for disk.
     */
    private void saveMode() { prefs.edit().putInt(KEY_MODE, mode).apply(); }

    /**
     * Parses the comma-joined key list, skipping empty pieces left by stray commas; a key for a
     * group that no longer exists just matches nothing.
     */
    private void loadCollapsed() {
        collapsedKeys.clear();
        String stored = prefs.getString(KEY_COLLAPSED, "");
        if (!TextUtils.isEmpty(stored)) {
            for (String part : stored.split(",")) {
                if (!TextUtils.isEmpty(part)) collapsedKeys.add(part);
            }
        }
    }

    /**
     * Writes the set comma-joined, e.g. {"calc", "file"} as "calc,file" in HashSet iteration
     * order; an empty set writes "".
     */
    private void saveCollapsed() {
        StringBuilder sb = new StringBuilder();
        for (String key : collapsedKeys) {
            if (sb.length() > 0) sb.append(",");
            sb.append(key);
        }
        prefs.edit().putString(KEY_COLLAPSED, sb.toString()).apply();
    }

    /**
     * Saves the current order, e.g. "calc,life,image,text,office,system,measure,file" after
     * dragging calc to the top; keys hold no commas, which the split in applyOrderFromPrefs relies
     * on.
     */
    private void saveOrder() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < groups.size(); i++) {
            if (i > 0) sb.append(",");
            sb.append(groups.get(i).key);
        }
        prefs.edit().putString(KEY_ORDER, sb.toString()).apply();
    }

    /**
     * Puts groups in the saved order, skipping saved keys that match no group, then appends groups
     * missing from the string in default order. Saved "file,calc" gives file, calc, life, image,
     * text, office, system, measure.
     */
    private void applyOrderFromPrefs() {
        String stored = prefs.getString(KEY_ORDER, "");
        if (TextUtils.isEmpty(stored)) return;
        String[] keyArr = stored.split(",");
        List<Group> ordered = new ArrayList<>();
        for (String key : keyArr) {
            for (Group group : groups) {
                if (group.key.equals(key)) {
                    ordered.add(group);
                    break;
                }
            }
        }
        for (Group group : groups) {
            if (!ordered.contains(group)) {
                ordered.add(group);
            }
        }
        groups.clear();
        groups.addAll(ordered);
    }

    /**
     * Each row is an empty FrameLayout into which the cached card for that position's group is
     * placed at bind time, so a card view can move between holders instead of each holder owning
     * its content.
     */
    private class CategoryAdapter extends RecyclerView.Adapter<GroupVH> {
        @Override
        public int getItemCount() { return groups.size(); }

        /**
         * The key's hash serves as the stable id, keeping ids tied to groups rather than
         * positions.
         */
        @Override
        public long getItemId(int position) { return groups.get(position).key.hashCode(); }

        @Override
        public GroupVH onCreateViewHolder(ViewGroup parent, int viewType) {
            FrameLayout holder = new FrameLayout(ctx);
            holder.setLayoutParams(new androidx.recyclerview.widget.RecyclerView.LayoutParams(-1, -2));
            return new GroupVH(holder);
        }

        @Override
        public void onBindViewHolder(GroupVH holderVH, int position) {
            // Clears drag effects in case this holder was recycled while lifted.
            FrameLayout itemView = (FrameLayout) holderVH.itemView;
            itemView.setAlpha(1f);
            itemView.setScaleX(1f);
            itemView.setScaleY(1f);
            itemView.setElevation(0f);

            int total = groups.size();
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            // Every card but the last gets the small gap and the last gets 24dp; layout params are
            // reset only when the margin changes, avoiding a needless layout request.
            int bottomGap = (position < total - 1) ? dp(LIST_GAP_DP) : dp(24);
            if (lp.bottomMargin != bottomGap) {
                lp.bottomMargin = bottomGap;
                itemView.setLayoutParams(lp);
            }

            View card = obtainCard(groups.get(position), position, total);

            // A view can have only one parent, so a card still attached to another holder after a
            // move or mode switch is detached there before being added here.
            if (itemView.getChildCount() != 1 || itemView.getChildAt(0) != card) {
                itemView.removeAllViews();
                ViewGroup p = (ViewGroup) card.getParent();
                if (p != null) p.removeView(card);
                itemView.addView(card, new FrameLayout.LayoutParams(-1, -2));
            }

            if (card instanceof MaterialCardView) {
                // Animates rather than sets, so a card whose position changed, say from last to
                // middle, eases its bottom corners from large to small; an unchanged card is
                // skipped by the 1px check.
                animateGroupCardRadius((MaterialCardView) card, position, total);
            }
        }

        @Override
        public void onBindViewHolder(GroupVH holder, int position, List<Object> payloads) {
            // A PAYLOAD_RADIUS payload only re-animates the corners of the card already in the
            // holder; any other payload, or a holder without a card, falls through to the full
            // bind.
            if (payloads != null && payloads.contains(PAYLOAD_RADIUS)) {
                FrameLayout container = (FrameLayout) holder.itemView;
                View child = container.getChildAt(0);
                if (child instanceof MaterialCardView) {
                    animateGroupCardRadius((MaterialCardView) child, position, groups.size());
                    return;
                }
            }
            super.onBindViewHolder(holder, position, payloads);
        }
    }

    /**
     * Holder with no fields; all row state lives in the cached card placed inside it.
     */
    private static class GroupVH extends RecyclerView.ViewHolder {
        GroupVH(View itemView) { super(itemView); }
    }
}
