// Stand-in for AndroidLibRaw's LibRaw (a JNI wrapper around the native LibRaw decoder, which no
// registry here serves). It has only the members RawDecoder calls. Most camera RAW files (DNG, NEF,
// CR2, ARW, ORF, PEF, ...) are TIFF containers that carry a full-size JPEG preview of the shot; this
// stand-in walks the TIFF directories, decodes the largest embedded JPEG and hands that back as the
// developed image (turned by the Orientation tag). Anything else fails with a non-zero code.
package com.homesoft.photo.libraw;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LibRaw implements AutoCloseable {
    /** LibRaw's codes: file format not supported / processing called before a successful open. */
    public static final int LIBRAW_FILE_UNSUPPORTED = -2;
    public static final int LIBRAW_OUT_OF_ORDER_CALL = -4;
    public static final int LIBRAW_UNSPECIFIED_ERROR = -1;

    private byte[] buf;
    private int len;
    private boolean little;
    private int orientation = 1;
    private final List<int[]> previews = new ArrayList<>(); // {offset, length}
    private Bitmap image;
    private boolean halfSize;
    private boolean autoBrightness = true;
    private boolean autoScale = true;
    private int quality = 3;

    public int openBuffer(byte[] buffer, int size) {
        close();
        if (buffer == null || size < 8 || size > buffer.length) return LIBRAW_FILE_UNSUPPORTED;
        buf = buffer;
        len = size;
        if (buffer[0] == 'I' && buffer[1] == 'I') little = true;
        else if (buffer[0] == 'M' && buffer[1] == 'M') little = false;
        else return LIBRAW_FILE_UNSUPPORTED;
        if (u16(2) != 42) return LIBRAW_FILE_UNSUPPORTED;
        Set<Integer> seen = new HashSet<>();
        long next = u32(4);
        boolean first = true;
        while (next > 0 && next < len && seen.size() < 64) {
            next = readIfd((int) next, seen, first);
            first = false;
        }
        if (previews.isEmpty()) {
            close();
            return LIBRAW_FILE_UNSUPPORTED;
        }
        // Largest preview first: the full-size one.
        previews.sort((a, b) -> Integer.compare(b[1], a[1]));
        return 0;
    }

    /** Reads one IFD (and the SubIFDs / Exif IFD it points at); returns the next IFD's offset. */
    private long readIfd(int off, Set<Integer> seen, boolean ifd0) {
        if (!seen.add(off) || off + 2 > len) return 0;
        int n = u16(off);
        long jpegOff = -1, jpegLen = -1, stripOff = -1, stripLen = -1;
        int compression = 0;
        List<Long> children = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            int e = off + 2 + i * 12;
            if (e + 12 > len) return 0;
            int tag = u16(e), type = u16(e + 2);
            long count = u32(e + 4);
            long value = type == 3 ? u16(e + 8) : u32(e + 8);
            switch (tag) {
                case 259: compression = (int) value; break;
                case 273: if (count == 1) stripOff = value; break;
                case 279: if (count == 1) stripLen = value; break;
                case 274: if (ifd0) orientation = (int) value; break;
                case 513: jpegOff = value; break;
                case 514: jpegLen = value; break;
                case 330: // SubIFDs: one offset inline, several through a pointer
                    if (count == 1) children.add(value);
                    else for (int k = 0; k < count && value + 4 * k + 4 <= len; k++)
                        children.add(u32((int) value + 4 * k));
                    break;
                case 34665: children.add(value); break; // Exif IFD
                default: break;
            }
        }
        addPreview(jpegOff, jpegLen);
        if (compression == 6 || compression == 7) addPreview(stripOff, stripLen);
        for (long c : children) if (c > 0 && c < len) readIfd((int) c, seen, false);
        int tail = off + 2 + n * 12;
        return tail + 4 <= len ? u32(tail) : 0;
    }

    private void addPreview(long off, long length) {
        if (off <= 0 || length <= 2 || off + length > len) return;
        // Only baseline JPEG streams (SOI marker); lossless-JPEG raw data is not decodable here.
        if ((buf[(int) off] & 0xFF) != 0xFF || (buf[(int) off + 1] & 0xFF) != 0xD8) return;
        previews.add(new int[]{(int) off, (int) length});
    }

    public void setAutoBrightness(boolean autoBrightness) {
        this.autoBrightness = autoBrightness;
    }

    public void setAutoScale(boolean autoScale) {
        this.autoScale = autoScale;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public void setHalfSize(boolean halfSize) {
        this.halfSize = halfSize;
    }

    public int dcrawProcess() {
        if (buf == null) return LIBRAW_OUT_OF_ORDER_CALL;
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inSampleSize = halfSize ? 2 : 1;
        o.inPreferredConfig = Bitmap.Config.ARGB_8888;
        for (int[] p : previews) {
            Bitmap b = BitmapFactory.decodeByteArray(buf, p[0], p[1], o);
            if (b != null) {
                image = orient(b);
                return 0;
            }
        }
        return LIBRAW_UNSPECIFIED_ERROR;
    }

    private Bitmap orient(Bitmap b) {
        int deg = orientation == 3 ? 180 : orientation == 6 ? 90 : orientation == 8 ? 270 : 0;
        if (deg == 0) return b;
        Matrix m = new Matrix();
        m.postRotate(deg);
        Bitmap r = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
        if (r != b) b.recycle();
        return r;
    }

    public Bitmap getMutableBitmap(Bitmap.Config config) {
        if (image == null) throw new IllegalArgumentException("dcrawProcess has not produced an image");
        return image.copy(config, true);
    }

    @Override
    public void close() {
        if (image != null) image.recycle();
        image = null;
        buf = null;
        previews.clear();
        orientation = 1;
    }

    private int u16(int p) {
        int a = buf[p] & 0xFF, b = buf[p + 1] & 0xFF;
        return little ? a | b << 8 : a << 8 | b;
    }

    private long u32(int p) {
        long a = u16(p), b = u16(p + 2);
        return little ? a | b << 16 : a << 16 | b;
    }
}
