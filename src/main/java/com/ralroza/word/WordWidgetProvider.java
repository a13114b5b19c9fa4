package com.ralroza.word;

import android.content.Context;
import android.content.Intent;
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
 * Word 部件
 */
public final class WordWidgetProvider {

    private static boolean sRegistered = false;

    private WordWidgetProvider() {}

    /**
     * 注册 Word 部件提供者
     */
    public static void registerAsWidgetProvider() {
        if (sRegistered) return;
        sRegistered = true;

        WidgetRegistry.get().registerProvider(new WidgetProvider() {
            @Override
            public String categoryId() {
                return "word";
            }

            @Override
            public String categoryName() {
                return "Word 工具";
            }

            @Override
            public String categoryIcon() {
                return "description";
            }

            @Override
            public List<Widget> provideWidgets() {
                List<Widget> list = new ArrayList<>();

                // 部件1: Word 列表部件
                list.add(Widget.of("word.list")
                        .name("Word 列表")
                        .desc("最近导入的 Word 文档")
                        .icon("description")
                        .category("word")
                        .spanX(4).spanY(2)
                        .factory((ctx, host) -> buildWordListWidget(ctx, host))
                        .build());

                // 部件2: 快捷工具部件（2×1）
                list.add(Widget.of("word.actions")
                        .name("Word 工具")
                        .desc("合并 / 拆分 / 提取")
                        .icon("add_link")
                        .category("word")
                        .spanX(2).spanY(1)
                        .factory((ctx, host) -> buildActionsWidget(ctx))
                        .build());
                return list;
            }
        });
    }

    /**
     * 快捷工具部件（2×1）
     */
    private static View buildActionsWidget(Context ctx) {
        float density = ctx.getResources().getDisplayMetrics().density;

        LinearLayout container = new LinearLayout(ctx);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setGravity(Gravity.CENTER);
        container.setPadding(dpv(ctx, 12), dpv(ctx, 12), dpv(ctx, 12), dpv(ctx, 12));

        ImageView icon = new ImageView(ctx);
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        icon.setImageDrawable(Icons.getDrawable(ctx, "add_link", Theme.primary));
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(dpv(ctx, 24), dpv(ctx, 24));
        iconLp.rightMargin = dpv(ctx, 8);
        icon.setLayoutParams(iconLp);
        container.addView(icon);

        TextView text = new TextView(ctx);
        text.setText("Word 工具");
        text.setTextSize(15);
        text.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        text.setTextColor(Theme.onSurface);
        text.setGravity(Gravity.CENTER);
        container.addView(text);

        MaterialCardView card = new MaterialCardView(ctx);
        card.setCardBackgroundColor(Theme.surface);
        card.setRadius(Theme.getCornerLargePx(density));
        card.setCardElevation(0);
        card.setStrokeWidth(0);
        card.setClickable(true);
        card.setFocusable(true);
        card.addView(container);

        card.setOnClickListener(v -> {
            UsageTracker.record(ctx, "tool");
            try {
                Intent intent = new Intent(ctx, WordActivity.class);
                intent.putExtra("pick_immediately", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ContainerTransition.openCtx(ctx, intent, v);
            } catch (Exception e) {
                Toast.makeText(ctx, "打开失败", Toast.LENGTH_SHORT).show();
            }
        });

        return card;
    }

    /**
     * Word 列表部件（根据尺寸动态布局）
     */
    private static View buildWordListWidget(Context ctx, WidgetHost host) {
        float density = ctx.getResources().getDisplayMetrics().density;
        float topCorner = Theme.getCornerLargePx(density);
        float bottomCorner = Theme.getCornerLargePx(density);
        float innerCorner = 4 * density;

        final int GAP_PX = (int)(4 * density + 0.5f);
        final int PADDING_H_PX = (int)(8 * density + 0.5f);

        float gridItemTopCorner = Math.max(4 * density, topCorner - PADDING_H_PX);
        float gridItemBottomCorner = Math.max(4 * density, bottomCorner - Math.min(PADDING_H_PX, PADDING_H_PX));

        // 获取当前尺寸
        int sx = (host != null) ? host.getSpanX("word.list") : 4;
        int sy = (host != null) ? host.getSpanY("word.list") : 2;
        boolean isMinimumSize = (sx == 2 && sy == 1);

        // 外层卡片
        MaterialCardView card = new MaterialCardView(ctx);
        card.setCardBackgroundColor(Theme.surface);
        card.setRadius(topCorner);
        card.setCardElevation(0);
        card.setStrokeWidth(0);
        card.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));

        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        root.setPadding(PADDING_H_PX, 0, PADDING_H_PX, PADDING_H_PX);

        // 标题栏
        LinearLayout header = new LinearLayout(ctx);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dpv(ctx, 4), dpv(ctx, 10), dpv(ctx, 4), dpv(ctx, 8));
        header.setClickable(true);
        header.setFocusable(true);
        header.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));

        TextView title = new TextView(ctx);
        title.setText("Word 转换");
        title.setTextSize(16);
        title.setTextColor(Theme.onSurface);
        title.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        title.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        header.addView(title);

        // 添加按钮
        MaterialCardView addBtn = new MaterialCardView(ctx);
        addBtn.setCardBackgroundColor(Theme.primary);
        addBtn.setRadius(dpv(ctx, 14));
        addBtn.setCardElevation(0);
        addBtn.setStrokeWidth(0);
        addBtn.setClickable(true);
        addBtn.setFocusable(true);
        addBtn.setLayoutParams(new LinearLayout.LayoutParams(dpv(ctx, 28), dpv(ctx, 28)));

        ImageView addIcon = new ImageView(ctx);
        addIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        addIcon.setImageDrawable(Icons.getDrawable(ctx, "add", Theme.onPrimary));
        addBtn.addView(addIcon);

        addBtn.setOnClickListener(v -> {
            try {
                Intent intent = new Intent(ctx, WordActivity.class);
                intent.putExtra("pick_immediately", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ContainerTransition.openCtx(ctx, intent, v);
            } catch (Exception e) {
                Toast.makeText(ctx, "打开失败", Toast.LENGTH_SHORT).show();
            }
        });
        header.addView(addBtn);

        View.OnClickListener openWordPage = v -> openWordActivity(ctx, card);
        title.setOnClickListener(openWordPage);

        root.addView(header);

        // 加载列表
        List<WordListPage.WordItem> list = loadWordItemsForWidget(ctx);

        if (list.isEmpty() && !isMinimumSize) {
            LinearLayout empty = new LinearLayout(ctx);
            empty.setOrientation(LinearLayout.VERTICAL);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(0, dpv(ctx, 12), 0, dpv(ctx, 12));
            empty.setLayoutParams(new LinearLayout.LayoutParams(-1, 0, 1));

            TextView emptyText = new TextView(ctx);
            emptyText.setText("暂无 Word 文档\n点击进入导入");
            emptyText.setTextSize(13);
            emptyText.setTextColor(Theme.onSurfaceVariant);
            emptyText.setGravity(Gravity.CENTER);
            emptyText.setOnClickListener(openWordPage);
            empty.addView(emptyText);
            root.addView(empty);
            card.addView(root);
            return card;
        }

        // ========== 根据尺寸确定布局参数 ==========
        int columns;
        int itemRows;

        if (isMinimumSize) {
            columns = 1;
            itemRows = 1;
        } else {
            columns = 1;
            if (list.size() >= 3 && sx >= 4) {
                columns = 2;
            }
            itemRows = sy;
        }

        int visibleRows = Math.max(1, itemRows);
        int visibleCount = visibleRows * columns;

        // ========== 准备网格数据 ==========
        Object[] gridSlots = new Object[visibleCount];
        if (isMinimumSize) {
            gridSlots[0] = "VIEW_ALL";
        } else {
            int fileIndex = 0;
            for (int i = 0; i < list.size() && fileIndex < visibleCount; i++) {
                gridSlots[fileIndex++] = list.get(i);
            }
        }

        // ========== 创建网格 ==========
        LinearLayout gridContainer = new LinearLayout(ctx);
        gridContainer.setOrientation(LinearLayout.VERTICAL);
        gridContainer.setLayoutParams(new LinearLayout.LayoutParams(-1, 0, 1));

        int slotIndex = 0;
        for (int r = 0; r < visibleRows; r++) {
            LinearLayout rowLayout = new LinearLayout(ctx);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(-1, 0, 1);
            if (r > 0) rowLp.topMargin = GAP_PX;
            rowLayout.setLayoutParams(rowLp);

            for (int c = 0; c < columns; c++) {
                Object slot = gridSlots[slotIndex];
                boolean isFirstRow = (r == 0);
                boolean isLastRow = (r == visibleRows - 1);
                boolean isFirstCol = (c == 0);
                boolean isLastCol = (c == columns - 1);

                // 外侧角跟随卡片圆角，内侧角使用小圆角
                float tl, tr, bl, br;
                if (columns == 1) {
                    if (isFirstRow && isLastRow) {
                        tl = gridItemTopCorner; tr = gridItemTopCorner;
                        bl = gridItemBottomCorner; br = gridItemBottomCorner;
                    } else if (isFirstRow) {
                        tl = gridItemTopCorner; tr = gridItemTopCorner;
                        bl = innerCorner; br = innerCorner;
                    } else if (isLastRow) {
                        tl = innerCorner; tr = innerCorner;
                        bl = gridItemBottomCorner; br = gridItemBottomCorner;
                    } else {
                        tl = innerCorner; tr = innerCorner;
                        bl = innerCorner; br = innerCorner;
                    }
                } else {
                    tl = (isFirstRow && isFirstCol) ? gridItemTopCorner : innerCorner;
                    tr = (isFirstRow && isLastCol) ? gridItemTopCorner : innerCorner;
                    bl = (isLastRow && isFirstCol) ? gridItemBottomCorner : innerCorner;
                    br = (isLastRow && isLastCol) ? gridItemBottomCorner : innerCorner;
                }

                View slotView;
                if (slot instanceof WordListPage.WordItem) {
                    slotView = createWordGridSlot(ctx, (WordListPage.WordItem) slot, tl, tr, bl, br);
                } else if ("VIEW_ALL".equals(slot)) {
                    slotView = createViewAllGridSlot(ctx, list.size(), tl, tr, bl, br);
                } else {
                    slotView = new View(ctx);
                }

                LinearLayout.LayoutParams cellLp = new LinearLayout.LayoutParams(0, -1, 1);
                if (c < columns - 1) cellLp.rightMargin = GAP_PX;
                slotView.setLayoutParams(cellLp);

                rowLayout.addView(slotView);
                slotIndex++;
            }
            gridContainer.addView(rowLayout);
        }

        root.addView(gridContainer);
        card.addView(root);
        return card;
    }

    /**
     * 创建 Word 网格单元格
     */
    private static View createWordGridSlot(Context ctx, WordListPage.WordItem item,
                                            float tl, float tr, float bl, float br) {
        MaterialCardView card = new MaterialCardView(ctx);
        card.setCardBackgroundColor(Theme.surfaceContainerHigh);
        card.setCardElevation(0);
        card.setStrokeWidth(0);
        card.setClickable(true);
        card.setFocusable(true);
        card.setShapeAppearanceModel(card.getShapeAppearanceModel().toBuilder()
                .setTopLeftCornerSize(tl)
                .setTopRightCornerSize(tr)
                .setBottomLeftCornerSize(bl)
                .setBottomRightCornerSize(br)
                .build());

        LinearLayout container = new LinearLayout(ctx);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setGravity(Gravity.CENTER_VERTICAL);
        container.setPadding(dpv(ctx, 12), 0, dpv(ctx, 12), 0);
        container.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));

        ImageView icon = new ImageView(ctx);
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        icon.setImageDrawable(Icons.getDrawable(ctx, "description", Theme.primary));
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(dpv(ctx, 20), dpv(ctx, 20));
        iconLp.rightMargin = dpv(ctx, 8);
        icon.setLayoutParams(iconLp);
        container.addView(icon);

        TextView name = new TextView(ctx);
        name.setText(TextUtils.isEmpty(item.name) ? "未命名.docx" : item.name);
        name.setTextSize(13);
        name.setTextColor(Theme.onSurface);
        name.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        name.setMaxLines(1);
        name.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        name.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        container.addView(name);

        card.addView(container);

        card.setOnClickListener(v -> {
            try {
                new WordListPage(ctx).showOpenFileSheet(item);
                return;
            } catch (Exception ignored) {}
            openWordFile(ctx, item, card);
        });

        card.setOnLongClickListener(v -> {
            String[] items = {"打开预览", "进入 Word 工具", "分享"};
            new MaterialAlertDialogBuilder(ctx)
                    .setTitle(item.name)
                    .setItems(items, (dialog, which) -> {
                        if (which == 0) {
                            openWordFile(ctx, item, card);
                        } else if (which == 1) {
                            openWordActivity(ctx, card);
                        } else {
                            shareWordFile(ctx, item);
                        }
                    })
                    .show();
            return true;
        });

        return card;
    }

    /**
     * 创建"查看全部"网格单元格
     */
    private static View createViewAllGridSlot(Context ctx, int totalCount,
                                               float tl, float tr, float bl, float br) {
        MaterialCardView card = new MaterialCardView(ctx);
        card.setCardBackgroundColor(Theme.primaryContainer);
        card.setCardElevation(0);
        card.setStrokeWidth(0);
        card.setClickable(true);
        card.setFocusable(true);
        card.setShapeAppearanceModel(card.getShapeAppearanceModel().toBuilder()
                .setTopLeftCornerSize(tl)
                .setTopRightCornerSize(tr)
                .setBottomLeftCornerSize(bl)
                .setBottomRightCornerSize(br)
                .build());

        LinearLayout inner = new LinearLayout(ctx);
        inner.setOrientation(LinearLayout.HORIZONTAL);
        inner.setGravity(Gravity.CENTER_VERTICAL);
        inner.setPadding(dpv(ctx, 12), 0, dpv(ctx, 12), 0);
        inner.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));

        ImageView folderIcon = new ImageView(ctx);
        folderIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        folderIcon.setImageDrawable(Icons.getDrawable(ctx, "folder", Theme.onPrimaryContainer));
        LinearLayout.LayoutParams folderLp = new LinearLayout.LayoutParams(dpv(ctx, 20), dpv(ctx, 20));
        folderLp.rightMargin = dpv(ctx, 8);
        folderIcon.setLayoutParams(folderLp);
        inner.addView(folderIcon);

        TextView text = new TextView(ctx);
        text.setText("查看全部");
        text.setTextSize(13);
        text.setTextColor(Theme.onPrimaryContainer);
        text.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        text.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        inner.addView(text);

        ImageView chevron = new ImageView(ctx);
        chevron.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        chevron.setImageDrawable(Icons.getDrawable(ctx, "chevron_right", Theme.onPrimaryContainer));
        LinearLayout.LayoutParams chLp = new LinearLayout.LayoutParams(dpv(ctx, 14), dpv(ctx, 14));
        chevron.setLayoutParams(chLp);
        inner.addView(chevron);

        card.addView(inner);

        card.setOnClickListener(v -> openWordActivity(ctx, v));

        return card;
    }

    // ========== 操作方法 ==========

    private static void openWordActivity(Context ctx) {
        openWordActivity(ctx, null);
    }

    private static void openWordActivity(Context ctx, View sourceView) {
        try {
            UsageTracker.record(ctx, "tool");
            Intent intent = new Intent(ctx, WordActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ContainerTransition.openCtx(ctx, intent, sourceView);
        } catch (Exception e) {
            Toast.makeText(ctx, "打开失败", Toast.LENGTH_SHORT).show();
        }
    }

    private static void openWordFile(Context ctx, WordListPage.WordItem item) {
        openWordFile(ctx, item, null);
    }

    private static void openWordFile(Context ctx, WordListPage.WordItem item, View sourceView) {
        try {
            Uri fileUri = Uri.parse(item.uri);
            if ("file".equals(fileUri.getScheme())) {
                java.io.File file = new java.io.File(fileUri.getPath());
                if (!file.exists()) {
                    Toast.makeText(ctx, "文件不存在", Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            UsageTracker.record(ctx, "doc");
            moveWordToTop(ctx, item);
            Intent listIntent = new Intent("com.ralroza.WORD_LIST_CHANGED");
            listIntent.setPackage(ctx.getPackageName());
            ctx.sendBroadcast(listIntent);

            Intent intent = new Intent(ctx, WordViewerActivity.class);
            intent.setData(fileUri);
            intent.putExtra("file_name", item.name);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ContainerTransition.openCtx(ctx, intent, sourceView);
        } catch (Exception e) {
            Toast.makeText(ctx, "打开失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private static void shareWordFile(Context ctx, WordListPage.WordItem item) {
        try {
            Uri uri = Uri.parse(item.uri);
            Uri shareUri = uri;

            if ("file".equals(uri.getScheme())) {
                java.io.File file = new java.io.File(uri.getPath());
                shareUri = FileProvider.getUriForFile(ctx,
                        "com.ralroza.myFileProvider", file);
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            String ext = WordListPage.getExt(item.name);
            shareIntent.setType(WordListPage.getMimeType(ext));
            shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(Intent.createChooser(shareIntent, "分享 Word")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            Toast.makeText(ctx, "分享失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 加载 Word 列表
     */
    private static List<WordListPage.WordItem> loadWordItemsForWidget(Context ctx) {
        List<WordListPage.WordItem> list = new ArrayList<>();
        try {
            android.content.SharedPreferences prefs = ctx.getSharedPreferences(
                    "word_list_page_prefs", Context.MODE_PRIVATE);
            String json = prefs.getString("word_list", "");
            if (!TextUtils.isEmpty(json)) {
                for (String line : json.split("\n")) {
                    if (TextUtils.isEmpty(line)) continue;
                    String[] parts = line.split("\u0001", -1);
                    if (parts.length >= 4) {
                        try {
                            WordListPage.WordItem it = new WordListPage.WordItem();
                            it.uri = parts[0];
                            it.name = parts[1];
                            it.size = Long.parseLong(parts[2]);
                            it.modified = Long.parseLong(parts[3]);
                            list.add(it);
                        } catch (Exception ignored) {}
                    }
                }
            }
        } catch (Exception ignored) {}
        return list;
    }

    /**
     * 置顶 Word 并保存
     */
    private static void moveWordToTop(Context ctx, WordListPage.WordItem item) {
        if (ctx == null || item == null || TextUtils.isEmpty(item.uri)) return;

        try {
            android.content.SharedPreferences prefs = ctx.getSharedPreferences(
                    "word_list_page_prefs", Context.MODE_PRIVATE);
            String json = prefs.getString("word_list", "");
            if (TextUtils.isEmpty(json)) return;

            List<WordListPage.WordItem> list = new ArrayList<>();
            for (String line : json.split("\n")) {
                if (TextUtils.isEmpty(line)) continue;
                String[] parts = line.split("\u0001", -1);
                if (parts.length >= 4) {
                    try {
                        WordListPage.WordItem it = new WordListPage.WordItem();
                        it.uri = parts[0];
                        it.name = parts[1];
                        it.size = Long.parseLong(parts[2]);
                        it.modified = Long.parseLong(parts[3]);
                        list.add(it);
                    } catch (Exception ignored) {}
                }
            }

            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).uri.equals(item.uri)) {
                    list.remove(i);
                    break;
                }
            }

            list.add(0, item);

            StringBuilder sb = new StringBuilder();
            for (WordListPage.WordItem it : list) {
                sb.append(it.uri).append('\u0001')
                        .append(it.name == null ? "" : it.name).append('\u0001')
                        .append(it.size).append('\u0001')
                        .append(it.modified).append('\n');
            }
            prefs.edit().putString("word_list", sb.toString()).apply();
        } catch (Exception ignored) {}
    }

    private static int dpv(Context ctx, float dp) {
        return (int)(dp * ctx.getResources().getDisplayMetrics().density + 0.5f);
    }
}
