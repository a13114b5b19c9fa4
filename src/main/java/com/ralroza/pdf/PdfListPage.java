package com.ralroza.pdf;

import android.content.Context;
import android.content.Intent;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ralroza.Theme;
import com.ralroza.utils.DocListPage;
import com.ralroza.word.PdfMergeUtil;
import com.google.android.material.card.MaterialCardView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * PDF 列表页：导入（复制到应用存储并统计页数）、列出（最新在前）、打开、分享、移除、按选择顺序合并。
 * 列表保存在 pdf_list_page_prefs / pdf_list，格式与 PdfWidgetProvider 读写的一致：
 * 每行 uri\u0001name\u0001size\u0001modified\u0001pages。列表界面与多选在 DocListPage。
 */
public class PdfListPage extends DocListPage<PdfListPage.PdfItem> {

    static final String PREFS = "pdf_list_page_prefs";
    static final String KEY_LIST = "pdf_list";
    static final String ACTION_CHANGED = "com.ralroza.PDF_LIST_CHANGED";

    public static class PdfItem extends DocListPage.Item {
        public int pages;
        public PdfItem() {}
    }

    public PdfListPage(Context ctx) {
        super(ctx, PREFS, KEY_LIST, ACTION_CHANGED);
    }

    @Override protected String type() { return "pdf"; }
    @Override protected String label() { return "PDF"; }
    @Override protected String icon() { return "pdf"; }
    @Override protected String emptyText() { return "还没有导入 PDF\n点击右下角按钮导入"; }
    @Override protected PdfItem newItem() { return new PdfItem(); }
    @Override protected String shareMime(PdfItem item) { return "application/pdf"; }
    @Override protected Class<?> viewerClass() { return PdfViewerActivity.class; }

    @Override
    protected void setPickTypes(Intent intent) {
        intent.setType("application/pdf");
    }

    public boolean addPdfFromUri(Uri uri) {
        if (addFromUri(uri)) return true;
        Toast.makeText(ctx, "导入失败", Toast.LENGTH_SHORT).show();
        return false;
    }

    public int addPdfFromUris(ArrayList<Uri> uris) {
        return addFromUris(uris);
    }

    /** 不以 %PDF- 开头的文件不收。 */
    @Override
    protected void checkCopied(File dest) throws IOException {
        byte[] buf = new byte[5];
        try (InputStream head = new FileInputStream(dest)) {
            if (head.read(buf, 0, 5) < 5 || !"%PDF-".equals(new String(buf, 0, 5, "ISO-8859-1"))) throw new IOException("不是 PDF");
        }
    }

    /** 用 PdfRenderer 统计页数（读不出则为 0）。 */
    @Override
    protected void onImported(Uri source, PdfItem item, File dest) {
        item.pages = countPages(dest);
    }

    static int countPages(File file) {
        try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(fd)) {
            return renderer.getPageCount();
        } catch (Throwable e) {
            return 0;
        }
    }

    @Override
    protected String withExtension(Uri uri, String name) {
        if (!name.toLowerCase(Locale.ROOT).endsWith(".pdf")) name = name + ".pdf";
        return name;
    }

    @Override
    protected String detailHead(PdfItem item) {
        return item.pages > 0 ? item.pages + " 页" : "页数未知";
    }

    // ========== 持久化：行尾的页数列 ==========

    @Override protected int extraColumns() { return 1; }

    @Override
    protected void readExtra(PdfItem item, String[] p) {
        item.pages = Integer.parseInt(p[4]);
    }

    @Override
    protected void writeExtra(StringBuilder sb, PdfItem item) {
        sb.append(SEP).append(item.pages);
    }

    // ========== 合并 ==========

    @Override
    protected void addSelectionButtons(LinearLayout topBar) {
        MaterialCardView mergeBtn = selectionButton("merge", Theme.onSecondaryContainer, Theme.secondaryContainer);
        mergeBtn.setContentDescription("合并");
        mergeBtn.setOnClickListener(v -> mergeSelected());
        topBar.addView(mergeBtn);
    }

    /** 按选择顺序合并，结果像导入一样进列表。 */
    private void mergeSelected() {
        if (selected.size() < 2) {
            Toast.makeText(ctx, "请至少选择 2 个 PDF 再合并", Toast.LENGTH_SHORT).show();
            return;
        }
        List<File> inputs = new ArrayList<>();
        for (String uri : selected) inputs.add(new File(Uri.parse(uri).getPath()));
        File out = new File(ctx.getCacheDir(), "合并_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date()) + ".pdf");
        boolean ok = PdfMergeUtil.merge(inputs, out) && addPdfFromUri(Uri.fromFile(out));
        out.delete();
        if (ok) exitSelection();
        Toast.makeText(ctx, ok ? "已合并 " + inputs.size() + " 个 PDF" : "合并失败", Toast.LENGTH_SHORT).show();
    }
}
