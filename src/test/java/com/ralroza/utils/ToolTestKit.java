package com.ralroza.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Small helpers for the image tool tests: images made in code, views found by text, waits. */
public final class ToolTestKit {
    private ToolTestKit() {
    }

    /** A w×h image, left half `left`, right half `right`. */
    public static Bitmap halves(int w, int h, int left, int right) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(right);
        Canvas c = new Canvas(b);
        c.clipRect(0, 0, w / 2, h);
        c.drawColor(left);
        return b;
    }

    public static File save(Bitmap b, File dir, String name, Bitmap.CompressFormat fmt) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream o = new FileOutputStream(f)) {
            b.compress(fmt, 95, o);
        }
        return f;
    }

    public static File png(File dir, String name, int w, int h, int color) throws Exception {
        return save(halves(w, h, color, Color.WHITE), dir, name, Bitmap.CompressFormat.PNG);
    }

    /**
     * A little-endian TIFF as camera RAW files are built: IFD0 holds a small thumbnail JPEG
     * (JPEGInterchangeFormat) and points through SubIFDs to an IFD whose one strip is the
     * full-size JPEG preview.
     */
    public static byte[] tiffRaw(Bitmap full, Bitmap thumb) {
        byte[] big = jpeg(full), small = jpeg(thumb);
        int sub = 8 + 2 + 4 * 12 + 4, smallOff = sub + 2 + 3 * 12 + 4, bigOff = smallOff + small.length;
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(bigOff + big.length).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 'I').put((byte) 'I').putShort((short) 42).putInt(8);
        b.putShort((short) 4);
        entry(b, 259, 3, 6);
        entry(b, 330, 4, sub);
        entry(b, 513, 4, smallOff);
        entry(b, 514, 4, small.length);
        b.putInt(0);
        b.putShort((short) 3);
        entry(b, 259, 3, 6);
        entry(b, 273, 4, bigOff);
        entry(b, 279, 4, big.length);
        b.putInt(0);
        b.put(small).put(big);
        return b.array();
    }

    private static void entry(java.nio.ByteBuffer b, int tag, int type, int value) {
        b.putShort((short) tag).putShort((short) type).putInt(1);
        if (type == 3) b.putShort((short) value).putShort((short) 0);
        else b.putInt(value);
    }

    /** Decodes a file through its bytes (BitmapFactory.decodeFile needs JDK internals here). */
    public static Bitmap decode(File f) throws Exception {
        byte[] d = java.nio.file.Files.readAllBytes(f.toPath());
        return android.graphics.BitmapFactory.decodeByteArray(d, 0, d.length);
    }

    public static byte[] jpeg(Bitmap bmp) {
        java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 90, o);
        return o.toByteArray();
    }

    /** The first view (depth first) whose text is exactly s, or null. */
    public static TextView findText(View v, String s) {
        if (v instanceof TextView && s.contentEquals(((TextView) v).getText())) return (TextView) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView t = findText(g.getChildAt(i), s);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** The first TextView whose text starts with prefix, or null. */
    public static TextView findPrefix(View v, String prefix) {
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(prefix)) return (TextView) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView t = findPrefix(g.getChildAt(i), prefix);
                if (t != null) return t;
            }
        }
        return null;
    }

    public static void click(Activity a, String text) {
        click(a.getWindow().getDecorView(), text);
    }

    /** Clicks the view showing text, or its nearest ancestor that takes clicks. */
    public static void click(View root, String text) {
        View v = findText(root, text);
        if (v == null) throw new AssertionError("no view with text " + text);
        while (!v.isClickable() && !v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The first view of the given class under v that matches, or null. */
    public static <T extends View> T find(View v, Class<T> cls, java.util.function.Predicate<T> match) {
        if (cls.isInstance(v) && match.test(cls.cast(v))) return cls.cast(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T t = find(g.getChildAt(i), cls, match);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** The first view of the given class under v, or null. */
    public static <T extends View> T find(View v, Class<T> cls) {
        if (cls.isInstance(v)) return cls.cast(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T t = find(g.getChildAt(i), cls);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Lets the main looper's clock run for ms (delayed posts, animations). */
    public static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** Polls cond for up to 20 s while running the main looper; fails on timeout. */
    public static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 20000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            try { Thread.sleep(20); } catch (InterruptedException ignored) {}
        }
        ShadowLooper.idleMainLooper();
    }
}
