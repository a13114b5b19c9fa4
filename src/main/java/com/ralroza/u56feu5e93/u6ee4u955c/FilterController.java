/*
 * Builds and drives a bottom panel for picking a color filter: a horizontal strip of 64dp rounded
 * thumbnail cards, one per entry in a shared built-in list of 4x5 color matrices, above a row
 * holding cancel and done buttons around a title. The constructor loads the list and builds every
 * view at once, keeping cards and image views in lists whose positions match filter indices.
 * setThumbnail draws one source bitmap through each filter's matrix, taps or setSelectedIndex move
 * the selection stroke, and button taps and selections are reported to the listener. show and hide
 * fade the panel in and out.
 */
package com.ralroza.u56feu5e93.u6ee4u955c;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralroza.Icons;
import com.ralroza.Theme;
import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;
import java.util.List;

/**
 * 滤镜面板控制器。
 * <p>
 * 管理底部面板：64dp 圆角方形滤镜预览缩略图横排 + 取消/标题/完成按钮。
 */
public class FilterController {

    /** 滤镜操作回调 */
    public interface OnFilterActionListener {
        /**
         * Called after a thumbnail tap, once the selection stroke has already moved, with the
         * tapped position in the filter list.
         */
        void onFilterSelected(int index);
        /**
         * onDone and onCancel are fired by the right and left buttons; neither changes the
         * selection or hides the panel, so the listener decides what happens next.
         */
        void onDone();
        void onCancel();
    }

    // ========== 滤镜数据 ==========

    /** 单个滤镜 */
    public static class Filter {
        public final String name;
        /**
         * Twenty values read as four rows of five: each output channel is a weighted sum of R, G,
         * B and A plus the fifth value as an offset on the 0-255 scale. The array is kept as given
         * and read on every thumbnail refresh and matrix request.
         */
        public final float[] matrix;

        public Filter(String name, float[] matrix) {
            this.name = name;
            this.matrix = matrix;
        }
    }

    /** 内置滤镜列表缓存，首次访问时创建 */
    private static List<Filter> cachedFilters;

    /** 获取内置滤镜列表（懒加载并缓存） */
    public static synchronized List<Filter> getFilterList() {
        // Built once on the first call; every later caller, every controller included, receives
        // this same list instance, so changing the list or its arrays affects all panels.
        if (cachedFilters == null) {
            cachedFilters = createBuiltInFilters();
        }
        return cachedFilters;
    }

    // ========== UI ==========

    private final Context ctx;
    private final OnFilterActionListener listener;

    /** 本面板使用的滤镜列表 */
    private final List<Filter> filters;

    private LinearLayout root;
    /**
     * Bottom padding that show reapplies each time the panel appears.
     */
    private int navBarHeight = 0;
    private LinearLayout itemsContainer;

    /** 当前选中的滤镜索引，初始 0（原图） */
    private int selectedIndex = 0;

    /** 每个滤镜项的卡片视图，用于切换选中态 */
    private final List<MaterialCardView> itemCards = new ArrayList<>();

    /** 每个滤镜项的图片视图 */
    private final List<ImageView> itemImages = new ArrayList<>();

    /** 用于生成缩略图的源 Bitmap */
    private Bitmap thumbnail;

    /**
     * @param ctx      Activity context
     * @param listener 滤镜操作回调
     */
    public FilterController(Context ctx, OnFilterActionListener listener) {
        this.ctx = ctx;
        this.listener = listener;
        // The list must be loaded before buildUI, which creates one item per filter.
        filters = getFilterList();
        buildUI();
    }

    /** 获取面板视图 */
    public View getView() {
        return root;
    }

    /** 设置导航栏高度，避免面板被底部导航栏遮挡 */
    public void setNavBarHeight(int height) {
        navBarHeight = height;
        if (root != null) {
            root.setPadding(0, 0, 0, navBarHeight);
        }
    }

    /**
     * 设置缩略图源。
     * 调用后自动为每个滤镜生成预览缩略图。
     */
    public void setThumbnail(Bitmap bitmap) {
        // The field holds the caller's bitmap reference, so later refreshes draw whatever it
        // contains; passing null leaves the existing thumbnails as they are.
        this.thumbnail = bitmap;
        refreshThumbnails();
    }

    /** 获取当前选中滤镜 */
    public Filter getCurrentFilter() {
        // Returns null only when the index is outside the list, which setSelectedIndex prevents
        // for any non-empty list.
        if (selectedIndex >= 0 && selectedIndex < filters.size()) {
            return filters.get(selectedIndex);
        }
        return null;
    }

    /** 获取当前滤镜索引 */
    public int getSelectedIndex() {
        return selectedIndex;
    }

    /** 设置选中索引 */
    public void setSelectedIndex(int index) {
        // Out-of-range values are clamped rather than rejected: with 26 filters, -3 becomes 0 and
        // 40 becomes 25. Unlike a tap, this does not notify the listener.
        if (index < 0) index = 0;
        if (index >= filters.size()) {
            index = filters.size() - 1;
        }
        this.selectedIndex = index;
        updateSelectionUI();
    }

    /**
     * 获取当前选中滤镜的 ColorMatrix。
     * 原图（index 0）返回 null，无需应用任何变换。
     */
    public ColorMatrix getCurrentFilterMatrix() {
        // Index 0 is the identity matrix in the built-in list, so returning null lets callers skip
        // the transform; other indices get a new ColorMatrix built from the stored values.
        if (selectedIndex <= 0) return null;
        return new ColorMatrix(filters.get(selectedIndex).matrix);
    }

    /** 显示面板 */
    public void show() {
        // Alpha is reset to 0 before animating so the 200 ms fade always starts from fully
        // transparent.
        root.setPadding(0, 0, 0, navBarHeight);
        root.setVisibility(View.VISIBLE);
        root.setAlpha(0f);
        root.animate().alpha(1f).setDuration(200).start();
    }

    /** 隐藏面板 */
    public void hide() {
        // Visibility switches to INVISIBLE only after the fade ends, so the panel stays visible
        // while fading and then stops taking touches but keeps its place in the layout.
        root.animate()
                .alpha(0f)
                .setDuration(200)
                .withEndAction(() -> root.setVisibility(View.INVISIBLE))
                .start();
    }

    // ========== UI 构建 ==========

    private void buildUI() {
        root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Theme.surface);
        root.setAlpha(0f);
        root.setVisibility(View.INVISIBLE);

        // 滤镜缩略图横向滚动列表
        HorizontalScrollView scrollView = new HorizontalScrollView(ctx);
        scrollView.setHorizontalScrollBarEnabled(false);
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scrollView.setPadding(dp(12), dp(12), dp(12), dp(4));

        itemsContainer = new LinearLayout(ctx);
        itemsContainer.setOrientation(LinearLayout.HORIZONTAL);
        itemsContainer.setGravity(Gravity.CENTER_VERTICAL);

        // Items are added in list order, so child i, itemCards[i] and itemImages[i] all belong to
        // filters[i].
        for (int i = 0; i < filters.size(); i++) {
            // A final copy of the loop counter is captured so each click listener keeps its own
            // position.
            final int index = i;
            View item = createFilterItem(filters.get(i));
            item.setOnClickListener(v -> {
                // The tap sets the field directly because the index is already in range; the
                // stroke is updated before the listener runs, so getSelectedIndex and
                // getCurrentFilter already report the new choice.
                selectedIndex = index;
                updateSelectionUI();
                if (listener != null) {
                    listener.onFilterSelected(index);
                }
            });
            itemsContainer.addView(item);
        }

        scrollView.addView(itemsContainer);
        root.addView(scrollView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // 底部按钮行：取消 ← 标题 "滤镜" → 完成
        LinearLayout buttonBar = new LinearLayout(ctx);
        buttonBar.setOrientation(LinearLayout.HORIZONTAL);
        buttonBar.setGravity(Gravity.CENTER_VERTICAL);
        buttonBar.setPadding(dp(16), dp(8), dp(16), dp(8));

        // 取消按钮（左）
        View btnCancel = createCircleIconButton("close", Theme.onSurface, Theme.surfaceContainerHighest);
        btnCancel.setOnClickListener(v -> {
            if (listener != null) listener.onCancel();
        });
        buttonBar.addView(btnCancel);

        // 弹性占位
        View spacer1 = new View(ctx);
        // Zero width with weight 1 on both spacers splits the leftover space equally, centering
        // the title between the two buttons.
        spacer1.setLayoutParams(new LinearLayout.LayoutParams(0, 1, 1));
        buttonBar.addView(spacer1);

        // 标题（中央）
        TextView title = new TextView(ctx);
        title.setText("滤镜");
        title.setTextColor(Theme.onSurface);
        title.setTextSize(16);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        buttonBar.addView(title);

        // 弹性占位
        View spacer2 = new View(ctx);
        spacer2.setLayoutParams(new LinearLayout.LayoutParams(0, 1, 1));
        buttonBar.addView(spacer2);

        // 完成按钮（右）
        View btnDone = createCircleIconButton("done", Theme.onPrimary, Theme.primary);
        btnDone.setOnClickListener(v -> {
            if (listener != null) listener.onDone();
        });
        buttonBar.addView(btnDone);

        root.addView(buttonBar, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /** 创建单个滤镜项：缩略图容器 + 标签 */
    private View createFilterItem(Filter filter) {
        LinearLayout item = new LinearLayout(ctx);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setGravity(Gravity.CENTER_HORIZONTAL);

        LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        itemParams.leftMargin = dp(4);
        itemParams.rightMargin = dp(4);
        item.setLayoutParams(itemParams);

        // The whole column, card plus label, is the tap target; buildUI attaches its click
        // listener.
        item.setClickable(true);
        item.setFocusable(true);

        // 缩略图圆角方形容器
        MaterialCardView card = new MaterialCardView(ctx);
        // 14dp corners on a 64dp square give a rounded square rather than a circle.
        card.setRadius(dp(14));
        card.setCardElevation(0);
        // Stroke starts at 0; updateSelectionUI gives only the selected card a 2dp stroke.
        card.setStrokeWidth(0);
        card.setCardBackgroundColor(Theme.surfaceContainerHigh);
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                dp(64), dp(64));
        cardParams.bottomMargin = dp(4);
        card.setLayoutParams(cardParams);

        ImageView thumbView = new ImageView(ctx);
        // Fills the square card from a bitmap of any aspect ratio by cropping the longer side.
        thumbView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        FrameLayout.LayoutParams thumbParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        thumbParams.gravity = Gravity.CENTER;
        thumbView.setLayoutParams(thumbParams);
        card.addView(thumbView);
        item.addView(card);

        // 滤镜名称标签
        TextView nameLabel = new TextView(ctx);
        nameLabel.setText(filter.name);
        nameLabel.setTextSize(11);
        nameLabel.setTextColor(Theme.onSurfaceVariant);
        nameLabel.setGravity(Gravity.CENTER);
        nameLabel.setSingleLine(true);
        item.addView(nameLabel);

        // Recorded in creation order; refreshThumbnails and updateSelectionUI index these lists by
        // filter position.
        itemCards.add(card);
        itemImages.add(thumbView);

        return item;
    }

    // ========== 缩略图 ==========

    /** 对原始缩略图应用每个滤镜矩阵，生成预览缩略图 */
    private void refreshThumbnails() {
        // Without a source bitmap there is nothing to draw, so the call returns.
        if (thumbnail == null) return;

        for (int i = 0; i < filters.size(); i++) {
            ImageView iv = itemImages.get(i);
            // Every view shares the same bitmap and no filtered copies are made; each view applies
            // its matrix as a color filter when drawing.
            iv.setImageBitmap(thumbnail);
            // Position 0 is drawn unfiltered, matching getCurrentFilterMatrix returning null for
            // it.
            if (i == 0) {
                iv.setColorFilter(null);
            } else {
                iv.setColorFilter(new ColorMatrixColorFilter(filters.get(i).matrix));
            }
        }
        updateSelectionUI();
    }

    /** 更新选中状态的视觉反馈 */
    private void updateSelectionUI() {
        for (int i = 0; i < itemCards.size(); i++) {
            MaterialCardView card = itemCards.get(i);
            // Exactly one card gets the 2dp primary stroke; if selectedIndex is outside the list,
            // none does.
            if (i == selectedIndex) {
                card.setStrokeColor(Theme.primary);
                card.setStrokeWidth(dp(2));
            } else {
                card.setStrokeWidth(0);
            }
        }
    }

    // ========== 工具方法 ==========

    /** 创建圆形按钮（取消/完成）*/
    private View createCircleIconButton(String iconKey, int iconColor, int bgColor) {
        MaterialCardView btn = new MaterialCardView(ctx);
        btn.setCardBackgroundColor(bgColor);
        // A 20dp radius on the 40dp square set below makes the card a full circle.
        btn.setRadius(dp(20));
        btn.setCardElevation(0);
        btn.setStrokeWidth(0);
        btn.setClickable(true);
        btn.setFocusable(true);

        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(dp(40), dp(40));
        btnParams.setMargins(dp(4), 0, dp(4), 0);
        btn.setLayoutParams(btnParams);

        ImageView icon = new ImageView(ctx);
        icon.setScaleType(ImageView.ScaleType.CENTER);
        icon.setImageDrawable(Icons.getDrawable(ctx, iconKey, iconColor));
        // The 24dp icon sits centered in the 40dp circle, leaving 8dp on each side.
        FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(dp(24), dp(24));
        iconParams.gravity = Gravity.CENTER;
        icon.setLayoutParams(iconParams);

        btn.addView(icon);
        return btn;
    }

    private int dp(float value) {
        // Converts dp to pixels, with +0.5 turning the int truncation into rounding: at density
        // 2.75, dp(64) = 176.5 gives 176 and dp(14) = 39.0 gives 39.
        return (int) (value * ctx.getResources().getDisplayMetrics().density + 0.5f);
    }

    // ========== 内置 26 个滤镜 ==========

    public static List<Filter> createBuiltInFilters() {
        // Returns a new list on every call; getFilterList caches the first one. Position 0 must
        // stay the identity matrix, since refreshThumbnails and getCurrentFilterMatrix treat index
        // 0 as unfiltered. Every matrix's last row passes alpha through unchanged.
        List<Filter> f = new ArrayList<>();

        // ---- 基础风格 (5) ----
        f.add(new Filter("原图", new float[]{
                1f, 0f, 0f, 0f, 0f,
                0f, 1f, 0f, 0f, 0f,
                0f, 0f, 1f, 0f, 0f,
                0f, 0f, 0f, 1f, 0f}));

        // All three output channels get the same weighted sum of R, G and B; the weights add up to
        // 1.0, so white stays 255 and every pixel becomes a gray level.
        f.add(new Filter("黑白", new float[]{
                0.213f, 0.715f, 0.072f, 0f, 0f,
                0.213f, 0.715f, 0.072f, 0f, 0f,
                0.213f, 0.715f, 0.072f, 0f, 0f,
                0f, 0f, 0f, 1f, 0f}));

        // Row sums exceed 1 for red and green (red 0.393+0.769+0.189 = 1.351), so gray
        // (100,100,100) becomes about (135,120,94), and bright inputs clamp at 255.
        f.add(new Filter("怀旧", new float[]{
                0.393f, 0.769f, 0.189f, 0f, 0f,
                0.349f, 0.686f, 0.168f, 0f, 0f,
                0.272f, 0.534f, 0.131f, 0f, 0f,
                0f, 0f, 0f, 1f, 0f}));

        // Blue gain 1.2 plus an offset of 10 turns blue 100 into 130, while red 100 drops to 90.
        f.add(new Filter("冷调", new float[]{
                0.9f, 0f, 0f, 0f, 0f,
                0f, 1.0f, 0f, 0f, 0f,
                0f, 0f, 1.2f, 0f, 10f,
                0f, 0f, 0f, 1f, 0f}));

        // Red 200 becomes 1.2*200+10 = 250; red 230 would give 286 and clamps to 255.
        f.add(new Filter("暖调", new float[]{
                1.2f, 0f, 0f, 0f, 10f,
                0f, 1.05f, 0f, 0f, 0f,
                0f, 0f, 0.9f, 0f, 0f,
                0f, 0f, 0f, 1f, 0f}));

        // ---- 复古风格 (3) ----
        f.add(new Filter("复古", new float[]{
                0.9f, 0f, 0f, 0f, 20f,
                0f, 0.85f, 0f, 0f, 15f,
                0f, 0f, 0.75f, 0f, 10f,
                0f, 0f, 0f, 1f, 0f}));

        f.add(new Filter("日系", new float[]{
                1.05f, 0f, 0f, 0f, 15f,
                0f, 1.02f, 0f, 0f, 10f,
                0f, 0f, 1.02f, 0f, 5f,
                0f, 0f, 0f, 1f, 0f}));

        // Negative offsets with gains above 1 darken shadows and lift highlights: red 50 becomes
        // 45, red 200 becomes 210.
        f.add(new Filter("胶片", new float[]{
                1.1f, 0f, 0f, 0f, -10f,
                0f, 1.05f, 0f, 0f, -5f,
                0f, 0f, 1.05f, 0f, -10f,
                0f, 0f, 0f, 1f, 0f}));

        // ---- 色调调整 (16) ----
        f.add(new Filter("鲜艳", new float[]{
                1.3f, -0.1f, -0.1f, 0f, 0f,
                -0.1f, 1.3f, -0.1f, 0f, 0f,
                -0.1f, -0.1f, 1.3f, 0f, 0f,
                0f, 0f, 0f, 1f, 0f}));

        f.add(new Filter("淡雅", new float[]{
                0.85f, 0.05f, 0.05f, 0f, 15f,
                0.05f, 0.85f, 0.05f, 0f, 15f,
                0.05f, 0.05f, 0.85f, 0f, 15f,
                0f, 0f, 0f, 1f, 0f}));

        // Gain 0.9 and offset -25: any channel at 27 or below clamps to 0, and 255 drops to about
        // 205.
        f.add(new Filter("暗黑", new float[]{
                0.9f, 0f, 0f, 0f, -25f,
                0f, 0.9f, 0f, 0f, -25f,
                0f, 0f, 0.9f, 0f, -25f,
                0f, 0f, 0f, 1f, 0f}));

        f.add(new Filter("明亮", new float[]{
                1.1f, 0f, 0f, 0f, 30f,
                0f, 1.1f, 0f, 0f, 30f,
                0f, 0f, 1.1f, 0f, 30f,
                0f, 0f, 0f, 1f, 0f}));

        f.add(new Filter("青橙", new float[]{
                1.15f, -0.05f, 0f, 0f, 0f,
                0f, 1.0f, 0.1f, 0f, 0f,
                0f, 0.1f, 1.1f, 0f, 5f,
                0f, 0f, 0f, 1f, 0f}));

        f.add(new Filter("蓝调", new float[]{
                0.95f, 0f, 0f, 0f, 0f,
                0f, 0.98f, 0f, 0f, 5f,
                0f, 0f, 1.2f, 0f, 15f,
                0f, 0f, 0f, 1f, 0f}));

        f.add(new Filter("阳光", new float[]{
                1.15f, 0.05f, 0f, 0f, 5f,
                0.05f, 1.1f, 0f, 0f, 5f,
                0f, 0.05f, 0.9f, 0f, 0f,
                0f, 0f, 0f, 1f, 0f}));

        f.add(new Filter("森林", new float[]{
                0.9f, 0.1f, 0f, 0f, -5f,
                0.05f, 1.1f, 0.05f, 0f, 10f,
                0.05f, 0.15f, 0.9f, 0f, -5f,
                0f, 0f, 0f, 1f, 0f}));

        f.add(new Filter("樱花", new float[]{
                1.15f, 0.05f, 0.05f, 0f, 10f,
                0.05f, 1.0f, 0.1f, 0f, 5f,
                0.05f, 0.1f, 1.05f, 0f, 5f,
                0f, 0f, 0f, 1f, 0f}));

        f.add(new Filter("城市", new float[]{
                0.95f, 0f, 0.05f, 0f, 0f,
                0f, 1.0f, 0f, 0f, 0f,
                0.05f, 0f, 1.1f, 0f, 0f,
                0f, 0f, 0f, 1f, 0f}));

        f.add(new Filter("褪色", new float[]{
                0.75f, 0.15f, 0.05f, 0f, 10f,
                0.1f, 0.75f, 0.1f, 0f, 10f,
                0.05f, 0.15f, 0.7f, 0f, 10f,
                0f, 0f, 0f, 1f, 0f}));

        // Gain 1.4 with offset -40 pivots around 100: 50 becomes 30, 100 stays 100, 200 becomes
        // 240.
        f.add(new Filter("高反", new float[]{
                1.4f, 0f, 0f, 0f, -40f,
                0f, 1.4f, 0f, 0f, -40f,
                0f, 0f, 1.4f, 0f, -40f,
                0f, 0f, 0f, 1f, 0f}));

        // Each row's gains sum to 1.0, so color balance is kept while the offset of 30 lifts
        // everything: black becomes 30 and gray 225 already reaches 255.
        f.add(new Filter("迷雾", new float[]{
                0.9f, 0.05f, 0.05f, 0f, 30f,
                0.05f, 0.9f, 0.05f, 0f, 30f,
                0.05f, 0.05f, 0.9f, 0f, 30f,
                0f, 0f, 0f, 1f, 0f}));

        f.add(new Filter("淡化", new float[]{
                1.0f, 0.05f, 0.05f, 0f, 15f,
                0.05f, 1.0f, 0.05f, 0f, 15f,
                0.05f, 0.05f, 1.0f, 0f, 15f,
                0f, 0f, 0f, 1f, 0f}));

        f.add(new Filter("秋天", new float[]{
                1.2f, 0.05f, 0f, 0f, 10f,
                0.05f, 1.0f, 0f, 0f, 0f,
                0f, 0f, 0.75f, 0f, -5f,
                0f, 0f, 0f, 1f, 0f}));

        f.add(new Filter("金属", new float[]{
                1.0f, 0.05f, 0.05f, 0f, -5f,
                0.05f, 1.0f, 0.05f, 0f, -5f,
                0.05f, 0.05f, 1.05f, 0f, 5f,
                0f, 0f, 0f, 1f, 0f}));

        // ---- 特殊效果 (2) ----
        f.add(new Filter("反转", new float[]{
                -1f, 0f, 0f, 0f, 255f,
                0f, -1f, 0f, 0f, 255f,
                0f, 0f, -1f, 0f, 255f,
                0f, 0f, 0f, 1f, 0f}));

        // Gray 100 maps to 120 on every channel, but gray 200 gives (220,220,215), because the
        // blue row's gains sum to only 0.95 despite its larger offset.
        f.add(new Filter("雾霾", new float[]{
                0.85f, 0.1f, 0.05f, 0f, 20f,
                0.1f, 0.85f, 0.05f, 0f, 20f,
                0.05f, 0.1f, 0.8f, 0f, 25f,
                0f, 0f, 0f, 1f, 0f}));

        return f;
    }
}
