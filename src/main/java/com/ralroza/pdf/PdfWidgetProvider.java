package com.ralroza.pdf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.ralroza.ContainerTransition;
import com.ralroza.Icons;
import com.ralroza.Theme;
import com.ralroza.u7edfu8ba1.UsageTracker;
import com.ralroza.u90e8u4ef6.Widget;
import com.ralroza.u90e8u4ef6.WidgetHost;
import com.ralroza.u90e8u4ef6.WidgetProvider;
import com.ralroza.u90e8u4ef6.WidgetRegistry;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * PDF 工具组件提供者
 *
 * 组件：
 * 1. pdf.list:    PDF 列表 — 按尺寸与 PDF 数量动态布局，2x1 时仅显示"查看全部"
 * 2. pdf.actions: PDF 合并  — 打开 PDF 工具
 */
public final class PdfWidgetProvider {

    private static boolean sRegistered = false;

    private PdfWidgetProvider() {}

    public static void registerAsWidgetProvider() {
        if (sRegistered) return;
        sRegistered = true;
        WidgetRegistry.get().registerProvider(new WidgetProvider() {
            @Override public String categoryId() { return "pdf"; }
            @Override public String categoryName() { return "PDF 工具"; }
            @Override public String categoryIcon() { return "pdf"; }

            @Override
            public List<Widget> provideWidgets() {
                List<Widget> list = new ArrayList<>();

                // 组件1: PDF 列表（最近 PDF，按 PDF 数量动态调整布局）
                list.add(Widget.of("pdf.list")
                        .name("PDF 列表")
                        .desc("最近导入的 PDF 文件")
                        .icon("pdf")
                        .category("pdf")
                        .spanX(4).spanY(2)
                        .factory((ctx, host) -> buildPdfListWidget(ctx, host))
                        .build());

                // 组件2: PDF 合并
                list.add(Widget.of("pdf.actions")
                        .name("PDF 合并")
                        .desc("合并 / 拆分")
                        .icon("add_link")
                        .category("pdf")
                        .spanX(2).spanY(1)
                        .factory((ctx, host) -> buildActionsWidget(ctx))
                        .build());

                return list;
            }
        });
    }

    // ================================================================
    //  PDF 合并（卡片带背景，带 icon 在左居中，单行居中）
    // ================================================================

    private static View buildActionsWidget(Context ctx) {
        float density = ctx.getResources().getDisplayMetrics().density;

        LinearLayout inner = new LinearLayout(ctx);
        inner.setOrientation(LinearLayout.HORIZONTAL);
        inner.setGravity(Gravity.CENTER);
        inner.setPadding(dpv(ctx, 12), dpv(ctx, 12), dpv(ctx, 12), dpv(ctx, 12));

        // 左侧 icon
        ImageView icon = new ImageView(ctx);
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        icon.setImageDrawable(Icons.getDrawable(ctx, "add_link", Theme.primary));
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(dpv(ctx, 24), dpv(ctx, 24));
        iconLp.rightMargin = dpv(ctx, 8);
        icon.setLayoutParams(iconLp);
        inner.addView(icon);

        // 文字
        TextView title = new TextView(ctx);
        title.setText("合并 PDF");
        title.setTextSize(15);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(Theme.onSurface);
        title.setGravity(Gravity.CENTER);
        inner.addView(title);

        // 外层卡片（带表面背景）
        MaterialCardView card = new MaterialCardView(ctx);
        card.setCardBackgroundColor(Theme.surface);
        card.setRadius(Theme.getCornerLargePx(density));
        card.setCardElevation(0);
        card.setStrokeWidth(0);
        card.setClickable(true);
        card.setFocusable(true);
        card.addView(inner);

        card.setOnClickListener(v -> {
            UsageTracker.record(ctx, "tool");
            Intent intent = new Intent(ctx, PdfActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ContainerTransition.openCtx(ctx, intent, v);
        });

        return card;
    }

    // ================================================================
    //  PDF 列表（卡片去内边距，上下分离：第一行贴边+按钮，下方块贴齐其余三边）
    // ================================================================

    private static View buildPdfListWidget(Context ctx, WidgetHost host) {
        float density = ctx.getResources().getDisplayMetrics().density;
        float cornerPx = Theme.getCornerLargePx(density);
        float innerCornerPx = 4 * density;  // 内层块圆角

        // 卡片不设内边距
        int gap = (int) (4 * density + 0.5f);

        // 动态取 spanX/spanY
        int spanX = (host != null) ? host.getSpanX("pdf.list") : 4;
        int spanY = (host != null) ? host.getSpanY("pdf.list") : 2;

        boolean isSingleRow = (spanX == 2 && spanY == 1);

        // 外层容器（填满卡片，无内边距）
        MaterialCardView card = new MaterialCardView(ctx);
        card.setCardBackgroundColor(Theme.surface);
        card.setRadius(cornerPx);
        card.setCardElevation(0);
        card.setStrokeWidth(0);
        card.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // 内容区：左右与底部留 8dp，顶部 0
        int padH = dpv(ctx, 8);
        int padB = dpv(ctx, 8);

        LinearLayout inner = new LinearLayout(ctx);
        inner.setOrientation(LinearLayout.VERTICAL);
        inner.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        inner.setPadding(padH, 0, padH, padB);

        // 子块外侧圆角 = 外层圆角减去内边距，最小为内层块圆角
        float innerTop = Math.max(innerCornerPx, cornerPx - padH);
        float innerBottom = Math.max(innerCornerPx, cornerPx - Math.min(padH, padB));

        // ── 标题栏 ──
        LinearLayout header = new LinearLayout(ctx);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dpv(ctx, 4), dpv(ctx, 10), dpv(ctx, 4), dpv(ctx, 8));
        header.setClickable(true);
        header.setFocusable(true);
        header.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView headerTitle = new TextView(ctx);
        headerTitle.setText("PDF 转换");
        headerTitle.setTextSize(16);
        headerTitle.setTextColor(Theme.onSurface);
        headerTitle.setTypeface(Typeface.DEFAULT_BOLD);
        headerTitle.setLayoutParams(new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        header.addView(headerTitle);

        MaterialCardView addBtn = new MaterialCardView(ctx);
        addBtn.setCardBackgroundColor(Theme.primary);
        addBtn.setRadius(dpv(ctx, 14));
        addBtn.setCardElevation(0);
        addBtn.setStrokeWidth(0);
        addBtn.setClickable(true);
        addBtn.setFocusable(true);
        addBtn.setLayoutParams(new LinearLayout.LayoutParams(
                dpv(ctx, 28), dpv(ctx, 28)));

        ImageView addIcon = new ImageView(ctx);
        addIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        addIcon.setImageDrawable(Icons.getDrawable(ctx, "add", Theme.onPrimary));
        addBtn.addView(addIcon);

        addBtn.setOnClickListener(v -> {
            try {
                Intent intent = new Intent(ctx, PdfActivity.class);
                intent.putExtra("pick_immediately", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ContainerTransition.openCtx(ctx, intent, v);
            } catch (Exception e) {
                Toast.makeText(ctx, "打开失败", Toast.LENGTH_SHORT).show();
            }
        });

        header.addView(addBtn);
        // 点击标题进入全局 PDF 活动
        View.OnClickListener openPdfOnClick = v -> openPdfActivity(ctx, card);
        headerTitle.setOnClickListener(openPdfOnClick);
        inner.addView(header);

        // ── Body ──
        List<PdfListPage.PdfItem> items = loadPdfItemsForWidget(ctx);

        if (items.isEmpty() && !isSingleRow) {
            LinearLayout emptyContainer = new LinearLayout(ctx);
            emptyContainer.setOrientation(LinearLayout.VERTICAL);
            emptyContainer.setGravity(Gravity.CENTER);
            emptyContainer.setPadding(0, dpv(ctx, 12), 0, dpv(ctx, 12));
            emptyContainer.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
            TextView emptyTv = new TextView(ctx);
            emptyTv.setText("暂无 PDF 文件\n点击进入导入");
            emptyTv.setTextSize(13);
            emptyTv.setTextColor(Theme.onSurfaceVariant);
            emptyTv.setGravity(Gravity.CENTER);
            emptyTv.setOnClickListener(openPdfOnClick);
            emptyContainer.addView(emptyTv);
            inner.addView(emptyContainer);

            card.addView(inner);
            return card;
        }

        // 计算布局
        int columns;
        if (isSingleRow || items.size() < 3 || spanX < 4) {
            columns = 1;
        } else {
            columns = 2;
        }

        int maxCount = Math.max(1, spanY) * columns;

        Object[] displayItems = new Object[maxCount];
        if (isSingleRow) {
            displayItems[0] = "VIEW_ALL";
        } else {
            int idx = 0;
            for (int i = 0; i < items.size() && idx < maxCount; i++) {
                displayItems[idx++] = items.get(i);
            }
        }

        LinearLayout gridContainer = new LinearLayout(ctx);
        gridContainer.setOrientation(LinearLayout.VERTICAL);
        gridContainer.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        int rows = Math.max(1, spanY);
        int slotIdx = 0;
        for (int row = 0; row < rows; row++) {
            LinearLayout rowLayout = new LinearLayout(ctx);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
            if (row > 0) rowLp.topMargin = gap;
            rowLayout.setLayoutParams(rowLp);

            for (int col = 0; col < columns; col++) {
                Object item = displayItems[slotIdx];
                boolean isFirstRow = (row == 0);
                boolean isLastRow  = (row == rows - 1);
                boolean isFirstCol = (col == 0);
                boolean isLastCol  = (col == columns - 1);

                // 圆角：靠外层卡片边缘的角用外侧圆角，其余用内层块圆角
                float tl, tr, bl, br;
                if (columns == 1) {
                    // 单列
                    if (isFirstRow && isLastRow) {
                        tl = innerTop; tr = innerTop;
                        bl = innerBottom; br = innerBottom;
                    } else if (isFirstRow) {
                        tl = innerTop; tr = innerTop;
                        bl = innerCornerPx; br = innerCornerPx;
                    } else if (isLastRow) {
                        tl = innerCornerPx; tr = innerCornerPx;
                        bl = innerBottom; br = innerBottom;
                    } else {
                        tl = innerCornerPx; tr = innerCornerPx;
                        bl = innerCornerPx; br = innerCornerPx;
                    }
                } else {
                    // 双列
                    tl = (isFirstRow && isFirstCol) ? innerTop : innerCornerPx;
                    tr = (isFirstRow && isLastCol) ? innerTop : innerCornerPx;
                    bl = (isLastRow && isFirstCol) ? innerBottom : innerCornerPx;
                    br = (isLastRow && isLastCol) ? innerBottom : innerCornerPx;
                }

                View childView;
                if (item instanceof PdfListPage.PdfItem) {
                    childView = createPdfGridSlot(ctx, (PdfListPage.PdfItem) item,
                            tl, tr, bl, br);
                } else if ("VIEW_ALL".equals(item)) {
                    childView = createViewAllGridSlot(ctx, items.size(),
                            tl, tr, bl, br);
                } else {
                    childView = new View(ctx);
                }

                LinearLayout.LayoutParams slotLp = new LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
                if (col < columns - 1) slotLp.rightMargin = gap;
                childView.setLayoutParams(slotLp);
                rowLayout.addView(childView);

                slotIdx++;
            }
            gridContainer.addView(rowLayout);
        }

        inner.addView(gridContainer);
        card.addView(inner);
        return card;
    }

    /** 创建 PDF 网格单元 */
    private static View createPdfGridSlot(Context ctx, PdfListPage.PdfItem item,
            float tl, float tr, float bl, float br) {
        MaterialCardView slot = new MaterialCardView(ctx);
        slot.setCardBackgroundColor(Theme.surfaceContainerHigh);
        slot.setCardElevation(0);
        slot.setStrokeWidth(0);
        slot.setClickable(true);
        slot.setFocusable(true);

        // 设置独立圆角（扁平子块）
        slot.setShapeAppearanceModel(slot.getShapeAppearanceModel().toBuilder()
                .setTopLeftCornerSize(tl)
                .setTopRightCornerSize(tr)
                .setBottomLeftCornerSize(bl)
                .setBottomRightCornerSize(br)
                .build());

        LinearLayout inner = new LinearLayout(ctx);
        inner.setOrientation(LinearLayout.HORIZONTAL);
        inner.setGravity(Gravity.CENTER_VERTICAL);
        inner.setPadding(dpv(ctx, 12), 0, dpv(ctx, 12), 0);
        inner.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        ImageView pdfIcon = new ImageView(ctx);
        pdfIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        pdfIcon.setImageDrawable(Icons.getDrawable(ctx, "pdf", Theme.primary));
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(
                dpv(ctx, 20), dpv(ctx, 20));
        iconLp.rightMargin = dpv(ctx, 8);
        pdfIcon.setLayoutParams(iconLp);
        inner.addView(pdfIcon);

        TextView tvName = new TextView(ctx);
        tvName.setText(TextUtils.isEmpty(item.name) ? "未命名.pdf" : item.name);
        tvName.setTextSize(13);
        tvName.setTextColor(Theme.onSurface);
        tvName.setTypeface(Typeface.DEFAULT_BOLD);
        tvName.setMaxLines(1);
        tvName.setEllipsize(android.text.TextUtils.TruncateAt.MIDDLE);
        tvName.setLayoutParams(new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        inner.addView(tvName);

        slot.addView(inner);
        slot.setOnClickListener(v -> {
            // 使用自定义 PdfListPage 的预览弹窗
            try {
                new PdfListPage(ctx).showOpenFileSheet(item);
            } catch (Exception e) {
                // fallback
                openPdfFile(ctx, item, slot);
            }
        });
        slot.setOnLongClickListener(v -> {
            String[] options = {"打开预览", "进入 PDF 工具", "分享"};
            new MaterialAlertDialogBuilder(ctx)
                    .setTitle(item.name)
                    .setItems(options, (dialog, which) -> {
                        if (which == 0) openPdfFile(ctx, item, slot);
                        else if (which == 1) openPdfActivity(ctx, slot);
                        else sharePdfFile(ctx, item);
                    })
                    .show();
            return true;
        });

        return slot;
    }

    /** 创建"查看全部"网格单元 */
    private static View createViewAllGridSlot(Context ctx, int count,
            float tl, float tr, float bl, float br) {
        MaterialCardView slot = new MaterialCardView(ctx);
        slot.setCardBackgroundColor(Theme.primaryContainer);
        slot.setCardElevation(0);
        slot.setStrokeWidth(0);
        slot.setClickable(true);
        slot.setFocusable(true);

        // 设置独立圆角（扁平子块）
        slot.setShapeAppearanceModel(slot.getShapeAppearanceModel().toBuilder()
                .setTopLeftCornerSize(tl)
                .setTopRightCornerSize(tr)
                .setBottomLeftCornerSize(bl)
                .setBottomRightCornerSize(br)
                .build());

        // 内容容器
        LinearLayout inner = new LinearLayout(ctx);
        inner.setOrientation(LinearLayout.HORIZONTAL);
        inner.setGravity(Gravity.CENTER_VERTICAL);
        inner.setPadding(dpv(ctx, 12), 0, dpv(ctx, 12), 0);
        inner.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        ImageView icon = new ImageView(ctx);
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        icon.setImageDrawable(Icons.getDrawable(ctx, "folder", Theme.onPrimaryContainer));
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(
                dpv(ctx, 20), dpv(ctx, 20));
        iconLp.rightMargin = dpv(ctx, 8);
        icon.setLayoutParams(iconLp);
        inner.addView(icon);

        TextView tv = new TextView(ctx);
        tv.setText("查看全部");
        tv.setTextSize(13);
        tv.setTextColor(Theme.onPrimaryContainer);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setLayoutParams(new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        inner.addView(tv);

        ImageView chevron = new ImageView(ctx);
        chevron.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        chevron.setImageDrawable(Icons.getDrawable(ctx, "chevron_right", Theme.onPrimaryContainer));
        chevron.setLayoutParams(new LinearLayout.LayoutParams(
                dpv(ctx, 14), dpv(ctx, 14)));
        inner.addView(chevron);

        slot.addView(inner);
        slot.setOnClickListener(v -> openPdfActivity(ctx, v));

        return slot;
    }


    // ================================================================
    //  工具方法
    // ================================================================

    private static void openPdfActivity(Context ctx) {
        openPdfActivity(ctx, null);
    }
    private static void openPdfActivity(Context ctx, View source) {
        try {
            UsageTracker.record(ctx, "tool");
            Intent intent = new Intent(ctx, PdfActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ContainerTransition.openCtx(ctx, intent, source);
        } catch (Exception e) {
            Toast.makeText(ctx, "打开失败", Toast.LENGTH_SHORT).show();
        }
    }

    private static void openPdfFile(Context ctx, PdfListPage.PdfItem item) {
        openPdfFile(ctx, item, null);
    }

    private static void openPdfFile(Context ctx, PdfListPage.PdfItem item, View source) {
        try {
            Uri uri = Uri.parse(item.uri);
            if (!"file".equals(uri.getScheme()) || new java.io.File(uri.getPath()).exists()) {
                UsageTracker.record(ctx, "doc");
                movePdfToTop(ctx, item);
                // 广播通知列表页面刷新
                android.content.Intent refresh = new android.content.Intent("com.ralroza.PDF_LIST_CHANGED");
                refresh.setPackage(ctx.getPackageName());
                ctx.sendBroadcast(refresh);

                // 直接交给 PdfViewerActivity 内部处理
                Intent intent = new Intent(ctx, PdfViewerActivity.class);
                intent.setData(uri);
                intent.putExtra("file_name", item.name);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ContainerTransition.openCtx(ctx, intent, source);
            } else {
                Toast.makeText(ctx, "文件不存在", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(ctx, "打开失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private static void sharePdfFile(Context ctx, PdfListPage.PdfItem item) {
        try {
            Uri uri = Uri.parse(item.uri);
            Uri shareUri;
            if ("file".equals(uri.getScheme())) {
                java.io.File file = new java.io.File(uri.getPath());
                shareUri = FileProvider.getUriForFile(ctx,
                        "com.ralroza.myFileProvider", file);
            } else {
                shareUri = uri;
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("application/pdf");
            intent.putExtra(Intent.EXTRA_STREAM, shareUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(Intent.createChooser(intent, "分享 PDF")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            Toast.makeText(ctx, "分享失败", Toast.LENGTH_SHORT).show();
        }
    }

    /** 组件用：从 SharedPreferences 加载 PDF 列表 */
    private static List<PdfListPage.PdfItem> loadPdfItemsForWidget(Context ctx) {
        List<PdfListPage.PdfItem> items = new ArrayList<>();
        try {
            SharedPreferences prefs = ctx.getSharedPreferences("pdf_list_page_prefs", Context.MODE_PRIVATE);
            String raw = prefs.getString("pdf_list", "");
            if (!TextUtils.isEmpty(raw)) {
                String[] entries = raw.split("\n");
                for (String entry : entries) {
                    if (TextUtils.isEmpty(entry)) continue;
                    String[] parts = entry.split(String.valueOf('\u0001'), -1);
                    if (parts.length >= 5) {
                        try {
                            PdfListPage.PdfItem item = new PdfListPage.PdfItem();
                            item.uri = parts[0];
                            item.name = parts[1];
                            item.size = Long.parseLong(parts[2]);
                            item.modified = Long.parseLong(parts[3]);
                            item.pages = Integer.parseInt(parts[4]);
                            items.add(item);
                        } catch (Exception ignored) {}
                    }
                }
            }
        } catch (Exception ignored) {}
        return items;
    }

    private static void movePdfToTop(Context ctx, PdfListPage.PdfItem refItem) {
        if (ctx == null || refItem == null || TextUtils.isEmpty(refItem.uri)) return;
        try {
            SharedPreferences prefs = ctx.getSharedPreferences("pdf_list_page_prefs", Context.MODE_PRIVATE);
            String raw = prefs.getString("pdf_list", "");
            if (TextUtils.isEmpty(raw)) return;

            java.util.ArrayList<PdfListPage.PdfItem> items = new java.util.ArrayList<>();
            String[] entries = raw.split("\n");
            for (String e : entries) {
                if (TextUtils.isEmpty(e)) continue;
                String[] parts = e.split(String.valueOf('\u0001'), -1);
                if (parts.length < 5) continue;
                try {
                    PdfListPage.PdfItem i = new PdfListPage.PdfItem();
                    i.uri = parts[0];
                    i.name = parts[1];
                    i.size = Long.parseLong(parts[2]);
                    i.modified = Long.parseLong(parts[3]);
                    i.pages = Integer.parseInt(parts[4]);
                    items.add(i);
                } catch (Exception ignored) {}
            }

            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).uri.equals(refItem.uri)) { items.remove(i); break; }
            }
            items.add(0, refItem);

            StringBuilder sb = new StringBuilder();
            for (PdfListPage.PdfItem i : items) {
                sb.append(i.uri).append('\u0001')
                        .append(i.name == null ? "" : i.name).append('\u0001')
                        .append(i.size).append('\u0001')
                        .append(i.modified).append('\u0001')
                        .append(i.pages).append('\n');
            }
            prefs.edit().putString("pdf_list", sb.toString()).apply();
        } catch (Exception ignored) {}
    }

    private static int dpv(Context ctx, float dp) {
        return (int)(dp * ctx.getResources().getDisplayMetrics().density + 0.5f);
    }
}
