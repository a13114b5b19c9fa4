/*
 * Shows a spreadsheet in a full-screen page: open() records the name and Uri and hands loading to
 * a single background thread, which opens the stream, parses it as CSV or xlsx (falling back to
 * CSV), and posts the workbook back to the main thread. bindWorkbook builds the sheet tabs, and
 * showSheet swaps in a fresh SheetCanvasView for the chosen sheet. showError toggles the whole
 * column of bar, tabs and content against a full-page failure overlay. The canvas view first turns
 * the sheet into pixel column widths, row heights and merge maps, then draws cells, borders, text,
 * images and shapes through a scroll/zoom transform, with a row header pinned on the left. Its
 * touch handling covers panning, pinch and double-tap zoom, and fling.
 */
package com.ralroza.excel;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralroza.Icons;
import com.ralroza.Theme;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * ExcelViewerPage — Excel 表格查看页面.
 * <p>三种状态:
 * <ul>
 *   <li><b>加载中</b>: 显示进度条 / "正在打开表格…"</li>
 *   <li><b>失败</b>: error + 描述 + "重新加载"</li>
 *   <li><b>内容</b>: 顶部标题栏 + Sheet Tab(多 Sheet) + 自绘 Canvas</li>
 * </ul>
 * <p>.csv 文件按 CSV 解析，其余按 xlsx 解析，解析失败时回退为 CSV。
 * <p>SheetCanvasView 自绘:
 * <ul>
 *   <li>双指缩放 + 双击缩放 + 拖动 + 惯性滑动</li>
 *   <li>合并单元格、边框、字体、颜色、图片、形状</li>
 * </ul>
 *
 * <pre>
 * // Activity 中使用
 * ExcelViewerPage page = new ExcelViewerPage(this)
 *     .setOnBackListener(this::finish)
 *     .open(uri, "文档.xlsx");
 * setContentView(page);
 * </pre>
 */
public class ExcelViewerPage extends FrameLayout {

    // ─── 尺寸 (固定 dp)
    private static final float PT_TO_DP       = 1.35f;                   // 1pt → dp 换算系数
    /**
     * Worked example: one inch of 914400 EMU times this factor gives about 160 dp, and the draw
     * code then multiplies by density, so at density 2 an offset of one inch becomes about 320 px.
     */
    private static final float EMU_TO_DP      = 0.00017497812f;          // 1 EMU = 1/914400 inch, 按 160dpi 换算为 dp
    private static final float COL_EXTRA_DP   = 5f;                      // col width char-units → dp 修正
    private static final float CHAR_WIDTH_DP  = 7f;                      // 默认字符宽度 dp
    /**
     * The header width is multiplied by zoom in getRowHeaderWidthPx, so the pinned row header
     * grows and shrinks together with the table.
     */
    private static final int   ROW_HEADER_W_DP = 44;                     // 行头宽度 dp
    /**
     * Used in two ways: compared in dp against colDefs widths before conversion, and converted
     * with dp() as the floor for measured columns.
     */
    private static final int   COL_MIN_W_DP   = 30;                      // 最小列宽 dp
    private static final int   TOP_BTN_SIZE_DP = 40;
    private static final int   ICON_SIZE_DP    = 24;                     // 顶栏按钮图标大小 dp
    /**
     * Only pinch zoom is clamped to this range; double tap toggles between 1 and 2, which already
     * lie inside it.
     */
    private static final float MIN_ZOOM       = 0.3f;
    private static final float MAX_ZOOM       = 5f;

    // ─── Material 配色
    private static final int GRID_COLOR              = 0xFFCDD5DD;
    private static final int ROW_HEADER_BG           = 0xFFF7F7F7;
    private static final int ROW_HEADER_TEXT         = 0xFF555555;
    private static final int ROW_HEADER_LINE         = 0xFFCDD5DD;

    // ─── 字号外部使用刻度
    public static final int FONT_H1 = 22;
    public static final int FONT_H4 = 14;
    public static final int FONT_H5 = 10;

    /**
     * Called by the top bar's back button; with no listener set, the button finishes the hosting
     * Activity when the context is one.
     */
    public interface OnBackListener {
        void onBack();
    }

    private OnBackListener onBackListener;

    // ─── 视图句柄
    private LinearLayout rootColumn;
    private TextView topTitle;
    private TabLayout tabLayout;
    private FrameLayout contentFrame;
    private CircularProgressIndicator loading;
    private TextView emptyHint;
    /**
     * Replaced on every showSheet and set to null at the start of each load, so it always refers
     * to the view of the sheet on screen, if any.
     */
    private SheetCanvasView canvasView;
    private LinearLayout errorContainer;
    private TextView errorDesc;

    // ─── 状态
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so a retry or a second open() queues behind a running parse instead of
     * running beside it; each finished job posts its own result in order.
     */
    private final ExecutorService executor =
            Executors.newSingleThreadExecutor();
    /**
     * Set once in the constructor and used both by dp() and by the canvas view to turn dp, pt and
     * EMU values into pixels.
     */
    private float density;
    private ScaleGestureDetector scaleDetector;
    /**
     * Kept so the retry button on the error overlay can run the same load again.
     */
    private Uri lastUri;
    /**
     * Besides the title, its lowercase ending decides in loadAsync whether the file is parsed as
     * CSV or as xlsx; the Uri itself is never inspected for this.
     */
    private String currentName = "表格";
    /**
     * Assigned only once a non-empty workbook is bound; while null, showSheet ignores every index.
     */
    private ExcelUtils.Workbook workbook;

    // ═══════════════════════════════════════════════════════
    //   构造
    // ═══════════════════════════════════════════════════════
    public ExcelViewerPage(Context ctx) {
        this(ctx, null);
    }

    public ExcelViewerPage(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        // Initialization errors are swallowed so construction continues; buildUI reads Theme
        // colors and Icons drawables right after.
        try { Theme.init(ctx); } catch (Exception ignored) {}
        try { Icons.init(ctx); } catch (Exception ignored) {}
        // Must be set before buildUI, because every dp() call there multiplies by it and would
        // yield zero sizes otherwise.
        density = ctx.getResources().getDisplayMetrics().density;
        buildUI(ctx);
    }

    public ExcelViewerPage setOnBackListener(OnBackListener listener) {
        this.onBackListener = listener;
        return this;
    }

    // ═══════════════════════════════════════════════════════
    //   对外主 API
    // ═══════════════════════════════════════════════════════

    public ExcelViewerPage open(Uri uri, String displayName) {
        // An empty name falls back to the default label; since that label has no ".csv" ending,
        // such files always take the xlsx path first.
        if (TextUtils.isEmpty(displayName)) displayName = "表格";
        currentName = displayName;
        lastUri = uri;
        if (topTitle != null) topTitle.setText(displayName);
        // Returns at once; the title is already updated while parsing runs on the executor.
        loadAsync(uri);
        return this;
    }

    /**
     * Only drops the workbook reference; the sheet view on screen keeps drawing its sheet, while
     * later tab switches are ignored because showSheet sees a null workbook.
     */
    public void release() {
        workbook = null;
    }

    // ═══════════════════════════════════════════════════════
    //   UI 构建 — 三种状态: 加载中 / 失败 / 内容
    // ═══════════════════════════════════════════════════════
    private int dp(float v) { return (int) (v * density + 0.5f); }

    /**
     * Builds the view tree: this FrameLayout holds rootColumn (top bar, tab strip, content frame)
     * and, above it, the error overlay; the content frame holds the spinner and hint and later the
     * sheet canvas.
     */
    private void buildUI(Context ctx) {
        setBackgroundColor(Theme.background);

        // 主体 LinearLayout (加载中与内容状态均在其中; 失败页面单独覆盖)
        rootColumn = new LinearLayout(ctx);
        rootColumn.setOrientation(LinearLayout.VERTICAL);
        // -1 is MATCH_PARENT, so the column fills the page in both directions.
        rootColumn.setLayoutParams(new LayoutParams(-1, -1));
        addView(rootColumn);

        rootColumn.addView(createTopBar(ctx));

        // Sheet Tab
        tabLayout = new TabLayout(ctx);
        tabLayout.setTabGravity(TabLayout.GRAVITY_START);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabLayout.setBackgroundColor(Theme.background);
        tabLayout.setSelectedTabIndicatorColor(Theme.primary);
        tabLayout.setTabTextColors(Theme.onSurfaceVariant, Theme.onSurface);
        // Stays hidden until bindWorkbook finds more than one sheet.
        tabLayout.setVisibility(View.GONE);
        tabLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        rootColumn.addView(tabLayout);

        // 内容区
        contentFrame = new FrameLayout(ctx);
        // Height 0 with weight 1 lets the content frame take all vertical space left below the bar
        // and the tabs.
        contentFrame.setLayoutParams(new LinearLayout.LayoutParams(-1, 0, 1));
        rootColumn.addView(contentFrame);

        loading = new CircularProgressIndicator(ctx);
        loading.setIndeterminate(true);
        loading.setIndicatorColor(Theme.primary);
        loading.setTrackColor(Theme.surfaceVariant);
        loading.setTrackThickness(dp(4));
        LayoutParams lp = new LayoutParams(dp(48), dp(48));
        lp.gravity = Gravity.CENTER;
        loading.setLayoutParams(lp);
        // Hidden until loadAsync shows it for the duration of a parse.
        loading.setVisibility(View.GONE);
        contentFrame.addView(loading);

        // Visible from construction, so the page shows the opening message even before open() is
        // called.
        emptyHint = new TextView(ctx);
        emptyHint.setText("正在打开表格…");
        emptyHint.setTextSize(FONT_H4);
        emptyHint.setTextColor(Theme.onSurfaceVariant);
        emptyHint.setGravity(Gravity.CENTER);
        emptyHint.setLayoutParams(new LayoutParams(-1, -1));
        contentFrame.addView(emptyHint);

        // 失败页面 (overlay)
        errorContainer = buildErrorView(ctx);
        // Added after rootColumn so it sits on top; showError also hides rootColumn, so only one
        // of the two is ever shown.
        errorContainer.setLayoutParams(new LayoutParams(-1, -1));
        errorContainer.setVisibility(View.GONE);
        addView(errorContainer);
    }

    /**
     * The back button sits at the start; the title has weight 1 to take the remaining width and
     * ellipsizes in the middle, keeping both the start of a long file name and its extension
     * visible.
     */
    private LinearLayout createTopBar(Context ctx) {
        LinearLayout topBar = new LinearLayout(ctx);
        topBar.setOrientation(LinearLayout.HORIZONTAL);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        topBar.setBackgroundColor(Theme.background);
        topBar.setPadding(dp(8), dp(8), dp(8), dp(8));
        topBar.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));

        MaterialCardView back = createIconButton("arrow_back", Theme.onSurface, Theme.surfaceContainerHigh);
        // A set listener takes precedence; otherwise the button finishes the Activity, and in any
        // other context it does nothing.
        back.setOnClickListener(v -> {
            if (onBackListener != null) onBackListener.onBack();
            else if (getContext() instanceof Activity)
                ((Activity) getContext()).finish();
        });
        topBar.addView(back);

        topTitle = new TextView(ctx);
        // At construction this is still the default label; open() replaces it with the real name.
        topTitle.setText(currentName);
        topTitle.setTextSize(FONT_H1);
        topTitle.setTextColor(Theme.onSurface);
        topTitle.setTypeface(Typeface.DEFAULT_BOLD);
        topTitle.setMaxLines(1);
        topTitle.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, -2, 1);
        tp.leftMargin = dp(8); tp.rightMargin = dp(8);
        topTitle.setLayoutParams(tp);
        topBar.addView(topTitle);

        return topBar;
    }

    /**
     * A radius of half the 40 dp size turns the card into a circle, with the 24 dp icon centered
     * inside it.
     */
    private MaterialCardView createIconButton(String icon, int color, int bgColor) {
        MaterialCardView btn = new MaterialCardView(getContext());
        btn.setCardBackgroundColor(bgColor);
        btn.setRadius(dp(TOP_BTN_SIZE_DP / 2f));
        btn.setCardElevation(0);
        btn.setStrokeWidth(0);
        btn.setClickable(true);
        btn.setFocusable(true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(TOP_BTN_SIZE_DP), dp(TOP_BTN_SIZE_DP));
        lp.leftMargin = dp(4); lp.rightMargin = dp(4);
        btn.setLayoutParams(lp);

        ImageView iv = new ImageView(getContext());
        iv.setScaleType(ImageView.ScaleType.CENTER);
        iv.setImageDrawable(Icons.getDrawable(getContext(), icon, color));
        FrameLayout.LayoutParams ivP = new FrameLayout.LayoutParams(dp(ICON_SIZE_DP), dp(ICON_SIZE_DP));
        ivP.gravity = Gravity.CENTER;
        iv.setLayoutParams(ivP);
        btn.addView(iv);
        return btn;
    }

    /**
     * Builds the failure overlay: icon, bold title, a description that showError fills through
     * friendly(), and a retry action.
     */
    private LinearLayout buildErrorView(Context ctx) {
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Theme.background);
        root.addView(Icons.createIconView(ctx, "error", Theme.error, 64));

        TextView title = new TextView(ctx);
        title.setText("打开表格失败");
        title.setTextSize(18f);
        title.setTextColor(Theme.onSurface);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, dp(20), 0, 0);
        root.addView(title);

        // Kept as a field so showError and the retry handler can change its text later.
        errorDesc = new TextView(ctx);
        errorDesc.setText("请稍后重试");
        errorDesc.setTextSize(FONT_H4);
        errorDesc.setTextColor(Theme.onSurfaceVariant);
        errorDesc.setGravity(Gravity.CENTER);
        errorDesc.setPadding(dp(32), dp(8), dp(32), 0);
        root.addView(errorDesc);

        TextView retry = new TextView(ctx);
        retry.setText("重新加载");
        retry.setTextSize(FONT_H4);
        retry.setTextColor(Theme.primary);
        retry.setGravity(Gravity.CENTER);
        retry.setPadding(dp(20), dp(12), dp(20), dp(12));
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-2, -2);
        rp.topMargin = dp(20);
        retry.setLayoutParams(rp);
        retry.setClickable(true);
        retry.setFocusable(true);
        // Reloads the last Uri; before any open() there is none, so the description shows a
        // message instead of starting a load.
        retry.setOnClickListener(v -> {
            if (lastUri != null) loadAsync(lastUri);
            else if (errorDesc != null) errorDesc.setText("未收到有效文件地址");
        });
        root.addView(retry);

        return root;
    }

    // ═══════════════════════════════════════════════════════
    //   异步加载 (后台线程解析文件, 主线程切 UI)
    // ═══════════════════════════════════════════════════════
    private void loadAsync(Uri uri) {
        // Resets the page to its loading state before launching the job: overlay hidden, spinner
        // and hint visible, tabs hidden.
        showError(false, null);
        loading.setVisibility(View.VISIBLE);
        emptyHint.setText("正在打开表格…");
        emptyHint.setVisibility(View.VISIBLE);
        tabLayout.setVisibility(View.GONE);
        // 清理 contentFrame 除了 loading 和 emptyHint
        for (int i = contentFrame.getChildCount() - 1; i >= 0; i--) {
            // Walking the children backwards keeps the indices of children not yet visited
            // unchanged while removing; only the spinner and hint survive.
            View v = contentFrame.getChildAt(i);
            if (v != loading && v != emptyHint) contentFrame.removeViewAt(i);
        }
        // The old view is dropped here, so it is removed from the window and its bitmaps are
        // recycled in onDetachedFromWindow.
        canvasView = null;

        // Runs on the worker thread and never touches views directly; both success and failure
        // reach the UI through mainHandler.
        executor.execute(() -> {
            try {
                // A null stream is turned into an exception so it ends in the same error path as
                // any other failure.
                InputStream is = openStream(uri);
                if (is == null) throw new Exception("无法打开文件");
                // 判断是否 CSV
                String ext = currentName == null ? "" : currentName.toLowerCase();
                ExcelUtils.Workbook wb;
                if (ext.endsWith(".csv")) {
                    ExcelUtils.Sheet sheet = ExcelUtils.parseCsv(is, "Sheet1");
                    wb = new ExcelUtils.Workbook();
                    wb.sheets.add(sheet);
                } else {
                    // When the xlsx parse throws, the first stream may already be partly consumed,
                    // so it is closed and a fresh stream is opened before parsing the same file as
                    // a single CSV sheet named "Sheet1"; a failure there falls through to the
                    // outer catch and the error overlay.
                    try {
                        wb = ExcelUtils.parseXlsx(is);
                    } catch (Exception xlsxErr) {
                        // 不是有效的 xlsx，尝试按 CSV 解析
                        try { is.close(); } catch (Exception ignored) {}
                        is = openStream(uri);
                        ExcelUtils.Sheet sheet = ExcelUtils.parseCsv(is, "Sheet1");
                        wb = new ExcelUtils.Workbook();
                        wb.sheets.add(sheet);
                    }
                }
                // The stream in use at the end is closed here; a failing close is ignored because
                // the workbook is already parsed.
                try { is.close(); } catch (Exception ignored) {}
                final ExcelUtils.Workbook finalWb = wb;
                // The lambda needs an effectively final reference, hence the copy of wb.
                mainHandler.post(() -> bindWorkbook(finalWb));
            } catch (Exception | OutOfMemoryError e) {
                // The raw exception message is passed on and turned into user text by friendly();
                // an OutOfMemoryError is named so friendly() gives the "too large" text.
                final String msg = e instanceof OutOfMemoryError ? "OutOfMemoryError" : e.getMessage();
                mainHandler.post(() -> {
                    loading.setVisibility(View.GONE);
                    showError(true, msg);
                });
            }
        });
    }

    /**
     * A file Uri is read straight from its path; every other scheme goes through the
     * ContentResolver.
     */
    private InputStream openStream(Uri uri) throws Exception {
        Context ctx = getContext();
        if ("file".equals(uri.getScheme())) {
            return new FileInputStream(new File(uri.getPath()));
        } else {
            return ctx.getContentResolver().openInputStream(uri);
        }
    }

    /**
     * Runs on the main thread; an empty workbook is reported as an error, otherwise the content
     * state is shown and the first sheet drawn.
     */
    private void bindWorkbook(ExcelUtils.Workbook wb) {
        if (wb == null || wb.sheets.isEmpty()) {
            showError(true, "文件为空或无有效 Sheet");
            return;
        }

        workbook = wb;
        loading.setVisibility(View.GONE);
        emptyHint.setVisibility(View.GONE);
        showError(false, null);

        // 渲染 Sheet Tab
        tabLayout.removeAllTabs();
        // The tab strip appears only for more than one sheet; tabs are added in wb.sheets order,
        // so a tab's position is also its sheet index.
        if (wb.sheets.size() > 1) {
            tabLayout.setVisibility(View.VISIBLE);
            for (ExcelUtils.Sheet s : wb.sheets) {
                tabLayout.addTab(tabLayout.newTab().setText(s.name));
            }
            // The listener is attached after all tabs exist and maps a selected tab's position
            // straight to showSheet.
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override public void onTabSelected(TabLayout.Tab tab) { showSheet(tab.getPosition()); }
                @Override public void onTabUnselected(TabLayout.Tab tab) {}
                @Override public void onTabReselected(TabLayout.Tab tab) {}
            });
        } else {
            tabLayout.setVisibility(View.GONE);
        }

        // The first sheet is drawn directly, independent of any tab callback.
        showSheet(0);
    }

    /**
     * Out-of-range indices and a missing workbook are ignored; otherwise the previous canvas is
     * removed and a brand-new view is created, so each switch starts again at zoom 1 and scroll 0.
     */
    private void showSheet(int index) {
        if (workbook == null || index < 0 || index >= workbook.sheets.size()) return;
        // 移除旧 canvas
        for (int i = contentFrame.getChildCount() - 1; i >= 0; i--) {
            View v = contentFrame.getChildAt(i);
            if (v != loading && v != emptyHint) contentFrame.removeViewAt(i);
        }
        ExcelUtils.Sheet sheet = workbook.sheets.get(index);
        canvasView = new SheetCanvasView(getContext());
        canvasView.setSheet(sheet);
        contentFrame.addView(canvasView, new FrameLayout.LayoutParams(-1, -1));
    }

    /**
     * Showing the error hides the entire column, bar included, and shows the overlay; hiding it
     * reverses both. The message always goes through friendly().
     */
    private void showError(boolean show, String message) {
        if (show) {
            rootColumn.setVisibility(View.GONE);
            errorContainer.setVisibility(View.VISIBLE);
            if (errorDesc != null) errorDesc.setText(friendly(message));
        } else {
            rootColumn.setVisibility(View.VISIBLE);
            errorContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Maps an exception message to user text by case-insensitive keyword checks in a fixed order,
     * the first match winning. For example, "Permission Denial: ..." contains "permission" and
     * gets the access message, and a message containing both "invalid" and "zip" gets the format
     * message because that check comes first.
     */
    private String friendly(String raw) {
        if (raw == null || raw.isEmpty()) return "请稍后重试";
        String low = raw.toLowerCase();
        if (low.contains("not found") || low.contains("no such file"))
            return "文件不存在或已被移动";
        if (low.contains("permission") || low.contains("denial"))
            return "无法访问该文件，请重新导入";
        if (low.contains("format") || low.contains("invalid") || low.contains("xml"))
            return "文件格式不正确或文件内容已损坏";
        if (low.contains("outofmemory") || low.contains("memory"))
            return "表格内容过大，已停止加载；可尝试用 Excel 另存为后重新打开";
        if (low.contains("security") || low.contains("zip"))
            return "无法解析该表格压缩包，建议用 Excel/WPS 另存为 .xlsx 后重试";
        // Messages matching no keyword are shown verbatim inside a generic sentence; null or empty
        // ones get the plain retry hint above.
        return "加载失败：" + raw + "。请检查文件是否完整，或点击“重新加载”再试。";
    }

    // ═══════════════════════════════════════════════════════
    //   SheetCanvasView — 自绘表格 (核心渲染)
    // ═══════════════════════════════════════════════════════

    /**
     * 单 Sheet 自绘视图: 行头 + 网格线 + 单元格文字 + 背景色 + 边框 + 合并单元格 + 图片 + 形状。
     * <ul>
     *   <li>网格 / 背景 / 边框 / 行头 Paint 复用</li>
     *   <li>单元格文字用 StaticLayout 绘制</li>
     *   <li>canvas.save/restore 状态管理</li>
     * </ul>
     */
    private class SheetCanvasView extends View {

        // ─── 数据
        private ExcelUtils.Sheet sheet;
        /**
         * Table size in unzoomed pixels: the last entries of colBounds and rowBounds, set at the
         * end of computeLayout.
         */
        private int totalW, totalH;
        private int[] colWidths;        // 每列像素宽
        private int[] rowHeights;       // 每行像素高
        /**
         * Prefix sums with one extra final entry, so colBounds[cols] is the right edge of the last
         * column and equals totalW.
         */
        private int[] colBounds;        // 列左边 x 坐标
        private int[] rowBounds;        // 行上边 y 坐标

        // ─── 缩放 / 偏移
        private float zoom = 1f;
        /**
         * Document coordinates, in unzoomed pixels, of the point shown at the table area's
         * top-left corner; onDraw maps a document x to rhW + (x - scrollX) * zoom on screen.
         */
        private float scrollX = 0, scrollY = 0;

        // ─── 复用 Paint
        private final Paint gridPaint = new Paint();
        private final Paint rowHeaderBgPaint = new Paint();
        private final Paint rowHeaderLinePaint = new Paint();
        private final Paint cellBgPaint = new Paint();
        private final Paint rowHeaderTextPaint = new Paint();
        private final Paint imgBgPaint = new Paint();         // 图片底色 Paint (白色)
        private final Paint borderPaint = new Paint();        // 单元格边框复用 Paint
        /**
         * The only anti-aliased stroke paint; shapes may be diagonal, while the grid, header and
         * border paints draw axis-aligned lines without anti-aliasing.
         */
        private final Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // ─── 缓存
        private final TextPaint measurePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        // 图片 Bitmap 缓存 (key=SheetImage, value=Bitmap)
        private final Map<ExcelUtils.SheetImage, Bitmap> imageCache = new HashMap<>();

        // ─── 手势
        private ScaleGestureDetector localScaleDetector;
        private GestureDetector gestureDetector;
        /**
         * Position of the previous touch event; panning moves by the difference to the current
         * one.
         */
        private float lastTouchX, lastTouchY;
        private boolean flinging;
        /**
         * Fling speed in document pixels per second, already divided by zoom and negated in
         * startFling.
         */
        private float flingVX, flingVY;
        private VelocityTracker velocityTracker;

        SheetCanvasView(Context ctx) {
            super(ctx);
            // A 1-unit stroke drawn after canvas.scale, so grid lines get thicker or thinner with
            // zoom.
            gridPaint.setAntiAlias(false);
            gridPaint.setStyle(Paint.Style.STROKE);
            gridPaint.setColor(GRID_COLOR);
            gridPaint.setStrokeWidth(1f);

            rowHeaderBgPaint.setAntiAlias(false);
            rowHeaderBgPaint.setStyle(Paint.Style.FILL);
            rowHeaderBgPaint.setColor(ROW_HEADER_BG);

            rowHeaderLinePaint.setAntiAlias(false);
            rowHeaderLinePaint.setStyle(Paint.Style.STROKE);
            rowHeaderLinePaint.setColor(ROW_HEADER_LINE);
            rowHeaderLinePaint.setStrokeWidth(1f);

            rowHeaderTextPaint.setAntiAlias(true);
            rowHeaderTextPaint.setColor(ROW_HEADER_TEXT);
            rowHeaderTextPaint.setTextAlign(Paint.Align.CENTER);
            rowHeaderTextPaint.setTypeface(Typeface.DEFAULT);

            imgBgPaint.setAntiAlias(false);
            imgBgPaint.setColor(Color.WHITE);
            imgBgPaint.setStyle(Paint.Style.FILL);

            cellBgPaint.setAntiAlias(false);
            cellBgPaint.setStyle(Paint.Style.FILL);

            // 边框复用 Paint
            borderPaint.setAntiAlias(false);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeCap(Paint.Cap.BUTT);

            // measurePaint 用于 computeLayout 阶段测量文字宽度 (TextPaint 继承 Paint)
            measurePaint.setTypeface(Typeface.DEFAULT);

            // onDown returns true so the detector keeps receiving the gesture and can recognize a
            // double tap.
            gestureDetector = new GestureDetector(ctx, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) { return true; }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    // Zooms around the tapped point: the document point under the finger, measured
                    // from the table area's left edge, keeps that offset after the zoom. Example:
                    // zoom 1, scrollX 0, cx 200 gives oldCx 200; at zoom 2, scrollX becomes 200 -
                    // 100 = 100, and (200 - 100) * 2 puts that point 200 px into the table area
                    // again.
                    stopFling();
                    float rhW = getRowHeaderWidthPx();
                    float cx = e.getX() - rhW;
                    float cy = e.getY();
                    // Anything above 1.5 goes back to 1, everything else, including a pinched 0.5,
                    // jumps to 2.
                    float newZoom = (zoom > 1.5f) ? 1f : 2f;
                    float oldCx = scrollX + cx / zoom;
                    float oldCy = scrollY + cy / zoom;
                    zoom = newZoom;
                    scrollX = oldCx - cx / zoom;
                    scrollY = oldCy - cy / zoom;
                    clampScroll();
                    // Cached bitmaps are recycled on every zoom change and decoded again on the
                    // next draw.
                    clearImageCache();
                    invalidate();
                    return true;
                }
            });

            localScaleDetector = new ScaleGestureDetector(ctx, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    float rhW = getRowHeaderWidthPx();
                    float focusX = detector.getFocusX() - rhW;
                    float focusY = detector.getFocusY();
                    float oldZoom = zoom;
                    // The product of the current zoom and the gesture's factor is clamped to
                    // MIN_ZOOM..MAX_ZOOM.
                    float newZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
                    // Changes under 0.005 are ignored, so tiny finger jitter causes no redraw and
                    // no cache flush.
                    if (Math.abs(newZoom - oldZoom) < 0.005f) return true;
                    // Same focal-point math as the double tap: the document point under the pinch
                    // focus keeps its screen offset from the table area.
                    float oldCx = scrollX + focusX / zoom;
                    float oldCy = scrollY + focusY / zoom;
                    zoom = newZoom;
                    scrollX = oldCx - focusX / zoom;
                    scrollY = oldCy - focusY / zoom;
                    clampScroll();
                    clearImageCache();
                    invalidate();
                    return true;
                }
            });
        }

        /**
         * Screen width of the header: for example, 44 dp at density 2 and zoom 1.5 gives 132 px.
         */
        private float getRowHeaderWidthPx() {
            return ROW_HEADER_W_DP * density * zoom;
        }

        /**
         * The sheet must be set before computeLayout reads it; view state is then reset so a new
         * sheet always opens at the top-left at zoom 1.
         */
        void setSheet(ExcelUtils.Sheet sheet) {
            this.sheet = sheet;
            computeLayout();
            zoom = 1f;
            scrollX = 0;
            scrollY = 0;
            clearImageCache();
            invalidate();
        }

        /**
         * Bitmaps are recycled before the map is cleared, so their pixel memory is released at
         * once instead of waiting for garbage collection.
         */
        private void clearImageCache() {
            for (Bitmap bm : imageCache.values()) {
                if (bm != null && !bm.isRecycled())
                    bm.recycle();
            }
            imageCache.clear();
        }

        // ═══════════════════════════════════════════════════
        //   布局计算: 行高 + 列宽 + 合并单元格 + 自动换行
        //   核心原则:
        //   - 列宽优先级: colDefs 有定义 → 用其值; 否则 → 用内容宽度 (测量文本)
        //   - 行高逻辑: 测量换行后文字高度; 与 customRows 或默认行高取较大者
        //   - 合并单元格: 记录范围 colspan，在绘制时扩展背景 + 水平居中
        // ═══════════════════════════════════════════════════
        // 合并单元格映射: [row][col] = colspan(合并左上角为跨列数, 被覆盖的格子为 0)
        private int[][] colSpan;
        /**
         * Paired with colSpan: the top-left cell of a merge range stays false, while every other
         * cell it covers is true and gets colSpan 0.
         */
        private boolean[][] merged; // merged[r][c] = true 表示该格属于别人合并范围内

        /**
         * Runs once per sheet and produces every size in unzoomed pixels: column widths from
         * colDefs or measured text, the merge maps, then row heights raised to fit wrapped text,
         * and finally the prefix-sum bounds and totals the drawing code indexes.
         */
        private void computeLayout() {
            // rows may be 0, which leaves empty height arrays; cols is at least 1, so colBounds
            // always has at least two entries.
            int rows = sheet.rowCount();
            int cols = Math.max(1, sheet.colCount());
            colWidths = new int[cols];
            rowHeights = new int[rows];
            colBounds = new int[cols + 1];
            rowBounds = new int[rows + 1];

            // ── 1. 列宽布局: colDefs 指定的列用自定义宽度，其余列按内容测量 (不小于最小列宽)
            float[] chW = new float[cols];
            boolean[] definedCol = new boolean[cols]; // 标记 colDefs 已定义的列
            // Fills every column with the default char width, but only columns marked in
            // definedCol use chW later; the rest are measured.
            Arrays.fill(chW, sheet.defaultColWidth);

            // colDefs use 1-based inclusive ranges, clamped to the grid: min 2 and max 4 cover
            // indices 1 to 3, and parts beyond the last column are dropped.
            for (ExcelUtils.ColDef cd : sheet.colDefs) {
                int from = Math.max(0, cd.min - 1);
                int to = Math.min(cols - 1, cd.max - 1);
                for (int c = from; c <= to; c++) {
                    chW[c] = cd.width;
                    definedCol[c] = true;
                }
            }

            // minW and pad are already in pixels; pad is the horizontal room added to each
            // measured text width.
            int minW = dp(COL_MIN_W_DP);
            int pad = dp(8);
            // colDefs 列宽 = chW[col] * CHAR_WIDTH_DP + COL_EXTRA_DP
            for (int c = 0; c < cols; c++) {
                if (definedCol[c]) {
                    // Example: a width of 8.43 char units gives 8.43 * 7 + 5 = 64.01 dp, which
                    // dp() turns into 128 px at density 2.
                    float w = chW[c] * CHAR_WIDTH_DP + COL_EXTRA_DP;
                    if (w < COL_MIN_W_DP) w = COL_MIN_W_DP;
                    colWidths[c] = dp(w);
                } else {
                    // 无 colDefs → 列宽 = 最小宽度 + 内容需求（取最大）
                    int maxContentW = minW;
                    // 扫描该列所有行内容，找最宽
                    for (int r = 0; r < rows; r++) {
                        // Every row of every undefined column is measured, so this costs rows
                        // times cols text measurements.
                        ExcelUtils.Cell cell = sheet.get(r, c);
                        if (cell == null || cell.raw == null || cell.raw.isEmpty()) continue;
                        float fs = getCellTextSizePx(cell);
                        measurePaint.setTextSize(fs);
                        // A bold or italic cell is measured with the bold face.
                        int tf = (cell.bold || cell.italic) ? Typeface.BOLD : Typeface.NORMAL;
                        measurePaint.setTypeface(Typeface.create(Typeface.DEFAULT, tf));
                        measurePaint.setUnderlineText(cell.underline);
                        measurePaint.setStrikeThruText(cell.strike);
                        // The formatted display value is measured, not the raw value, so the
                        // column fits what is actually drawn.
                        String val = formatCellValue(cell);
                        // 换行符分隔的多段文字逐段测量，取最宽的一段
                        int lineStart = 0;
                        float maxSegW = 0;
                        // Running k up to val.length() makes the last segment count even without a
                        // trailing newline: "ab\ncdef" is measured as "ab" and "cdef", and the
                        // width of "cdef" wins.
                        for (int k = 0; k <= val.length(); k++) {
                            if (k == val.length() || val.charAt(k) == '\n') {
                                String seg = val.substring(lineStart, k);
                                float sw = measurePaint.measureText(seg);
                                if (sw > maxSegW) maxSegW = sw;
                                lineStart = k + 1;
                            }
                        }
                        // The measured width is rounded up and padded; merge ranges play no part
                        // here, so a long merged value widens only the column it is stored in.
                        int needW = (int) Math.ceil(maxSegW) + pad;
                        if (needW > maxContentW) maxContentW = needW;
                    }
                    colWidths[c] = maxContentW;
                }
            }
            // Example: widths 60 and 80 give bounds 0, 60, 140.
            colBounds[0] = 0;
            for (int c = 0; c < cols; c++) {
                colBounds[c + 1] = colBounds[c] + colWidths[c];
            }

            // ── 2. 合并单元格矩阵
            colSpan = new int[rows][cols];
            merged = new boolean[rows][cols];
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < cols; c++) {
                    colSpan[r][c] = 1;
                }
            }
            // A range whose top-left lies outside the grid is skipped; its end is clamped to the
            // last row and column, and a range left empty after clamping is skipped too.
            if (sheet.merges != null) {
                for (ExcelUtils.MergeRange m : sheet.merges) {
                    if (m.fromRow < 0 || m.fromRow >= rows || m.fromCol < 0 || m.fromCol >= cols) continue;
                    int toR = Math.min(m.toRow, rows - 1);
                    int toC = Math.min(m.toCol, cols - 1);
                    if (toR < m.fromRow || toC < m.fromCol) continue;
                    // 标记左上角合并单元格
                    colSpan[m.fromRow][m.fromCol] = toC - m.fromCol + 1;
                    // 标记被合并覆盖的其他格子
                    for (int r = m.fromRow; r <= toR; r++) {
                        for (int c = m.fromCol; c <= toC; c++) {
                            if (r == m.fromRow && c == m.fromCol) continue;
                            merged[r][c] = true;
                            colSpan[r][c] = 0; // 被合并的格子 colspan=0
                        }
                    }
                }
            }

            // ── 3. 根据换行内容测量，调整行高
            int[] wrapMinH = new int[rows];
            // Extra vertical room added to every measured text height before it is compared with
            // the row height.
            int textVPadding = dp(6);
            // 扫描有内容的单元格，计算所需最小行高
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < cols; c++) {
                    // Covered cells are skipped; only the top-left of each merge range decides
                    // about height.
                    if (merged[r][c]) continue;
                    ExcelUtils.Cell cell = sheet.get(r, c);
                    if (cell == null || cell.raw == null || cell.raw.isEmpty()) continue;
                    // 只对合并左上角检查换行
                    int[] mr = findMergeRange(r, c);
                    // findMergeRange returns [startRow, startCol, endRow, endCol]; a cell that is
                    // not the start of its range is skipped below.
                    int startRow = mr != null ? mr[0] : r;
                    int startCol = mr != null ? mr[1] : c;
                    if (startRow != r || startCol != c) continue; // 合并内非左上角跳过
                    int endRow = mr != null ? mr[2] : r;
                    int endCol = mr != null ? mr[3] : c;
                    // Text width is the whole span: a merge over columns of 60 and 80 px wraps its
                    // text in 140 px, the same width drawCellText uses later.
                    int cellW = colBounds[Math.min(endCol + 1, cols)] - colBounds[startCol];
                    if (cellW <= 0) continue;
                    // Built without explicit alignment because alignment does not change the
                    // wrapped height.
                    StaticLayout layout = buildCellLayoutPx(cell, cellW, false);
                    if (layout == null) continue;
                    int textH = layout.getHeight() + textVPadding;
                    // 合并单元格跨行: 将所需高度分摊到所有跨行
                    int spanRows = endRow - startRow + 1;
                    // A single row takes the height directly; a multi-row merge splits it with
                    // ceiling division, so 100 px over 3 rows asks each row for (100 + 2) / 3 = 34
                    // px, 102 px in total.
                    if (spanRows == 1) {
                        // 单行直接记录最小行高
                        if (textH > wrapMinH[startRow]) wrapMinH[startRow] = textH;
                    } else {
                        // 合并跨行：每行分摊高度 = textH / 跨行数，向上取整，确保总高度足够
                        int perRowH = (textH + spanRows - 1) / spanRows;
                        for (int rr = startRow; rr <= endRow; rr++) {
                            if (perRowH > wrapMinH[rr]) wrapMinH[rr] = perRowH;
                        }
                    }
                }
            }

            // 行高逻辑: 自定义行高或默认行高，换行内容自动拉伸
            int dh = dp(sheet.defaultRowHeight * PT_TO_DP);
            // Example: a default of 15 pt becomes 15 * 1.35 = 20.25 dp, which is 41 px at density
            // 2; the 4 dp floor keeps rows from collapsing.
            if (dh < dp(4)) dh = dp(4);

            // A row uses its stored height only if it both has an entry in rowHeights and is
            // listed in customRows; otherwise it gets the default, and wrapped text can raise
            // either one.
            for (int i = 0; i < rows; i++) {
                int h = dh;
                Float manualRaw = sheet.rowHeights.get(i);
                if (manualRaw != null && sheet.customRows.contains(i)) {
                    h = dp(manualRaw * PT_TO_DP);
                }

                // 如需换行，确保行高 ≥ 换行所需高度
                if (wrapMinH[i] > h) h = wrapMinH[i];
                // Final floor so no row is ever thinner than 4 dp.
                if (h < dp(4)) h = dp(4);
                rowHeights[i] = h;
            }
            // Row prefix sums, built the same way as colBounds.
            rowBounds[0] = 0;
            for (int i = 0; i < rows; i++) {
                rowBounds[i + 1] = rowBounds[i] + rowHeights[i];
            }

            // Totals are the last prefix sums; clampScroll and the grid lines use them as the
            // table's size.
            totalW = colBounds[cols];
            totalH = rowBounds[rows];
        }

        /**
         * Missing or non-positive sizes default to 11 pt; for example 11 pt becomes 11 * 1.35 * 2
         * = 29.7 px at density 2.
         */
        private float getCellTextSizePx(ExcelUtils.Cell cell) {
            float ptSize = (cell != null && cell.fontSize > 0) ? cell.fontSize : 11f;
            return ptSize * PT_TO_DP * density;
        }

        /**
         * Builds a wrapped layout of the formatted value for a given cell width; a new TextPaint
         * is created on every call, which means per cell and per frame while drawing.
         */
        private StaticLayout buildCellLayoutPx(ExcelUtils.Cell cell, int textWidthPx, boolean applyExplicitAlign) {
            if (cell == null) return null;
            String val = formatCellValue(cell);
            if (val == null || val.isEmpty()) return null;
            TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            int tColor = cell.textColor;
            // A color with a zero alpha byte is drawn as opaque black, so neither 0 nor a color
            // given without alpha ends up invisible.
            tp.setColor(((tColor >>> 24) == 0 ? Color.BLACK : tColor));
            tp.setTextSize(getCellTextSizePx(cell));
            int tf = Typeface.NORMAL;
            if (cell.bold) tf |= Typeface.BOLD;
            if (cell.italic) tf |= Typeface.ITALIC;
            tp.setTypeface(Typeface.create(Typeface.DEFAULT, tf));
            tp.setUnderlineText(cell.underline);
            tp.setStrikeThruText(cell.strike);

            // 扣除内部水平 padding (左右各 3dp，避免触碰边框)
            int innerPad = dp(6);
            // Six dp of horizontal padding are taken off, and the width is kept at least 1 so very
            // narrow cells still get a valid layout.
            int availW = Math.max(1, textWidthPx - innerPad);

            // alignment: 显式对齐优先（含合并格），否则数字/公式靠右
            Layout.Alignment align = Layout.Alignment.ALIGN_NORMAL;
            // computeLayout passes false and keeps ALIGN_NORMAL; drawCellText passes true to apply
            // the cell's code.
            if (applyExplicitAlign) {
                // Codes 2 and 4 center, 3 uses ALIGN_OPPOSITE (right in left-to-right text) and 5
                // uses ALIGN_NORMAL; every other code, 0 included, aligns NUMBER and FORMULA cells
                // opposite and all others normal.
                switch (cell.align) {
                    case 2: align = Layout.Alignment.ALIGN_CENTER; break;
                    case 3: align = Layout.Alignment.ALIGN_OPPOSITE; break;
                    case 4: align = Layout.Alignment.ALIGN_CENTER; break;
                    case 5: align = Layout.Alignment.ALIGN_NORMAL; break;
                    default:
                        align = (cell.type == ExcelUtils.CellType.NUMBER ||
                                cell.type == ExcelUtils.CellType.FORMULA)
                                ? Layout.Alignment.ALIGN_OPPOSITE : Layout.Alignment.ALIGN_NORMAL;
                        break;
                }
            }

            // Unlimited lines, a 1.15 line-spacing multiplier and no font padding; the layout's
            // height grows with each wrapped line.
            return StaticLayout.Builder.obtain(val, 0, val.length(), tp, availW)
                    .setMaxLines(Integer.MAX_VALUE)
                    .setLineSpacing(0, 1.15f)
                    .setAlignment(align)
                    .setIncludePad(false)
                    .build();
        }

        /**
         * Only NUMBER and FORMULA cells with a format other than General or "@" are reformatted.
         * The checks run in order (percent, thousands grouping, fixed decimals, date), the first
         * that returns wins, and any exception or unmatched format leaves the raw string.
         */
        private String formatCellValue(ExcelUtils.Cell cell) {
            if (cell == null) return "";
            String raw = (cell.raw != null) ? cell.raw : "";
            // 日期/数字进行显示格式化
            if (cell.type == ExcelUtils.CellType.NUMBER || cell.type == ExcelUtils.CellType.FORMULA) {
                String fmt = cell.numFmtCode;
                if (fmt != null && !fmt.isEmpty() && !"General".equalsIgnoreCase(fmt) && !"@".equals(fmt)) {
                    double v = cell.numValue;
                    try {
                        // 百分比
                        if (fmt.contains("%")) {
                            // Decimals are the characters between the first '.' and the '%' after
                            // it: "0.00%" gives 4 - 1 - 1 = 2, so 0.1234 shows as "12.34%" in a
                            // dot-decimal locale; without decimals the value is rounded, so "0%"
                            // turns 0.256 into "26%".
                            int floatIdx = fmt.indexOf('.');
                            int decimals = 0;
                            if (floatIdx >= 0) {
                                int pctPos = fmt.indexOf('%', floatIdx);
                                if (pctPos > floatIdx) decimals = pctPos - floatIdx - 1;
                            }
                            if (decimals == 0) return (Math.round(v * 100)) + "%";
                            return String.format(Locale.getDefault(),
                                    "%." + decimals + "f%%", v * 100);
                        }
                        // 千分位
                        if (fmt.contains("#,##0") || fmt.contains("#,###")) {
                            // Decimals are the run of '0' or '#' right after the first '.':
                            // "#,##0.00" gives 2, so 1234.5 shows as "1,234.50" with grouping from
                            // the default locale, and a whole 1234 under "#,##0" shows as "1,234"
                            // with no fraction.
                            int dot = fmt.indexOf('.');
                            int decimals = 0;
                            if (dot >= 0) {
                                for (int k = dot + 1; k < fmt.length(); k++) {
                                    char ch = fmt.charAt(k);
                                    if (ch == '0' || ch == '#') decimals++;
                                    else break;
                                }
                            }
                            if (decimals == 0 && v == Math.floor(v) && !Double.isInfinite(v))
                                return String.format(Locale.getDefault(), "%,d", (long) v);
                            return String.format(Locale.getDefault(),
                                    "%," + (decimals > 0 ? "." + decimals : "") + "f", v);
                        }
                        // 定点小数
                        if (fmt.matches("0+(\\.0+)?")) {
                            // Only formats of zeros with optional zero decimals match: "0.000"
                            // gives 3 decimals; plain "0" prints whole values as integers, while a
                            // fractional value under "0" falls through to the checks below.
                            int dot = fmt.indexOf('.');
                            if (dot >= 0) {
                                int decimals = fmt.length() - dot - 1;
                                return String.format(Locale.getDefault(),
                                        "%." + decimals + "f", v);
                            }
                            if (v == Math.floor(v) && !Double.isInfinite(v))
                                return String.valueOf((long) v);
                        }
                        // 日期
                        if (fmt.contains("y") || fmt.contains("d")) {
                            // Formats containing 'y' or 'd' and no '0', for values between 0 and
                            // 200000, are read as serial days: the whole part is added in days to
                            // the base set on the calendar, the fraction is dropped, and the
                            // result is printed as zero-padded year-month-day.
                            if (!fmt.contains("0") && v > 0 && v < 200000) {
                                Calendar c = Calendar.getInstance();
                                c.set(1899, 11, 30, 0, 0, 0);
                                c.add(Calendar.DAY_OF_MONTH, (int) (long) v);
                                return String.format(Locale.getDefault(), "%04d-%02d-%02d",
                                        c.get(Calendar.YEAR),
                                        c.get(Calendar.MONTH) + 1,
                                        c.get(Calendar.DAY_OF_MONTH));
                            }
                        }
                    } catch (Exception ignored) {}
                }
            }
            // Reached for text cells, General or "@" formats, unmatched formats and failed
            // formatting alike.
            return raw;
        }

        /**
         * The limit in document units is (content px - viewport px) / zoom. Example: totalW 1000
         * at zoom 2 is 2000 px; with 800 px of table area, maxX = 1200 / 2 = 600. Content smaller
         * than the view pins scroll at 0, and nothing is clamped before the view has a size larger
         * than its header.
         */
        private void clampScroll() {
            float rhW = getRowHeaderWidthPx();
            float tableViewW = getWidth() - rhW;
            float tableViewH = getHeight();
            if (tableViewW <= 0 || tableViewH <= 0) return;
            float contentW = totalW * zoom;
            float contentH = totalH * zoom;
            float maxX = Math.max(0, contentW - tableViewW) / zoom;
            float maxY = Math.max(0, contentH - tableViewH) / zoom;
            if (scrollX < 0) scrollX = 0;
            if (scrollX > maxX) scrollX = maxX;
            if (scrollY < 0) scrollY = 0;
            if (scrollY > maxY) scrollY = maxY;
        }

        /**
         * Every event goes to the velocity tracker and both detectors before the view's own
         * handling, and the view always consumes the event.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (velocityTracker == null) {
                velocityTracker = VelocityTracker.obtain();
            }
            velocityTracker.addMovement(event);
            localScaleDetector.onTouchEvent(event);
            gestureDetector.onTouchEvent(event);

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // A new touch stops any running fling, and the parent is asked not to
                    // intercept, so ancestors do not take over the pan.
                    stopFling();
                    lastTouchX = event.getX();
                    lastTouchY = event.getY();
                    if (getParent() != null)
                        getParent().requestDisallowInterceptTouchEvent(true);
                    return true;

                case MotionEvent.ACTION_MOVE:
                    // Panning needs exactly one pointer and no active pinch; dividing by zoom
                    // keeps content under the finger, so a 100 px drag at zoom 2 scrolls 50
                    // document px.
                    if (event.getPointerCount() == 1 && !localScaleDetector.isInProgress()) {
                        float dx = event.getX() - lastTouchX;
                        float dy = event.getY() - lastTouchY;
                        scrollX -= dx / zoom;
                        scrollY -= dy / zoom;
                        clampScroll();
                        invalidate();
                    }
                    // The last position is updated even when no pan happened, so the first move
                    // after a pinch does not jump.
                    lastTouchX = event.getX();
                    lastTouchY = event.getY();
                    return true;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Lets the parent intercept again once the gesture ends or is cancelled.
                    if (getParent() != null)
                        getParent().requestDisallowInterceptTouchEvent(false);
                    // Velocity is in pixels per second; a fling starts only if either axis exceeds
                    // 300.
                    if (event.getPointerCount() == 1 && velocityTracker != null) {
                        velocityTracker.computeCurrentVelocity(1000);
                        float vx = velocityTracker.getXVelocity();
                        float vy = velocityTracker.getYVelocity();
                        if (Math.abs(vx) > 300 || Math.abs(vy) > 300) {
                            startFling(vx, vy);
                        }
                    }
                    // The tracker is recycled after each gesture and obtained again on the next
                    // event.
                    if (velocityTracker != null) {
                        velocityTracker.recycle();
                        velocityTracker = null;
                    }
                    return true;

                // A second finger stops the fling so the pinch starts from a still table.
                case MotionEvent.ACTION_POINTER_DOWN:
                    stopFling();
                    return true;
            }
            return true;
        }

        /**
         * Screen velocity turns into document velocity: negated, because dragging left moves the
         * scroll position right, and divided by zoom.
         */
        private void startFling(float vx, float vy) {
            flingVX = -vx / zoom;
            flingVY = -vy / zoom;
            flinging = true;
            postOnAnimation(flingRunnable);
        }

        private void stopFling() {
            flinging = false;
            removeCallbacks(flingRunnable);
        }

        /**
         * Runs once per frame: the speed decays by 0.92 per frame and each step assumes about 16
         * ms. From 1000 px/s it falls under the stop threshold of 5 after about 64 frames. If
         * clamping moves the position by more than half a pixel, an edge was hit and the speed
         * drops to zero, which ends the fling on the next frame.
         */
        private final Runnable flingRunnable = new Runnable() {
            @Override
            public void run() {
                if (!flinging) return;
                float damping = 0.92f;
                flingVX *= damping;
                flingVY *= damping;
                if (Math.abs(flingVX) < 5 && Math.abs(flingVY) < 5) {
                    flinging = false;
                    return;
                }
                scrollX += flingVX * 0.016f;
                scrollY += flingVY * 0.016f;
                // Captured after the step and before clamping, so the comparison below measures
                // only how much clamping changed.
                float oldX = scrollX, oldY = scrollY;
                clampScroll();
                if (Math.abs(oldX - scrollX) > 0.5f || Math.abs(oldY - scrollY) > 0.5f) {
                    flingVX = 0;
                    flingVY = 0;
                }
                invalidate();
                postOnAnimation(this);
            }
        };

        /**
         * Paints white, then draws the table clipped to the right of the header and transformed so
         * a document point (x, y) lands at (rhW + (x - scrollX) * zoom, (y - scrollY) * zoom); the
         * header is drawn afterwards in screen coordinates, so it stays pinned and on top.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (sheet == null) return;

            canvas.drawColor(Color.WHITE);

            float rhW = getRowHeaderWidthPx();

            // 内容区 (单元格 + 网格 + 文字)
            canvas.save();
            canvas.clipRect(rhW, 0, getWidth(), getHeight());
            canvas.translate(rhW - scrollX * zoom, -scrollY * zoom);
            canvas.scale(zoom, zoom);
            drawTableContent(canvas, rhW);
            canvas.restore();

            // 行头 (固定在左侧)
            canvas.save();
            canvas.clipRect(0, 0, rhW, getHeight());
            drawRowHeadersPx(canvas, rhW);
            canvas.restore();
        }

        /**
         * Finds the visible document rectangle and the visible row and column ranges, then draws
         * in a fixed order where each pass paints over the previous ones: backgrounds, grid, merge
         * outlines, cell borders, text, images, shapes.
         */
        private void drawTableContent(Canvas canvas, float rhW) {
            int rows = sheet.rowCount();
            int cols = Math.max(1, sheet.colCount());

            // 视图区域在文档坐标系中的范围
            float docLeft = scrollX;
            float docTop = scrollY;
            // The right edge uses the table area's width, the view width minus the header,
            // converted to document units.
            float docRight = scrollX + (getWidth() - rhW) / zoom;
            float docBottom = scrollY + (float) getHeight() / zoom;

            // 查找可见行范围
            int r0 = 0;
            while (r0 < rows && rowBounds[r0 + 1] < docTop) r0++;
            // r1 is exclusive: the first row whose top lies at or below docBottom. Example: bounds
            // 0, 40, 80, 120 with docTop 50 and docBottom 100 give r0 = 1 and r1 = 3, so rows 1
            // and 2 are drawn.
            int r1 = r0;
            while (r1 < rows && rowBounds[r1] < docBottom) r1++;
            if (r1 > rows) r1 = rows;

            // 查找可见列范围
            int c0 = 0;
            while (c0 < cols && colBounds[c0 + 1] < docLeft) c0++;
            // Column range found the same way, with c1 exclusive.
            int c1 = c0;
            while (c1 < cols && colBounds[c1] < docRight) c1++;
            if (c1 > cols) c1 = cols;

            // A merge that reaches into view is drawn from its top-left anchor, so the passes
            // start early enough to include anchors that have scrolled out above or to the left.
            if (sheet.merges != null) {
                int vr0 = r0, vc0 = c0;
                for (ExcelUtils.MergeRange m : sheet.merges) {
                    if (m.fromRow < r1 && m.toRow >= vr0 && m.fromCol < c1 && m.toCol >= vc0) {
                        r0 = Math.max(0, Math.min(r0, m.fromRow));
                        c0 = Math.max(0, Math.min(c0, m.fromCol));
                    }
                }
            }

            // ── 第 1 遍: 单元格背景色 (跳过合并的非左上角格子) ──
            for (int r = r0; r < r1; r++) {
                for (int c = c0; c < c1; c++) {
                    // Cells covered by a merge are skipped; the top-left cell paints the whole
                    // merged rectangle.
                    if (merged[r][c]) continue;
                    ExcelUtils.Cell cell = sheet.get(r, c);
                    // 找到合并范围
                    int[] mr = findMergeRange(r, c);
                    // mr holds [startRow, startCol, endRow, endCol], so here left and right hold
                    // the start and end rows, and lastCol and lastRRow hold the start and end
                    // columns.
                    int left = mr != null ? mr[0] : r;
                    int lastCol = mr != null ? mr[1] : c;
                    if (left != r || lastCol != c) continue;
                    int right = mr != null ? mr[2] : r;
                    int lastRRow = mr != null ? mr[3] : c;

                    // Cells without a fill get white, so every visible cell rectangle is painted.
                    int bg = (cell != null && cell.hasBgColor) ? cell.bgColor : Color.WHITE;
                    cellBgPaint.setColor(bg);
                    float x0 = colBounds[lastCol];
                    float y0 = rowBounds[left];
                    // End indices are clamped to the grid before reading the bounds.
                    float x1 = colBounds[Math.min(lastRRow + 1, cols)];
                    float y1 = rowBounds[Math.min(right + 1, rows)];
                    if (x1 <= x0 || y1 <= y0) continue;
                    canvas.drawRect(x0, y0, x1, y1, cellBgPaint);
                }
            }

            // ── 第 2 遍: 网格线 ──
            for (int r = r0; r <= r1 && r <= rows; r++) {
                // Horizontal lines at the tops of rows r0 to r1, which includes the bottom edge of
                // the last visible row; each spans the full table width.
                int y = rowBounds[r];
                canvas.drawLine(0, y, totalW, y, gridPaint);
            }
            for (int c = c0; c <= c1 && c <= cols; c++) {
                int x = colBounds[c];
                canvas.drawLine(x, 0, x, totalH, gridPaint);
            }

            // ── 第 2.5 遍: 边框 (合并单元格外包围框) ──
            for (int r = r0; r < r1; r++) {
                // For each merge anchor, the inside is filled again, inset by half a grid stroke,
                // to cover the grid lines that cross the merged area, and then outlined with the
                // grid paint.
                for (int c = c0; c < c1; c++) {
                    if (merged[r][c]) continue;
                    int[] mr = findMergeRange(r, c);
                    if (mr != null && mr[0] == r && mr[1] == c) {
                        int left = mr[0], lastCol = mr[1], right = mr[2], lastRRow = mr[3];
                        float x0 = colBounds[lastCol];
                        float y0 = rowBounds[left];
                        float x1 = colBounds[Math.min(lastRRow + 1, cols)];
                        float y1 = rowBounds[Math.min(right + 1, rows)];
                        // 合并单元格边框
                        ExcelUtils.Cell cell = sheet.get(left, lastCol);
                        int bg = (cell != null && cell.hasBgColor) ? cell.bgColor : Color.WHITE;
                        cellBgPaint.setColor(bg);
                        float lw = gridPaint.getStrokeWidth() * 0.5f;
                        canvas.drawRect(x0 + lw, y0 + lw, x1 - lw, y1 - lw, cellBgPaint);
                        canvas.drawRect(x0, y0, x1, y1, gridPaint);
                    }
                }
            }

            // ── 第 3 遍: 单元格边框 (四边独立) ──
            for (int r = r0; r < r1; r++) {
                for (int c = c0; c < c1; c++) {
                    if (merged[r][c]) continue;
                    ExcelUtils.Cell cell = sheet.get(r, c);
                    if (cell == null) continue;
                    // Cells with no border style on any side are skipped before the merge lookup.
                    if (cell.borderTopStyle == 0 && cell.borderBottomStyle == 0
                            && cell.borderLeftStyle == 0 && cell.borderRightStyle == 0
                            && cell.borderDiagonalStyle == 0) continue;
                    int[] mr = findMergeRange(r, c);
                    int left = mr != null ? mr[0] : r;
                    int lastCol = mr != null ? mr[1] : c;
                    if (left != r || lastCol != c) continue;
                    int right = mr != null ? mr[2] : r;
                    int lastRRow = mr != null ? mr[3] : c;
                    float x0 = colBounds[lastCol];
                    float y0 = rowBounds[left];
                    float x1 = colBounds[Math.min(lastRRow + 1, cols)];
                    float y1 = rowBounds[Math.min(right + 1, rows)];
                    if (x1 <= x0 || y1 <= y0) continue;
                    drawCellBorders(canvas, cell, x0, y0, x1, y1);
                }
            }

            // ── 第 4 遍: 单元格文字 (StaticLayout) ──
            for (int r = r0; r < r1; r++) {
                for (int c = c0; c < c1; c++) {
                    if (merged[r][c]) continue; // 合并非左上角跳过
                    ExcelUtils.Cell cell = sheet.get(r, c);
                    if (cell == null) continue;
                    String val = formatCellValue(cell);
                    if (val == null || val.isEmpty()) continue;
                    // 找到合并范围
                    int[] mr = findMergeRange(r, c);
                    int left = mr != null ? mr[0] : r;
                    int lastCol = mr != null ? mr[1] : c;
                    if (left != r || lastCol != c) continue;
                    int right = mr != null ? mr[2] : r;
                    int lastRRow = mr != null ? mr[3] : c;
                    float x0 = colBounds[lastCol];
                    float y0 = rowBounds[left];
                    float x1 = colBounds[Math.min(lastRRow + 1, cols)];
                    float y1 = rowBounds[Math.min(right + 1, rows)];
                    if (x1 <= x0 || y1 <= y0) continue;
                    // The merged flag lets drawCellText center merged text that has no explicit or
                    // only center alignment.
                    drawCellText(canvas, cell, x0, y0, x1, y1, mr != null);
                }
            }

            // ── 第 5 遍: 图片覆盖层 (在文字之上，按 anchor 类型定位) ──
            if (sheet.images != null && !sheet.images.isEmpty()) {
                // The start point is a cell boundary plus an EMU offset converted to pixels; an
                // offset of 914400 EMU adds about 320 px at density 2. Images starting beyond the
                // grid are skipped.
                for (ExcelUtils.SheetImage img : sheet.images) {
                    if (img.fromRow >= rows || img.fromCol >= cols) continue;

                    // 起点 (始终用 fromEdge 偏移)
                    // 列边界用 col[fromCol]，行边界用 row[fromRow]（不用 fromRow+1）
                    float sL = colBounds[Math.min(img.fromCol, cols)]
                            + img.fromColOffEmu * EMU_TO_DP * density;
                    float sT = rowBounds[Math.min(img.fromRow, rows)]
                            + img.fromRowOffEmu * EMU_TO_DP * density;

                    float eL, eT;
                    // anchorType 0 ends at the to-cell boundary plus its offset; any other type
                    // uses the stored extent, or one full cell where the extent is 0.
                    if (img.anchorType == 0) {
                        // ── twoCellAnchor: 终点 = toCol/toRow 的边界 + toEdge 偏移
                        eL = colBounds[Math.min(Math.max(img.toCol, 0), cols)]
                                + img.toColOffEmu * EMU_TO_DP * density;
                        eT = rowBounds[Math.min(Math.max(img.toRow, 0), rows)]
                                + img.toRowOffEmu * EMU_TO_DP * density;
                    } else {
                        // ── 其他 anchor: 用 ext(cx/cy) 决定宽高
                        // 若 ext 为 0，回退用单元格完整范围
                        float imgW = (img.extCx > 0)
                                ? img.extCx * EMU_TO_DP * density
                                : colBounds[Math.min(img.fromCol + 1, cols)]
                                    - colBounds[Math.min(img.fromCol, cols)];
                        float imgH = (img.extCy > 0)
                                ? img.extCy * EMU_TO_DP * density
                                : rowBounds[Math.min(img.fromRow + 1, rows)]
                                    - rowBounds[Math.min(img.fromRow, rows)];
                        eL = sL + imgW;
                        eT = sT + imgH;
                    }

                    // Images with no width or height are skipped.
                    if (eL <= sL || eT <= sT) continue;
                    // 视口裁剪: 只渲染可见的图片
                    if (eL < docLeft || sL > docRight || eT < docTop || sT > docBottom) continue;

                    // Only images that overlap the visible document rectangle get this far.
                    drawImageDirect(canvas, img, sL, sT, eL, eT);
                }
            }

            // ── 第 6 遍: 形状/连接线 (在图片之上，按文档坐标绘制) ──
            if (sheet.shapes != null && !sheet.shapes.isEmpty()) {
                // Shapes start beyond the grid are skipped; both endpoints come from cell
                // boundaries plus EMU offsets, like images.
                for (ExcelUtils.SheetShape shape : sheet.shapes) {
                    if (shape.fromRow >= rows || shape.fromCol >= cols) continue;

                    // 起点
                    float x1 = colBounds[Math.min(shape.fromCol, cols)]
                            + shape.fromColOffEmu * EMU_TO_DP * density;
                    float y1 = rowBounds[Math.min(shape.fromRow, rows)]
                            + shape.fromRowOffEmu * EMU_TO_DP * density;

                    // 终点
                    float x2 = colBounds[Math.min(Math.max(shape.toCol, 0), cols)]
                            + shape.toColOffEmu * EMU_TO_DP * density;
                    float y2 = rowBounds[Math.min(Math.max(shape.toRow, 0), rows)]
                            + shape.toRowOffEmu * EMU_TO_DP * density;

                    // 正规化坐标
                    float sx = Math.min(x1, x2);
                    // The sorted bounds are used only for the visibility test; drawShape gets the
                    // original endpoints, so a connector keeps its direction.
                    float ex = Math.max(x1, x2);
                    float sy = Math.min(y1, y2);
                    float ey = Math.max(y1, y2);

                    // 视口裁剪
                    if (ex < docLeft || sx > docRight || ey < docTop || sy > docBottom) continue;

                    drawShape(canvas, shape, x1, y1, x2, y2);
                }
            }
        }

        /** 绘制形状/连接线 (EMU→dp 密度缩放) */
        private void drawShape(Canvas canvas, ExcelUtils.SheetShape s,
                               float x1, float y1, float x2, float y2) {
            // 线宽: EMU → pt → px
            float wPt = s.lineWidthEmu / 12700f;
            // 12700 EMU make one point; 1 pt at density 2 becomes 1 * 2 * 1.33 = 2.66 px, and
            // strokes never go below 1.
            float wDp = Math.max(1f, wPt * density * 1.33f);

            shapePaint.setColor(s.lineColor);
            shapePaint.setStyle(Paint.Style.STROKE);
            shapePaint.setStrokeWidth(wDp);
            shapePaint.setStrokeCap(Paint.Cap.ROUND);
            // The paint is shared between shapes, so any earlier path effect is cleared first.
            shapePaint.setPathEffect(null);

            // 判断是否为线类型
            String p = s.presetGeom != null ? s.presetGeom : "line";
            // A null geometry counts as a line, as do all connector geometries, which are drawn as
            // one straight segment between the endpoints.
            boolean isLine = p.equals("line")
                    || p.startsWith("straightConnector")
                    || p.startsWith("bentConnector")
                    || p.startsWith("curvedConnector");

            if (isLine) {
                canvas.drawLine(x1, y1, x2, y2, shapePaint);
                return;
            }

            // 非连接线: 绘制几何形状
            float left = Math.min(x1, x2);
            float right = Math.max(x1, x2);
            float top = Math.min(y1, y2);
            float bottom = Math.max(y1, y2);

            // A fill paint is created only for filled shapes; the outline is drawn over it when
            // hasLine is set.
            Paint fillPaint = null;
            if (s.filled) {
                fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                fillPaint.setColor(s.fillColor);
                fillPaint.setStyle(Paint.Style.FILL);
            }

            switch (p) {
                case "ellipse": {
                    if (fillPaint != null) canvas.drawOval(new RectF(left, top, right, bottom), fillPaint);
                    if (s.hasLine) canvas.drawOval(new RectF(left, top, right, bottom), shapePaint);
                    break;
                }
                case "roundRect": {
                    float w = right - left, h = bottom - top;
                    float r = Math.min(w, h) * 0.15f; // 圆角半径取短边的 15%
                    if (fillPaint != null) canvas.drawRoundRect(new RectF(left, top, right, bottom), r, r, fillPaint);
                    if (s.hasLine) canvas.drawRoundRect(new RectF(left, top, right, bottom), r, r, shapePaint);
                    break;
                }
                // Both geometries draw the same triangle: apex at the top center, base along the
                // bottom.
                case "triangle":
                case "rtTriangle": {
                    Path path = new Path();
                    path.moveTo((left + right) / 2f, top);
                    path.lineTo(right, bottom);
                    path.lineTo(left, bottom);
                    path.close();
                    if (fillPaint != null) canvas.drawPath(path, fillPaint);
                    if (s.hasLine) canvas.drawPath(path, shapePaint);
                    break;
                }
                // Every other geometry name is drawn as its bounding rectangle.
                default: {
                    // rect 及其他回退矩形
                    if (fillPaint != null) canvas.drawRect(left, top, right, bottom, fillPaint);
                    if (s.hasLine) canvas.drawRect(left, top, right, bottom, shapePaint);
                    break;
                }
            }
        }

        /** 绘制单元格四边边框及对角线 */
        private void drawCellBorders(Canvas canvas, ExcelUtils.Cell cell,
                                     float x0, float y0, float x1, float y1) {
            // 上边框
            if (cell.borderTopStyle != 0)
                drawBorderLine(canvas, x0 - 1, y0, x1 + 1, y0,
                        cell.borderTopStyle, cell.borderTopColor, true);
            // 下边框
            if (cell.borderBottomStyle != 0)
                drawBorderLine(canvas, x0 - 1, y1, x1 + 1, y1,
                        cell.borderBottomStyle, cell.borderBottomColor, true);
            // 左边框
            if (cell.borderLeftStyle != 0)
                drawBorderLine(canvas, x0, y0 - 1, x0, y1 + 1,
                        cell.borderLeftStyle, cell.borderLeftColor, false);
            // 右边框
            if (cell.borderRightStyle != 0)
                drawBorderLine(canvas, x1, y0 - 1, x1, y1 + 1,
                        cell.borderRightStyle, cell.borderRightColor, false);
            // 对角线
            if (cell.borderDiagonalStyle != 0) {
                // The up diagonal runs from bottom-left to top-right, the down diagonal from
                // top-left to bottom-right; both may be drawn.
                if (cell.diagonalUp)
                    drawBorderLine(canvas, x0, y1, x1, y0,
                            cell.borderDiagonalStyle, cell.borderDiagonalColor, false);
                if (cell.diagonalDown)
                    drawBorderLine(canvas, x0, y0, x1, y1,
                            cell.borderDiagonalStyle, cell.borderDiagonalColor, false);
            }
        }

        /** 绘制单条边框线段 (1 细 / 2 中 / 3 粗 / 4 虚线 / 5 点线 / 6 双线) */
        private void drawBorderLine(Canvas canvas, float sx, float sy, float ex, float ey,
                                    int style, int color, boolean horizontal) {
            // The paint is shared, so color and path effect are reset on every call; widths are in
            // canvas units and scale with zoom, while dash lengths are scaled by density.
            borderPaint.setColor(color);
            borderPaint.setPathEffect(null);
            // Unknown style codes fall back to a thin solid line.
            switch (style) {
                case 1:
                    borderPaint.setStrokeWidth(1f);
                    break;
                case 2:
                    borderPaint.setStrokeWidth(2f);
                    break;
                case 3:
                    borderPaint.setStrokeWidth(3f);
                    break;
                case 4:
                    borderPaint.setStrokeWidth(1f);
                    borderPaint.setPathEffect(new DashPathEffect(
                            new float[]{4 * density, 2 * density}, 0));
                    break;
                case 5:
                    borderPaint.setStrokeWidth(1f);
                    borderPaint.setPathEffect(new DashPathEffect(
                            new float[]{1 * density, 2 * density}, 0));
                    break;
                case 6:
                    borderPaint.setStrokeWidth(1f);
                    // 用两条平行线模拟 double
                    if (horizontal) {
                        canvas.drawLine(sx, sy - 1.5f, ex, ey - 1.5f, borderPaint);
                        canvas.drawLine(sx, sy + 1.5f, ex, ey + 1.5f, borderPaint);
                    } else {
                        canvas.drawLine(sx - 1.5f, sy, ex - 1.5f, ey, borderPaint);
                        canvas.drawLine(sx + 1.5f, sy, ex + 1.5f, ey, borderPaint);
                    }
                    return; // double 已绘制完，不走默认 drawLine
                default:
                    borderPaint.setStrokeWidth(1f);
                    break;
            }
            // Shared end for all single-line styles.
            canvas.drawLine(sx, sy, ex, ey, borderPaint);
        }

        /** 在明确的 Rect 内直接按比例缩放 + 居中绘制图片 (不用单元格网格)
         *  所有输入参数均在文档坐标系 (已乘 density), canvas 已做 scroll/zoom 变换，无需再次 dp 换算 */
        private void drawImageDirect(Canvas canvas, ExcelUtils.SheetImage img,
                                     float cL, float cT, float cR, float cB) {
            // The rectangle size is taken in document units, before zoom.
            float cellW = cR - cL;
            float cellH = cB - cT;
            if (cellW <= 0 || cellH <= 0) return;

            // The decode target is the rectangle size truncated to ints; the first size decoded
            // stays cached until the cache is cleared.
            Bitmap bm = getImageBitmap(img, (int) cellW, (int) cellH);
            if (bm == null || bm.isRecycled()) return;

            float bmpW = bm.getWidth();
            float bmpH = bm.getHeight();
            if (bmpW <= 0 || bmpH <= 0) return;

            // 按比例缩放 + 居中绘制 (完整展示图片，不裁剪)
            float scaleX = cellW / bmpW;
            float scaleY = cellH / bmpH;
            // The smaller factor fits the whole image: a 400 x 400 bitmap in a 200 x 100 rectangle
            // gets 0.25, is drawn 100 x 100, and is shifted 50 to the right to center it.
            float scale = Math.min(scaleX, scaleY);
            float drawW = bmpW * scale;
            float drawH = bmpH * scale;
            float dx = cL + (cellW - drawW) / 2f;
            float dy = cT + (cellH - drawH) / 2f;
            // A null source rectangle draws the whole bitmap, and a null paint draws it with
            // default settings.
            canvas.drawBitmap(bm, null, new RectF(dx, dy, dx + drawW, dy + drawH), null);
        }

        /** 绘制行头 (固定在左侧, 不随列滚动) */
        private void drawRowHeadersPx(Canvas canvas, float rhW) {
            // Drawn in screen coordinates without the table transform; each row's document bounds
            // are converted with (y - scrollY) * zoom.
            int rows = sheet.rowCount();

            // 行头背景
            canvas.drawRect(0, 0, rhW, getHeight(), rowHeaderBgPaint);

            // 行号文字
            float visPx = 11f * density * zoom;
            // Row numbers are 11 dp scaled by zoom, matching the header width, which also scales.
            rowHeaderTextPaint.setTextSize(visPx);

            // The visible row range is found exactly as in drawTableContent.
            float docTop = scrollY;
            float docBottom = scrollY + (float) getHeight() / zoom;

            int r0 = 0;
            while (r0 < rows && rowBounds[r0 + 1] < docTop) r0++;
            int r1 = r0;
            while (r1 < rows && rowBounds[r1] < docBottom) r1++;
            if (r1 > rows) r1 = rows;

            for (int i = r0; i < r1; i++) {
                // Screen top and bottom of row i; the separator goes at the bottom of each row.
                float sy = (rowBounds[i]     - scrollY) * zoom;
                float ey = (rowBounds[i + 1] - scrollY) * zoom;
                canvas.drawLine(0, ey, rhW, ey, rowHeaderLinePaint);
                float cy = (sy + ey) / 2f;
                // ascent is negative and descent positive, so subtracting half their sum from the
                // center puts the baseline where the text looks centered: ascent -22 and descent 6
                // move the baseline 8 px below the center.
                float ty = cy - (rowHeaderTextPaint.ascent() + rowHeaderTextPaint.descent()) / 2f;
                canvas.drawText(String.valueOf(i + 1), rhW / 2f, ty, rowHeaderTextPaint);
            }
            // 分隔线
            canvas.drawLine(0, 0, 0, getHeight(), rowHeaderLinePaint);
            // Closing line between the header and the table area.
            canvas.drawLine(rhW, 0, rhW, getHeight(), rowHeaderLinePaint);
        }

        // ═══════════════════════════════════════════════════
        //   单元格绘制辅助 (使用 StaticLayout)
        // ═══════════════════════════════════════════════════
        private void drawCellText(Canvas canvas, ExcelUtils.Cell cell,
                                   float x0, float y0, float x1, float y1,
                                   boolean isMerged) {
            // Draws one cell's wrapped text inside its rectangle, picking the horizontal alignment
            // through buildCellLayoutPx and the vertical position from verticalAlign.
            float cellW = x1 - x0;
            float cellH = y1 - y0;
            if (cellW <= 0 || cellH <= 0) return;
            // The width is truncated to whole pixels for the layout.
            int cw = (int) cellW;

            // 合并单元格默认居中，显式对齐保持原样
            StaticLayout layout;
            // Merged cells with align 0 or 2 are switched to 2 just for building the layout, so
            // they are centered, and the original value is written back right after; other
            // explicit codes stay as they are.
            if (isMerged && (cell.align == 0 || cell.align == 2)) {
                int origAlign = cell.align;
                cell.align = 2;
                layout = buildCellLayoutPx(cell, cw, true);
                cell.align = origAlign;
            } else {
                layout = buildCellLayoutPx(cell, cw, true);
            }
            if (layout == null) return;
            float textH = layout.getHeight();

            // 垂直对齐 (内嵌 padding 确保不触碰边框)
            float topPadPx = dp(2);
            float bottomPadPx = dp(2);
            float vPadding = topPadPx + bottomPadPx;
            float ty;
            // Code 0 aligns to the top, 1 centers, and every other code aligns to the bottom.
            // Example with 2 dp pads at density 2: cellH 60 and textH 30 give a bottom position of
            // y1 - 4 - 30, which is y0 + 26.
            switch (cell.verticalAlign) {
                case 0:
                    // 顶部对齐: 自动行高已留垂直 padding，文字从 y0 + padding 开始
                    ty = y0 + topPadPx;
                    break;
                case 1:
                    ty = y0 + (cellH - textH) / 2f;
                    break;
                default:
                    // 底部对齐; 文字放不下时从顶部开始
                    if (textH >= cellH - vPadding) ty = y0 + topPadPx;
                    else ty = y1 - bottomPadPx - textH;
                    break;
            }
            // Text never starts above the top pad, so centered or bottom text taller than the cell
            // starts at the top and runs past the bottom.
            if (ty < y0 + topPadPx) ty = y0 + topPadPx;

            canvas.save();
            // The 3 dp offset is half of the 6 dp taken off in buildCellLayoutPx, so the text area
            // sits centered in the cell.
            canvas.translate(x0 + dp(3), ty);
            layout.draw(canvas);
            canvas.restore();
        }

        /** 在 mergeRanges 中查找给定 (row, col) 所在的合并范围, 返回 [startRow, startCol, endRow, endCol] 或 null */
        private int[] findMergeRange(int row, int col) {
            // A linear scan in which the first matching range wins; it runs for each visible cell
            // in several passes, and each match allocates a new array.
            if (sheet.merges == null || sheet.merges.isEmpty()) return null;
            for (ExcelUtils.MergeRange m : sheet.merges) {
                if (row >= m.fromRow && row <= m.toRow && col >= m.fromCol && col <= m.toCol) {
                    return new int[]{m.fromRow, m.fromCol, m.toRow, m.toCol};
                }
            }
            return null;
        }

        // ═══════════════════════════════════════════════════
        //   图片解码 + 缓存
        // ═══════════════════════════════════════════════════
        /** 缓存图片 Bitmap — 避免重复解码 */
        private Bitmap getImageBitmap(ExcelUtils.SheetImage img, int maxW, int maxH) {
            // A cached, not yet recycled bitmap is returned as is, whatever size is asked for now.
            Bitmap bm = imageCache.get(img);
            if (bm != null && !bm.isRecycled()) return bm;
            try {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // Decoding bounds only reads the dimensions without allocating any pixels.
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(img.data, 0, img.data.length, opts);
                int w = opts.outWidth, h = opts.outHeight;
                if (w <= 0 || h <= 0) return null;
                // 缩放采样 (解码尺寸不超过目标尺寸的 2 倍, 节省内存)
                int targetW = Math.max(1, maxW);
                int targetH = Math.max(1, maxH);
                int sample = 1;
                while (w / sample > targetW * 2 || h / sample > targetH * 2) sample *= 2;
                opts.inJustDecodeBounds = false;
                opts.inSampleSize = sample;
                // ARGB_8888 keeps transparency in images that have it.
                opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
                bm = BitmapFactory.decodeByteArray(img.data, 0, img.data.length, opts);
                // A failed decode is not cached, so it is tried again on the next draw.
                if (bm != null) imageCache.put(img, bm);
                return bm;
            } catch (Exception ignored) {
                // Any decode exception simply skips the image.
                return null;
            }
        }

        /**
         * Runs when the view leaves the window, also when showSheet or loadAsync removes it:
         * cached bitmaps are recycled and any pending fling frame is removed.
         */
        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            // 回收图片缓存
            for (Bitmap bm : imageCache.values()) {
                if (bm != null && !bm.isRecycled()) bm.recycle();
            }
            imageCache.clear();
            stopFling();
        }
    }
}
