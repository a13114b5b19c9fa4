package com.ralroza.excel;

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

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class ExcelWidgetProvider {

    private static boolean sRegistered = false;

    private ExcelWidgetProvider() {}

    public static void registerAsWidgetProvider() {
        if (sRegistered) return;
        sRegistered = true;

        WidgetRegistry.get().registerProvider(new WidgetProvider() {
            @Override public String categoryId() { return "excel"; }
            @Override public String categoryName() { return "表格工具"; }
            @Override public String categoryIcon() { return "all_inbox"; }

            @Override
            public List<Widget> provideWidgets() {
                List<Widget> widgets = new ArrayList<>();

                widgets.add(Widget.of("excel.list")
                    .name("表格列表")
                    .desc("最近导入的表格文件")
                    .icon("all_inbox")
                    .category("excel")
                    .spanX(4).spanY(2)
                    .factory((ctx, host) -> buildExcelListWidget(ctx, host))
                    .build());

                widgets.add(Widget.of("excel.actions")
                    .name("表格转换")
                    .desc("一键打开表格工具")
                    .icon("description")
                    .category("excel")
                    .spanX(2).spanY(1)
                    .factory((ctx, host) -> buildActionsWidget(ctx))
                    .build());

                return widgets;
            }
        });
    }

    // ====================================================================
    // 快捷操作
    // ====================================================================

    private static View buildActionsWidget(Context ctx) {
        float density = ctx.getResources().getDisplayMetrics().density;

        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER);
        row.setPadding(dpv(ctx, 12), dpv(ctx, 12), dpv(ctx, 12), dpv(ctx, 12));

        ImageView icon = new ImageView(ctx);
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        icon.setImageDrawable(Icons.getDrawable(ctx, "all_inbox", Theme.primary));
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(dpv(ctx, 24), dpv(ctx, 24));
        iconLp.rightMargin = dpv(ctx, 8);
        icon.setLayoutParams(iconLp);
        row.addView(icon);

        TextView label = new TextView(ctx);
        label.setText("表格转换");
        label.setTextSize(15);
        label.setTypeface(Typeface.DEFAULT_BOLD);
        label.setTextColor(Theme.onSurface);
        label.setGravity(Gravity.CENTER);
        row.addView(label);

        MaterialCardView card = new MaterialCardView(ctx);
        card.setCardBackgroundColor(Theme.surface);
        card.setRadius(Theme.getCornerLargePx(density));
        card.setCardElevation(0);
        card.setStrokeWidth(0);
        card.setClickable(true);
        card.setFocusable(true);
        card.addView(row);
        card.setOnClickListener(v -> {
            UsageTracker.record(ctx, "tool");
            Intent intent = new Intent(ctx, ExcelActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ContainerTransition.openCtx(ctx, intent, v);
        });
        return card;
    }

    // ====================================================================
    // 表格列表
    // ====================================================================

    private static View buildExcelListWidget(Context ctx, WidgetHost host) {
        float density = ctx.getResources().getDisplayMetrics().density;
        float cornerLarge = Theme.getCornerLargePx(density);

        float innerR = 4 * density;
        int gapPx = (int) (innerR + 0.5f);
        int padPx = (int) (8 * density + 0.5f);
        float shrink = padPx;

        float cOuterLL = Math.max(innerR, cornerLarge - shrink);
        float cOuterRR = Math.max(innerR, cornerLarge - shrink);

        int spanX = host != null ? host.getSpanX("excel.list") : 4;
        int spanY = host != null ? host.getSpanY("excel.list") : 2;
        boolean isCompact = (spanX == 2 && spanY == 1);
        boolean showEmptyState = !isCompact;

        MaterialCardView headerCard = new MaterialCardView(ctx);
        headerCard.setCardBackgroundColor(Theme.surface);
        headerCard.setRadius(cornerLarge);
        headerCard.setCardElevation(0);
        headerCard.setStrokeWidth(0);
        headerCard.setLayoutParams(new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT));

        LinearLayout content = new LinearLayout(ctx);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setLayoutParams(new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT));
        content.setPadding(padPx, 0, padPx, padPx);

        LinearLayout header = new LinearLayout(ctx);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dpv(ctx, 4), dpv(ctx, 10), dpv(ctx, 4), dpv(ctx, 8));
        header.setClickable(true);
        header.setFocusable(true);
        header.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView titleView = new TextView(ctx);
        titleView.setText("表格工具");
        titleView.setTextSize(16);
        titleView.setTextColor(Theme.onSurface);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setLayoutParams(new LinearLayout.LayoutParams(0,
            LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        header.addView(titleView);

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
                Intent pick = new Intent(ctx, ExcelActivity.class);
                pick.putExtra("pick_immediately", true);
                pick.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ContainerTransition.openCtx(ctx, pick, v);
            } catch (Exception e) {
                Toast.makeText(ctx, "打开失败", Toast.LENGTH_SHORT).show();
            }
        });
        header.addView(addBtn);

        View.OnClickListener openMainListener = v -> openExcelActivity(ctx, headerCard);
        titleView.setOnClickListener(openMainListener);
        content.addView(header);

        List<ExcelListPage.ExcelItem> items = loadItems(ctx);

        if (items.isEmpty() && showEmptyState) {
            LinearLayout emptyContent = new LinearLayout(ctx);
            emptyContent.setOrientation(LinearLayout.VERTICAL);
            emptyContent.setGravity(Gravity.CENTER);
            emptyContent.setPadding(0, dpv(ctx, 12), 0, dpv(ctx, 12));
            emptyContent.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

            TextView emptyText = new TextView(ctx);
            emptyText.setText("暂无表格文件\n点击进入导入");
            emptyText.setTextSize(13);
            emptyText.setTextColor(Theme.onSurfaceVariant);
            emptyText.setGravity(Gravity.CENTER);
            emptyText.setOnClickListener(openMainListener);
            emptyContent.addView(emptyText);
            content.addView(emptyContent);
        } else {
            int maxCols = isCompact ? 1 : (items.size() >= 3 && spanX >= 4 ? 2 : 1);
            int maxRows = Math.max(1, spanY);
            int maxSlots = maxCols * maxRows;

            Object[] slots = new Object[maxSlots];
            int slotIdx = 0;
            if (isCompact) {
                slots[slotIdx++] = "VIEW_ALL";
            } else {
                for (int i = 0; i < items.size() && slotIdx < maxSlots; i++) {
                    slots[slotIdx++] = items.get(i);
                }
            }

            LinearLayout listContent = new LinearLayout(ctx);
            listContent.setOrientation(LinearLayout.VERTICAL);
            listContent.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0, 1));

            int slotY = 0;
            for (int r = 0; r < maxRows; r++) {
                LinearLayout row = new LinearLayout(ctx);
                row.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
                if (r > 0) rowLp.topMargin = gapPx;
                row.setLayoutParams(rowLp);

                for (int col = 0; col < maxCols; col++) {
                    Object item = slots[slotY++];

                    boolean isTop    = (r == 0);
                    boolean isBottom = (r == maxRows - 1);
                    boolean isLeft   = (col == 0);
                    boolean isRight  = (col == maxCols - 1);

                    float cTL, cTR, cBL, cBR;

                    if (maxCols == 1) {
                        if (isTop && isBottom) {
                            cTL = cOuterLL; cTR = cOuterRR;
                            cBL = cOuterLL; cBR = cOuterRR;
                        } else if (isTop) {
                            cTL = cOuterLL; cTR = cOuterRR;
                            cBL = innerR;   cBR = innerR;
                        } else if (isBottom) {
                            cTL = innerR;   cTR = innerR;
                            cBL = cOuterLL; cBR = cOuterRR;
                        } else {
                            cTL = innerR; cTR = innerR;
                            cBL = innerR; cBR = innerR;
                        }
                    } else {
                        if (isTop && isLeft)     cTL = cOuterLL; else cTL = innerR;
                        if (isTop && isRight)    cTR = cOuterRR; else cTR = innerR;
                        if (isBottom && isLeft)  cBL = cOuterLL; else cBL = innerR;
                        if (isBottom && isRight) cBR = cOuterRR; else cBR = innerR;
                    }

                    View slot;
                    if (item instanceof ExcelListPage.ExcelItem) {
                        slot = createItemSlot(ctx, (ExcelListPage.ExcelItem) item, cTL, cTR, cBL, cBR);
                    } else if ("VIEW_ALL".equals(item)) {
                        slot = createViewAllSlot(ctx, cTL, cTR, cBL, cBR);
                    } else {
                        slot = new View(ctx);
                    }

                    LinearLayout.LayoutParams slotLp = new LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
                    if (col < maxCols - 1) slotLp.rightMargin = gapPx;

                    slot.setLayoutParams(slotLp);
                    row.addView(slot);
                }
                listContent.addView(row);
            }
            content.addView(listContent);
        }

        headerCard.addView(content);
        return headerCard;
    }

    private static View createItemSlot(Context ctx, ExcelListPage.ExcelItem item,
                                        float cTL, float cTR, float cBL, float cBR) {
        MaterialCardView slot = new MaterialCardView(ctx);
        slot.setCardBackgroundColor(Theme.surfaceContainerHigh);
        slot.setCardElevation(0);
        slot.setStrokeWidth(0);
        slot.setClickable(true);
        slot.setFocusable(true);

        com.google.android.material.shape.ShapeAppearanceModel.Builder builder =
            slot.getShapeAppearanceModel().toBuilder()
                .setTopLeftCornerSize(cTL)
                .setTopRightCornerSize(cTR)
                .setBottomLeftCornerSize(cBL)
                .setBottomRightCornerSize(cBR);
        slot.setShapeAppearanceModel(builder.build());

        LinearLayout slotContent = new LinearLayout(ctx);
        slotContent.setOrientation(LinearLayout.HORIZONTAL);
        slotContent.setGravity(Gravity.CENTER_VERTICAL);
        slotContent.setPadding(dpv(ctx, 12), 0, dpv(ctx, 12), 0);
        slotContent.setLayoutParams(new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT));

        ImageView icon = new ImageView(ctx);
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        icon.setImageDrawable(Icons.getDrawable(ctx, "all_inbox", Theme.primary));
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(dpv(ctx, 20), dpv(ctx, 20));
        iconLp.rightMargin = dpv(ctx, 8);
        icon.setLayoutParams(iconLp);
        slotContent.addView(icon);

        TextView nameView = new TextView(ctx);
        nameView.setText(TextUtils.isEmpty(item.name) ? "未命名" : item.name);
        nameView.setTextSize(13);
        nameView.setTextColor(Theme.onSurface);
        nameView.setTypeface(Typeface.DEFAULT_BOLD);
        nameView.setMaxLines(1);
        nameView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        nameView.setLayoutParams(new LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        slotContent.addView(nameView);

        slot.addView(slotContent);

        slot.setOnClickListener(v -> {
            try {
                new ExcelListPage(ctx).showOpenFileSheet(item);
            } catch (Exception e) {
                openExcelFile(ctx, item, slot);
            }
        });

        slot.setOnLongClickListener(v -> {
            String[] opts = {"预览", "进入表格工具", "分享"};
            MaterialAlertDialogBuilder b = new MaterialAlertDialogBuilder(ctx);
            b.setTitle(item.name).setItems(opts, (d, w) -> {
                if (w == 0) openExcelFile(ctx, item, slot);
                else if (w == 1) openExcelActivity(ctx, slot);
                else shareExcelFile(ctx, item);
            });
            b.show();
            return true;
        });

        return slot;
    }

    private static View createViewAllSlot(Context ctx,
                                           float cTL, float cTR, float cBL, float cBR) {
        MaterialCardView slot = new MaterialCardView(ctx);
        slot.setCardBackgroundColor(Theme.primaryContainer);
        slot.setCardElevation(0);
        slot.setStrokeWidth(0);
        slot.setClickable(true);
        slot.setFocusable(true);

        com.google.android.material.shape.ShapeAppearanceModel.Builder builder =
            slot.getShapeAppearanceModel().toBuilder()
                .setTopLeftCornerSize(cTL)
                .setTopRightCornerSize(cTR)
                .setBottomLeftCornerSize(cBL)
                .setBottomRightCornerSize(cBR);
        slot.setShapeAppearanceModel(builder.build());

        LinearLayout slotContent = new LinearLayout(ctx);
        slotContent.setOrientation(LinearLayout.HORIZONTAL);
        slotContent.setGravity(Gravity.CENTER_VERTICAL);
        slotContent.setPadding(dpv(ctx, 12), 0, dpv(ctx, 12), 0);
        slotContent.setLayoutParams(new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT));

        ImageView icon = new ImageView(ctx);
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        icon.setImageDrawable(Icons.getDrawable(ctx, "folder", Theme.onPrimaryContainer));
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(dpv(ctx, 20), dpv(ctx, 20));
        iconLp.rightMargin = dpv(ctx, 8);
        icon.setLayoutParams(iconLp);
        slotContent.addView(icon);

        TextView labelView = new TextView(ctx);
        labelView.setText("查看全部");
        labelView.setTextSize(13);
        labelView.setTextColor(Theme.onPrimaryContainer);
        labelView.setTypeface(Typeface.DEFAULT_BOLD);
        labelView.setLayoutParams(new LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        slotContent.addView(labelView);

        ImageView arrow = new ImageView(ctx);
        arrow.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        arrow.setImageDrawable(Icons.getDrawable(ctx, "chevron_right", Theme.onPrimaryContainer));
        arrow.setLayoutParams(new LinearLayout.LayoutParams(dpv(ctx, 14), dpv(ctx, 14)));
        slotContent.addView(arrow);

        slot.addView(slotContent);
        slot.setOnClickListener(v -> openExcelActivity(ctx, v));
        return slot;
    }

    // ====================================================================
    // 工具方法
    // ====================================================================

    private static void openExcelActivity(Context ctx) { openExcelActivity(ctx, null); }

    private static void openExcelActivity(Context ctx, View anchor) {
        try {
            UsageTracker.record(ctx, "tool");
            Intent intent = new Intent(ctx, ExcelActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ContainerTransition.openCtx(ctx, intent, anchor);
        } catch (Exception e) {
            Toast.makeText(ctx, "打开失败", Toast.LENGTH_SHORT).show();
        }
    }

    private static void openExcelFile(Context ctx, ExcelListPage.ExcelItem item) {
        openExcelFile(ctx, item, null);
    }

    private static void openExcelFile(Context ctx, ExcelListPage.ExcelItem item, View anchor) {
        try {
            Uri uri = Uri.parse(item.uri);

            if ("file".equals(uri.getScheme())) {
                File file = new File(uri.getPath());
                if (!file.exists()) {
                    Toast.makeText(ctx, "文件不存在", Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            UsageTracker.record(ctx, "doc");
            moveExcelToTop(ctx, item);

            Intent broadcast = new Intent("com.ralroza.EXCEL_LIST_CHANGED");
            broadcast.setPackage(ctx.getPackageName());
            ctx.sendBroadcast(broadcast);

            Intent intent = new Intent(ctx, ExcelViewerActivity.class);
            intent.setData(uri);
            intent.putExtra("file_name", item.name);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ContainerTransition.openCtx(ctx, intent, anchor);
        } catch (Exception e) {
            Toast.makeText(ctx, "打开失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private static void shareExcelFile(Context ctx, ExcelListPage.ExcelItem item) {
        try {
            Uri uri = Uri.parse(item.uri);
            Uri shareUri = uri;

            if ("file".equals(uri.getScheme())) {
                File file = new File(uri.getPath());
                shareUri = FileProvider.getUriForFile(
                    ctx, "com.ralroza.myFileProvider", file);
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType(getMimeType(item.name));
            shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(Intent.createChooser(shareIntent, "分享表格")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            Toast.makeText(ctx, "分享失败", Toast.LENGTH_SHORT).show();
        }
    }

    private static String getMimeType(String name) {
        if (name == null) return "*/*";
        String lower = name.toLowerCase();
        if (lower.endsWith(".xlsx")) return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        if (lower.endsWith(".xls")) return "application/vnd.ms-excel";
        if (lower.endsWith(".csv")) return "text/csv";
        return "*/*";
    }

    private static List<ExcelListPage.ExcelItem> loadItems(Context ctx) {
        List<ExcelListPage.ExcelItem> items = new ArrayList<>();
        try {
            SharedPreferences prefs = ctx.getSharedPreferences("excel_list_page_prefs",
                Context.MODE_PRIVATE);
            String raw = prefs.getString("excel_list", "");
            if (TextUtils.isEmpty(raw)) return items;
            String[] lines = raw.split("\n");
            char sep = '\u0001';
            for (String line : lines) {
                if (TextUtils.isEmpty(line)) continue;
                String[] p = line.split(String.valueOf(sep), -1);
                if (p.length < 4) continue;
                try {
                    ExcelListPage.ExcelItem item = new ExcelListPage.ExcelItem();
                    item.uri = p[0]; item.name = p[1];
                    item.size = Long.parseLong(p[2]);
                    item.modified = Long.parseLong(p[3]);
                    items.add(item);
                } catch (Exception e) {}
            }
        } catch (Exception e) {}
        return items;
    }

    private static void moveExcelToTop(Context ctx, ExcelListPage.ExcelItem item) {
        if (ctx == null || item == null || TextUtils.isEmpty(item.uri)) return;
        try {
            SharedPreferences prefs = ctx.getSharedPreferences(
                "excel_list_page_prefs", Context.MODE_PRIVATE);
            String raw = prefs.getString("excel_list", "");
            if (TextUtils.isEmpty(raw)) return;

            List<ExcelListPage.ExcelItem> items = new ArrayList<>();
            char sep = '\u0001';
            for (String line : raw.split("\n")) {
                if (TextUtils.isEmpty(line)) continue;
                String[] p = line.split(String.valueOf(sep), -1);
                if (p.length < 4) continue;
                try {
                    ExcelListPage.ExcelItem parsed = new ExcelListPage.ExcelItem();
                    parsed.uri = p[0]; parsed.name = p[1];
                    parsed.size = Long.parseLong(p[2]);
                    parsed.modified = Long.parseLong(p[3]);
                    items.add(parsed);
                } catch (Exception e) {}
            }

            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).uri.equals(item.uri)) { items.remove(i); break; }
            }
            items.add(0, item);

            StringBuilder sb = new StringBuilder();
            for (ExcelListPage.ExcelItem i : items) {
                sb.append(i.uri).append(sep)
                  .append(i.name != null ? i.name : "").append(sep)
                  .append(i.size).append(sep)
                  .append(i.modified).append('\n');
            }
            prefs.edit().putString("excel_list", sb.toString()).apply();
        } catch (Exception e) {}
    }

    private static int dpv(Context ctx, float dp) {
        return (int) (dp * ctx.getResources().getDisplayMetrics().density + 0.5f);
    }
}
