/*
 * Merges several PDF files into one by rasterising every page of each input, in list order. Each
 * page's bitmap is drawn onto a new page of the same size in a PdfDocument. Output page numbers
 * keep counting across inputs, and the result holds images rather than selectable text. Any
 * exception while reading or writing aborts the whole merge and returns false.
 */
package com.ralroza.word;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class PdfMergeUtil {

    public static boolean merge(List<File> inputs, File output) {
        if (inputs == null || inputs.isEmpty()) return false;
        PdfDocument doc = new PdfDocument();
        FileOutputStream fos = null;
        // 1-based page number for each PageInfo, never reset between input files.
        int pageNo = 1;
        try {
            for (File f : inputs) {
                ParcelFileDescriptor fd = null;
                PdfRenderer renderer = null;
                try {
                    fd = ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
                    renderer = new PdfRenderer(fd);
                    int count = renderer.getPageCount();
                    // 逐页渲染为位图后写入合并文档
                    for (int i = 0; i < count; i = i + 1) {
                        // PdfRenderer allows only one open page at a time, so each page is closed
                        // in the finally below before the next openPage.
                        PdfRenderer.Page page = renderer.openPage(i);
                        int width = page.getWidth();
                        int height = page.getHeight();
                        Bitmap bitmap = null;
                        try {
                            // One pixel per page point; Math.max keeps createBitmap from getting a
                            // zero dimension, which it rejects. The white fill gives transparent
                            // page areas a white background, because render draws over the
                            // existing pixels.
                            bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
                            bitmap.eraseColor(Color.WHITE);
                            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                        } catch (RuntimeException e) {
                            // The bitmap is freed before rethrowing, since the recycle after
                            // drawing is skipped on this path.
                            if (bitmap != null) bitmap.recycle();
                            throw e;
                        } finally {
                            page.close();
                        }
                        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(width, height, pageNo).create();
                        PdfDocument.Page outPage = doc.startPage(pageInfo);
                        Canvas canvas = outPage.getCanvas();
                        canvas.drawColor(Color.WHITE);
                        // Page and bitmap share width and height, so the bitmap is drawn unscaled
                        // at the origin.
                        canvas.drawBitmap(bitmap, 0f, 0f, null);
                        doc.finishPage(outPage);
                        bitmap.recycle();
                        pageNo = pageNo + 1;
                    }
                } finally {
                    // The renderer is closed before its descriptor, and close failures are
                    // swallowed so the merge goes on with the next input.
                    if (renderer != null) {
                        try { renderer.close(); } catch (Exception ignored) {}
                    }
                    if (fd != null) {
                        try { fd.close(); } catch (Exception ignored) {}
                    }
                }
            }
            // Reached only after all inputs rendered, so a failed render leaves any existing
            // output untouched; a failure inside writeTo can still leave a partial file.
            if (output.exists()) output.delete();
            fos = new FileOutputStream(output);
            doc.writeTo(fos);
            fos.flush();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (fos != null) {
                try { fos.close(); } catch (Exception ignored) {}
            }
            // Runs on success and failure alike to release the document's pages.
            doc.close();
        }
    }
}
