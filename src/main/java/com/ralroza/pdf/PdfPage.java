/*
 * Builds a scrollable PDF tools home screen from code, with no layout XML. buildUI creates a new
 * ScrollView and fills a vertical column in a fixed order: top bar, gradient banner, a row of
 * quick-action cards, a static empty recent-files card, and a two-column grid of every tool. All
 * colors come from Theme and icons come from Icons by name, so refreshTheme rebuilds everything to
 * pick up new values. The buttons and cards only show toasts, apart from the back button, which
 * finishes the hosting Activity.
 */
package com.ralroza.pdf;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralroza.Icons;
import com.ralroza.R;
import com.ralroza.Theme;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

public class PdfPage {
    /**
     * Text sizes are passed to setTextSize(float), so they are in sp.
     */
    private static final int TXT_TITLE_LARGE = 22;
    private static final int TXT_BODY_MEDIUM = 14;
    private static final int TXT_LABEL_MEDIUM = 12;
    private static final int TXT_LABEL_SMALL = 11;
    private static final int TXT_TITLE_SMALL = 16;
    private Context ctx;
    private float density;
    private ScrollView root;
    private LinearLayout content;

    /**
     * Columns are label, icon name, then a short subtitle. The order differs from ALL_PDF_TOOLS.
     */
    private static final String[][] QUICK_ACTIONS = {
            {"PDF合并", "add_link", "合并多个PDF"},
            {"PDF拆分", "delete", "拆分PDF文档"},
            {"PDF压缩", "download", "减小文件大小"},
            {"PDF转Word", "save", "转换为Word"}
    };

    /**
     * Columns are name, description, then icon name; icon is last here, unlike QUICK_ACTIONS.
     * Twenty entries make ten grid rows of two.
     */
    private static final String[][] ALL_PDF_TOOLS = {
            {"PDF合并", "将多个PDF合并为一个文件", "add_link"},
            {"PDF拆分", "将PDF按页拆分为多个文件", "delete"},
            {"PDF压缩", "减小PDF文件大小", "download"},
            {"PDF转Word", "PDF转换为Word文档", "save"},
            {"PDF转图片", "PDF页面转为图片", "add_photo"},
            {"图片转PDF", "多张图片合成PDF文件", "add_photo"},
            {"PDF加水印", "给PDF添加文字/图片水印", "lock"},
            {"PDF去水印", "移除PDF中的水印", "lock_open"},
            {"PDF加密", "设置PDF打开密码", "lock"},
            {"PDF解密", "移除PDF密码保护", "lock_open"},
            {"PDF提取页面", "提取PDF中的指定页面", "bookmark_add"},
            {"PDF旋转", "旋转PDF页面方向", "screen_rotation"},
            {"PDF添加页码", "给PDF添加页码", "sort"},
            {"PDF电子签名", "添加电子签名到PDF", "bookmark_ok"},
            {"PDF阅读器", "查看和阅读PDF文件", "browser"},
            {"PDF转HTML", "PDF转换为HTML网页", "link"},
            {"PDF转Excel", "PDF表格转Excel", "all_inbox"},
            {"PDF转PPT", "PDF转换为PPT演示", "play_square"},
            {"PDF元数据编辑", "查看和编辑PDF属性信息", "info"},
            {"PDF批量处理", "批量处理多个PDF文件", "legend"},
    };

    PdfPage(Context ctx) {
        this.ctx = ctx;
        // Density is read before buildUI, because every dp() call during the build depends on it.
        this.density = ctx.getResources().getDisplayMetrics().density;
        buildUI();
    }

    /**
     * Returns the current root. After refreshTheme this is a new ScrollView, so callers must fetch
     * it again.
     */
    View getView() { return root; }

    void refreshTheme() {
        density = ctx.getResources().getDisplayMetrics().density;
        // Empties the old root before a fresh one replaces it, so a previously fetched view is
        // left blank.
        if (root != null) root.removeAllViews();
        buildUI();
    }

    /**
     * Converts dp to pixels and rounds to nearest. For example, dp(6) at density 2.75 gives 16.5 +
     * 0.5 = 17.0, which truncates to 17 px.
     */
    private int dp(int v) { return (int) (v * density + 0.5f); }

    /**
     * Section order here is the on-screen order from top to bottom. content must exist before the
     * add* helpers run, since each appends to it.
     */
    private void buildUI() {
        root = new ScrollView(ctx);
        root.setBackgroundColor(Theme.background);
        root.setOverScrollMode(View.OVER_SCROLL_NEVER);
        root.setClipToPadding(false);

        content = new LinearLayout(ctx);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(16), dp(32), dp(16), dp(16));

        addTopBar();
        addBanner();
        addQuickActions();
        addRecentFiles();
        addAllTools();

        root.addView(content);
    }

    private void addTopBar() {
        LinearLayout topBar = new LinearLayout(ctx);
        topBar.setOrientation(LinearLayout.HORIZONTAL);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        // Bottom padding separates the bar from the banner.
        topBar.setPadding(0, 0, 0, dp(16));

        MaterialButton backBtn = createRoundIconButton("arrow_back", Theme.onBackground, Theme.surfaceContainerHighest);
        backBtn.setOnClickListener(v -> {
            // finish is called only when the context is an Activity; with any other context the
            // button does nothing.
            if (ctx instanceof Activity) {
                ((Activity) ctx).finish();
            }
        });
        topBar.addView(backBtn);

        TextView title = new TextView(ctx);
        title.setText("PDF工具集");
        title.setTextSize(TXT_TITLE_LARGE);
        title.setTextColor(Theme.onBackground);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        title.setPadding(dp(12), 0, 0, 0);
        // Width 0 with weight 1 lets the title take the space between the two fixed 48dp buttons.
        title.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        topBar.addView(title);

        MaterialButton searchBtn = createRoundIconButton("search", Theme.onSecondaryContainer, Theme.secondaryContainer);
        searchBtn.setOnClickListener(v -> Toast.makeText(ctx, "扫描PDF功能", Toast.LENGTH_SHORT).show());
        topBar.addView(searchBtn);

        content.addView(topBar);
    }

    /**
     * A 48dp square with a 24dp corner radius renders as a circle. The text is empty, so only the
     * icon shows. Each button keeps a 4dp right margin.
     */
    private MaterialButton createRoundIconButton(String iconName, int iconColor, int bgColor) {
        MaterialButton btn = new MaterialButton(ctx, null, R.attr.materialButtonStyle);
        btn.setIcon(Icons.getDrawable(ctx, iconName, iconColor));
        btn.setIconTint(ColorStateList.valueOf(iconColor));
        btn.setIconSize(dp(24));
        btn.setBackgroundColor(bgColor);
        btn.setStrokeWidth(0);
        btn.setCornerRadius(dp(24));
        btn.setText("");
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(48), dp(48));
        params.rightMargin = dp(4);
        btn.setLayoutParams(params);
        return btn;
    }

    private void addBanner() {
        MaterialCardView banner = new MaterialCardView(ctx);
        // The gradient runs from primary at top-left to tertiary at bottom-right. Its corner
        // radius matches the card's 24dp so the background and the card's clip line up.
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{Theme.primary, Theme.tertiary});
        bg.setCornerRadius(dp(24));
        banner.setBackground(bg);
        banner.setRadius(dp(24));
        banner.setCardElevation(0);
        banner.setStrokeWidth(0);

        LinearLayout.LayoutParams bannerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bannerParams.setMargins(0, 0, 0, dp(16));
        banner.setLayoutParams(bannerParams);

        LinearLayout bannerContent = new LinearLayout(ctx);
        bannerContent.setOrientation(LinearLayout.VERTICAL);
        bannerContent.setPadding(dp(20), dp(16), dp(20), dp(16));

        TextView title = new TextView(ctx);
        title.setText("PDF 快速操作");
        title.setTextSize(TXT_TITLE_LARGE);
        title.setTextColor(Theme.onPrimary);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        bannerContent.addView(title);

        TextView desc = new TextView(ctx);
        desc.setText("选择文件，一键处理");
        desc.setTextSize(TXT_BODY_MEDIUM);
        desc.setTextColor(Theme.onPrimaryContainer);
        desc.setPadding(0, dp(2), 0, 0);
        bannerContent.addView(desc);

        banner.addView(bannerContent);
        content.addView(banner);
    }

    /**
     * The four cards share the row width equally through weight 1.
     */
    private void addQuickActions() {
        LinearLayout actionsContainer = new LinearLayout(ctx);
        actionsContainer.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        containerParams.setMargins(0, 0, 0, dp(20));
        actionsContainer.setLayoutParams(containerParams);

        for (int i = 0; i < QUICK_ACTIONS.length; i++) {
            // The third argument is false only for the last card, so 6dp gaps sit between cards
            // with none after the final one.
            actionsContainer.addView(createQuickActionBtn(QUICK_ACTIONS[i][0], QUICK_ACTIONS[i][1], i < QUICK_ACTIONS.length - 1));
        }

        content.addView(actionsContainer);
    }

    private View createQuickActionBtn(String label, String iconName, boolean showMargin) {
        MaterialCardView card = new MaterialCardView(ctx);
        card.setCardBackgroundColor(Theme.surfaceContainerHigh);
        card.setRadius(dp(16));
        card.setCardElevation(0);
        card.setStrokeWidth(0);
        card.setClickable(true);
        card.setFocusable(true);
        card.setRippleColor(ColorStateList.valueOf(Theme.primaryContainer));

        // Width 0 with weight 1 gives each card an equal share of the row.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        if (showMargin) params.rightMargin = dp(6);
        card.setLayoutParams(params);

        LinearLayout wrapper = new LinearLayout(ctx);
        wrapper.setOrientation(LinearLayout.VERTICAL);
        wrapper.setGravity(Gravity.CENTER_HORIZONTAL);
        wrapper.setPadding(dp(8), dp(12), dp(8), dp(12));

        wrapper.addView(createRoundIconContainer(iconName, Theme.primaryContainer, Theme.onPrimaryContainer, 48, 24));

        TextView text = new TextView(ctx);
        text.setText(label);
        text.setTextSize(TXT_LABEL_MEDIUM);
        text.setTextColor(Theme.onSurface);
        text.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        text.setGravity(Gravity.CENTER);
        text.setPadding(0, dp(8), 0, 0);
        // A single line keeps all cards in the row the same height even if a label runs long.
        text.setMaxLines(1);
        wrapper.addView(text);

        card.addView(wrapper);
        // The label is captured by the lambda, so each card's toast names its own action.
        card.setOnClickListener(v -> Toast.makeText(ctx, label + " - 请选择文件", Toast.LENGTH_SHORT).show());
        return card;
    }

    /**
     * The card is always the static empty state. Its height is fixed at 120dp, so the icon and two
     * text lines must fit inside it.
     */
    private void addRecentFiles() {
        content.addView(createSectionTitle("最近文件"));

        MaterialCardView recentCard = new MaterialCardView(ctx);
        recentCard.setCardBackgroundColor(Theme.surfaceContainerHigh);
        recentCard.setRadius(dp(16));
        recentCard.setCardElevation(0);
        recentCard.setStrokeWidth(0);

        LinearLayout.LayoutParams recentParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(120));
        recentParams.setMargins(0, 0, 0, dp(20));
        recentCard.setLayoutParams(recentParams);

        LinearLayout recentContent = new LinearLayout(ctx);
        recentContent.setOrientation(LinearLayout.VERTICAL);
        recentContent.setGravity(Gravity.CENTER);
        recentContent.setPadding(dp(16), dp(16), dp(16), dp(16));

        recentContent.addView(createRoundIconContainer("home_storage", Theme.surfaceContainerHighest, Theme.onSurfaceVariant, 56, 24));

        TextView emptyText = new TextView(ctx);
        emptyText.setText("暂无最近文件");
        emptyText.setTextSize(TXT_BODY_MEDIUM);
        emptyText.setTextColor(Theme.onSurfaceVariant);
        emptyText.setGravity(Gravity.CENTER);
        emptyText.setPadding(0, dp(8), 0, 0);
        recentContent.addView(emptyText);

        TextView hintText = new TextView(ctx);
        hintText.setText("点击上方按钮选择文件开始处理");
        hintText.setTextSize(TXT_LABEL_SMALL);
        hintText.setTextColor(Theme.outline);
        hintText.setGravity(Gravity.CENTER);
        hintText.setPadding(0, dp(2), 0, 0);
        recentContent.addView(hintText);

        recentCard.addView(recentContent);
        content.addView(recentCard);
    }

    private void addAllTools() {
        content.addView(createSectionTitle("全部PDF工具"));

        LinearLayout toolsGrid = new LinearLayout(ctx);
        toolsGrid.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams gridParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        gridParams.setMargins(0, 0, 0, dp(20));
        toolsGrid.setLayoutParams(gridParams);

        // currentRow is never null when used, because i = 0 is even and creates the first row.
        LinearLayout currentRow = null;
        for (int i = 0; i < ALL_PDF_TOOLS.length; i++) {
            // Starts a new horizontal row at every even index, so cards pair up two per row. With
            // an odd count, the last row holds one weight-1 card that spans the full width.
            if (i % 2 == 0) {
                currentRow = new LinearLayout(ctx);
                currentRow.setOrientation(LinearLayout.HORIZONTAL);
                toolsGrid.addView(currentRow);
            }
            currentRow.addView(createPdfToolCard(ALL_PDF_TOOLS[i][0], ALL_PDF_TOOLS[i][1], ALL_PDF_TOOLS[i][2]));
        }

        content.addView(toolsGrid);
    }

    private View createPdfToolCard(String name, String desc, String iconName) {
        MaterialCardView card = new MaterialCardView(ctx);
        card.setCardBackgroundColor(Theme.surfaceContainerHigh);
        card.setRadius(dp(16));
        card.setCardElevation(0);
        card.setStrokeWidth(0);
        card.setClickable(true);
        card.setFocusable(true);
        card.setRippleColor(ColorStateList.valueOf(Theme.secondaryContainer));

        // Weight 1 splits a row evenly between its two cards. The 2dp margins on every side leave
        // 4dp between neighbours.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        params.setMargins(dp(2), dp(2), dp(2), dp(2));
        card.setLayoutParams(params);

        LinearLayout wrapper = new LinearLayout(ctx);
        wrapper.setOrientation(LinearLayout.VERTICAL);
        wrapper.setPadding(dp(12), dp(12), dp(12), dp(12));

        wrapper.addView(createRoundIconContainer(iconName, Theme.secondaryContainer, Theme.onSecondaryContainer, 40, 24));

        TextView nameText = new TextView(ctx);
        nameText.setText(name);
        nameText.setTextSize(TXT_BODY_MEDIUM);
        nameText.setTextColor(Theme.onSurface);
        nameText.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        nameText.setPadding(0, dp(8), 0, 0);
        nameText.setMaxLines(1);
        wrapper.addView(nameText);

        TextView descText = new TextView(ctx);
        descText.setText(desc);
        descText.setTextSize(TXT_LABEL_SMALL);
        descText.setTextColor(Theme.onSurfaceVariant);
        descText.setPadding(0, dp(2), 0, 0);
        // The description is capped at two lines so cards in the same row stay close in height.
        descText.setMaxLines(2);
        wrapper.addView(descText);

        card.addView(wrapper);
        card.setOnClickListener(v -> Toast.makeText(ctx, name + " - 功能开发中", Toast.LENGTH_SHORT).show());
        return card;
    }

    /**
     * Sizes arrive in dp and are converted here. Callers use 48/24, 56/24 and 40/24 for the
     * container and icon.
     */
    private View createRoundIconContainer(String iconName, int bgColor, int iconColor, int containerSize, int iconSize) {
        LinearLayout container = new LinearLayout(ctx);
        container.setGravity(Gravity.CENTER);
        // Equal width and height make the oval background a circle.
        container.setLayoutParams(new LinearLayout.LayoutParams(dp(containerSize), dp(containerSize)));

        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColor(bgColor);
        container.setBackground(bg);

        ImageView img = Icons.createIconView(ctx, iconName, iconColor, iconSize);
        img.setLayoutParams(new LinearLayout.LayoutParams(dp(iconSize), dp(iconSize)));
        container.addView(img);
        return container;
    }

    private TextView createSectionTitle(String title) {
        TextView tv = new TextView(ctx);
        tv.setText(title);
        tv.setTextSize(TXT_TITLE_LARGE);
        tv.setTextColor(Theme.onBackground);
        tv.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        tv.setPadding(0, 0, 0, dp(12));
        return tv;
    }
}
