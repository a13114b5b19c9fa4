/*
 * A full-screen Android view that loads one image from a path or URI and lets the user crop,
 * straighten, rotate, mirror, perspective-correct, colour-adjust, filter and draw on it. It keeps
 * an undo history and writes the result over the source or as a new gallery copy. The nested
 * CropOverlayView owns the geometry: imageMatrix maps bitmap pixels to view pixels and is pushed
 * into the ImageView, and cropRect, in view pixels, marks the kept area. Both objects are handed
 * by reference to the mark canvas. The page swaps between exclusive bottom panels (main tabs, crop
 * bar, adjust, filter, mark), and most finished actions end in syncVignette and saveHistory, which
 * stores an entry only when a combined signature of geometry and adjust values changes. Colour is
 * previewed either as a ColorMatrix on the ImageView or as a downscaled bitmap rendered on a
 * single background thread, and export crops at screen resolution before adding colour, vignette,
 * pixel effects and marks.
 */
package com.ralroza.u56feu5e93;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;

import com.ralroza.Icons;
import com.ralroza.Theme;
import com.ralroza.u56feu5e93.u6807u8bb0.MarkController;
import com.ralroza.u56feu5e93.u6807u8bb0.MarkPainterView;
import com.ralroza.u56feu5e93.u6ee4u955c.FilterController;
import com.ralroza.u56feu5e93.u8c03u6574.ImageAdjustController;
import com.ralroza.u56feu7247u683cu5f0fu8f6cu6362.raw.RawDecoder;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.shape.ShapeAppearanceModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageEditPage extends FrameLayout {

    // ==================== 数据字段 ====================
    private final Context ctx;
    /**
     * Views created in buildUI and stacked in imageContainer in this order: imageView,
     * vignetteView, cropOverlay, then markPainter. Each later view draws over the earlier ones.
     */
    private ImageView imageView;
    private CropOverlayView cropOverlay;
    private RulerView rulerView;
    private TextView tvAngle;
    private VignetteView vignetteView;

    // 控制器
    private ImageAdjustController adjustController;
    private FilterController filterController;
    private MarkController markController;

    private LinearLayout topBar;
    private FrameLayout imageContainer;
    private FrameLayout bottomContainer;

    // 底部双层架构
    private LinearLayout mainBottomUI;
    /**
     * The main bar, crop bar, adjust, filter and mark panels are bottom-aligned siblings in
     * bottomContainer. Only one is meant to show at a time, and the page switches between them by
     * fading alpha and flipping visibility.
     */
    private LinearLayout cropBottomUI;
    private LinearLayout sliderCapsule;
    private LinearLayout btnRow;

    /**
     * Decoded source image, sampled so its longest side is at most 4096 on the regular decode
     * path. After loading, only the "original ratio" menu entry and the filter-thumbnail fallback
     * read it.
     */
    private Bitmap originalBitmap;
    private Uri imageUri;

    private OnBackPressedCallback backCallback;

    // 撤销/重做按钮引用
    private View btnUndo;
    private View btnRedo;

    /**
     * Undo entries, oldest first, capped at 15 by saveHistory. historyIndex points at the entry
     * matching the screen and is -1 until the first save.
     */
    private final List<CropOverlayView.EditState> history = new ArrayList<>();
    private int historyIndex = -1;
    // 进入校色模式时的历史索引快照（用于取消时回溯到进入前的状态）
    private int historyIndexBeforeAdjust = -1;
    /**
     * True while the crop bar replaces the main bar. Only enterCropUI sets it and only exitCropUI
     * clears it, and both return early when it already has the wanted value.
     */
    private boolean isCropBottomUI = false;

    // 画笔标记模式
    private boolean isMarkingMode = false;

    // 进入滤镜 UI 时的原始 filterIndex 快照（取消时回退用）
    private int filterIndexBeforeFilterUI = 0;

    /**
     * Mark canvas stacked above the crop overlay. It stays visible outside marking mode so
     * existing marks keep being drawn, and it reads the overlay's live matrix and crop rect to
     * stay aligned with the image.
     */
    private MarkPainterView markPainter;

    // 像素级预览渲染线程
    private ExecutorService pixelPreviewExecutor = Executors.newSingleThreadExecutor();
    /**
     * Background preview renders post their results through this handler, so the ImageView and
     * overlay are only touched on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // 预览任务取消标记
    private int pixelTaskId = 0;

    /**
     * Host callbacks. onClose runs after the user confirms discarding changes. onSaved receives
     * the written URI as a string plus true for an overwrite or false for a new copy.
     */
    public interface OnEditListener {
        void onClose();

        void onSaved(String uri, boolean overwritten);
    }

    private OnEditListener editListener;

    /**
     * Theme and Icons are initialised before anything reads their colours or drawables. A failure
     * in either is swallowed so construction continues.
     */
    public ImageEditPage(Context ctx) {
        super(ctx);
        this.ctx = ctx;
        try { Theme.init(ctx); } catch (Exception ignored) {}
        try { Icons.init(ctx); } catch (Exception ignored) {}
        setBackgroundColor(Theme.surface);
        // A clickable View consumes touches, so taps on uncovered parts of the page do not reach
        // views behind it.
        setClickable(true);
        setFocusable(true);
        buildUI();
    }

    /**
     * Back handling is registered only while the page is attached and only when the context is a
     * ComponentActivity. The callback routes system back to onBackPressed, which closes the
     * topmost panel before offering to exit.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (ctx instanceof ComponentActivity) {
            backCallback = new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    ImageEditPage.this.onBackPressed();
                }
            };
            ((ComponentActivity) ctx).getOnBackPressedDispatcher().addCallback(backCallback);
        }
    }

    /**
     * Removing the callback on detach keeps a detached page from swallowing back presses. The
     * executor is shut down here, and updatePixelPreview creates a fresh one if the page is used
     * again.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (backCallback != null) {
            backCallback.remove();
            backCallback = null;
        }
        pixelPreviewExecutor.shutdown();
    }

    public void setOnEditListener(OnEditListener listener) {
        this.editListener = listener;
    }

    public void setImagePath(String path) {
        if (TextUtils.isEmpty(path)) return;
        setImageUri(path.startsWith("/") ? Uri.fromFile(new File(path)) : Uri.parse(path));
    }

    public void setImageUri(Uri uri) {
        // 空 URI 给出明确提示
        this.imageUri = uri;
        // imageUri is stored before the null check, so saveOverwrite later reports an invalid
        // source instead of writing anywhere.
        if (uri == null) {
            Toast.makeText(ctx, "图片源为空", Toast.LENGTH_SHORT).show();
            return;
        }
        // Decoding, including the RAW path, runs synchronously on the calling thread, so the
        // caller waits for the whole load.
        originalBitmap = loadBitmapFromUri(uri);
        if (originalBitmap == null) {
            Toast.makeText(ctx, "无法加载该图片（格式不受支持或已损坏）", Toast.LENGTH_LONG).show();
            return;
        }
        // 使用 MATRIX ScaleType：所有缩放/平移由 cropOverlay 的 imageMatrix 控制
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        imageView.setImageBitmap(originalBitmap);
        // The overlay uses this one bitmap as its base, current and saved bitmap. A later cancel,
        // or a perspective edit, therefore starts from it.
        cropOverlay.setBitmap(originalBitmap);
        // Work that needs the overlay's size is posted to run later on the UI thread, and init
        // does nothing while the overlay is still 0 wide or high. The saveHistory at the end
        // records the first entry at index 0, which undo never goes below.
        imageView.post(() -> {
            cropOverlay.init();
            syncVignette();
            updateImageFilter();
            saveHistory();
        });
    }

    private InputStream openInputStream(Uri uri) {
        if (uri == null) return null;
        try {
            String scheme = uri.getScheme();
            if (scheme == null || "file".equals(scheme)) {
                String path = uri.getPath();
                if (path == null) return null;
                return new FileInputStream(path);
            }
            return ctx.getContentResolver().openInputStream(uri);
        } catch (Exception e) {
            return null;
        }
    }

    // 解析显示名：file:// 用 File.getName()，content:// 查 OpenableColumns.DISPLAY_NAME
    private String resolveDisplayName(Uri uri) {
        // The result is used only to get an extension for format decisions. For content URIs the
        // provider is asked for DISPLAY_NAME. If that query throws or returns no row, the last
        // path segment is used, trimmed to its final name part (e.g. "docs/IMG_1.jpg" gives
        // "IMG_1.jpg"). A file URI with no path returns null without that fallback.
        if (uri == null) return null;
        try {
            String scheme = uri.getScheme();
            if (scheme == null || "file".equals(scheme)) {
                String path = uri.getPath();
                if (path != null) return new File(path).getName();
                return null;
            }
            Cursor cursor = null;
            try {
                cursor = ctx.getContentResolver().query(
                        uri, new String[]{OpenableColumns.DISPLAY_NAME},
                        null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getString(0);
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        } catch (Exception ignored) {
            // fall through
        }
        String last = uri.getLastPathSegment();
        return last != null ? new File(last).getName() : null;
    }

    // 取文件名的扩展名（小写），没有则返回空串
    private String extOf(String fileNameOrName) {
        // Returns the text after the last dot in lower case: "IMG_1.JPG" gives "jpg" and
        // "a.tar.gz" gives "gz". Both "noext" and a trailing dot as in "name." give an empty
        // string.
        if (TextUtils.isEmpty(fileNameOrName)) return "";
        int dot = fileNameOrName.lastIndexOf('.');
        if (dot < 0 || dot == fileNameOrName.length() - 1) return "";
        return fileNameOrName.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /**
     * Tries three decoders in turn: the RAW decoder when the extension is a RAW one, then
     * BitmapFactory on a stream, then BitmapFactory on the file path for file URIs. Each failure
     * falls through to the next. Any Throwable in the regular path, including running out of
     * memory, ends in null, which setImageUri turns into a toast.
     */
    private Bitmap loadBitmapFromUri(Uri uri) {
        if (uri == null) return null;

        // 按文件名后缀判断是否为 RAW
        String name = resolveDisplayName(uri);
        String ext = extOf(name);
        try {
            if (RawDecoder.isRawExt(ext)) {
                Bitmap raw = RawDecoder.decode(ctx, uri, 4096, null);
                if (raw != null) return raw;
                // RAW 解码失败时走常规解码
            }
        } catch (Throwable ignored) {}

        // ── 常规解码：最长边降采样到 4096 以内 ────────────────────────────────────
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // The first pass reads only the header to learn the dimensions without allocating
            // pixels. The stream is closed and a new one opened for the real decode because the
            // first pass has consumed it.
            opts.inJustDecodeBounds = true;
            InputStream is = openInputStream(uri);
            if (is != null) {
                try {
                    BitmapFactory.decodeStream(is, null, opts);
                } finally {
                    try { is.close(); } catch (Exception ignored) {}
                }
            }
            int w = opts.outWidth, h = opts.outHeight;
            int maxDim = Math.max(w, h);
            // The sample size doubles until the longest side fits 4096. For 6000x4000, 6000/1 is
            // too big and 6000/2 = 3000 fits, so sample 2 gives about 3000x2000, while 4096x3000
            // keeps sample 1. If the header pass failed, width and height are not positive and the
            // maxDim > 0 guard leaves the sample at 1.
            int sample = 1;
            while (maxDim > 0 && maxDim / sample > 4096) sample *= 2;

            BitmapFactory.Options decodeOpts = new BitmapFactory.Options();
            decodeOpts.inSampleSize = sample;
            decodeOpts.inPreferredConfig = Bitmap.Config.ARGB_8888;

            is = openInputStream(uri);
            if (is != null) {
                try {
                    Bitmap result = BitmapFactory.decodeStream(is, null, decodeOpts);
                    // 解码失败时退兜底，不要直接放弃
                    if (result != null) return result;
                } finally {
                    try { is.close(); } catch (Exception ignored) {}
                }
            }
            // 兜底：file:// 按文件路径直接解码
            String scheme = uri.getScheme();
            if (scheme == null || "file".equals(scheme)) {
                String path = uri.getPath();
                if (path != null) {
                    Bitmap result = BitmapFactory.decodeFile(path, decodeOpts);
                    if (result != null) return result;
                }
            }
            return null;
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    // ==================== 退出逻辑 ====================
    public void onBackPressed() {
        // 滤镜脚栈可见时：返回键 = 取消，不退出编辑页
        if (filterController != null && filterController.getView().getVisibility() == VISIBLE) {
            exitFilterUI(false);
            return;
        }
        // Back closes the first open panel in this order: filter strip, marking, crop bar, adjust
        // panel. Only when none is open does the exit dialog appear.
        if (isMarkingMode) {
            exitMarkUI(false);
            return;
        }
        if (isCropBottomUI) {
            // Back in the crop bar cancels the crop edit exactly as the bar's close button does.
            // It puts back what was captured when the bar opened, then saveHistory runs, which
            // stores nothing if the restored state equals the current history entry.
            cropOverlay.restoreSavedState();
            // The restored matrix already holds the restored angle: the ruler only shows it.
            rulerView.show(cropOverlay.appliedRotation);
            tvAngle.setText(String.format("%.0f°", cropOverlay.appliedRotation));
            exitCropUI(false);
            syncVignette();
            saveHistory();  // 退出裁剪 UI 后存一帧历史
            return;
        }
        // adjustController is created in buildUI during construction, so it is always present by
        // the time a back press can arrive.
        if (adjustController.getView().getVisibility() == VISIBLE) {
            exitAdjustUI(false);
            return;
        }
        confirmExit();
    }

    /**
     * Only the positive button reaches the host. The page does not remove itself, so closing is
     * left to the OnEditListener.
     */
    private void confirmExit() {
        new MaterialAlertDialogBuilder(ctx)
                .setTitle("退出编辑")
                .setMessage("您确定要放弃当前所有未保存的更改吗？")
                .setNegativeButton("继续编辑", null)
                .setPositiveButton("放弃", (dialog, which) -> {
                    if (editListener != null) editListener.onClose();
                }).show();
    }

    // ==================== 构建 UI ====================
    private void buildUI() {
        // Builds a vertical column: a top bar sized to its content, an image area taking all
        // remaining height through weight 1, and a bottom container sized to its content. Status
        // and navigation bar heights are added as padding so the bars sit clear of the system
        // bars.
        int statusH = getStatusBarHeight(ctx);
        int navH = getNavigationBarHeight(ctx);

        LinearLayout vroot = new LinearLayout(ctx);
        vroot.setOrientation(LinearLayout.VERTICAL);
        addView(vroot, new LayoutParams(-1, -1));

        topBar = new LinearLayout(ctx);
        topBar.setOrientation(LinearLayout.VERTICAL);
        topBar.setPadding(0, statusH, 0, 0);
        topBar.setBackgroundColor(Theme.surface);
        vroot.addView(topBar, new LinearLayout.LayoutParams(-1, -2));
        buildTopBarContent();

        imageContainer = new FrameLayout(ctx);
        imageContainer.setBackgroundColor(Theme.surface);
        vroot.addView(imageContainer, new LinearLayout.LayoutParams(-1, 0, 1));

        // Tapping the image opens the crop bar only when no other mode is active. These are the
        // same four guards the crop-touch callback below uses.
        imageContainer.setOnClickListener(v -> {
            // 画笔标记模式下禁止进入裁剪 UI
            if (isMarkingMode) return;
            if (filterController != null && filterController.getView().getVisibility() == VISIBLE) return;
            if (isCropBottomUI) return;
            if (adjustController.getView().getVisibility() == VISIBLE) return;
            cropOverlay.edit();
            enterCropUI(false);
        });

        imageView = new ImageView(ctx);
        imageContainer.addView(imageView, new LayoutParams(-1, -1));

        vignetteView = new VignetteView(ctx);
        imageContainer.addView(vignetteView, new LayoutParams(-1, -1));

        cropOverlay = new CropOverlayView(ctx);
        cropOverlay.setImageView(imageView);
        // Runs at the end of every overlay gesture: pan, pinch, corner drag, perspective point
        // drag and adjust-view pan. saveHistory skips the entry when the gesture changed nothing.
        cropOverlay.setOnActionEndListener(() -> {
            syncVignette();
            saveHistory();
        });

        // 拖动裁剪框角时进入裁剪 UI
        cropOverlay.setOnCropTouchListener(() -> {
            if (isMarkingMode) return;  // 画笔期间不切换底部 UI
            if (filterController != null && filterController.getView().getVisibility() == VISIBLE) return;
            if (isCropBottomUI) return;
            if (adjustController.getView().getVisibility() == VISIBLE) return;
            enterCropUI(false);
        });

        imageContainer.addView(cropOverlay, new LayoutParams(-1, -1));

        // 标记画布层（与 cropOverlay 叠加）
        markPainter = new MarkPainterView(ctx);
        markPainter.setVisibility(View.VISIBLE);
        markPainter.setMarkingMode(false); // 默认关闭，进入标记模式时再开启
        // The mark canvas receives the live matrix and crop rect objects, not copies.
        // CropOverlayView only changes them in place with set, reset and post calls, so marks
        // follow every pan, zoom and crop change, and the invalidator below triggers the redraw.
        markPainter.bindVisual(cropOverlay.getCurrentImageMatrixRef(), cropOverlay.getCropRectRef());
        imageContainer.addView(markPainter, new LayoutParams(-1, -1));

        // 裁剪视觉刷新时同步标记画布
        cropOverlay.setMarkInvalidator(() -> {
            if (markPainter != null) markPainter.invalidate();
        });

        bottomContainer = new FrameLayout(ctx);
        bottomContainer.setBackgroundColor(Theme.surface);
        LinearLayout.LayoutParams bottomLp = new LinearLayout.LayoutParams(-1, -2);
        vroot.addView(bottomContainer, bottomLp);

        // 调整控制器
        adjustController = new ImageAdjustController(ctx, new ImageAdjustController.OnAdjustActionListener() {
            @Override public void onApply() { exitAdjustUI(true); }
            @Override public void onCancel() { exitAdjustUI(false); }
            @Override public void onStateChanged() { updateImageFilter(); }
            @Override public void onSaveHistory() {
                // 类型 1、2 且存在像素效果时刷新像素预览
                int adjustType = adjustController.getAdjustType();
                // Types 1 and 2 are the brightness and contrast entries in addSubToolCard.
                // onAdjustStart switches them to a ColorMatrix preview, so when the change is
                // committed the pixel preview is rebuilt before saving, but only if some pixel
                // effect is active.
                if ((adjustType == 1 || adjustType == 2)
                        && ImageAdjustController.hasAnyPixelEffect(adjustController.getSnapshot())) {
                    updatePixelPreview();
                }
                saveHistory();
            }
            // 开始调节类型 1、2 时撤下像素预览，改用 ColorMatrix 实时预览
            @Override public void onAdjustStart(int adjustType) {
                // Dropping the pixel preview first makes the ImageView show the unprocessed
                // bitmap, so the ColorMatrix set next is not stacked on an already processed
                // image.
                if (adjustType == 1 || adjustType == 2) {
                    if (cropOverlay != null && cropOverlay.hasPixelPreview()) {
                        cropOverlay.showOriginalPreview();
                    }
                    imageView.setColorFilter(adjustController.getColorFilter());
                }
            }
            // 像素效果完成后刷新预览
            @Override public void onPixelEffectFinished() {
                updatePixelPreview();
            }
        });
        // Each bottom panel gets the navigation bar height as bottom padding, the same as
        // mainBottomUI and cropBottomUI.
        adjustController.getView().setPadding(0, 0, 0, navH);
        FrameLayout.LayoutParams adjustLp = new FrameLayout.LayoutParams(-1, -2);
        adjustLp.gravity = Gravity.BOTTOM;
        bottomContainer.addView(adjustController.getView(), adjustLp);

        mainBottomUI = new LinearLayout(ctx);
        mainBottomUI.setOrientation(LinearLayout.VERTICAL);
        mainBottomUI.setBackgroundColor(Theme.surface);
        mainBottomUI.setPadding(0, 0, 0, navH);
        FrameLayout.LayoutParams mainLp = new FrameLayout.LayoutParams(-1, -2);
        mainLp.gravity = Gravity.BOTTOM;
        bottomContainer.addView(mainBottomUI, mainLp);
        buildMainBottomContent();

        cropBottomUI = new LinearLayout(ctx);
        cropBottomUI.setOrientation(LinearLayout.VERTICAL);
        cropBottomUI.setBackgroundColor(Theme.surface);
        cropBottomUI.setPadding(0, 0, 0, navH);
        // The crop bar starts invisible and fully transparent, so the first fade in enterCropUI
        // goes from a known alpha of 0 to 1.
        cropBottomUI.setAlpha(0f);
        cropBottomUI.setVisibility(INVISIBLE);
        FrameLayout.LayoutParams cropLp = new FrameLayout.LayoutParams(-1, -2);
        cropLp.gravity = Gravity.BOTTOM;
        bottomContainer.addView(cropBottomUI, cropLp);
        buildCropBottomContent();

        // 滤镜控制器（悬浮脚栈）
        filterController = new FilterController(ctx, new FilterController.OnFilterActionListener() {
            @Override public void onDone() { exitFilterUI(true); }
            @Override public void onCancel() { exitFilterUI(false); }
            // Picking a filter applies it and records a history entry at once. A later cancel
            // restores filterIndexBeforeFilterUI but leaves the entries saved here in place.
            @Override public void onFilterSelected(int index) {
                // 取消时会回退到 filterIndexBeforeFilterUI
                ColorMatrix cm = filterController.getCurrentFilterMatrix();
                adjustController.setFilter(index, cm);
                updatePixelPreview();
                saveHistory();
            }
        });
        filterController.setNavBarHeight(navH);
        FrameLayout.LayoutParams filterLp = new FrameLayout.LayoutParams(-1, -2);
        filterLp.gravity = Gravity.BOTTOM;
        bottomContainer.addView(filterController.getView(), filterLp);

        // 标记控制器（画笔 / 荧光笔 / 文本）
        markController = new MarkController(ctx, new MarkController.OnMarkActionListener() {
            @Override public void onDone() { exitMarkUI(true); }
            @Override public void onCancel() { exitMarkUI(false); }
        });
        markController.setNavBarHeight(navH);
        // The mark panel is given the same MarkPainterView that getFinalBitmapWithMarks composes
        // onto exports.
        markController.attachPainter(markPainter);
        FrameLayout.LayoutParams markLp = new FrameLayout.LayoutParams(-1, -2);
        markLp.gravity = Gravity.BOTTOM;
        bottomContainer.addView(markController.getView(), markLp);
    }

    // ==================== 顶部栏 ====================
    private void buildTopBarContent() {
        // Row one holds close, undo and redo, a weight-1 spacer, and the save split button pushed
        // to the right edge. Row two holds quick actions. Close reuses onBackPressed, so it closes
        // an open panel before offering to exit.
        LinearLayout row1 = new LinearLayout(ctx);
        row1.setOrientation(LinearLayout.HORIZONTAL);
        row1.setGravity(Gravity.CENTER_VERTICAL);
        row1.setPadding(dp(12), dp(8), dp(12), dp(8));

        View closeBtn = createCircleIconButton(Icons.getDrawable(ctx, "close", Theme.onSurface), true, false);
        closeBtn.setOnClickListener(v -> onBackPressed());
        row1.addView(closeBtn);

        // 保存引用供 updateHistoryButtons() 统一管理
        btnUndo = createCircleIconButton(Icons.getDrawable(ctx, "undo_custom", Theme.onSurface), false, true);
        btnUndo.setOnClickListener(v -> undo());
        row1.addView(btnUndo);

        btnRedo = createCircleIconButton(Icons.getDrawable(ctx, "redo_custom", Theme.onSurfaceVariant), false, true);
        btnRedo.setOnClickListener(v -> redo());
        row1.addView(btnRedo);

        View spacer = new View(ctx);
        spacer.setLayoutParams(new LinearLayout.LayoutParams(0, 0, 1));
        row1.addView(spacer);

        row1.addView(createSaveSplitButton());
        topBar.addView(row1, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout row2 = new LinearLayout(ctx);
        row2.setOrientation(LinearLayout.HORIZONTAL);
        row2.setPadding(dp(12), 0, dp(12), dp(8));

        View ratioBtn = createCircleIconButton(Icons.getDrawable(ctx, "aspect_ratio_custom", Theme.primary), true, true);
        ratioBtn.setOnClickListener(v -> showRatioMenu(v));
        row2.addView(ratioBtn);

        View rotateBtn = createCircleIconButton(Icons.getDrawable(ctx, "rotate_custom", Theme.primary), true, true);
        rotateBtn.setOnClickListener(v -> {
            // rotate90 ignores the call while an earlier turn is still animating.
            cropOverlay.rotate90();
            syncVignette();
            saveHistory();
        });
        row2.addView(rotateBtn);

        View mirrorBtn = createCircleIconButton(Icons.getDrawable(ctx, "mirror", Theme.primary), true, true);
        mirrorBtn.setOnClickListener(v -> {
            cropOverlay.flip();
            syncVignette();
            saveHistory();
        });
        row2.addView(mirrorBtn);

        View filterBtn = createCircleIconButton(Icons.getDrawable(ctx, "tune", Theme.primary), true, true);
        filterBtn.setOnClickListener(v -> { });
        row2.addView(filterBtn);

        View cropBtn = createCircleIconButton(Icons.getDrawable(ctx, "crop", Theme.primary), true, true);
        // Unlike a tap on the image, this button applies and closes an open adjust panel and then
        // still opens the crop bar.
        cropBtn.setOnClickListener(v -> {
            if (isCropBottomUI) return;
            // 画笔标记模式下禁止进入裁剪 UI
            if (isMarkingMode) return;
            // 调整面板打开时先确认并关闭，再进入裁剪 UI
            if (adjustController.getView().getVisibility() == VISIBLE) exitAdjustUI(true);
            cropOverlay.edit();
            enterCropUI(false);
        });
        row2.addView(cropBtn);

        topBar.addView(row2, new LinearLayout.LayoutParams(-1, -2));
    }

    // ==================== 主底部栏 ====================
    private void buildMainBottomContent() {
        // The sub-tool row gets id 999 so updateSubTools can find it with findViewById and refill
        // it whenever a category tab changes.
        HorizontalScrollView subToolScroll = new HorizontalScrollView(ctx);
        subToolScroll.setHorizontalScrollBarEnabled(false);
        subToolScroll.setPadding(dp(16), dp(12), dp(16), dp(12));

        LinearLayout subToolRow = new LinearLayout(ctx);
        subToolRow.setOrientation(LinearLayout.HORIZONTAL);
        subToolRow.setId(999);
        subToolScroll.addView(subToolRow);
        mainBottomUI.addView(subToolScroll, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout mainCatRow = new LinearLayout(ctx);
        mainCatRow.setOrientation(LinearLayout.HORIZONTAL);
        mainCatRow.setGravity(Gravity.CENTER_VERTICAL);
        mainCatRow.setPadding(dp(16), dp(4), dp(16), dp(4));

        HorizontalScrollView mainCatScroll = new HorizontalScrollView(ctx);
        mainCatScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout.LayoutParams scrollLp = new LinearLayout.LayoutParams(0, -2, 1);
        scrollLp.rightMargin = dp(8);
        mainCatScroll.setLayoutParams(scrollLp);

        LinearLayout categoryContainer = new LinearLayout(ctx);
        categoryContainer.setOrientation(LinearLayout.HORIZONTAL);

        // Tab labels are the keys compared in addMainTab and updateSubTools, so a label must match
        // there for its tools or actions to appear.
        addMainTab("裁剪", categoryContainer, mainCatScroll);
        addMainTab("调整", categoryContainer, mainCatScroll);
        addMainTab("操作", categoryContainer, mainCatScroll);
        addMainTab("标记", categoryContainer, mainCatScroll);
        addMainTab("滤镜", categoryContainer, mainCatScroll);

        mainCatScroll.addView(categoryContainer);
        mainCatRow.addView(mainCatScroll);

        View dynamicBtn = createCircleIconButton(Icons.getDrawable(ctx, "search", Theme.onSurface), true, true);
        dynamicBtn.setOnClickListener(v -> { });
        mainCatRow.addView(dynamicBtn);

        mainBottomUI.addView(mainCatRow, new LinearLayout.LayoutParams(-1, -2));

        // Selects the first tab and fills its sub-tools at build time, so the bottom bar is not
        // empty on first show. The instanceof checks mirror the FrameLayout-with-TextView shape
        // that addMainTab creates.
        if (categoryContainer.getChildCount() > 0) {
            View firstView = categoryContainer.getChildAt(0);
            if (firstView instanceof FrameLayout
                    && ((FrameLayout) firstView).getChildAt(0) instanceof TextView) {
                TextView firstText = (TextView) ((FrameLayout) firstView).getChildAt(0);
                selectMainTab(firstView, firstText);
                updateSubTools("裁剪");
            }
        }
    }

    // ==================== 裁剪底部栏 ====================
    private void buildCropBottomContent() {
        // Builds the crop bar: a rounded capsule holding the angle label, the ruler and a reset
        // button, above a row with cancel, title and done. The ruler and the label are the
        // on-screen record of the straighten angle.
        sliderCapsule = new LinearLayout(ctx);
        sliderCapsule.setOrientation(LinearLayout.HORIZONTAL);
        sliderCapsule.setGravity(Gravity.CENTER_VERTICAL);
        GradientDrawable capsuleBg = new GradientDrawable();
        capsuleBg.setColor(Theme.surfaceContainerHigh);
        capsuleBg.setCornerRadius(dp(32));
        sliderCapsule.setBackground(capsuleBg);
        LinearLayout.LayoutParams capLp = new LinearLayout.LayoutParams(-1, dp(64));
        capLp.setMargins(dp(16), dp(16), dp(16), 0);
        cropBottomUI.addView(sliderCapsule, capLp);

        tvAngle = new TextView(ctx);
        tvAngle.setText("0°");
        tvAngle.setTextColor(Theme.onSurface);
        tvAngle.setTextSize(14);
        tvAngle.setTypeface(Typeface.DEFAULT_BOLD);
        tvAngle.setGravity(Gravity.CENTER);
        tvAngle.setWidth(dp(56));
        sliderCapsule.addView(tvAngle);

        rulerView = new RulerView(ctx);
        sliderCapsule.addView(rulerView, new LinearLayout.LayoutParams(0, -1, 1));

        // 角度重置按钮
        ImageView resetBtn = new ImageView(ctx);
        resetBtn.setImageDrawable(Icons.getDrawable(ctx, "refresh", Theme.onSurface));
        resetBtn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        LinearLayout.LayoutParams resetLp = new LinearLayout.LayoutParams(dp(48), dp(48));
        resetBtn.setLayoutParams(resetLp);
        resetBtn.setPadding(dp(12), dp(12), dp(12), dp(12));
        resetBtn.setClickable(true);
        sliderCapsule.addView(resetBtn);

        // onRotationChanged fires on every ruler move and rotates the image live. History is saved
        // only once, when the finger lifts.
        rulerView.setOnRotationChangedListener(new RulerView.OnRotationChangedListener() {
            @Override
            public void onRotationChanged(float a) {
                tvAngle.setText(String.format("%.0f°", a));
                cropOverlay.applyRotation(a);
            }

            @Override
            public void onRotationFinished(float a) {
                syncVignette();
                saveHistory();  // 拖完角度存一帧
            }
        });

        // reset() reports angle 0 through onRotationChanged, which rotates the image back, but it
        // does not call onRotationFinished. Vignette sync and history are therefore done here.
        resetBtn.setOnClickListener(v -> {
            rulerView.reset();
            tvAngle.setText("0°");
            syncVignette();
            saveHistory();
        });

        btnRow = new LinearLayout(ctx);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        btnRow.setGravity(Gravity.CENTER_VERTICAL);
        btnRow.setPadding(dp(16), dp(16), dp(16), dp(16));

        View closeCropBtn = createCircleIconButton(Icons.getDrawable(ctx, "close", Theme.onSurface), true, true);
        ((MaterialCardView) closeCropBtn).setCardBackgroundColor(Theme.surfaceContainerHighest);
        // Runs the same cancel sequence as a back press in the crop bar. Keep the two in step when
        // changing either.
        closeCropBtn.setOnClickListener(v -> {
            cropOverlay.restoreSavedState();
            // The restored matrix already holds the restored angle: the ruler only shows it.
            rulerView.show(cropOverlay.appliedRotation);
            tvAngle.setText(String.format("%.0f°", cropOverlay.appliedRotation));
            exitCropUI(false);
            syncVignette();
            saveHistory();  // 退出裁剪 UI 后存一帧历史
        });
        btnRow.addView(closeCropBtn);

        View spacer1 = new View(ctx);
        spacer1.setLayoutParams(new LinearLayout.LayoutParams(0, 0, 1));
        btnRow.addView(spacer1);

        TextView t = new TextView(ctx);
        t.setText("取景");
        t.setTextColor(Theme.onSurface);
        t.setTextSize(16);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        btnRow.addView(t);

        View spacer2 = new View(ctx);
        spacer2.setLayoutParams(new LinearLayout.LayoutParams(0, 0, 1));
        btnRow.addView(spacer2);

        View doneCropBtn = createCircleIconButton(Icons.getDrawable(ctx, "done", Theme.onPrimary), true, false);
        ((MaterialCardView) doneCropBtn).setCardBackgroundColor(Theme.primary);
        // In perspective mode, done warps the image and keeps the crop bar open with the ruler
        // capsule shown again. Outside it, done confirms the crop and closes the bar. Both paths
        // record history after the change.
        doneCropBtn.setOnClickListener(v -> {
            if (cropOverlay.isPerspectiveMode) {
                cropOverlay.applyPerspective();
                syncVignette();
                togglePerspectiveMode(false);
                saveHistory();
            } else {
                cropOverlay.confirm();
                exitCropUI(true);
                saveHistory();
            }
        });
        btnRow.addView(doneCropBtn);

        cropBottomUI.addView(btnRow, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * A perspective request while the bar is already open only switches mode, and any other
     * repeated call is ignored. On first entry the overlay snapshot is taken before anything
     * changes; that snapshot is what the close button and back press restore.
     */
    private void enterCropUI(boolean perspective) {
        if (isCropBottomUI && perspective) {
            togglePerspectiveMode(true);
            return;
        }
        if (isCropBottomUI) return;
        isCropBottomUI = true;
        cropOverlay.saveCurrentState();
        cropOverlay.edit();

        mainBottomUI.animate().alpha(0f).setDuration(200).withEndAction(() -> mainBottomUI.setVisibility(INVISIBLE)).start();
        cropBottomUI.setVisibility(VISIBLE);
        cropBottomUI.animate().alpha(1f).setDuration(200).start();

        togglePerspectiveMode(perspective);
    }

    /**
     * Callers do any restore or confirm work before calling. This method hides the bar, leaves
     * perspective mode and re-syncs the vignette. confirm() makes the overlay draw the area
     * outside the crop in opaque surface colour without grid lines.
     */
    private void exitCropUI(boolean branchConfirmed) {
        if (!isCropBottomUI) return;
        isCropBottomUI = false;
        cropOverlay.confirm();

        cropBottomUI.animate().alpha(0f).setDuration(200).withEndAction(() -> cropBottomUI.setVisibility(INVISIBLE)).start();
        mainBottomUI.setVisibility(VISIBLE);
        mainBottomUI.animate().alpha(1f).setDuration(200).start();
        togglePerspectiveMode(false);
        syncVignette();
    }

    // ==================== 校色 UI ====================
    private void enterAdjustUI(String name, int type) {
        // 调整面板已显示时不重复进入
        if (adjustController.getView().getVisibility() == VISIBLE) return;
        // 画笔标记模式中禁止进入校色
        if (isMarkingMode) return;

        // 若滤镜脚栈可见，先确认关闭（onFilterSelected 已实时预览）
        if (filterController != null && filterController.getView().getVisibility() == VISIBLE) {
            exitFilterUI(true);
        }

        // 记录进入前的历史索引，取消时回溯
        historyIndexBeforeAdjust = historyIndex;

        // historyIndex was recorded just above so a cancel can drop every entry saved while the
        // panel was open. enterAdjustView replaces the displayed image with a cropped, uncoloured
        // copy fitted to the view, so colour tools act on the final framing.
        mainBottomUI.animate().alpha(0f).setDuration(200).withEndAction(() -> mainBottomUI.setVisibility(INVISIBLE)).start();
        adjustController.enterMode(type, getNavigationBarHeight(ctx));

        cropOverlay.enterAdjustView();

        // 立即刷新像素效果预览
        updatePixelPreview();
    }

    // 取消时回溯到进入前的历史帧
    private void exitAdjustUI(boolean apply) {
        // exitAdjustView runs first and puts back the geometry saved on entry. On cancel, history
        // is cut back to the recorded entry: with historyIndexBeforeAdjust 3 and six entries,
        // entries 4 and 5 are removed and historyIndex returns to 3. The overlay then gets the
        // controller's current snapshot and vignette.
        adjustController.exitMode(apply);
        cropOverlay.exitAdjustView();

        if (!apply && historyIndexBeforeAdjust >= 0) {
            // 丢弃进入后新增的历史帧
            while (history.size() > historyIndexBeforeAdjust + 1) {
                history.remove(history.size() - 1);
            }
            historyIndex = historyIndexBeforeAdjust;
        }
        // 画布同步到当前状态
        cropOverlay.setPixelSnapshot(adjustController.getSnapshot());
        cropOverlay.setVignetteStrength(adjustController.getVignetteStrength());
        updatePixelPreview();

        // Applying saves one entry for the final values. Clearing the recorded index afterwards
        // stops saveHistory from shifting it when the oldest entry is evicted.
        if (apply) saveHistory();
        historyIndexBeforeAdjust = -1;

        // 刷新撤销/重做按钮状态
        updateHistoryButtons();

        mainBottomUI.setVisibility(VISIBLE);
        mainBottomUI.animate().alpha(1f).setDuration(200).start();
    }

    // ==================== 滤镜 UI（悬浮脚栈）===================
    private void enterFilterUI() {
        // The filter strip excludes the crop and adjust panels: an open crop bar is confirmed and
        // an open adjust panel applied before the strip shows. The current filter index is
        // remembered for cancel.
        if (isMarkingMode) return;
        if (filterController == null) return;
        if (filterController.getView().getVisibility() == VISIBLE) return;

        // 与裁剪/调整互斥：先确认并关闭
        if (isCropBottomUI) {
            cropOverlay.confirm();
            exitCropUI(true);
        }
        if (adjustController.getView().getVisibility() == VISIBLE) {
            exitAdjustUI(true);
        }

        // 记录进入前的滤镜索引快照（取消时回退用）
        filterIndexBeforeFilterUI = adjustController.getFilterIndex();

        // 构造缩略图（用当前 bitmap 的降采样版本）
        Bitmap src = cropOverlay.getCurrentBitmap();
        if (src == null) src = originalBitmap;
        if (src != null) {
            int srcW = src.getWidth(), srcH = src.getHeight();
            int max = 240;
            // Thumbnails are at most 240 px on the longest side: a 3000x2000 source gives scale
            // 0.08 and a 240x160 thumbnail. A source already within 240 px is passed as it is,
            // without a copy.
            float scale = Math.min(1f, (float) max / Math.max(srcW, srcH));
            Bitmap thumb;
            if (scale < 1f) {
                int nw = Math.max(1, (int)(srcW * scale));
                int nh = Math.max(1, (int)(srcH * scale));
                thumb = Bitmap.createScaledBitmap(src, nw, nh, true);
            } else {
                thumb = src;
            }
            filterController.setThumbnail(thumb);
        }

        filterController.setSelectedIndex(adjustController.getFilterIndex());
        filterController.show();

        // 底部栏淡出
        mainBottomUI.animate().alpha(0f).setDuration(200)
                .withEndAction(() -> mainBottomUI.setVisibility(INVISIBLE)).start();
    }

    // 取消时恢复到进入时的滤镜
    private void exitFilterUI(boolean applyChange) {
        // Does nothing unless the strip is visible. On cancel the filter matrix is rebuilt from
        // the static filter list, and index 0 or an out-of-range index gives a null matrix,
        // meaning no filter. Only an applied change saves history here.
        if (filterController == null) return;
        if (filterController.getView().getVisibility() != VISIBLE) return;

        if (!applyChange) {
            int restoreIndex = filterIndexBeforeFilterUI;
            List<FilterController.Filter> fs = FilterController.getFilterList();
            ColorMatrix cm = (restoreIndex > 0 && restoreIndex < fs.size())
                    ? new ColorMatrix(fs.get(restoreIndex).matrix)
                    : null;
            adjustController.setFilter(restoreIndex, cm);
        }

        filterController.hide();
        mainBottomUI.setVisibility(VISIBLE);
        mainBottomUI.animate().alpha(1f).setDuration(200).start();

        updateImageFilter();
        updatePixelPreview();
        if (applyChange) saveHistory();
    }

    // ==================== 画笔标记模式入口/退出 ====================
    // 标记 UI 由 MarkController 托管；本入口只负责互斥退出其他面板并呼出 controller。
    private void enterMarkUI(int toolId) {
        // Entering marking closes the filter, crop and adjust panels with their changes kept,
        // fades the main bar and turns on drawing in the mark canvas. A repeat call while already
        // marking only switches the tool.
        if (isMarkingMode) {
            // 已在标记模式：只通知 controller 切换工具，不再走入场动画/互斥
            markController.enterMode(toolId, getNavigationBarHeight(ctx));
            return;
        }
        isMarkingMode = true;

        // 与裁剪/调色/滤镜互斥并退出
        if (filterController != null && filterController.getView().getVisibility() == VISIBLE) {
            exitFilterUI(true);
        }
        if (isCropBottomUI) {
            cropOverlay.confirm();
            exitCropUI(true);
        }
        if (adjustController.getView().getVisibility() == VISIBLE) {
            exitAdjustUI(true);
        }

        mainBottomUI.animate().alpha(0f).setDuration(200)
                .withEndAction(() -> mainBottomUI.setVisibility(INVISIBLE)).start();

        // 打开标记画布的标记模式并告知工具
        markPainter.setVisibility(View.VISIBLE);
        markPainter.setMarkingMode(true);

        markController.enterMode(toolId, getNavigationBarHeight(ctx));
    }

    /**
     * Marks are not rasterised here. They stay in the canvas and are composited by
     * getFinalBitmapWithMarks at save time. saveHistory runs on both outcomes, but the signature
     * covers only geometry, adjust values and filter, so a change in marks alone adds no entry.
     */
    private void exitMarkUI(boolean apply) {
        if (!isMarkingMode) return;
        isMarkingMode = false;
        markController.exitMode();
        markPainter.setMarkingMode(false);
        if (!apply) {
            // 取消：清空标记
            markPainter.reset();
            markPainter.clear();
        }
        mainBottomUI.setVisibility(VISIBLE);
        mainBottomUI.animate().alpha(1f).setDuration(200).start();
        // 标记在导出时由 getFinalBitmapWithMarks() 合成
        updatePixelPreview();
        saveHistory();
    }

    // ==================== 晕影 ====================
    private void syncVignette() {
        // The vignette view draws inside its own copy of the crop rect, so it must be re-synced
        // after anything that moves or resizes the crop. Strength is read directly from the adjust
        // controller.
        if (vignetteView == null || cropOverlay == null) return;
        vignetteView.setCropRect(cropOverlay.getCropRectCopy());
        vignetteView.setStrength(adjustController.getVignetteStrength());
    }

    // ==================== 图像处理 ====================
    private void updateImageFilter() {
        // The same ColorFilter goes to the overlay's crop paint, which getFinalBitmap uses on
        // export, and, unless a pixel preview is showing, to the ImageView for display.
        ColorFilter f = adjustController.getColorFilter();
        if (cropOverlay != null) {
            cropOverlay.setFilter(f);
            cropOverlay.setVignetteStrength(adjustController.getVignetteStrength());
        }

        // 有像素预览时跳过 ColorMatrix，避免与像素级效果"双重处理"
        if (cropOverlay != null && cropOverlay.hasPixelPreview()) {
            imageView.setColorFilter(null);
        } else {
            imageView.setColorFilter(f);
        }
        syncVignette();
    }

    // 像素级预览：缩小后在后台线程渲染，完成后回主线程显示
    private void updatePixelPreview() {
        // Each call increments pixelTaskId and captures the new value. The worker checks it before
        // and after its costly steps and the main-thread post checks it once more, so only the
        // latest request reaches the screen and older ones stop early.
        if (cropOverlay == null) return;
        int taskId = ++pixelTaskId;   // 取消之前的任务
        final ImageAdjustController.Snapshot snap = adjustController.getSnapshot();
        cropOverlay.setPixelSnapshot(snap);

        final boolean hasEffect = ImageAdjustController.hasAnyPixelEffect(snap);
        if (!hasEffect) {
            // 无像素效果时不走异步，直接恢复原图/ColorMatrix预览（快速路径）
            cropOverlay.showOriginalPreview();
            // 恢复 ColorMatrix（showOriginalPreview 已处理显示，这里只恢复滤镜）
            imageView.setColorFilter(adjustController.getColorFilter());
            syncVignette();
            return;
        }

        // 获取当前源图
        final Bitmap src = cropOverlay.isAdjusting()
                ? cropOverlay.getAdjustPreviewBitmap()
                : cropOverlay.getCurrentBitmap();
        // Inside the adjust view the source is the cropped copy made on entry; otherwise it is the
        // whole current bitmap.
        if (src == null || src.isRecycled()) return;

        // 缩小图尺寸以加速预览处理（最大边 720px）
        int srcW = src.getWidth(), srcH = src.getHeight();
        // Downscales to at most 720 px on the longest side: 3000x2000 gives scaleDown 0.24 and a
        // 720x480 copy. scaleDown is passed to the overlay with the result, so the preview is
        // drawn enlarged by 1/0.24 and lines up with the full-size image.
        float scaleDown = Math.min(1f, (float) 720 / Math.max(srcW, srcH));
        final int scaledW = Math.max(1, (int)(srcW * scaleDown));
        final int scaledH = Math.max(1, (int)(srcH * scaleDown));
        final Bitmap scaledSrc = scaleDown < 1f
                ? Bitmap.createScaledBitmap(src, scaledW, scaledH, true)
                : src;

        // The ColorMatrix is captured now and baked into the scaled copy on the worker before
        // pixel effects run. This is needed because the processed preview is shown with the
        // ImageView's colour filter removed.
        final ColorFilter savedCF = adjustController.getColorFilter();

        // The executor is shut down on detach. A new single-thread executor is made here so
        // previews still work if the page is attached again.
        if (pixelPreviewExecutor.isShutdown()) pixelPreviewExecutor = Executors.newSingleThreadExecutor();
        pixelPreviewExecutor.execute(() -> {
            if (taskId != pixelTaskId) return;
            Bitmap input = scaledSrc;
            if (savedCF != null) {
                Bitmap tmp = Bitmap.createBitmap(scaledW, scaledH, Bitmap.Config.ARGB_8888);
                Canvas tc = new Canvas(tmp);
                Paint tp = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                tp.setColorFilter(savedCF);
                tc.drawBitmap(scaledSrc, 0, 0, tp);
                input = tmp;
            }
            if (taskId != pixelTaskId) return;
            // Pixel effects run off the main thread on the small copy only. getFinalBitmap applies
            // the same effects again at full crop size on export.
            final Bitmap processed = ImageAdjustController.applyPixelEffects(input, snap);

            mainHandler.post(() -> {
                if (taskId != pixelTaskId || cropOverlay == null) return;
                cropOverlay.updatePixelPreview(processed, scaleDown);
                imageView.setColorFilter(null);
                syncVignette();
            });
        });
    }

    // 切换透视模式时显示/隐藏 sliderCapsule
    private void togglePerspectiveMode(boolean enable) {
        // The straighten ruler is hidden in perspective mode, so the angle cannot change while
        // corner points are being placed. Turning the mode on also makes the overlay show its base
        // bitmap again.
        if (enable) {
            sliderCapsule.setVisibility(GONE);
            cropOverlay.setPerspectiveMode(true);
        } else {
            sliderCapsule.setVisibility(VISIBLE);
            cropOverlay.setPerspectiveMode(false);
        }
    }

    /**
     * Maps the chosen item to width/height: 1:1 gives 1, 4:3 gives 1.333, 9:16 gives 0.5625,
     * "original" uses the loaded bitmap's width/height, and "free" stays 0. With 0, setRatio
     * frames the crop at the base bitmap's shape but leaves corner drags unconstrained.
     */
    private void showRatioMenu(View anchor) {
        String[] items = {"自由", "1:1", "4:3", "3:4", "16:9", "9:16", "原图比例"};
        new MaterialAlertDialogBuilder(ctx).setTitle("选择裁剪比例")
                .setItems(items, (d, w) -> {
                    float r = 0;
                    if (w == 1) r = 1f;
                    else if (w == 2) r = 4f / 3f;
                    else if (w == 3) r = 3f / 4f;
                    else if (w == 4) r = 16f / 9f;
                    else if (w == 5) r = 9f / 16f;
                    else if (w == 6 && originalBitmap != null)
                        r = (float) originalBitmap.getWidth() / originalBitmap.getHeight();
                    // Choosing a ratio opens the crop UI first if needed, so the new rect can be
                    // cancelled like any other crop edit. An open adjust panel is confirmed and
                    // closed before that.
                    if (adjustController.getView().getVisibility() == VISIBLE) exitAdjustUI(true);
                    if (!isCropBottomUI) enterCropUI(false);
                    cropOverlay.setRatio(r);
                    syncVignette();
                    saveHistory();

                }).show();
    }

    // ==================== 历史 ====================
    // 只有状态签名变化时才存帧：
    //  • 每次 save 都重新计算签名；与当前历史帧签名相同则跳过
    //  • 签名覆盖：bitmap 标识 / cropRect / 矩阵 / 透视数据 / adjust 数值 / 滤镜 / 晕影
    //  • 历史最多保留 15 帧
    private void saveHistory() {
        // Computes the signature and skips the save if it equals the entry at historyIndex.
        // Otherwise it drops redo entries, evicts the oldest when 15 are stored, and appends.
        // Eviction shifts every index down by one, so historyIndex and a pending
        // historyIndexBeforeAdjust are decremented too. Example: 15 entries at index 14 lose entry
        // 0, the index becomes 13, and the new entry lands at 14.
        if (cropOverlay == null || adjustController == null) return;

        // 签名包含滤镜索引，使得只切换滤镜也能存一帧
        long sig = computeCombinedSignature();

        // 检查与当前历史帧签名是否相同，相同则跳过
        if (historyIndex >= 0 && historyIndex < history.size()) {
            CropOverlayView.EditState last = history.get(historyIndex);
            if (last.signature == sig) return;
        }

        // 清空当前位置之后的"重做"节点
        while (history.size() > historyIndex + 1) {
            history.remove(history.size() - 1);
        }
        if (history.size() >= 15) {
            history.remove(0);
            historyIndex--;
            if (historyIndexBeforeAdjust >= 0) historyIndexBeforeAdjust--;
        }
        // getState copies the overlay geometry, and the adjust snapshot is attached here, so undo
        // restores colour and geometry together.
        CropOverlayView.EditState st = cropOverlay.getState();
        st.signature = sig;
        st.adjustSnapshot = adjustController.getSnapshot();
        // filterIndex 随 snapshot.values[16] 保存，撤销时可恢复
        history.add(st);
        historyIndex++;
        updateHistoryButtons();
    }

    // 综合签名：crop 状态 + adjust 数值 + 滤镜索引
    private long computeCombinedSignature() {
        // Extends the overlay's signature by folding in each adjust value and the filter index
        // with a multiply-by-31 step. A change in any of them, even just the filter, gives a
        // different value and so a new history entry.
        long sig = cropOverlay.computeStateSignature();
        sig = sig * 31 + adjustController.currentBrightness;
        sig = sig * 31 + adjustController.currentContrast;
        sig = sig * 31 + adjustController.currentSaturation;
        sig = sig * 31 + adjustController.currentHighlights;
        sig = sig * 31 + adjustController.currentShadows;
        sig = sig * 31 + adjustController.currentTemperature;
        sig = sig * 31 + adjustController.currentWhitePoint;
        sig = sig * 31 + adjustController.currentBlacks;
        sig = sig * 31 + adjustController.currentBlackPoint;
        sig = sig * 31 + adjustController.currentTint;
        sig = sig * 31 + adjustController.currentSkinTone;
        sig = sig * 31 + adjustController.currentBlueTone;
        sig = sig * 31 + adjustController.currentVignette;
        sig = sig * 31 + adjustController.currentVividness;
        sig = sig * 31 + adjustController.currentSharpen;
        sig = sig * 31 + adjustController.currentDenoise;
        sig = sig * 31 + adjustController.getFilterIndex();
        return sig;
    }

    /**
     * Index 0 is the state recorded when the image loaded, so undo stops there. applyState
     * rebuilds the screen without writing history.
     */
    private void undo() {
        if (historyIndex > 0) {
            historyIndex--;
            applyState(history.get(historyIndex));
        }
    }

    private void redo() {
        if (historyIndex < history.size() - 1) {
            historyIndex++;
            applyState(history.get(historyIndex));
        }
    }

    /**
     * Restores geometry first, then adjust values, then the filter. The filter index travels in
     * snapshot.values[16], and a snapshot with 16 or fewer values restores filter 0. The overlay
     * then gets the restored snapshot and vignette, and the preview rebuild also refreshes the
     * ImageView's colour filter.
     */
    private void applyState(CropOverlayView.EditState state) {
        cropOverlay.setState(state);
        if (state.adjustSnapshot != null) {
            adjustController.restoreSnapshot(state.adjustSnapshot);
            // 从 snapshot.values[16] 读出 filterIndex，同步到 adjustController
            int fi = 0;
            if (state.adjustSnapshot.values.length > 16) {
                fi = state.adjustSnapshot.values[16];
            }
            List<FilterController.Filter> fs = FilterController.getFilterList();
            ColorMatrix fm = (fi > 0 && fi < fs.size()) ? new ColorMatrix(fs.get(fi).matrix) : null;
            adjustController.setFilter(fi, fm);
        }
        cropOverlay.setPixelSnapshot(adjustController.getSnapshot());
        cropOverlay.setVignetteStrength(adjustController.getVignetteStrength());
        updatePixelPreview();
        updateHistoryButtons();
    }

    // 按可用/不可用切换撤销、重做按钮的配色
    private void updateHistoryButtons() {
        // The buttons are never disabled, only recoloured; undo and redo check the index
        // themselves. Undo shows as active above index 0 and redo below the last index.
        if (btnUndo != null) {
            boolean canUndo = historyIndex > 0;
            MaterialCardView card = (MaterialCardView) btnUndo;
            ImageView icon = (ImageView) card.getChildAt(0);
            card.setCardBackgroundColor(canUndo ? Theme.surfaceContainerHighest : Theme.surfaceContainer);
            icon.setImageDrawable(Icons.getDrawable(ctx, "undo_custom", canUndo ? Theme.onSurface : Theme.onSurfaceVariant));
        }
        if (btnRedo != null) {
            boolean canRedo = historyIndex < history.size() - 1;
            MaterialCardView card = (MaterialCardView) btnRedo;
            ImageView icon = (ImageView) card.getChildAt(0);
            card.setCardBackgroundColor(canRedo ? Theme.surfaceContainerHighest : Theme.surfaceContainer);
            icon.setImageDrawable(Icons.getDrawable(ctx, "redo_custom", canRedo ? Theme.onSurface : Theme.onSurfaceVariant));
        }
    }

    // ==================== 公共工具 ====================
    private View createCircleIconButton(Drawable iconDrawable, boolean isPrimary, boolean isAnchor) {
        // Returns a 40 dp MaterialCardView whose only child is a centred 24 dp icon. isAnchor
        // picks a filled background, highest or plain container depending on isPrimary, instead of
        // transparent. updateHistoryButtons relies on the icon being child 0.
        MaterialCardView card = new MaterialCardView(ctx);
        if (isAnchor) {
            card.setCardBackgroundColor(isPrimary ? Theme.surfaceContainerHighest : Theme.surfaceContainer);
        } else {
            card.setCardBackgroundColor(Color.TRANSPARENT);
        }
        card.setRadius(dp(40 / 2f));
        card.setCardElevation(0);
        card.setStrokeWidth(0);
        card.setClickable(true);
        card.setFocusable(true);
        LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(dp(40), dp(40));
        cardLp.setMargins(dp(4), 0, dp(4), 0);
        card.setLayoutParams(cardLp);
        ImageView iv = new ImageView(ctx);
        iv.setScaleType(ImageView.ScaleType.CENTER);
        iv.setImageDrawable(iconDrawable);
        FrameLayout.LayoutParams ivLp = new FrameLayout.LayoutParams(dp(24), dp(24));
        ivLp.gravity = Gravity.CENTER;
        iv.setLayoutParams(ivLp);
        card.addView(iv);
        return card;
    }

    /**
     * The wider left part saves a copy directly, and the narrow right part opens a menu offering
     * overwrite or copy. Outer corners are 20 dp and inner corners 4 dp, so the two halves read as
     * one pill with a 1 dp gap.
     */
    private View createSaveSplitButton() {
        LinearLayout container = new LinearLayout(ctx);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setGravity(Gravity.CENTER_VERTICAL);

        MaterialButton saveCopyBtn = new MaterialButton(ctx);
        saveCopyBtn.setText("另存为副本");
        saveCopyBtn.setTextColor(Theme.onPrimaryContainer);
        saveCopyBtn.setTextSize(14);
        saveCopyBtn.setAllCaps(false);
        saveCopyBtn.setTypeface(Typeface.DEFAULT_BOLD);
        saveCopyBtn.setBackgroundTintList(ColorStateList.valueOf(Theme.primaryContainer));
        saveCopyBtn.setElevation(0);
        saveCopyBtn.setInsetTop(0);
        saveCopyBtn.setInsetBottom(0);
        saveCopyBtn.setMinHeight(dp(40));
        saveCopyBtn.setPadding(dp(20), 0, dp(16), 0);

        ShapeAppearanceModel leftShape = saveCopyBtn.getShapeAppearanceModel().toBuilder()
                .setTopLeftCornerSize(dp(20))
                .setBottomLeftCornerSize(dp(20))
                .setTopRightCornerSize(dp(4))
                .setBottomRightCornerSize(dp(4))
                .build();
        saveCopyBtn.setShapeAppearanceModel(leftShape);
        saveCopyBtn.setLayoutParams(new LinearLayout.LayoutParams(-2, dp(40)));

        MaterialCardView arrowCard = new MaterialCardView(ctx);
        arrowCard.setCardBackgroundColor(Theme.primaryContainer);
        arrowCard.setElevation(0);
        arrowCard.setStrokeWidth(0);
        ShapeAppearanceModel rightShape = arrowCard.getShapeAppearanceModel().toBuilder()
                .setTopLeftCornerSize(dp(4))
                .setBottomLeftCornerSize(dp(4))
                .setTopRightCornerSize(dp(20))
                .setBottomRightCornerSize(dp(20))
                .build();
        arrowCard.setShapeAppearanceModel(rightShape);
        LinearLayout.LayoutParams arrowLp = new LinearLayout.LayoutParams(dp(32), dp(40));
        arrowLp.leftMargin = dp(1);
        arrowCard.setLayoutParams(arrowLp);
        arrowCard.setClickable(true);
        arrowCard.setFocusable(true);

        FrameLayout wrapper = new FrameLayout(ctx);
        ImageView arrowIcon = new ImageView(ctx);
        FrameLayout.LayoutParams iconLp = new FrameLayout.LayoutParams(dp(20), dp(20));
        iconLp.gravity = Gravity.CENTER;
        arrowIcon.setLayoutParams(iconLp);
        arrowIcon.setImageDrawable(Icons.getDrawable(ctx, "more_vert", Theme.onPrimaryContainer));
        wrapper.addView(arrowIcon);
        arrowCard.addView(wrapper);

        saveCopyBtn.setOnClickListener(v -> saveAsCopy());
        arrowCard.setOnClickListener(v -> showSaveMenu(v));

        container.addView(saveCopyBtn);
        container.addView(arrowCard);
        return container;
    }

    private void showSaveMenu(View anchor) {
        PopupMenu pm = new PopupMenu(ctx, anchor);
        pm.getMenu().add("覆盖原图").setOnMenuItemClickListener(item -> {
            saveOverwrite();
            return true;
        });
        pm.getMenu().add("另存为副本").setOnMenuItemClickListener(item -> {
            saveAsCopy();
            return true;
        });
        pm.show();
    }

    // 覆盖保存的格式判断：
    // - 仅 JPG/JPEG/PNG 允许覆盖
    // - 其他格式引导改为「另存为副本」
    private boolean isOverwritableFormat(Uri uri) {
        // Checks the name's extension first and the MIME type second, so a content URI whose
        // display name lacks an extension can still qualify through a JPEG or PNG type. Anything
        // else, including an unknown type, refuses overwrite.
        if (uri == null) return false;
        String name = resolveDisplayName(uri);
        String ext = extOf(name);
        if ("jpg".equals(ext) || "jpeg".equals(ext) || "png".equals(ext)) return true;

        // 兜底：再看一下 ContentResolver 给的 MIME
        String mime = null;
        try { mime = ctx.getContentResolver().getType(uri); } catch (Exception ignored) {}
        if (mime != null) {
            String lower = mime.toLowerCase(Locale.ROOT);
            return lower.equals("image/jpeg") || lower.equals("image/jpg") || lower.equals("image/png");
        }
        return false;
    }

    /**
     * The source and format are checked before rendering, so no export bitmap is built for a file
     * that cannot be overwritten. Both a refused format and a failed write offer a copy instead.
     */
    private void saveOverwrite() {
        if (imageUri == null) {
            Toast.makeText(ctx, "无法保存：图片源无效", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!isOverwritableFormat(imageUri)) {
            new MaterialAlertDialogBuilder(ctx)
                    .setTitle("无法覆盖")
                    .setMessage("当前图片格式不支持直接覆盖（如 WebP、HEIF、RAW 等）。\n是否改为『另存为副本』？")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("另存为副本", (d, w) -> saveAsCopy())
                    .show();
            return;
        }
        Bitmap b = getFinalBitmapWithMarks();
        if (b == null) {
            Toast.makeText(ctx, "处理失败，无法获取编辑结果", Toast.LENGTH_SHORT).show();
            return;
        }
        if (writeBitmapToUri(b, imageUri)) {
            Toast.makeText(ctx, "已覆盖原图", Toast.LENGTH_SHORT).show();
            if (editListener != null) editListener.onSaved(imageUri.toString(), true);
        } else {
            new MaterialAlertDialogBuilder(ctx)
                    .setTitle("覆盖失败")
                    .setMessage("可能没有写入权限，或原文件不可写。是否改为『另存为副本』？")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("另存为副本", (d, w) -> saveAsCopy())
                    .show();
        }
    }

    /**
     * The URI is a MediaStore content URI or, after the fallback, a file URI in app storage.
     * Either one is passed to the host as a string with overwritten=false.
     */
    private void saveAsCopy() {
        Bitmap b = getFinalBitmapWithMarks();
        if (b == null) {
            Toast.makeText(ctx, "处理失败，无法获取编辑结果", Toast.LENGTH_SHORT).show();
            return;
        }
        Uri result = saveToGallery(b);
        if (result != null) {
            Toast.makeText(ctx, "已另存为副本", Toast.LENGTH_SHORT).show();
            if (editListener != null) editListener.onSaved(result.toString(), false);
        } else {
            Toast.makeText(ctx, "另存为副本失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 将 Bitmap 写入到 uri 指向的文件（content:// 或 file://）。
     *
     * 格式选择规则：
     *   - 若文件扩展名或 MIME 明确是 png -> PNG（保留透明）
     *   - 其他一律 JPEG，质量 95
     */
    private boolean writeBitmapToUri(Bitmap b, Uri uri) {
        // File URIs are written with a FileOutputStream after creating missing parent folders.
        // Content URIs are opened in "wt" mode, which asks the provider to truncate so a shorter
        // image leaves no old bytes at the end; a provider rejecting that mode is retried with the
        // default write mode. A compress failure or any exception returns false.
        if (b == null || uri == null) return false;
        try {
            String ext = extOf(resolveDisplayName(uri));
            String mime = null;
            try { mime = ctx.getContentResolver().getType(uri); } catch (Exception ignored) {}
            boolean wantPng = "png".equals(ext) || (mime != null && mime.toLowerCase(Locale.ROOT).contains("png"));
            Bitmap.CompressFormat fmt = wantPng ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;

            int quality = 95;
            String scheme = uri.getScheme();
            if (scheme == null || "file".equals(scheme)) {
                String path = uri.getPath();
                if (path == null) return false;
                File f = new File(path);
                File parent = f.getParentFile();
                if (parent != null && !parent.exists()) parent.mkdirs();
                FileOutputStream fos = new FileOutputStream(f);
                try {
                    if (!b.compress(fmt, quality, fos)) return false;
                    fos.flush();
                } finally {
                    fos.close();
                }
                return true;
            } else {
                OutputStream os = null;
                try {
                    os = ctx.getContentResolver().openOutputStream(uri, "wt");
                } catch (Exception e) {
                    os = ctx.getContentResolver().openOutputStream(uri);
                }
                if (os == null) return false;
                try {
                    if (!b.compress(fmt, quality, os)) return false;
                    os.flush();
                } finally {
                    os.close();
                }
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The format follows the bitmap: any transparent pixel means PNG, otherwise JPEG at 95. The
     * millisecond timestamp in the name keeps copies apart.
     */
    private Uri saveToGallery(Bitmap b) {
        // MediaStore is tried first. If it yields no URI, the same name and format go to
        // app-specific storage instead.
        Bitmap.CompressFormat fmt;
        String ext;
        String mime;
        if (hasTransparentPixel(b)) { fmt = Bitmap.CompressFormat.PNG; ext = ".png"; mime = "image/png"; }
        else { fmt = Bitmap.CompressFormat.JPEG; ext = ".jpg"; mime = "image/jpeg"; }
        String name = "IMG_EDIT_" + System.currentTimeMillis() + ext;

        Uri result = trySaveToMediaStore(b, name, mime, fmt);
        if (result != null) return result;
        return trySaveToExternal(b, name, fmt);
    }

    /**
     * A bitmap without an alpha channel returns at once. Otherwise rows are read one at a time
     * into a buffer one row wide, and the scan stops at the first pixel whose top byte (alpha) is
     * below 0xFF.
     */
    private static boolean hasTransparentPixel(Bitmap b) {
        if (!b.hasAlpha()) return false;
        int w = b.getWidth(), h = b.getHeight();
        int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            b.getPixels(row, 0, w, 0, y, w, 1);
            for (int p : row) if ((p >>> 24) != 0xFF) return true;
        }
        return false;
    }

    /**
     * Inserts a row with name and MIME type, plus a relative folder under Pictures on API 29 and
     * later, where that column exists, then streams the compressed image into the row.
     */
    private Uri trySaveToMediaStore(Bitmap b, String name, String mime, Bitmap.CompressFormat fmt) {
        try {
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.Images.Media.DISPLAY_NAME, name);
            cv.put(MediaStore.Images.Media.MIME_TYPE, mime);
            if (Build.VERSION.SDK_INT >= 29) {
                cv.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/CH工具箱");
            }
            // insert returns null when the provider refuses the row, which ends the MediaStore
            // attempt.
            Uri uri = ctx.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
            if (uri == null) return null;
            try (OutputStream os = ctx.getContentResolver().openOutputStream(uri)) {
                if (os != null && b.compress(fmt, 95, os)) return uri;
            } catch (Exception ignored) {}
            // A row that got no image written is deleted, so no empty entry remains in the
            // gallery.
            try { ctx.getContentResolver().delete(uri, null, null); } catch (Exception ignored) {}
            return null;
        } catch (Exception e) { return null; }
    }

    /**
     * Prefers the app's external Pictures folder and falls back to a "pictures" folder in internal
     * files when external storage is unavailable. The file goes in a subfolder with the same name
     * as the MediaStore folder.
     */
    private Uri trySaveToExternal(Bitmap b, String name, Bitmap.CompressFormat fmt) {
        try {
            File dir = ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            if (dir == null) dir = new File(ctx.getFilesDir(), "pictures");
            File targetDir = new File(dir, "CH工具箱");
            if (!targetDir.exists()) targetDir.mkdirs();
            File file = new File(targetDir, name);
            try (FileOutputStream fos = new FileOutputStream(file)) {
                b.compress(fmt, 95, fos);
            }
            return Uri.fromFile(file);
        } catch (Exception e) { return null; }
    }

    /**
     * Marks are composited with copies of the crop rect and image matrix, the same screen-space
     * frame the crop was taken in, so they land where they were drawn.
     */
    private Bitmap getFinalBitmapWithMarks() {
        Bitmap b = cropOverlay.getFinalBitmap(true);
        if (b == null) return null;
        // 把画笔标记合成到最终结果
        if (markPainter != null && !markPainter.isEmpty()) {
            return markPainter.composeOnto(b, cropOverlay.getCropRectCopy(), cropOverlay.getCurrentImageMatrix());
        }
        return b;
    }

    /**
     * The filter tab opens its overlay strip and skips the sub-tool refresh and scroll. Other tabs
     * refill the sub-tool row and smooth-scroll so the tab is centred: a 100 px tab at left 500 in
     * a 600 px scroll view gives targetX = 500 - 300 + 50 = 250.
     */
    private void addMainTab(String name, LinearLayout container, HorizontalScrollView scroll) {
        FrameLayout tabView = new FrameLayout(ctx);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.rightMargin = dp(4);
        tabView.setLayoutParams(lp);
        TextView tv = new TextView(ctx);
        tv.setText(name);
        tv.setTextSize(15);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(dp(16), dp(10), dp(16), dp(10));
        tv.setTextColor(Theme.onSurfaceVariant);
        tabView.addView(tv);
        tabView.setOnClickListener(v -> {
            selectMainTab(tabView, tv);
            // "滤镜"tab 点击后直接进入悬浮选择 UI
            if ("滤镜".equals(name)) {
                enterFilterUI();
                return;
            }
            updateSubTools(name);
            if (scroll != null) {
                int scrollWidth = scroll.getWidth();
                int itemWidth = v.getWidth();
                int targetX = v.getLeft() - (scrollWidth / 2) + (itemWidth / 2);
                scroll.smoothScrollTo(targetX, 0);
            }
        });
        container.addView(tabView);
    }

    /**
     * Resets every tab in the same parent to plain text with no background, then marks the chosen
     * tab with bold primary text and a 1.5 dp outlined rounded frame.
     */
    private void selectMainTab(View selectedTab, TextView selectedTv) {
        for (int i = 0; i < ((LinearLayout) selectedTab.getParent()).getChildCount(); i++) {
            View child = ((LinearLayout) selectedTab.getParent()).getChildAt(i);
            if (child instanceof FrameLayout) {
                child.setBackground(null);
                if (((FrameLayout) child).getChildAt(0) instanceof TextView) {
                    ((TextView) ((FrameLayout) child).getChildAt(0)).setTextColor(Theme.onSurfaceVariant);
                    ((TextView) ((FrameLayout) child).getChildAt(0)).setTypeface(null, Typeface.NORMAL);
                }
            }
        }
        selectedTv.setTextColor(Theme.primary);
        selectedTv.setTypeface(null, Typeface.BOLD);
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setColor(Color.TRANSPARENT);
        bg.setCornerRadius(dp(20));
        bg.setStroke(dp(1.5f), Theme.outline);
        selectedTab.setBackground(bg);
    }

    /**
     * Tool cards for a category are rebuilt from scratch on each call. The titles here are the
     * keys that the click handler in addSubToolCard dispatches on, so a title must be spelled the
     * same in both places.
     */
    private void updateSubTools(String category) {
        LinearLayout row = findViewById(999);
        if (row == null) return;
        row.removeAllViews();
        if ("裁剪".equals(category)) {
            addSubToolCard("裁剪", "crop", row);
            addSubToolCard("拉直", "straighten_custom", row);
            addSubToolCard("旋转", "rotate_custom", row);
            addSubToolCard("透视", "perspective", row);
            addSubToolCard("镜像", "mirror", row);
        } else if ("调整".equals(category)) {
            addSubToolCard("亮度", "brightness_custom", row);
            addSubToolCard("对比度", "contrast", row);
            addSubToolCard("饱和度", "saturation_custom", row);
            addSubToolCard("高光", "highlights_custom", row);
            addSubToolCard("阴影", "shadows_custom", row);
            addSubToolCard("色温", "temperature_custom", row);
            addSubToolCard("白点", "white_point_custom", row);
            addSubToolCard("暗影", "shadows_custom", row);
            addSubToolCard("黑点", "black_point_custom", row);
            addSubToolCard("色调", "colorize", row);
            addSubToolCard("肤色", "person", row);
            addSubToolCard("蓝色调", "color_fill", row);
            addSubToolCard("晕影", "vignette_custom", row);
        } else if ("操作".equals(category)) {
            addSubToolCard("鲜明", "vividness_custom", row);
            addSubToolCard("锐化", "sharpen_custom", row);
            addSubToolCard("降噪", "denoise_custom", row);
        } else if ("标记".equals(category)) {
            // 标记分类：画笔 / 荧光笔 / 文本
            addSubToolCard("画笔", "brush_custom", row);
            addSubToolCard("荧光笔", "marker_pen_custom", row);
            addSubToolCard("文本", "text_custom", row);
        }
    }

    /**
     * Each card's click maps its title to an action. Crop and straighten open the crop bar,
     * perspective opens it in perspective mode, and rotate and mirror act at once. The adjust
     * titles open the adjust panel with types 1 to 16 in listing order, and the three mark tools
     * open marking with tool ids 0, 1 and 2.
     */
    private void addSubToolCard(String title, String iconName, LinearLayout parent) {
        LinearLayout item = new LinearLayout(ctx);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setGravity(Gravity.CENTER_HORIZONTAL);
        item.setClickable(true);
        item.setFocusable(true);
        LinearLayout.LayoutParams itemLp = new LinearLayout.LayoutParams(-2, -2);
        itemLp.rightMargin = dp(8);
        item.setLayoutParams(itemLp);
        TextView tv = new TextView(ctx);
        tv.setText(title);
        tv.setTextColor(Theme.onSurface);
        tv.setTextSize(12);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(0, 0, 0, dp(8));
        item.addView(tv);
        MaterialCardView iconCard = new MaterialCardView(ctx);
        iconCard.setCardBackgroundColor(Theme.surfaceContainerHigh);
        iconCard.setRadius(dp(16));
        iconCard.setCardElevation(0);
        iconCard.setStrokeWidth(0);
        iconCard.setLayoutParams(new LinearLayout.LayoutParams(dp(76), dp(60)));
        ImageView iv = new ImageView(ctx);
        iv.setImageDrawable(Icons.getDrawable(ctx, iconName, Theme.primary));
        FrameLayout.LayoutParams ivLp = new FrameLayout.LayoutParams(dp(26), dp(26));
        ivLp.gravity = Gravity.CENTER;
        iv.setLayoutParams(ivLp);
        iconCard.addView(iv);
        item.addView(iconCard);
        item.setOnClickListener(v -> {
            if ("裁剪".equals(title) || "拉直".equals(title)) {
                // 裁剪/拉直：进入裁剪 UI
                cropOverlay.edit();
                enterCropUI(false);
            } else if ("透视".equals(title)) {
                cropOverlay.edit();
                enterCropUI(true);
            } else if ("旋转".equals(title)) {
                cropOverlay.rotate90();
                syncVignette();
                saveHistory();
            } else if ("镜像".equals(title)) {
                cropOverlay.flip();
                syncVignette();
                saveHistory();
            } else if ("亮度".equals(title)) {
                enterAdjustUI("亮度", 1);
            } else if ("对比度".equals(title)) {
                enterAdjustUI("对比度", 2);
            } else if ("饱和度".equals(title)) {
                enterAdjustUI("饱和度", 3);
            } else if ("高光".equals(title)) {
                enterAdjustUI("高光", 4);
            } else if ("阴影".equals(title)) {
                enterAdjustUI("阴影", 5);
            } else if ("色温".equals(title)) {
                enterAdjustUI("色温", 6);
            } else if ("白点".equals(title)) {
                enterAdjustUI("白点", 7);
            } else if ("暗影".equals(title)) {
                enterAdjustUI("暗影", 8);
            } else if ("黑点".equals(title)) {
                enterAdjustUI("黑点", 9);
            } else if ("色调".equals(title)) {
                enterAdjustUI("色调", 10);
            } else if ("肤色".equals(title)) {
                enterAdjustUI("肤色", 11);
            } else if ("蓝色调".equals(title)) {
                enterAdjustUI("蓝色调", 12);
            } else if ("晕影".equals(title)) {
                enterAdjustUI("晕影", 13);
            } else if ("鲜明".equals(title)) {
                enterAdjustUI("鲜明", 14);
            } else if ("锐化".equals(title)) {
                enterAdjustUI("锐化", 15);
            } else if ("降噪".equals(title)) {
                enterAdjustUI("降噪", 16);
            } else if ("画笔".equals(title)) {
                enterMarkUI(0);
            } else if ("荧光笔".equals(title)) {
                enterMarkUI(1);
            } else if ("文本".equals(title)) {
                enterMarkUI(2);
            } else {
                Toast.makeText(ctx, "点击了 " + title, Toast.LENGTH_SHORT).show();
            }
        });
        parent.addView(item);
    }

    /**
     * Adds 0.5 before truncating, so positive values round to the nearest pixel: 1.5 dp at density
     * 3 gives 4.5 + 0.5 = 5.
     */
    private int dp(float val) {
        return (int) (val * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Reads the framework's status_bar_height dimension and uses 24 dp when that dimension is
     * missing or zero.
     */
    private int getStatusBarHeight(Context context) {
        int result = 0;
        try {
            int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) result = context.getResources().getDimensionPixelSize(resourceId);
        } catch (Exception ignored) {}
        return result <= 0 ? dp(24) : result;
    }

    /**
     * Returns 0 when the dimension is absent. The value is used only as bottom padding for the
     * panels.
     */
    private int getNavigationBarHeight(Context context) {
        try {
            int resourceId = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0) return context.getResources().getDimensionPixelSize(resourceId);
        } catch (Exception ignored) {}
        return 0;
    }


    // ==================== 裁剪叠加层 ====================
    private static class CropOverlayView extends View {
        /**
         * Crop overlay drawn above the ImageView and driving it. currentBitmap is the image being
         * shown (the base bitmap or a perspective result), and the saved* fields hold the snapshot
         * used for cancel. scaleStart* keep the matrix, focus and span captured when a pinch
         * begins, so each onScale step restarts from them.
         */
        private Matrix scaleStartMatrix = new Matrix();
        private float scaleStartFocusX = 0, scaleStartFocusY = 0, scaleStartSpan = 1f;
        /**
         * The same idea for the two-finger zoom in the adjust view, which onTouchEvent handles
         * directly instead of through the ScaleGestureDetector.
         */
        private Matrix adjustStartMatrix = new Matrix();
        private float adjustStartFocusX = 0, adjustStartFocusY = 0, adjustStartDistance = 1f;

        private ImageView imageView;
        private Bitmap baseBitmap;
        private Bitmap currentBitmap;
        private Bitmap savedBitmap;

        private RectF cropRect = new RectF();
        private Path cornerPath = new Path();
        /**
         * 0 means no crop corner is held. Otherwise 1 is top-left, 2 top-right, 3 bottom-left and
         * 4 bottom-right, as returned by getActiveHandle.
         */
        private int activeHandle = 0;
        /**
         * Touch radius in raw pixels, not dp, used for both crop corners and perspective points.
         */
        private final int HANDLE_SIZE = 60;
        private float downX, downY;

        private ScaleGestureDetector scaleDetector;
        private GestureDetector gestureDetector;
        private Paint surfacePaint, cornerPaint, fillCirclePaint, gridPaint, maskPaint;

        /**
         * savedPerspectivePoints holds the quad last applied by applyPerspective.
         * setPerspectiveMode reloads it, so the user edits the previous quad instead of starting
         * again from the crop rect.
         */
        private boolean hasPerspectiveData = false;
        private float[] savedPerspectivePoints = new float[8];
        private Matrix imageMatrix = new Matrix();
        private Matrix savedMatrix = new Matrix();
        private RectF savedCropRect = new RectF();
        private boolean savedHasPerspectiveData = false;
        private float[] savedTempPerspectivePoints = new float[8];
        private OnActionEndListener listener;
        private OnCropTouchListener touchListener;
        /**
         * 0 means free cropping. A positive value locks corner drags to width/height =
         * targetRatio.
         */
        private float targetRatio = 0;

        /**
         * Straighten angle in degrees already built into imageMatrix. applyRotation turns the
         * matrix by the difference from this value.
         */
        private float appliedRotation = 0;
        private float savedAppliedRotation = 0;
        /**
         * false draws the dimmed mask with thirds grid lines; true draws an opaque surface-colour
         * border without them.
         */
        private boolean isConfirmed = true;
        private boolean savedIsConfirmed = true;
        private boolean isAdjusting = false;

        /**
         * Selects which bitmap the ImageView holds: currentBitmap, the cropped adjust copy, or the
         * downscaled pixel preview. updateImageViewMatrix adds the extra scale only in
         * PIXEL_PREVIEW.
         */
        private enum DisplayMode { CURRENT, ADJUST, PIXEL_PREVIEW }
        private DisplayMode displayMode = DisplayMode.CURRENT;
        private Bitmap adjustPreviewBitmap;

        // 像素级预览 Bitmap（缩小后的处理结果）
        private Bitmap pixelPreviewBitmap = null;
        private float pixelPreviewScale = 1f;
        private Matrix pixelPreviewMatrix = new Matrix();

        // 晕影强度与像素级调整快照
        private float vignetteStrength = 0f;
        private ImageAdjustController.Snapshot pixelSnapshot;

        private boolean isRotating = false;
        public boolean isPerspectiveMode = false;
        private float[] perspectivePoints = new float[8];
        private int activePerspectivePoint = -1;

        /**
         * Rotation applied to the overlay's own drawing during the 90-degree animation, so the
         * crop frame turns with the image. It snaps back to 0 at the end, when the rotated rect
         * takes over.
         */
        private float canvasRotation = 0f;
        /**
         * Holds the colour filter set by the page. Only that filter is used, copied into the
         * export paint in getFinalBitmap.
         */
        private Paint cropPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        public interface OnActionEndListener { void onActionEnd(); }
        public interface OnCropTouchListener { void onCropTouched(); }

        public void setOnCropTouchListener(OnCropTouchListener listener) { this.touchListener = listener; }

        public void setFilter(ColorFilter cf) { cropPaint.setColorFilter(cf); }

        // 供 ImageEditPage 设置晕影/像素快照
        public void setVignetteStrength(float strength) {
            // 晕影强度变化显著时才 invalidate
            if (Math.abs(this.vignetteStrength - strength) < 0.001f) return;
            this.vignetteStrength = strength;
            invalidate();
        }
        public void setPixelSnapshot(ImageAdjustController.Snapshot snap) { this.pixelSnapshot = snap; }
        public boolean hasPixelEffects() {
            return ImageAdjustController.hasAnyPixelEffect(pixelSnapshot);
        }
        /** 像素快照中的蓝色调值（无像素快照时返回 0） */
        public int getBlueToneLevel() {
            if (pixelSnapshot == null) return 0;
            return pixelSnapshot.values[11];
        }

        public boolean isAdjusting() { return isAdjusting; }
        public Bitmap getCurrentBitmap() { return currentBitmap; }
        public Bitmap getAdjustPreviewBitmap() { return adjustPreviewBitmap; }
        public RectF getCropRectCopy() { return new RectF(cropRect); }
        /**
         * These return copies that callers may keep or change. The Ref variants below return the
         * live objects.
         */
        public Matrix getCurrentImageMatrix() { return new Matrix(imageMatrix); }
        // 暴露引用供 MarkPainterView 绑定使用（共享同一份对象，自动跟随变换刷新）
        public Matrix getCurrentImageMatrixRef() { return imageMatrix; }
        public RectF getCropRectRef() { return cropRect; }

        // 标记画布刷新回调（绑定到 MarkPainterView.invalidate）
        private Runnable markInvalidator;
        public void setMarkInvalidator(Runnable r) { this.markInvalidator = r; }
        private void notifyMarkInvalidate() {
            if (markInvalidator != null) markInvalidator.run();
        }

        public boolean hasPixelPreview() {
            return displayMode == DisplayMode.PIXEL_PREVIEW && pixelPreviewBitmap != null && !pixelPreviewBitmap.isRecycled();
        }

        // 更新像素预览图（由 ImageEditPage 异步算好后传入）
        public void updatePixelPreview(Bitmap preview, float scaleFactor) {
            // The preview is smaller than the real image, so the view matrix is recomputed with a
            // 1/scale pre-scale. A factor of 0 or below is treated as 1.
            this.pixelPreviewBitmap = preview;
            this.pixelPreviewScale = scaleFactor > 0 ? scaleFactor : 1f;
            this.displayMode = DisplayMode.PIXEL_PREVIEW;
            imageView.setImageBitmap(preview);
            updateImageViewMatrix();
            invalidate();
        }

        // 清除像素预览，恢复显示原图
        public void showOriginalPreview() {
            // Drops the preview and puts back the full-size bitmap matching the mode: the cropped
            // copy in the adjust view, currentBitmap otherwise.
            this.pixelPreviewBitmap = null;
            this.pixelPreviewScale = 1f;
            if (isAdjusting) {
                displayMode = DisplayMode.ADJUST;
                if (adjustPreviewBitmap != null) imageView.setImageBitmap(adjustPreviewBitmap);
            } else {
                displayMode = DisplayMode.CURRENT;
                if (currentBitmap != null) imageView.setImageBitmap(currentBitmap);
            }
            updateImageViewMatrix();
        }

        private void updateImageViewMatrix() {
            if (imageView == null) return;
            // preScale applies before imageMatrix, in bitmap coordinates. With scale 0.24, a
            // preview pixel at (100, 50) first becomes (416.7, 208.3), the matching full-size
            // position, and is then mapped to the screen as usual.
            if (displayMode == DisplayMode.PIXEL_PREVIEW && pixelPreviewBitmap != null && !pixelPreviewBitmap.isRecycled()) {
                pixelPreviewMatrix.set(imageMatrix);
                pixelPreviewMatrix.preScale(1f / pixelPreviewScale, 1f / pixelPreviewScale);
                imageView.setImageMatrix(pixelPreviewMatrix);
            } else {
                imageView.setImageMatrix(imageMatrix);
            }
            // 矩阵变化后通知标记画布重绘
            notifyMarkInvalidate();
        }

        /**
         * Saves state first so exitAdjustView can restore the real matrix and crop rect after the
         * temporary fit. The displayed copy is getFinalBitmap(false), cropped but uncoloured,
         * scaled to fit the whole view with no padding and centred: a 1000x750 copy in a 1080x1600
         * view gets scale 1.08 and ty (1600 - 810) / 2 = 395.
         */
        public void enterAdjustView() {
            saveCurrentState();
            isAdjusting = true;
            Bitmap b = getFinalBitmap(false);
            if (b != null) {
                adjustPreviewBitmap = b;
                imageView.setImageBitmap(b);

                // 重置 imageMatrix，使裁剪结果居中完整显示
                float w = getWidth(), h = getHeight();
                if (w > 0 && h > 0) {
                    float scale = Math.min(w / (float) b.getWidth(), h / (float) b.getHeight());
                    imageMatrix.reset();
                    imageMatrix.postScale(scale, scale);
                    float tx = (w - b.getWidth() * scale) / 2f;
                    float ty = (h - b.getHeight() * scale) / 2f;
                    imageMatrix.postTranslate(tx, ty);
                    imageView.setImageMatrix(imageMatrix);
                }
            }
            displayMode = DisplayMode.ADJUST;
            // 同步标记画布
            notifyMarkInvalidate();
            invalidate();
        }

        /**
         * restoreSavedState puts back the bitmap, matrix and crop rect captured in
         * enterAdjustView. The adjust copy stays referenced in adjustPreviewBitmap but is no
         * longer shown.
         */
        public void exitAdjustView() {
            isAdjusting = false;
            displayMode = DisplayMode.CURRENT;
            restoreSavedState();
            if (imageView != null) imageView.setImageBitmap(currentBitmap);
            // 回到裁剪状态，通知标记画布重新对齐
            notifyMarkInvalidate();
        }

        public void setImageView(ImageView iv) { this.imageView = iv; }

        public void setBitmap(Bitmap bmp) {
            this.baseBitmap = bmp;
            this.currentBitmap = bmp;
            this.savedBitmap = bmp;
        }

        public void setOnActionEndListener(OnActionEndListener l) { this.listener = l; }

        private float dp(float v) { return v * getResources().getDisplayMetrics().density; }

        // 按视图尺寸把原图居中适配（四周留 20dp），裁剪框贴合图片
        public void init() {
            // Fits the base bitmap into the view minus 20 dp on every side and centres it. The
            // crop rect sits 1 dp inside the image edges, so it starts fully covered. Example at
            // density 3 (60 px padding): 4000x3000 in 1080x1600 gets scale min(960/4000,
            // 1480/3000) = 0.24, an image 960x720 placed at (60, 440).
            if (imageView == null || baseBitmap == null) return;
            float w = getWidth(), h = getHeight();
            if (w == 0 || h == 0) return;
            float bw = baseBitmap.getWidth(), bh = baseBitmap.getHeight();
            float padding = dp(20);
            float scale = Math.min((w - padding * 2) / bw, (h - padding * 2) / bh);
            imageMatrix.reset();
            imageMatrix.postScale(scale, scale);
            imageMatrix.postTranslate((w - bw * scale) / 2f, (h - bh * scale) / 2f);
            RectF imgRect = new RectF(0, 0, bw, bh);
            imageMatrix.mapRect(imgRect);
            float inset = dp(1);
            cropRect.set(imgRect.left + inset, imgRect.top + inset,
                    imgRect.right - inset, imgRect.bottom - inset);
            appliedRotation = 0;
            targetRatio = 0;
            isConfirmed = true;
            displayMode = DisplayMode.CURRENT;
            // The fitted state becomes the saved state, so an immediate cancel returns here.
            saveCurrentState();
            updatePerspectivePoints();
            imageView.setImageBitmap(currentBitmap);
            imageView.setImageMatrix(imageMatrix);
            notifyMarkInvalidate();
            invalidate();
        }

        public void confirm() {
            isConfirmed = true;
            invalidate();
        }

        public void edit() {
            isConfirmed = false;
            invalidate();
        }

        /**
         * Grid lines are translucent white on dark themes and translucent black otherwise. The
         * mask dims the area outside the crop while editing, and corner strokes are 5 dp wide.
         */
        public CropOverlayView(Context c) {
            super(c);
            gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            gridPaint.setColor(0x55FFFFFF);
            if (!Theme.isDark) gridPaint.setColor(0x55000000);
            gridPaint.setStyle(Paint.Style.STROKE);
            gridPaint.setStrokeWidth(1f);

            maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            maskPaint.setColor(0x99000000);

            surfacePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            surfacePaint.setColor(Theme.surface);

            cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            cornerPaint.setColor(Theme.primary);
            cornerPaint.setStyle(Paint.Style.STROKE);
            cornerPaint.setStrokeWidth(5f * c.getResources().getDisplayMetrics().density);
            cornerPaint.setStrokeCap(Paint.Cap.ROUND);
            cornerPaint.setStrokeJoin(Paint.Join.ROUND);

            fillCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            fillCirclePaint.setColor(Theme.primary);
            fillCirclePaint.setStyle(Paint.Style.FILL);

            scaleDetector = new ScaleGestureDetector(c, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScaleBegin(ScaleGestureDetector detector) {
                    // Pinches are ignored while a 90-degree turn or auto-fit animation controls
                    // the matrix. The start span is kept at 1 or more so the ratio in onScale
                    // never divides by a near-zero value.
                    if (isRotating || (autoFitAnimator != null && autoFitAnimator.isRunning())) return false;

                    scaleStartMatrix.set(imageMatrix);
                    scaleStartFocusX = detector.getFocusX();
                    scaleStartFocusY = detector.getFocusY();
                    scaleStartSpan = detector.getCurrentSpan();
                    if (scaleStartSpan <= 1f) scaleStartSpan = 1f;
                    return true;
                }

                @Override
                public boolean onScale(ScaleGestureDetector d) {
                    if (isRotating || (autoFitAnimator != null && autoFitAnimator.isRunning())) return false;

                    // 按当前手指跨度相对起始跨度计算缩放比例
                    float relativeScale = d.getCurrentSpan() / scaleStartSpan;
                    // 限制缩放范围
                    if (relativeScale < 0.01f) relativeScale = 0.01f;
                    if (relativeScale > 100f) relativeScale = 100f;

                    // 从保存的矩阵开始重新变换
                    imageMatrix.set(scaleStartMatrix);
                    // Rebuilding from the start matrix on each event, instead of multiplying per
                    // event, ties zoom to the total finger spread: a span growing from 200 to 300
                    // gives 1.5x whatever events came between. The translate that follows lets the
                    // image track the fingers' midpoint.
                    imageMatrix.postScale(relativeScale, relativeScale, scaleStartFocusX, scaleStartFocusY);

                    // 加上焦点移动
                    imageMatrix.postTranslate(d.getFocusX() - scaleStartFocusX, d.getFocusY() - scaleStartFocusY);

                    // Outside the adjust view, forceCoverCropRect scales the image back up
                    // whenever zooming out would leave the crop needing more image than exists.
                    if (!isAdjusting) forceCoverCropRect();
                    updateImageViewMatrix();
                    return true;
                }
            });

            gestureDetector = new GestureDetector(c, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                    if (isRotating || (autoFitAnimator != null && autoFitAnimator.isRunning())) return false;

                    // Single-finger panning applies only when no crop corner or perspective point
                    // is held. dx and dy are scroll distances since the last event, hence the
                    // negation.
                    if (activeHandle == 0 && activePerspectivePoint == -1) {
                        imageMatrix.postTranslate(-dx, -dy);
                        if (!isAdjusting) constrainImageToCropRect(false);
                        updateImageViewMatrix();
                        return true;
                    }
                    return false;
                }
            });
        }

        /**
         * Snapshot of the matrix, crop rect, bitmap, rotation angle, confirmed flag and applied
         * perspective points. The target ratio and live perspective points are not part of it.
         */
        public void saveCurrentState() {
            // Called on crop entry, adjust entry, init, setState and after applyPerspective. Each
            // call overwrites the previous snapshot.
            savedAppliedRotation = appliedRotation;
            savedMatrix.set(imageMatrix);
            savedCropRect.set(cropRect);
            savedBitmap = currentBitmap;
            savedIsConfirmed = isConfirmed;
            savedHasPerspectiveData = hasPerspectiveData;
            System.arraycopy(savedPerspectivePoints, 0, savedTempPerspectivePoints, 0, 8);
        }

        /**
         * Puts back every snapshot field and refreshes the ImageView. The ruler is not touched
         * here; the page updates it itself.
         */
        public void restoreSavedState() {
            imageView.setImageBitmap(savedBitmap);
            currentBitmap = savedBitmap;
            appliedRotation = savedAppliedRotation;
            imageMatrix.set(savedMatrix);
            cropRect.set(savedCropRect);
            isConfirmed = savedIsConfirmed;
            hasPerspectiveData = savedHasPerspectiveData;
            System.arraycopy(savedTempPerspectivePoints, 0, savedPerspectivePoints, 0, 8);
            updateImageViewMatrix();
            invalidate();
        }

        /**
         * One undo entry. Bitmaps are stored by reference and shared between entries, while float
         * arrays are cloned and the matrix and rect are new objects, so later edits do not alter a
         * stored entry.
         */
        static class EditState {
            Bitmap bitmap;
            boolean hasPerspectiveData;
            float[] savedPerspectivePoints;
            Matrix imageMatrix;
            RectF cropRect;
            float appliedRotation;
            boolean isConfirmed;
            boolean isPerspectiveMode;
            float[] perspectivePoints;
            // 调色状态（含滤镜索引）
            ImageAdjustController.Snapshot adjustSnapshot;
            // 状态签名，用于判断是否需要存一帧
            long signature = 0;
        }

        public EditState getState() {
            EditState s = new EditState();
            s.bitmap = currentBitmap;
            s.hasPerspectiveData = hasPerspectiveData;
            s.savedPerspectivePoints = savedPerspectivePoints.clone();
            // The adjust view shows its own fit; the real transform is the snapshot from its entry.
            s.imageMatrix = new Matrix(isAdjusting ? savedMatrix : imageMatrix);
            s.cropRect = new RectF(isAdjusting ? savedCropRect : cropRect);
            s.appliedRotation = appliedRotation;
            s.isConfirmed = isConfirmed;
            s.isPerspectiveMode = isPerspectiveMode;
            s.perspectivePoints = perspectivePoints.clone();
            // signature 由 ImageEditPage 在 saveHistory 里设置
            return s;
        }

        /**
         * Arrays are cloned again on the way back so the stored entry stays intact for another
         * undo or redo. saveCurrentState at the end makes the restored state the cancel point for
         * the next crop edit.
         */
        public void setState(EditState s) {
            currentBitmap = s.bitmap;
            hasPerspectiveData = s.hasPerspectiveData;
            savedPerspectivePoints = s.savedPerspectivePoints.clone();
            imageMatrix.set(s.imageMatrix);
            cropRect.set(s.cropRect);
            appliedRotation = s.appliedRotation;
            isConfirmed = s.isConfirmed;
            isPerspectiveMode = s.isPerspectiveMode;
            perspectivePoints = s.perspectivePoints.clone();
            saveCurrentState();
            imageView.setImageBitmap(currentBitmap);
            updateImageViewMatrix();
            invalidate();
        }

        // 多维签名：bitmap 标识 + crop 状态 + 晕影 + 像素快照
        // 用于决定是否值得存一条历史帧
        public long computeStateSignature() {
            // Hashes the bitmap object's identity, the crop rect and all nine matrix values as raw
            // float bits, the perspective points, the angle, the flags, the vignette strength and
            // every pixel-snapshot value. A new perspective result changes the identity even if
            // its pixels match, and raw float bits make even a sub-pixel pan count as a change.
            long sig = 17;
            // bitmap 指纹：identityHashCode
            sig = sig * 31 + (currentBitmap == null ? 0 : System.identityHashCode(currentBitmap));
            // 裁剪/旋转/矩阵指纹（调整模式中用进入前保存的状态）
            RectF crop = isAdjusting ? savedCropRect : cropRect;
            Matrix m = isAdjusting ? savedMatrix : imageMatrix;
            sig = sig * 31 + Float.floatToIntBits(crop.left);
            sig = sig * 31 + Float.floatToIntBits(crop.top);
            sig = sig * 31 + Float.floatToIntBits(crop.right);
            sig = sig * 31 + Float.floatToIntBits(crop.bottom);
            float[] mv = new float[9];
            m.getValues(mv);
            for (float v : mv) sig = sig * 31 + Float.floatToIntBits(v);
            // 透视
            for (float v : perspectivePoints) sig = sig * 31 + Float.floatToIntBits(v);
            // 旋转角度
            sig = sig * 31 + Float.floatToIntBits(appliedRotation);
            // 状态位
            sig = sig * 31 + (isConfirmed ? 1 : 0);
            sig = sig * 31 + (isPerspectiveMode ? 1 : 0);
            sig = sig * 31 + Float.floatToIntBits(vignetteStrength);
            // 把 pixelSnapshot 也纳入签名（颜色调节改动会体现在签名里）
            if (pixelSnapshot != null) {
                for (int v : pixelSnapshot.values) sig = sig * 31 + v;
            }
            return sig;
        }

        /**
         * Slides the image so its axis-aligned screen bounds reach each edge of the crop rect.
         * When left and right both fall short, the right-side correction is the one applied, and
         * likewise bottom over top.
         */
        private void constrainImageToCropRect(boolean shouldFillScreen) {
            if (currentBitmap == null) return;
            RectF b = new RectF(0, 0, currentBitmap.getWidth(), currentBitmap.getHeight());
            imageMatrix.mapRect(b);
            float dx = 0, dy = 0;
            if (b.left > cropRect.left) dx = cropRect.left - b.left;
            if (b.right < cropRect.right) dx = cropRect.right - b.right;
            if (b.top > cropRect.top) dy = cropRect.top - b.top;
            if (b.bottom < cropRect.bottom) dy = cropRect.bottom - b.bottom;
            if (dx != 0 || dy != 0) imageMatrix.postTranslate(dx, dy);
            if (shouldFillScreen) {
                b.set(0, 0, currentBitmap.getWidth(), currentBitmap.getHeight());
                imageMatrix.mapRect(b);
                if (b.width() < cropRect.width() || b.height() < cropRect.height()) {
                    float scale = Math.max(cropRect.width() / b.width(), cropRect.height() / b.height());
                    imageMatrix.postScale(scale, scale, cropRect.centerX(), cropRect.centerY());
                }
            }
            updateImageViewMatrix();
        }

        /**
         * Maps the crop corners back into bitmap coordinates with the inverse matrix; their
         * bounding box is how much image the crop needs. If that box is wider or taller than the
         * bitmap, the image is scaled up about the crop centre by the larger ratio plus 1 percent.
         * Example: needing 1200x700 of a 1000x800 image gives max(1.2, 0.875) x 1.01 = 1.212. A
         * constrain pass then closes gaps by translation.
         */
        private void forceCoverCropRect() {
            if (currentBitmap == null || cropRect.isEmpty()) return;
            Matrix inverse = new Matrix();
            imageMatrix.invert(inverse);
            float[] corners = { cropRect.left, cropRect.top, cropRect.right, cropRect.top, cropRect.right, cropRect.bottom, cropRect.left, cropRect.bottom };
            inverse.mapPoints(corners);
            float imgW = currentBitmap.getWidth(), imgH = currentBitmap.getHeight();
            float minX = Math.min(Math.min(corners[0], corners[2]), Math.min(corners[4], corners[6]));
            float maxX = Math.max(Math.max(corners[0], corners[2]), Math.max(corners[4], corners[6]));
            float minY = Math.min(Math.min(corners[1], corners[3]), Math.min(corners[5], corners[7]));
            float maxY = Math.max(Math.max(corners[1], corners[3]), Math.max(corners[5], corners[7]));
            float cw = maxX - minX, ch = maxY - minY;
            if (cw > imgW || ch > imgH) {
                float padding = 1.01f;
                float scale = Math.max(cw / imgW, ch / imgH) * padding;
                imageMatrix.postScale(scale, scale, cropRect.centerX(), cropRect.centerY());
            }
            constrainImageToCropRect(false);
        }

        // 裁剪框自动适配动画
        private ValueAnimator autoFitAnimator;

        /**
         * After a corner drag, zooms and centres so the crop fills the view minus 20 dp per side,
         * keeping its ratio. At density 3 in a 1080x1600 view the available area is 960x1480, so a
         * 400x300 crop (ratio 1.333) becomes 960x720 with scaleRatio 2.4. Nothing animates when
         * the scale is within 1 percent and the centre within 1 px.
         */
        private void autoFitCrop() {
            if (getWidth() == 0 || getHeight() == 0 || cropRect.isEmpty()) return;

            // 已有适配动画在运行时不打断
            if (autoFitAnimator != null && autoFitAnimator.isRunning()) {
                return;
            }

            float padding = dp(20);
            float maxAvailableW = getWidth() - padding * 2;
            float maxAvailableH = getHeight() - padding * 2;

            float currentRatio = cropRect.width() / cropRect.height();
            float targetW = maxAvailableW;
            float targetH = targetW / currentRatio;

            if (targetH > maxAvailableH) {
                targetH = maxAvailableH;
                targetW = targetH * currentRatio;
            }

            float scaleRatio = targetW / cropRect.width();
            float targetCX = getWidth() / 2f;
            float targetCY = getHeight() / 2f;

            // 如果差距很小，就不需要动画了
            if (Math.abs(scaleRatio - 1.0f) < 0.01f &&
                    Math.abs(targetCX - cropRect.centerX()) < 1f &&
                    Math.abs(targetCY - cropRect.centerY()) < 1f) {
                isRotating = false;
                return;
            }

            // 记录起始状态
            final Matrix startMatrix = new Matrix(imageMatrix);
            final RectF startRect = new RectF(cropRect);
            final float endScale = scaleRatio;
            final float endTx = targetCX - cropRect.centerX();
            final float endTy = targetCY - cropRect.centerY();

            autoFitAnimator = ValueAnimator.ofFloat(0f, 1f);
            autoFitAnimator.setDuration(250);
            autoFitAnimator.setInterpolator(new DecelerateInterpolator());

            // Each frame restarts from the start matrix, shifts toward the view centre and scales
            // about it by the same fraction. The crop rect is rebuilt from that fraction so image
            // and frame move together.
            autoFitAnimator.addUpdateListener(animation -> {
                float fraction = animation.getAnimatedFraction();

                float currentScale = 1.0f + (endScale - 1.0f) * fraction;
                float currentTx = 0f + (endTx - 0f) * fraction;
                float currentTy = 0f + (endTy - 0f) * fraction;

                imageMatrix.set(startMatrix);
                imageMatrix.postTranslate(currentTx, currentTy);
                imageMatrix.postScale(currentScale, currentScale, getWidth() / 2f, getHeight() / 2f);

                updateImageViewMatrix();

                float newW = startRect.width() * currentScale;
                float newH = startRect.height() * currentScale;
                float cx = startRect.centerX() + currentTx;
                float cy = startRect.centerY() + currentTy;

                cropRect.set(cx - newW / 2, cy - newH / 2, cx + newW / 2, cy + newH / 2);
                updatePerspectivePoints();
                invalidate();
            });

            // At the end a cover pass makes sure the scaled image still fills the crop.
            autoFitAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    isRotating = false;
                    forceCoverCropRect();
                    invalidate();
                }
            });

            autoFitAnimator.start();
        }

        /**
         * Rotates about the crop centre by the change since the last call, so calls with 3, 5 and
         * 4 turn by 3, 2 and -1 degrees. Calls during an animation are dropped and leave
         * appliedRotation unchanged.
         */
        public void applyRotation(float angle) {
            if (isRotating || (autoFitAnimator != null && autoFitAnimator.isRunning())) return;
            float delta = angle - appliedRotation;
            appliedRotation = angle;
            imageMatrix.postRotate(delta, cropRect.centerX(), cropRect.centerY());
            forceCoverCropRect();  // 保证图片覆盖裁剪框
            invalidate();
        }

        /**
         * Turns the image 90 degrees clockwise about the view centre over 200 ms in per-frame
         * deltas. The crop rect's target is precomputed by turning its corners the same way, so an
         * offset (x, y) from the centre becomes (-y, x). With centre (540, 800), a crop from (140,
         * 500) to (940, 1100) becomes (240, 400) to (840, 1200).
         */
        public void rotate90() {
            if (isRotating) return;
            isRotating = true;
            final float cx = getWidth() / 2f;
            final float cy = getHeight() / 2f;
            ValueAnimator fastAnim = ValueAnimator.ofFloat(0f, 90f);
            fastAnim.setDuration(200);
            fastAnim.setInterpolator(new DecelerateInterpolator());
            final float[] lastAngle = {0f};
            final float tw = cropRect.left - cx, th = cropRect.top - cy, bw = cropRect.right - cx, bh = cropRect.bottom - cy;
            final float newCropLeft = cx + Math.min(-th, -bh), newCropRight = cx + Math.max(-th, -bh);
            final float newCropTop = cy + Math.min(tw, bw), newCropBottom = cy + Math.max(tw, bw);
            final RectF finalCropRect = new RectF(newCropLeft, newCropTop, newCropRight, newCropBottom);
            fastAnim.addUpdateListener(animation -> {
                float angle = (float) animation.getAnimatedValue();
                float delta = angle - lastAngle[0];
                lastAngle[0] = angle;
                imageMatrix.postRotate(delta, cx, cy);
                updateImageViewMatrix();
                canvasRotation = angle;
                invalidate();
            });
            fastAnim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // When the turn ends, the overlay's own rotation is dropped and the
                    // precomputed rect takes over. A second 200 ms animation then shrinks the rect
                    // only if it exceeds the available area and centres it; unlike autoFitCrop, it
                    // never enlarges the rect.
                    canvasRotation = 0f;
                    cropRect.set(finalCropRect);
                    float padding = dp(20), maxAvailableW = getWidth() - padding * 2, maxAvailableH = getHeight() - padding * 2;
                    float currentRatio = cropRect.width() / cropRect.height(), targetW = cropRect.width(), targetH = cropRect.height();
                    if (targetW > maxAvailableW) { targetW = maxAvailableW; targetH = targetW / currentRatio; }
                    if (targetH > maxAvailableH) { targetH = maxAvailableH; targetW = targetH * currentRatio; }
                    float scaleRatio = targetW / cropRect.width();
                    float targetCX = getWidth() / 2f, targetCY = getHeight() / 2f;
                    if (Math.abs(scaleRatio - 1.0f) < 0.01f && Math.abs(targetCX - cropRect.centerX()) < 1f && Math.abs(targetCY - cropRect.centerY()) < 1f) {
                        forceCoverCropRect();
                        updatePerspectivePoints();
                        isRotating = false;
                        notifyMarkInvalidate();
                        invalidate();
                        return;
                    }
                    final Matrix startMatrix = new Matrix(imageMatrix);
                    final RectF startRect = new RectF(cropRect);
                    final float endScale = scaleRatio, endTx = targetCX - cropRect.centerX(), endTy = targetCY - cropRect.centerY();
                    ValueAnimator fitAnim = ValueAnimator.ofFloat(0f, 1f);
                    fitAnim.setDuration(200);
                    fitAnim.setInterpolator(new DecelerateInterpolator());
                    fitAnim.addUpdateListener(a2 -> {
                        float f = a2.getAnimatedFraction();
                        float s = 1.0f + (endScale - 1.0f) * f, tx = 0f + (endTx - 0f) * f, ty = 0f + (endTy - 0f) * f;
                        imageMatrix.set(startMatrix);
                        imageMatrix.postTranslate(tx, ty);
                        imageMatrix.postScale(s, s, targetCX, targetCY);
                        updateImageViewMatrix();
                        float newW = startRect.width() * s, newH = startRect.height() * s, cx2 = startRect.centerX() + tx, cy2 = startRect.centerY() + ty;
                        cropRect.set(cx2 - newW / 2, cy2 - newH / 2, cx2 + newW / 2, cy2 + newH / 2);
                        updatePerspectivePoints();
                        invalidate();
                    });
                    fitAnim.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            isRotating = false;
                            forceCoverCropRect();
                            updatePerspectivePoints();
                            notifyMarkInvalidate();
                            invalidate();
                        }
                    });
                    fitAnim.start();
                }
            });
            fastAnim.start();
        }

        /**
         * Mirrors image and crop rect horizontally about the view's centre line. In a 1080 px wide
         * view, a crop from x 100 to 700 becomes 380 to 980.
         */
        public void flip() {
            if (isRotating || (autoFitAnimator != null && autoFitAnimator.isRunning())) return;

            float cx = getWidth() / 2f, cy = getHeight() / 2f;
            imageMatrix.postScale(-1f, 1f, cx, cy);
            float oldL = cropRect.left, oldR = cropRect.right;
            cropRect.left = cx - (oldR - cx);
            cropRect.right = cx - (oldL - cx);
            forceCoverCropRect();
            updatePerspectivePoints();
            invalidate();
        }

        /**
         * Frames a new centred crop as large as the padded view allows: when the area is wider
         * than the ratio, height is the limit, otherwise width. Example: 960x1480 available and
         * 16:9 (1.778) give viewRatio 0.649, which is smaller, so the rect is 960x540.
         * forceCoverCropRect then zooms the image if it no longer covers the rect.
         */
        public void setRatio(float ratio) {
            if (isRotating || (autoFitAnimator != null && autoFitAnimator.isRunning())) return;

            if (baseBitmap == null) return;
            targetRatio = ratio;
            float padding = dp(20), maxAvailableW = getWidth() - padding * 2, maxAvailableH = getHeight() - padding * 2;
            float targetR = ratio > 0 ? ratio : (float) baseBitmap.getWidth() / baseBitmap.getHeight();
            float targetW, targetH;
            float viewRatio = maxAvailableW / maxAvailableH;
            if (viewRatio > targetR) { targetH = maxAvailableH; targetW = targetH * targetR; }
            else { targetW = maxAvailableW; targetH = targetW / targetR; }
            float cx = getWidth() / 2f, cy = getHeight() / 2f;
            cropRect.set(cx - targetW / 2, cy - targetH / 2, cx + targetW / 2, cy + targetH / 2);
            forceCoverCropRect();
            updatePerspectivePoints();
            invalidate();
        }

        public void setPerspectiveMode(boolean enable) {
            isPerspectiveMode = enable;
            if (enable) {
                // Turning the mode on shows baseBitmap again, so a warp is always rebuilt from the
                // unwarped image. It also reloads the last applied quad when one exists and leaves
                // imageMatrix as it is. Turning it off changes only the flag.
                currentBitmap = baseBitmap;
                imageView.setImageBitmap(baseBitmap);
                if (hasPerspectiveData) System.arraycopy(savedPerspectivePoints, 0, perspectivePoints, 0, 8);
                else updatePerspectivePoints();
            }
            invalidate();
        }

        /**
         * Points are stored as x,y pairs clockwise from top-left: TL, TR, BR, BL. applyPerspective
         * and onDraw rely on that order.
         */
        private void updatePerspectivePoints() {
            perspectivePoints[0] = cropRect.left;
            perspectivePoints[1] = cropRect.top;
            perspectivePoints[2] = cropRect.right;
            perspectivePoints[3] = cropRect.top;
            perspectivePoints[4] = cropRect.right;
            perspectivePoints[5] = cropRect.bottom;
            perspectivePoints[6] = cropRect.left;
            perspectivePoints[7] = cropRect.bottom;
        }

        /**
         * Output size is the bounding box of the four screen points, in screen pixels; points
         * spanning 100..900 by 300..1300 give an 800x1000 result. The points are mapped back into
         * bitmap coordinates, and setPolyToPoly builds the matrix sending that quad to the output
         * corners in the same TL, TR, BR, BL order, so drawing the base bitmap through it
         * straightens the quad.
         */
        public void applyPerspective() {
            if (baseBitmap == null || cropRect.isEmpty()) return;

            float minX = Math.min(Math.min(perspectivePoints[0], perspectivePoints[2]),
                    Math.min(perspectivePoints[4], perspectivePoints[6]));
            float maxX = Math.max(Math.max(perspectivePoints[0], perspectivePoints[2]),
                    Math.max(perspectivePoints[4], perspectivePoints[6]));
            float minY = Math.min(Math.min(perspectivePoints[1], perspectivePoints[3]),
                    Math.min(perspectivePoints[5], perspectivePoints[7]));
            float maxY = Math.max(Math.max(perspectivePoints[1], perspectivePoints[3]),
                    Math.max(perspectivePoints[5], perspectivePoints[7]));

            int outW = (int)(maxX - minX), outH = (int)(maxY - minY);
            if (outW <= 0 || outH <= 0) return;

            float[] dst = {0, 0, outW, 0, outW, outH, 0, outH};
            Matrix inv = new Matrix();
            imageMatrix.invert(inv);
            float[] src = new float[8];
            inv.mapPoints(src, perspectivePoints);

            Matrix m = new Matrix();
            m.setPolyToPoly(src, 0, dst, 0, 4);

            Bitmap result = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(result);
            // No colour filter here: it is applied on screen and on export, not baked in.
            c.drawBitmap(baseBitmap, m, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

            currentBitmap = result;
            System.arraycopy(perspectivePoints, 0, savedPerspectivePoints, 0, 8);
            hasPerspectiveData = true;

            imageView.setImageBitmap(currentBitmap);

            displayMode = DisplayMode.CURRENT;

            // 按新图重新计算缩放与居中，不继承旧的 imageMatrix
            float w = getWidth(), h = getHeight();
            float padding = dp(20);
            float maxAvailableW = w - padding * 2;
            float maxAvailableH = h - padding * 2;
            float scale = Math.min(maxAvailableW / (float)outW, maxAvailableH / (float)outH);

            imageMatrix.reset();
            imageMatrix.postScale(scale, scale);
            float tx = (w - outW * scale) / 2f;
            float ty = (h - outH * scale) / 2f;
            imageMatrix.postTranslate(tx, ty);

            // 重置裁剪框
            RectF newCrop = new RectF(0, 0, outW, outH);
            imageMatrix.mapRect(newCrop);
            float inset = dp(1);
            cropRect.set(newCrop.left + inset, newCrop.top + inset,
                    newCrop.right - inset, newCrop.bottom - inset);

            isPerspectiveMode = false;
            updatePerspectivePoints();

            updateImageViewMatrix();
            // Saving here makes the warped image the cancel point. Closing the crop bar after done
            // in perspective mode restores this result, not the earlier image.
            saveCurrentState();
            invalidate();
        }

        /**
         * Nothing is drawn in the adjust view. In perspective editing, the area outside the quad
         * is dimmed with an inverse-winding path (view rectangle plus quad), then the quad outline
         * and four 8 dp dots are drawn. Otherwise four rectangles cover everything outside the
         * crop, dimmed while editing or opaque once confirmed, with thirds lines while editing and
         * corner brackets always.
         */
        @Override
        protected void onDraw(Canvas c) {
            super.onDraw(c);
            if (isAdjusting || cropRect.isEmpty()) return;

            c.save();
            if (canvasRotation != 0) c.rotate(canvasRotation, getWidth() / 2f, getHeight() / 2f);

            if (isPerspectiveMode && !isConfirmed) {
                Path outer = new Path();
                outer.moveTo(perspectivePoints[0], perspectivePoints[1]);
                outer.lineTo(perspectivePoints[2], perspectivePoints[3]);
                outer.lineTo(perspectivePoints[4], perspectivePoints[5]);
                outer.lineTo(perspectivePoints[6], perspectivePoints[7]);
                outer.close();

                Path mask = new Path();
                mask.setFillType(Path.FillType.INVERSE_WINDING);
                mask.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
                mask.addPath(outer);
                c.drawPath(mask, maskPaint);
                c.drawPath(outer, cornerPaint);

                float r = 8f * getResources().getDisplayMetrics().density;
                for (int i = 0; i < 8; i += 2)
                    c.drawCircle(perspectivePoints[i], perspectivePoints[i + 1], r, fillCirclePaint);
            } else {
                Paint bg = isConfirmed ? surfacePaint : maskPaint;
                c.drawRect(0, 0, getWidth(), cropRect.top, bg);
                c.drawRect(0, cropRect.bottom, getWidth(), getHeight(), bg);
                c.drawRect(0, cropRect.top, cropRect.left, cropRect.bottom, bg);
                c.drawRect(cropRect.right, cropRect.top, getWidth(), cropRect.bottom, bg);

                if (!isConfirmed) {
                    float w = cropRect.width(), h = cropRect.height();
                    c.drawLine(cropRect.left + w / 3, cropRect.top, cropRect.left + w / 3, cropRect.bottom, gridPaint);
                    c.drawLine(cropRect.left + w * 2 / 3, cropRect.top, cropRect.left + w * 2 / 3, cropRect.bottom, gridPaint);
                    c.drawLine(cropRect.left, cropRect.top + h / 3, cropRect.right, cropRect.top + h / 3, gridPaint);
                    c.drawLine(cropRect.left, cropRect.top + h * 2 / 3, cropRect.right, cropRect.top + h * 2 / 3, gridPaint);
                }
                drawCorners(c, cropRect);
            }
            c.restore();
        }

        /**
         * Each bracket is an L with 24 dp legs started by its own moveTo. All four go into one
         * path and one draw call.
         */
        private void drawCorners(Canvas c, RectF r) {
            float cornerLen = 24f * getResources().getDisplayMetrics().density;
            cornerPath.reset();
            cornerPath.moveTo(r.left, r.top + cornerLen);
            cornerPath.lineTo(r.left, r.top);
            cornerPath.lineTo(r.left + cornerLen, r.top);
            cornerPath.moveTo(r.right - cornerLen, r.top);
            cornerPath.lineTo(r.right, r.top);
            cornerPath.lineTo(r.right, r.top + cornerLen);
            cornerPath.moveTo(r.right, r.bottom - cornerLen);
            cornerPath.lineTo(r.right, r.bottom);
            cornerPath.lineTo(r.right - cornerLen, r.bottom);
            cornerPath.moveTo(r.left + cornerLen, r.bottom);
            cornerPath.lineTo(r.left, r.bottom);
            cornerPath.lineTo(r.left, r.bottom - cornerLen);
            c.drawPath(cornerPath, cornerPaint);
        }

        private float getScale(Matrix m) {
            float[] v = new float[9];
            m.getValues(v);
            return v[Matrix.MSCALE_X];
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            // While a turn or auto-fit animation runs, touches are refused outright, so gestures
            // never compete with the animation for imageMatrix.
            if (imageView == null || isRotating || (autoFitAnimator != null && autoFitAnimator.isRunning())) return false;

            // The adjust view has its own pan and pinch handling with no clamping, since the crop
            // is already built into the displayed copy.
            if (isAdjusting) {
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN: downX = e.getX(); downY = e.getY(); break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        if (e.getPointerCount() == 2) {
                            adjustStartMatrix.set(imageMatrix);
                            adjustStartFocusX = (e.getX(0) + e.getX(1)) / 2f;
                            adjustStartFocusY = (e.getY(0) + e.getY(1)) / 2f;
                            adjustStartDistance = (float) Math.hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1));
                            if (adjustStartDistance < 1f) adjustStartDistance = 1f;
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (e.getPointerCount() == 2) {
                            float distance = (float) Math.hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1));
                            float centerX = (e.getX(0) + e.getX(1)) / 2f, centerY = (e.getY(0) + e.getY(1)) / 2f;
                            float scale = distance / adjustStartDistance;
                            if (scale < 0.01f) scale = 0.01f;
                            if (scale > 100f) scale = 100f;
                            imageMatrix.set(adjustStartMatrix);
                            imageMatrix.postScale(scale, scale, adjustStartFocusX, adjustStartFocusY);
                            imageMatrix.postTranslate(centerX - adjustStartFocusX, centerY - adjustStartFocusY);
                            updateImageViewMatrix();
                        } else if (e.getPointerCount() == 1) {
                            float dx = e.getX() - downX, dy = e.getY() - downY;
                            imageMatrix.postTranslate(dx, dy);
                            updateImageViewMatrix();
                            downX = e.getX(); downY = e.getY();
                        }
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        // When one of two fingers lifts, panning resumes from the remaining finger
                        // and the pinch start matrix is reset, so the image does not jump.
                        int newIndex = e.getActionIndex() == 0 ? 1 : 0;
                        downX = e.getX(newIndex); downY = e.getY(newIndex);
                        adjustStartMatrix.set(imageMatrix);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (listener != null) listener.onActionEnd();
                        break;
                }
                return true;
            }

            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {

                // Any touch outside the adjust view switches the overlay to its editing look, with
                // mask and grid.
                if (isConfirmed && !isAdjusting) {
                    isConfirmed = false;
                    invalidate();
                }

                if (isPerspectiveMode) activePerspectivePoint = getActivePerspectivePoint(e.getX(), e.getY());
                else {
                    activeHandle = getActiveHandle(e.getX(), e.getY());
                    // 按住裁剪框角时通知显示裁剪 UI
                    if (activeHandle != 0 && touchListener != null) touchListener.onCropTouched();
                }
            }
            // Touches go to a held perspective point first, then a held crop corner, and otherwise
            // to pinch and pan. The pan detector only sees single-finger events, so a two-finger
            // pinch is not also read as a scroll.
            if (isPerspectiveMode && activePerspectivePoint != -1) processPerspectiveTouch(e);
            else if (!isPerspectiveMode && activeHandle != 0) processCropTouch(e);
            else {
                scaleDetector.onTouchEvent(e);
                if (e.getPointerCount() == 1) gestureDetector.onTouchEvent(e);
                if (e.getActionMasked() == MotionEvent.ACTION_UP || e.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    if (listener != null) listener.onActionEnd();
                }
            }
            return true;
        }

        /**
         * Drags the held point, clamped to the view's bounds, and reports the end of the gesture
         * when the finger lifts.
         */
        private void processPerspectiveTouch(MotionEvent e) {
            float x = e.getX(), y = e.getY();
            switch (e.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    perspectivePoints[activePerspectivePoint * 2] = Math.max(0, Math.min(x, getWidth()));
                    perspectivePoints[activePerspectivePoint * 2 + 1] = Math.max(0, Math.min(y, getHeight()));
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    activePerspectivePoint = -1;
                    if (listener != null) listener.onActionEnd();
                    break;
            }
        }

        /**
         * Corner drags resize the rect symmetrically about its centre: moving handle 2 right by dx
         * widens both sides by dx. With a locked ratio the larger axis movement decides, so a
         * 600x450 rect at 4:3 dragged 20 px outward horizontally becomes 640x480. A candidate
         * outside the image's screen bounds is clamped to them and kept only if both sides still
         * exceed 150 px.
         */
        private void processCropTouch(MotionEvent e) {
            float x = e.getX(), y = e.getY();
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN: downX = x; downY = y; break;
                case MotionEvent.ACTION_MOVE:
                    float dx = x - downX, dy = y - downY;
                    RectF newCrop = new RectF(cropRect);
                    if (targetRatio > 0) {
                        float currentW = cropRect.width(), currentH = cropRect.height();
                        float absDx = Math.abs(dx), absDy = Math.abs(dy), newW, newH;
                        if (absDx > absDy) {
                            newW = currentW + (activeHandle == 1 || activeHandle == 3 ? -dx : dx) * 2;
                            newH = newW / targetRatio;
                        } else {
                            newH = currentH + (activeHandle == 1 || activeHandle == 2 ? -dy : dy) * 2;
                            newW = newH * targetRatio;
                        }
                        if (newW < 150 || newH < 150) return;
                        float cx = cropRect.centerX(), cy = cropRect.centerY();
                        newCrop.set(cx - newW / 2, cy - newH / 2, cx + newW / 2, cy + newH / 2);
                    } else {
                        if (activeHandle == 1 || activeHandle == 3) { newCrop.left += dx; newCrop.right -= dx; }
                        if (activeHandle == 2 || activeHandle == 4) { newCrop.right += dx; newCrop.left -= dx; }
                        if (activeHandle == 1 || activeHandle == 2) { newCrop.top += dy; newCrop.bottom -= dy; }
                        if (activeHandle == 3 || activeHandle == 4) { newCrop.bottom += dy; newCrop.top -= dy; }
                    }

                    RectF b = new RectF(0, 0, currentBitmap.getWidth(), currentBitmap.getHeight());
                    imageMatrix.mapRect(b);

                    if (newCrop.width() > 150 && newCrop.height() > 150 &&
                            newCrop.left >= b.left && newCrop.right <= b.right &&
                            newCrop.top >= b.top && newCrop.bottom <= b.bottom) {
                        cropRect.set(newCrop);
                        updatePerspectivePoints();
                    } else {
                        if (newCrop.left < b.left) newCrop.left = b.left;
                        if (newCrop.right > b.right) newCrop.right = b.right;
                        if (newCrop.top < b.top) newCrop.top = b.top;
                        if (newCrop.bottom > b.bottom) newCrop.bottom = b.bottom;
                        if (newCrop.width() > 150 && newCrop.height() > 150) {
                            cropRect.set(newCrop);
                            updatePerspectivePoints();
                        }
                    }
                    // downX and downY advance on every move, so each move is measured from the
                    // previous event, not from the first touch.
                    downX = x; downY = y;
                    notifyMarkInvalidate();
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Releasing a corner auto-fits the new crop to the view.
                    if (!isPerspectiveMode) autoFitCrop();
                    if (listener != null) listener.onActionEnd();
                    break;
            }
        }

        /**
         * Picks the nearest of the four points within HANDLE_SIZE pixels, or returns -1 if none is
         * that close.
         */
        private int getActivePerspectivePoint(float x, float y) {
            int idx = -1;
            float minDist = HANDLE_SIZE;
            for (int i = 0; i < 4; i++) {
                float d = (float) Math.hypot(x - perspectivePoints[i*2], y - perspectivePoints[i*2 + 1]);
                if (d < minDist) { minDist = d; idx = i; }
            }
            return idx;
        }
        /**
         * Tests corners in the order TL, TR, BL, BR within a HANDLE_SIZE square. On a small crop
         * where the squares overlap, the first match wins.
         */
        private int getActiveHandle(float x, float y) {
            if (Math.abs(x - cropRect.left) < HANDLE_SIZE && Math.abs(y - cropRect.top) < HANDLE_SIZE) return 1;
            if (Math.abs(x - cropRect.right) < HANDLE_SIZE && Math.abs(y - cropRect.top) < HANDLE_SIZE) return 2;
            if (Math.abs(x - cropRect.left) < HANDLE_SIZE && Math.abs(y - cropRect.bottom) < HANDLE_SIZE) return 3;
            if (Math.abs(x - cropRect.right) < HANDLE_SIZE && Math.abs(y - cropRect.bottom) < HANDLE_SIZE) return 4;
            return 0;
        }
        // applyColor 为 false 时只裁剪，不应用色彩滤镜、晕影与像素效果
        public Bitmap getFinalBitmap(boolean applyColor) {
            // Renders at screen resolution: the output is cropRect's width x height in view
            // pixels, filled by drawing currentBitmap through the matrix shifted so the crop's
            // top-left is (0, 0). A 960x720 crop gives a 960x720 result however large the source
            // is. With applyColor, colour filter, vignette and pixel effects follow in that order.
            // An empty or sub-pixel crop returns currentBitmap itself.
            if (currentBitmap == null) return null;
            // The adjust view shows the crop through a temporary fit; the real matrix and crop
            // are the snapshot taken on entering it.
            RectF cropRect = isAdjusting ? savedCropRect : this.cropRect;
            if (cropRect.isEmpty()) return currentBitmap;
            int w = (int) cropRect.width(), h = (int) cropRect.height();
            if (w <= 0 || h <= 0) return currentBitmap;
            Bitmap ret = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(ret);
            Matrix tm = new Matrix(isAdjusting ? savedMatrix : imageMatrix);
            tm.postTranslate(-cropRect.left, -cropRect.top);
            Paint fp = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            if (applyColor && cropPaint.getColorFilter() != null) fp.setColorFilter(cropPaint.getColorFilter());
            c.drawBitmap(currentBitmap, tm, fp);
            // 晕影
            if (applyColor && Math.abs(vignetteStrength) > 0.005f) {
                drawVignetteOnCanvas(c, w, h, vignetteStrength);
            }
            // 像素级调整
            if (applyColor && hasPixelEffects() && pixelSnapshot != null) {
                Bitmap processed = ImageAdjustController.applyPixelEffects(ret, pixelSnapshot);
                if (processed != ret && !ret.isRecycled()) ret.recycle();
                ret = processed;
            }
            return ret;
        }
        // 导出时绘制晕影（强度接近 0 时跳过）
        private void drawVignetteOnCanvas(Canvas canvas, int w, int h, float strength) {
            if (w <= 0 || h <= 0 || Math.abs(strength) < 0.005f) return;
            float cx = w / 2f, cy = h / 2f;
            float maxDist = (float) Math.hypot(cx, cy);
            float absStrength = Math.abs(strength);
            float midRadius = maxDist * Math.max(0.1f, 0.55f - 0.35f * absStrength);
            int alpha = (int)(absStrength * 220f);
            int color = strength > 0 ? (alpha << 24) : ((alpha << 24) | 0x00FFFFFF);
            Paint vp = new Paint(Paint.ANTI_ALIAS_FLAG);
            vp.setShader(new RadialGradient(
                    cx, cy, maxDist,
                    new int[]{Color.TRANSPARENT, Color.TRANSPARENT, color},
                    new float[]{0f, Math.min(0.99f, midRadius / maxDist), 1f},
                    Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, w, h, vp);
        }
    }

    // ==================== 晕影视图 ====================
    private static class VignetteView extends View {
        /**
         * Screen-only vignette drawn over the image and clipped to the crop rect. syncVignette
         * feeds it a copy of the crop rect and the controller's strength, and both setters skip
         * invalidation when nothing changed.
         */
        private float strength = 0;                    // 负值提亮，正值暗化
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF cropRect = new RectF();

        public VignetteView(Context c) {
            super(c);
            paint.setStyle(Paint.Style.FILL);
            setWillNotDraw(false);
        }

        public void setStrength(float s) {
            // 强度变化小/无变化时不 invalidate，避免无谓重绘
            if (Math.abs(this.strength - s) < 0.001f) return;
            this.strength = s;
            invalidate();
        }

        public void setCropRect(RectF rect) {
            // 裁剪框未变化时不 invalidate
            if (rect == null) return;
            if (cropRect.left == rect.left && cropRect.top == rect.top &&
                    cropRect.right == rect.right && cropRect.bottom == rect.bottom) return;
            cropRect.set(rect);
            invalidate();
        }

        /**
         * The gradient is built as a circle of radius hypot(rx, ry) and squeezed by a local matrix
         * to the crop's aspect, so a wide crop gets a wide ellipse. For a 960x720 crop, rx is 480,
         * ry 360 and maxR 600, giving scales 0.8 and 0.6.
         */
        @Override
        protected void onDraw(Canvas c) {
            super.onDraw(c);
            if (Math.abs(strength) < 0.005f || cropRect.isEmpty()) return;

            float cx = cropRect.centerX();
            float cy = cropRect.centerY();
            // 用裁剪框自己的半径+形状计算椭圆
            float rx = cropRect.width() / 2f;
            float ry = cropRect.height() / 2f;
            float maxR = (float) Math.hypot(rx, ry);
            if (maxR <= 0) return;

            float absS = Math.abs(strength);
            // 内圈半径（清晰区域）：强度越大，清晰区越小，暗化越重
            float innerR = maxR * Math.max(0.1f, 0.55f - 0.35f * absS);
            int alpha = (int) (absS * 220);
            int color = (strength > 0) ? (alpha << 24) : ((alpha << 24) | 0x00FFFFFF);

            RadialGradient grad = new RadialGradient(
                    cx, cy, maxR,
                    new int[]{Color.TRANSPARENT, Color.TRANSPARENT, color},
                    new float[]{0f, Math.min(0.99f, innerR / maxR), 1f},
                    Shader.TileMode.CLAMP
            );

            // 用 Matrix 将圆形渐变缩放成裁剪框的形状
            Matrix mat = new Matrix();
            mat.setScale(rx / maxR, ry / maxR, cx, cy);
            grad.setLocalMatrix(mat);

            paint.setShader(grad);
            c.save();
            c.clipRect(cropRect);
            c.drawRect(cropRect, paint);
            c.restore();
        }
    }

    // ==================== 标尺视图 ====================
    private static class RulerView extends View {
        /**
         * Horizontal drag ruler for the straighten angle. While dragging, the pixel offset is the
         * source of truth: angle = offset / (1.5 dp), clamped to plus or minus 100 degrees. At
         * density 3 one degree is 4.5 px, so the full range is plus or minus 450 px.
         */
        private Paint linePaint, indicatorPaint, fadePaint;
        private float offset = 0, density, lastX = 0;

        private static final int MAX_ANGLE = 100;
        private static final float UNIT_WIDTH_DP = 1.5f;

        private OnRotationChangedListener listener;
        private float angle = 0f;

        // 上次触发震动时的整数角度
        private int lastHapticAngle = 0;

        public interface OnRotationChangedListener {
            void onRotationChanged(float angle);

            void onRotationFinished(float finalAngle);
        }

        public RulerView(Context c) {
            super(c);
            density = c.getResources().getDisplayMetrics().density;
            linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            fadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }

        public void setOnRotationChangedListener(OnRotationChangedListener l) {
            this.listener = l;
        }

        /** Shows angle a without reporting it, for an image that already has that rotation. */
        public void show(float a) {
            // Sets the pixel offset matching angle a so a later drag continues from it, and
            // resyncs the haptic angle so the first move does not tick.
            angle = a;
            offset = a * UNIT_WIDTH_DP * density;
            lastHapticAngle = Math.round(a);
            invalidate();
        }

        /**
         * Unlike show, reset reports 0 to the listener, so the image rotates back.
         */
        public void reset() {
            offset = 0;
            angle = 0f;
            lastHapticAngle = 0;
            if (listener != null) listener.onRotationChanged(0f);
            invalidate();
        }

        /**
         * Draws a tick every 5 degrees from -100 to 100. Tick i sits at cx - i x unit + offset, so
         * it crosses the centre line exactly when the angle equals i. Ticks between 0 and the
         * current angle are highlighted, and 0, 50 and 100 on either side are major. Both ends
         * fade into the capsule colour over 40 dp.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int w = getWidth(), h = getHeight();
            if (w == 0) return;

            float cx = w / 2f;
            float unitPx = UNIT_WIDTH_DP * density;

            for (int i = -MAX_ANGLE; i <= MAX_ANGLE; i += 5) {
                float x = cx - (i * unitPx) + offset;
                if (x < 0 || x > w) continue;

                boolean isMajor = (i == 0 || Math.abs(i) == 50 || Math.abs(i) == 100);

                boolean isActive = false;
                if (angle > 0.1f) {
                    isActive = (i > 0 && i <= angle);
                } else if (angle < -0.1f) {
                    isActive = (i < 0 && i >= angle);
                }

                float h2 = (isActive || isMajor) ? h * 0.5f : h * 0.2f;
                float top = (h - h2) / 2;
                float bot = top + h2;

                if (isActive) {
                    linePaint.setStrokeCap(Paint.Cap.ROUND);
                    linePaint.setColor(Theme.primary);
                    linePaint.setStrokeWidth(3f * density);
                } else {
                    linePaint.setStrokeCap(Paint.Cap.BUTT);
                    linePaint.setColor(isMajor ? Theme.onSurface : Theme.outlineVariant);
                    linePaint.setStrokeWidth(isMajor ? 1.5f * density : 1f * density);
                }
                canvas.drawLine(x, top, x, bot, linePaint);
            }

            int sColor = Theme.surfaceContainerHigh;
            // sColor & 0x00FFFFFF keeps the colour's RGB and sets alpha to zero, so each edge
            // fades to a transparent version of the same colour.
            fadePaint.setShader(new LinearGradient(0, 0, 40 * density, 0, sColor, sColor & 0x00FFFFFF, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, 40 * density, h, fadePaint);
            fadePaint.setShader(new LinearGradient(w - 40 * density, 0, w, 0, sColor & 0x00FFFFFF, sColor, Shader.TileMode.CLAMP));
            canvas.drawRect(w - 40 * density, 0, w, h, fadePaint);

            indicatorPaint.setColor(Theme.primary);
            indicatorPaint.setStrokeWidth(2f * density);
            canvas.drawLine(cx, 0, cx, h, indicatorPaint);
        }

        /**
         * Dragging right increases the offset and therefore the angle. Each move reports the new
         * angle, and lifting or cancel reports it once more as finished, which is when the page
         * saves history.
         */
        @Override
        public boolean onTouchEvent(MotionEvent e) {
            float x = e.getX();
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    lastX = x;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    float delta = x - lastX;
                    offset += delta;
                    lastX = x;

                    float unitPx = UNIT_WIDTH_DP * density;
                    float maxOffsetPx = MAX_ANGLE * unitPx;

                    if (offset > maxOffsetPx) offset = maxOffsetPx;
                    if (offset < -maxOffsetPx) offset = -maxOffsetPx;

                    float currentAngle = offset / unitPx;

                    // A haptic tick fires when the rounded angle changes: moving from 2.4 to 2.6
                    // degrees rounds from 2 to 3 and ticks once. A fast jump across several
                    // degrees still ticks only once.
                    int currentAngleInt = Math.round(currentAngle);
                    if (currentAngleInt != lastHapticAngle) {
                        // 每跨过一个整数角度震动一次
                        performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
                        lastHapticAngle = currentAngleInt;
                    }
                    angle = currentAngle;
                    if (listener != null) listener.onRotationChanged(angle);
                    invalidate();
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (listener != null) listener.onRotationFinished(angle);
                    return true;
            }
            return super.onTouchEvent(e);
        }
    }
}
