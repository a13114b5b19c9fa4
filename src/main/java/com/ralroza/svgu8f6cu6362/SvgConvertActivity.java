/*
 * SVG转换 (SVG转XML/PNG/JPG 批量转换): picks .svg files and converts each to an Android
 * VectorDrawable XML (SvgToVectorDrawable), a transparent PNG or a JPG on white (SvgRaster) at the
 * chosen square size. Results go to Download/CH工具箱/SVG转换; each file's row shows its output
 * with a share button, or the converter's error message.
 */
package com.ralroza.svgu8f6cu6362;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.caverock.androidsvg.SVG;
import com.ralroza.ContainerTransition;
import com.ralroza.Theme;
import com.ralroza.utils.ToolPages;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Conversion runs on one background thread. Each result row and the final status are posted back
 * through the main-thread Handler, and the converting flag stops a second batch from starting
 * while one is still running.
 */
public class SvgConvertActivity extends AppCompatActivity {

    private static final String OUTPUT_DIR = "SVG转换";
    /**
     * The chosen index, 0 to 2, selects both the branch in convertOne and the share MIME type.
     */
    private static final String[] FORMATS = {"XML", "PNG", "JPG"};
    /**
     * Square output sizes in pixels; the size index below points into this array.
     */
    private static final int[] SIZES = {48, 96, 192, 512, 1024};
    /** Reading stops just past SvgToVectorDrawable's 2 MB limit, so it still reports the size. */
    private static final int MAX_READ = 2 * 1024 * 1024 + 1;

    /**
     * Kept in step with names: the same index refers to the same file.
     */
    private final List<Uri> uris = new ArrayList<>();
    private final List<String> names = new ArrayList<>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private int format = 0;
    /**
     * Index into SIZES; 2 selects 192 px.
     */
    private int size = 2;
    /**
     * Read and written only on the main thread.
     */
    private boolean converting;
    private LinearLayout fileList;
    private LinearLayout resultList;
    private TextView status;

    /**
     * Registered as a field initializer, so it exists before the activity is started. Uris already
     * in the list are skipped, and each new one gets its display name at the same index.
     */
    private final ActivityResultLauncher<String[]> picker =
            registerForActivityResult(new ActivityResultContracts.OpenMultipleDocuments(), picked -> {
                if (picked == null) return;
                for (Uri u : picked) if (!uris.contains(u)) {
                    uris.add(u);
                    names.add(ToolPages.displayName(this, u));
                }
                showFiles();
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ContainerTransition.beforeCreate(this);
        super.onCreate(savedInstanceState);
        ToolPages.init(this);

        LinearLayout col = ToolPages.page(this, "SVG转换");
        fileList = ToolPages.card(col, "SVG 文件");
        ToolPages.button(fileList, "选择 SVG 文件", false,
                v -> picker.launch(new String[]{"image/svg+xml", "text/xml", "application/octet-stream"}));
        LinearLayout opts = ToolPages.card(col, "输出格式");
        ToolPages.chips(opts, FORMATS, format, i -> format = i);
        opts.addView(ToolPages.text(this, "尺寸（PNG / JPG，正方形像素）", Theme.FONT_BODY_SMALL, Theme.onSurfaceVariant));
        String[] sizeLabels = new String[SIZES.length];
        for (int i = 0; i < SIZES.length; i++) sizeLabels[i] = String.valueOf(SIZES[i]);
        ToolPages.chips(opts, sizeLabels, size, i -> size = i);
        ToolPages.button(opts, "开始转换", true, v -> convert());
        status = ToolPages.text(this, "", Theme.FONT_BODY_SMALL, Theme.onSurfaceVariant);
        opts.addView(status);
        resultList = ToolPages.card(col, "转换结果");
        showFiles();
        ContainerTransition.bindPage(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Interrupts the running batch. Removing the pending callbacks stops queued rows from
        // touching views after the page is gone.
        executor.shutdownNow();
        main.removeCallbacksAndMessages(null);
    }

    private void showFiles() {
        // Child 0 is the heading, child 1 the pick button.
        while (fileList.getChildCount() > 2) fileList.removeViewAt(2);
        for (int i = 0; i < uris.size(); i++) {
            // Each row shows the file name and its size as read through the resolver.
            ToolPages.inputRow(fileList, names.get(i), ToolPages.formatSize(ToolPages.size(this, uris.get(i))));
        }
    }

    private void convert() {
        if (converting) return;
        if (uris.isEmpty()) {
            Toast.makeText(this, "请先选择 SVG 文件", Toast.LENGTH_SHORT).show();
            return;
        }
        converting = true;
        // Snapshots the format, size and file lists, so chip changes or new picks during a batch
        // do not affect it.
        final int fmt = format, px = SIZES[size];
        final List<Uri> srcs = new ArrayList<>(uris);
        final List<String> srcNames = new ArrayList<>(names);
        // Keeps child 0, the heading, and clears the previous results.
        resultList.removeViews(1, resultList.getChildCount() - 1);
        status.setText("正在转换…");
        executor.execute(() -> {
            int ok = 0;
            for (int i = 0; i < srcs.size(); i++) {
                String name = srcNames.get(i);
                File out = null;
                String error = null;
                try {
                    // Each file is handled on its own, so a failure only affects its own row.
                    out = convertOne(readText(srcs.get(i)), ToolPages.baseName(name), fmt, px);
                    ok++;
                } catch (Exception e) {
                    error = e.getMessage();
                }
                final File f = out;
                final String err = error;
                // Rows appear in input order, because one worker thread posts them in turn to the
                // same looper.
                main.post(() -> {
                    if (f != null) ToolPages.resultRow(resultList, name + " → " + f.getName(),
                            ToolPages.formatSize(f.length()), f, fmt == 0 ? "text/xml" : fmt == 1 ? "image/png" : "image/jpeg");
                    else ToolPages.resultRow(resultList, name, "失败：" + err, null, null);
                });
            }
            final int done = ok, total = srcs.size();
            // Posted after every row, so the converting flag is reset and the count shown only
            // once all rows are in place.
            main.post(() -> {
                converting = false;
                status.setText("完成 " + done + " / " + total + "，保存在 " + ToolPages.OUTPUT_ROOT + "/" + OUTPUT_DIR);
            });
        });
    }

    private File convertOne(String svg, String base, int fmt, int px) throws Exception {
        File dir = ToolPages.outputDir(OUTPUT_DIR);
        if (fmt == 0) {
            String xml = SvgToVectorDrawable.convert(svg);
            File out = ToolPages.freeFile(dir, base, "xml");
            try (FileOutputStream o = new FileOutputStream(out)) {
                o.write(xml.getBytes(StandardCharsets.UTF_8));
            }
            return out;
        }
        // SvgRaster draws a blank placeholder when the text is no SVG, so it is checked here first.
        if (!svg.substring(0, Math.min(svg.length(), 4096)).toLowerCase(Locale.US).contains("<svg")) {
            throw new Exception("未找到 <svg>");
        }
        try {
            // Parsed only to check it; the result is dropped, and any Throwable is turned into a
            // message for the row.
            SVG.getFromString(svg);
        } catch (Throwable t) {
            throw new Exception("SVG 无法解析：" + t.getMessage());
        }
        // Format 1 gives a transparent PNG; format 2 gives a JPG drawn on white.
        Bitmap bmp = fmt == 1 ? SvgRaster.render(svg, px) : SvgRaster.renderOnWhite(svg, px);
        File out = ToolPages.freeFile(dir, base, fmt == 1 ? "png" : "jpg");
        try (FileOutputStream o = new FileOutputStream(out)) {
            // PNG is lossless, so its quality of 100 does not change the output; JPEG is written
            // at 95.
            bmp.compress(fmt == 1 ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, fmt == 1 ? 100 : 95, o);
        } finally {
            // The bitmap is freed even when compress throws.
            bmp.recycle();
        }
        return out;
    }

    private String readText(Uri uri) throws Exception {
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            if (in == null) throw new Exception("无法读取文件");
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[16 * 1024];
            // Each read asks for min(16 KB, room left), so a 3 MB file stops at exactly MAX_READ
            // bytes. The loop also ends when read returns 0 or -1.
            for (int n; b.size() < MAX_READ && (n = in.read(buf, 0, Math.min(buf.length, MAX_READ - b.size()))) > 0; ) {
                b.write(buf, 0, n);
            }
            // Decoded as UTF-8; a cut in the middle of a multi-byte character becomes a
            // replacement character.
            return b.toString("UTF-8");
        }
    }
}
