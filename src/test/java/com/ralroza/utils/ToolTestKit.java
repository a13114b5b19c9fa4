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
        TextView t = findText(a.getWindow().getDecorView(), text);
        if (t == null) throw new AssertionError("no view with text " + text);
        t.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Polls cond for up to 20 s while running the main looper; fails on timeout. */
    public static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 20000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper();
            try { Thread.sleep(20); } catch (InterruptedException ignored) {}
        }
        ShadowLooper.idleMainLooper();
    }
}
