/*
 * Host shim: Robolectric has no native backend for android.graphics.pdf.PdfDocument (its natives
 * return 0, so every startPage throws "document is closed"). This shadow gives each page a raster
 * canvas of the page's size in points and writes the finished pages as a PDF of one JPEG image per
 * page. Needs @GraphicsMode(NATIVE); use with @Config(shadows = ShadowPdfDocument.class).
 */
package com.ralroza;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    /**
     * Page bitmaps of each open document, keyed by the handle nativeCreateDocument returned and
     * kept in the order pages were started. Every access locks on the map itself.
     */
    private static final Map<Long, List<Bitmap>> DOCS = new HashMap<>();
    /**
     * Starts at 1 and only grows, so no handle is 0 and none is reused within a run.
     */
    private static long nextId = 1;

    @Implementation
    protected long nativeCreateDocument() {
        synchronized (DOCS) {
            DOCS.put(nextId, new ArrayList<>());
            // Returns the current id, then advances it for the next document.
            return nextId++;
        }
    }

    @Implementation
    protected static long nativeStartPage(long doc, int w, int h, int l, int t, int r, int b) throws Exception {
        // One bitmap pixel per point of the page size.
        Bitmap page = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // Filled white so areas the page never draws on come out white in the JPEG rather than as
        // undefined pixels.
        page.eraseColor(Color.WHITE);
        synchronized (DOCS) {
            // Added at start, so output order is the order pages were started.
            DOCS.get(doc).add(page);
        }
        // A native canvas owned by the PdfCanvas that PdfDocument wraps around this handle.
        Method init = Canvas.class.getDeclaredMethod("nInitRaster", long.class);
        init.setAccessible(true);
        // The handle returned becomes the canvas PdfDocument draws the page on, so drawing lands
        // directly in the bitmap stored above.
        return (long) init.invoke(null, page.getNativeInstance());
    }

    /**
     * Nothing to do: the page's drawing is already in its bitmap.
     */
    @Implementation
    protected void nativeFinishPage(long doc) {
    }

    @Implementation
    protected void nativeWriteTo(long doc, OutputStream out, byte[] chunk) throws IOException {
        List<Bitmap> pages;
        synchronized (DOCS) {
            pages = DOCS.get(doc);
        }
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        int n = pages.size();
        StringBuilder kids = new StringBuilder();
        // Each page takes three objects, so page i is object 3+3i. With two pages, kids reads "3 0
        // R 6 0 R " and objects run from 1 to 8.
        for (int i = 0; i < n; i++) kids.append(3 + 3 * i).append(" 0 R ");
        // Every write goes through ascii, so pdf.size() is always the byte offset the xref table
        // needs.
        ascii(pdf, "%PDF-1.4\n");
        // obj numbers objects by how many offsets exist once its own is added, so objects must be
        // written in number order; this one becomes 1 and the page tree becomes 2.
        obj(pdf, offsets, "<< /Type /Catalog /Pages 2 0 R >>");
        obj(pdf, offsets, "<< /Type /Pages /Kids [" + kids + "] /Count " + n + " >>");
        for (int i = 0; i < n; i++) {
            Bitmap bm = pages.get(i);
            int w = bm.getWidth(), h = bm.getHeight(), page = 3 + 3 * i;
            obj(pdf, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w + " " + h + "] /Resources << /XObject << /Im"
                    + i + " " + (page + 2) + " 0 R >> >> /Contents " + (page + 1) + " 0 R >>");
            // Scales the image's unit square to the full w by h page, then draws XObject Im i.
            String draw = "q " + w + " 0 0 " + h + " 0 0 cm /Im" + i + " Do Q";
            // draw is plain ASCII, so its char count equals its byte count.
            obj(pdf, offsets, "<< /Length " + draw.length() + " >>\nstream\n" + draw + "\nendstream");
            ByteArrayOutputStream jpg = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.JPEG, 85, jpg);
            // The image object is written by hand because it carries binary data, so its offset is
            // recorded here. For page 0 this is the fifth offset, which matches the number page+2
            // = 5 written next.
            offsets.add(pdf.size());
            ascii(pdf, (page + 2) + " 0 obj\n<< /Type /XObject /Subtype /Image /Width " + w + " /Height " + h
                    + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length " + jpg.size() + " >>\nstream\n");
            jpg.writeTo(pdf);
            ascii(pdf, "\nendstream\nendobj\n");
        }
        int xref = pdf.size();
        // Entry 0 is the required free entry, so the count is the number of objects plus one. Each
        // entry is 20 bytes, with the offset padded to ten digits.
        StringBuilder sb = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int off : offsets) sb.append(String.format("%010d 00000 n \n", off));
        // startxref holds the byte offset where "xref" begins, taken before the table was written.
        sb.append("trailer\n<< /Size ").append(offsets.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        ascii(pdf, sb.toString());
        // The whole file is built in memory first, because offsets are only known once everything
        // before them is written.
        pdf.writeTo(out);
    }

    @Implementation
    protected void nativeClose(long doc) {
        synchronized (DOCS) {
            // Drops the document and frees its page bitmaps; the handle is not valid after this.
            for (Bitmap b : DOCS.remove(doc)) b.recycle();
        }
    }

    private static void obj(ByteArrayOutputStream pdf, List<Integer> offsets, String body) throws IOException {
        offsets.add(pdf.size());
        // The object number is the new size of offsets, so the first call writes object 1.
        ascii(pdf, (offsets.size()) + " 0 obj\n" + body + "\nendobj\n");
    }

    private static void ascii(ByteArrayOutputStream pdf, String s) throws IOException {
        // ISO-8859-1 writes one byte per char, which keeps the offsets exact.
        pdf.write(s.getBytes(StandardCharsets.ISO_8859_1));
    }
}
