/*
 * 格式转换 (格式互转): converts a batch of images, handed over as extra_image_uris /
 * extra_image_names (by 图片压缩 and the gallery's 转格式 / 转 PDF / 转 Word / 转 PPT) or picked here,
 * to the target the user chooses: JPG, PNG or WEBP files, or one PDF / Word / PPT document with one
 * image a page. Camera RAW inputs decode through RawDecoder, whose progress and last error show on
 * the screen; their image results go to RawDecoder.OUTPUT_DIR, everything else to
 * Download/CH工具箱/格式转换. Each result is listed with a share button.
 */
package com.ralroza.u56feu7247u683cu5f0fu8f6cu6362;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.ralroza.ContainerTransition;
import com.ralroza.Theme;
import com.ralroza.u56feu7247u683cu5f0fu8f6cu6362.raw.RawDecoder;
import com.ralroza.utils.ToolPages;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds the batch as two parallel lists and converts it on one worker thread. Every view update
 * goes back to the main thread through the handler.
 */
public class ImageFormatConvertActivity extends AppCompatActivity {

    /**
     * Intent key for the list of image URIs passed in by other pages; readExtras in onCreate fills
     * uris from it.
     */
    public static final String EXTRA_IMAGE_URIS = "extra_image_uris";
    /**
     * Intent key for the matching display names; index i names the URI at index i of the URI list.
     */
    public static final String EXTRA_IMAGE_NAMES = "extra_image_names";
    /**
     * Folder under the shared output root for non-RAW image results and for every PDF, Word or PPT
     * document.
     */
    private static final String OUTPUT_DIR = "格式转换";
    /**
     * The order here fixes the meaning of target: 0 to 2 are image formats that index exts in
     * saveImage, and 3 to 5 are documents handled by saveDocument. mime switches on the same
     * indices, so a reorder must change all three together.
     */
    private static final String[] TARGETS = {"JPG", "PNG", "WEBP", "PDF", "Word", "PPT"};
    /**
     * Compression quality on the 0 to 100 scale, used for JPEG files, WEBP files and the JPEG
     * pages embedded in documents.
     */
    private static final int QUALITY = 92;

    /**
     * uris and names stay in step: an entry is appended to both or to neither, so one index
     * addresses a source and its name.
     */
    private final List<Uri> uris = new ArrayList<>();
    private final List<String> names = new ArrayList<>();
    /**
     * A single thread would only queue a second batch behind the first, but the converting flag
     * keeps a second one from starting at all.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * onDestroy clears this handler's queue, so no posted update touches views after the page is
     * gone.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Index into TARGETS set by the chips; convert copies it once, so switching chips mid-run
     * affects only the next batch.
     */
    private int target = 0;
    /**
     * True from the start of convert until its final main-thread post, and only touched on the
     * main thread.
     */
    private boolean converting;
    private LinearLayout inputList;
    private LinearLayout resultList;
    private TextView status;
    private LinearProgressIndicator progress;

    private final ActivityResultLauncher<String[]> picker =
            registerForActivityResult(new ActivityResultContracts.OpenMultipleDocuments(), picked -> {
                // The result is null when the user cancels the picker, and nothing changes.
                if (picked == null) return;
                // A URI already in the batch is skipped, so picking the same file twice adds it
                // once.
                for (Uri u : picked) if (!uris.contains(u)) {
                    uris.add(u);
                    names.add(ToolPages.displayName(this, u));
                }
                showInputs();
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ContainerTransition.beforeCreate(this);
        super.onCreate(savedInstanceState);
        ToolPages.init(this);
        // Handed-over images are loaded before the page is built, so the first showInputs call
        // lists them.
        ToolPages.readExtras(this, getIntent(), EXTRA_IMAGE_URIS, EXTRA_IMAGE_NAMES, uris, names);

        LinearLayout col = ToolPages.page(this, "格式转换");
        inputList = ToolPages.card(col, "待转换图片");
        LinearLayout opts = ToolPages.card(col, "转换为");
        ToolPages.chips(opts, TARGETS, target, i -> target = i);
        ToolPages.button(opts, "添加图片", false,
                v -> picker.launch(new String[]{"image/*", "application/octet-stream"}));
        ToolPages.button(opts, "开始转换", true, v -> convert());
        // The bar stays hidden until a batch starts and is hidden again when it ends.
        progress = new LinearProgressIndicator(this);
        progress.setMax(100);
        progress.setVisibility(View.GONE);
        opts.addView(progress);
        status = ToolPages.text(this, "", Theme.FONT_BODY_SMALL, Theme.onSurfaceVariant);
        opts.addView(status);
        resultList = ToolPages.card(col, "转换结果");
        showInputs();
        ContainerTransition.bindPage(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts the batch in progress, if there is one.
        executor.shutdownNow();
        // A null token removes every pending runnable, including progress updates and result rows
        // still waiting from the worker.
        main.removeCallbacksAndMessages(null);
    }

    /**
     * Rebuilds the input card below its first child, so it can run after every pick without
     * duplicating rows.
     */
    private void showInputs() {
        while (inputList.getChildCount() > 1) inputList.removeViewAt(1);
        if (uris.isEmpty()) {
            inputList.addView(ToolPages.text(this, "尚未选择图片", Theme.FONT_BODY_MEDIUM, Theme.onSurfaceVariant));
        }
        for (int i = 0; i < uris.size(); i++) {
            String n = names.get(i);
            // The size line reads each source's length, and a RAW extension appends " · RAW" to
            // the formatted size.
            String detail = ToolPages.formatSize(ToolPages.size(this, uris.get(i)))
                    + (RawDecoder.isRawExt(ToolPages.extOf(n)) ? " · RAW" : "");
            ToolPages.inputRow(inputList, n, detail);
        }
    }

    private void convert() {
        // Taps while a batch is running are ignored.
        if (converting) return;
        if (uris.isEmpty()) {
            Toast.makeText(this, "没有可转换的图片", Toast.LENGTH_SHORT).show();
            return;
        }
        converting = true;
        final int tgt = target;
        // Snapshots of both lists: files picked while the worker runs join the next batch, not
        // this one.
        final List<Uri> srcs = new ArrayList<>(uris);
        final List<String> srcNames = new ArrayList<>(names);
        // Keeps the result card's first child and clears the rows left by the previous batch.
        resultList.removeViews(1, resultList.getChildCount() - 1);
        progress.setProgressCompat(0, false);
        progress.setVisibility(View.VISIBLE);
        status.setText("正在转换…");
        executor.execute(() -> {
            List<ImageDocWriter.Page> pages = new ArrayList<>();
            int total = srcs.size();
            for (int i = 0; i < total; i++) {
                final String name = srcNames.get(i);
                // Each image owns an equal slice of the bar. With 3 images, i = 1 gives base 33
                // and span 33, so a RAW decode at 50% posts 33 + 33 × 50 / 100 = 49 and the
                // finished image posts 66.
                final int base = i * 100 / total, span = 100 / total;
                boolean raw = RawDecoder.isRawExt(ToolPages.extOf(name));
                Bitmap bmp;
                String error = null;
                // RAW files get a progress callback mapped into this image's slice and report the
                // decoder's last error text. Other files post one step at the slice start and
                // decode in one call.
                if (raw) {
                    // RawDecoder reports 5..80; the save below covers the rest.
                    bmp = RawDecoder.decode(this, srcs.get(i), 0,
                            p -> post(base + span * p / 100, "解码 RAW：" + name + " " + p + "%"));
                    if (bmp == null) error = "RAW 解码失败：" + RawDecoder.getLastError();
                } else {
                    post(base, "正在转换：" + name);
                    bmp = decode(srcs.get(i));
                    // A null bitmap covers both a URI that cannot be opened and data that cannot
                    // be decoded.
                    if (bmp == null) error = "无法读取图片";
                }
                File out = null;
                if (bmp != null) {
                    try {
                        // Image targets write one file per source. Document targets keep only the
                        // JPEG bytes and the original width and height, so the bitmap can be freed
                        // before the next image is decoded.
                        if (tgt < 3) {
                            out = saveImage(bmp, tgt, raw, ToolPages.baseName(name));
                        } else {
                            pages.add(new ImageDocWriter.Page(jpeg(bmp), bmp.getWidth(), bmp.getHeight()));
                        }
                    } catch (Exception e) {
                        // A failed save becomes this image's error row, and the loop carries on
                        // with the next source.
                        error = "保存失败：" + e.getMessage();
                    }
                    // The bitmap is freed on both the success and the failure path, once the file
                    // or the JPEG page no longer needs it.
                    bmp.recycle();
                }
                // For a document target with no error, f and err are both null, so no row is added
                // for that image.
                final File f = out;
                final String err = error;
                main.post(() -> {
                    if (err != null) ToolPages.resultRow(resultList, name, err, null, null);
                    else if (f != null) ToolPages.resultRow(resultList, f.getName(),
                            ToolPages.formatSize(f.length()) + " · " + f.getParentFile().getName(), f, mime(tgt));
                });
                // Marks the slice as done even when this image failed.
                post(base + span, "已完成 " + (i + 1) + " / " + total);
            }
            File doc = null;
            String docError = null;
            // The document is written once, after the loop, from the pages collected. If every
            // image failed, no document and no document row appear.
            if (tgt >= 3 && !pages.isEmpty()) {
                try {
                    doc = saveDocument(pages, tgt);
                } catch (Exception e) {
                    docError = "生成失败：" + e.getMessage();
                }
            }
            final File d = doc;
            final String de = docError;
            // The page count in the result row equals the number of images that decoded and
            // encoded without error.
            final int count = pages.size();
            main.post(() -> {
                // This is cleared in the post that ends the batch, which the handler runs after
                // every earlier progress and row post.
                converting = false;
                progress.setVisibility(View.GONE);
                if (d != null) ToolPages.resultRow(resultList, d.getName(),
                        count + " 页 · " + ToolPages.formatSize(d.length()), d, mime(tgt));
                // A document failure is labelled with the target's name, for example PDF.
                if (de != null) ToolPages.resultRow(resultList, TARGETS[tgt], de, null, null);
                // The status names the shared output root even when some items failed.
                status.setText("转换完成，已保存到 " + ToolPages.OUTPUT_ROOT);
            });
        });
    }

    /**
     * Called from the worker: queues a progress value and a status text for the main thread, where
     * the bar animates to that value.
     */
    private void post(int percent, String text) {
        main.post(() -> {
            progress.setProgressCompat(percent, true);
            status.setText(text);
        });
    }

    private Bitmap decode(Uri uri) {
        // try-with-resources closes the stream on every path; a null stream from the resolver
        // yields a null bitmap, like any other failure.
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            return in == null ? null : BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            // Any exception, including a missing file or a refused permission, reaches the caller
            // as null.
            return null;
        }
    }

    /** The image on white: JPEG has no alpha, and documents show it on white paper. */
    private static Bitmap onWhite(Bitmap src) {
        // A new ARGB_8888 copy of the same size. The caller owns and must recycle it, and src is
        // left untouched.
        Bitmap b = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        // White is painted first, so fully transparent pixels become white and partly transparent
        // ones blend onto white.
        c.drawColor(Color.WHITE);
        c.drawBitmap(src, 0, 0, null);
        return b;
    }

    /**
     * Encodes a document page: flattens it on white, compresses it to JPEG at QUALITY and returns
     * the bytes. The white copy is recycled here, and the input is left to the caller.
     */
    private static byte[] jpeg(Bitmap bmp) {
        Bitmap w = onWhite(bmp);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        w.compress(Bitmap.CompressFormat.JPEG, QUALITY, o);
        w.recycle();
        return o.toByteArray();
    }

    /**
     * tgt must be 0, 1 or 2, since it indexes exts. RAW sources go to RawDecoder.OUTPUT_DIR and
     * all others to OUTPUT_DIR.
     */
    private File saveImage(Bitmap bmp, int tgt, boolean raw, String base) throws Exception {
        File dir = ToolPages.outputDir(raw ? RawDecoder.OUTPUT_DIR : OUTPUT_DIR);
        String[] exts = {"jpg", "png", "webp"};
        // freeFile chooses the output File in dir from the source's base name and the target
        // extension.
        File out = ToolPages.freeFile(dir, base, exts[tgt]);
        try (FileOutputStream o = new FileOutputStream(out)) {
            // Only JPEG is flattened on white; PNG and WEBP keep the alpha channel.
            if (tgt == 0) {
                Bitmap w = onWhite(bmp);
                w.compress(Bitmap.CompressFormat.JPEG, QUALITY, o);
                w.recycle();
            } else if (tgt == 1) {
                // PNG is lossless, so the encoder ignores the quality argument.
                bmp.compress(Bitmap.CompressFormat.PNG, 100, o);
            } else {
                // From API 30, WEBP_LOSSY is requested by name; older releases use the plain WEBP
                // constant with the same quality.
                bmp.compress(Build.VERSION.SDK_INT >= 30 ? Bitmap.CompressFormat.WEBP_LOSSY
                        : Bitmap.CompressFormat.WEBP, QUALITY, o);
            }
        }
        return out;
    }

    private File saveDocument(List<ImageDocWriter.Page> pages, int tgt) throws Exception {
        // Locale.ROOT keeps the timestamp in ASCII digits whatever the device language.
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ROOT).format(new Date());
        File dir = ToolPages.outputDir(OUTPUT_DIR);
        // 3 is PDF and 4 is Word; any other value, which here means 5, falls through to PPT.
        if (tgt == 3) {
            File f = ToolPages.freeFile(dir, "图片转PDF_" + stamp, "pdf");
            ImageDocWriter.writePdf(pages, f);
            return f;
        } else if (tgt == 4) {
            File f = ToolPages.freeFile(dir, "图片转Word_" + stamp, "docx");
            ImageDocWriter.writeDocx(pages, f);
            return f;
        }
        File f = ToolPages.freeFile(dir, "图片转PPT_" + stamp, "pptx");
        ImageDocWriter.writePptx(pages, f);
        return f;
    }

    /**
     * The MIME type passed with each result row for sharing. The indices follow TARGETS, and the
     * default branch covers 5.
     */
    private static String mime(int tgt) {
        switch (tgt) {
            case 0: return "image/jpeg";
            case 1: return "image/png";
            case 2: return "image/webp";
            case 3: return "application/pdf";
            case 4: return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
            default: return "application/vnd.openxmlformats-officedocument.presentationml.presentation";
        }
    }
}
