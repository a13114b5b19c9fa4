/*
 * Lets PdfRenderer work under Robolectric without native code. The constructor reads the whole
 * descriptor into memory, counts page objects and keeps the size of the first MediaBox. openPage
 * builds a real PdfRenderer.Page by reflection and gives that page's shadow its index and size, so
 * getWidth and getHeight answer from it. Both this class and its nested Page must be listed as
 * shadows, as PdfToolTest does, because openPage casts the extracted shadow to Page.
 */
package com.ralroza.pdf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Host shim (test tree only): stands in for the platform's native PDF engine behind
 * android.graphics.pdf.PdfRenderer, which Robolectric does not carry. It reads the page objects
 * and the first MediaBox of an uncompressed PDF and renders every page as a blank white sheet;
 * a file without the %PDF- header fails as the platform does.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    /**
     * The renderer instance itself, passed to the Page constructor in openPage.
     */
    @RealObject PdfRenderer real;
    private ParcelFileDescriptor input;
    int pageCount;
    /**
     * US Letter points, kept when the file has no MediaBox the pattern can match.
     */
    int width = 612, height = 792;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor fd) throws IOException {
        input = fd;
        // Positional reads starting at pos, looping until read returns -1 at end of file, so the
        // whole file is read from byte 0.
        FileChannel ch = new FileInputStream(fd.getFileDescriptor()).getChannel();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteBuffer buf = ByteBuffer.allocate(8192);
        long pos = 0;
        int n;
        while ((n = ch.read(buf, pos)) > 0) {
            out.write(buf.array(), 0, n);
            pos += n;
            buf.clear();
        }
        // ISO-8859-1 maps each byte to exactly one char, so binary content survives and the
        // regexes see every byte.
        String text = new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
        // Content such as "just some text" fails here, which is what the viewer's format-error
        // test relies on.
        if (!text.startsWith("%PDF-")) throw new IOException("file not in PDF format or corrupted");
        // The lookahead keeps "/Pages" (the tree node) from counting, so a file from pdf("x", 3)
        // yields 3, not 4.
        Matcher m = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])").matcher(text);
        while (m.find()) pageCount++;
        // Only whole non-negative numbers match, so decimal or negative boxes leave the defaults;
        // "[0 0 200 300]" gives 200 - 0 = 200 wide and 300 - 0 = 300 high.
        Matcher box = Pattern.compile("/MediaBox\\s*\\[\\s*(\\d+)\\s+(\\d+)\\s+(\\d+)\\s+(\\d+)").matcher(text);
        if (box.find()) {
            width = Integer.parseInt(box.group(3)) - Integer.parseInt(box.group(1));
            height = Integer.parseInt(box.group(4)) - Integer.parseInt(box.group(2));
        }
    }

    @Implementation
    protected int getPageCount() { return pageCount; }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        // Valid indexes are 0 to pageCount - 1, so a file with no pages rejects every index.
        if (index < 0 || index >= pageCount) throw new IllegalArgumentException("Invalid page index");
        // The Page constructor is not public, so it is called by reflection; with the Page shadow
        // registered it does nothing native.
        PdfRenderer.Page page = ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
        ((Page) Shadow.extract(page)).set(index, width, height);
        return page;
    }

    @Implementation
    protected void close() {
        // Failures while closing are swallowed.
        try { input.close(); } catch (Exception ignored) {}
    }

    @Implements(PdfRenderer.Page.class)
    public static class Page {
        private int index, width, height;

        /**
         * Empty, so nothing is opened; fields are filled later by set().
         */
        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {}

        void set(int index, int width, int height) {
            this.index = index;
            this.width = width;
            this.height = height;
        }

        @Implementation protected int getIndex() { return index; }
        @Implementation protected int getWidth() { return width; }
        @Implementation protected int getHeight() { return height; }

        /**
         * Clip, transform and mode are ignored: the whole bitmap is painted white.
         */
        @Implementation
        protected void render(Bitmap bitmap, Rect clip, Matrix transform, int mode) {
            bitmap.eraseColor(Color.WHITE);
        }

        @Implementation
        protected void close() {}
    }
}
