/*
 * Shared fixture that writes two noisy PNGs, opens ImageCompressActivity on them as a hand-off
 * with URI and name lists, and runs one compression with the settings sheet's defaults. The
 * constructor returns only after the compress history in SharedPreferences holds two records, so
 * tests can read records() and use activity right away. handOff then drives the history tab's menu
 * to capture the Intent another tool would receive.
 */
package com.ralroza.u56feu7247u538bu7f29;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.ralroza.utils.ToolTestKit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Test fixture: two images made in code, handed to 图片压缩 as another tool would and compressed
 * with its default settings, so the history holds two records.
 */
public final class CompressedPair {
    /**
     * a is 160x120 and b is 120x160, so the outputs can be told apart by their dimensions alone.
     */
    public final File a, b;
    public final ImageCompressActivity activity;

    public CompressedPair() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "src");
        a = ToolTestKit.save(noisy(160, 120, Color.rgb(200, 60, 40), 1), dir, "a.png", Bitmap.CompressFormat.PNG);
        b = ToolTestKit.save(noisy(120, 160, Color.rgb(40, 90, 200), 2), dir, "b.png", Bitmap.CompressFormat.PNG);
        ArrayList<String> uris = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        for (File f : new File[]{a, b}) {
            uris.add(Uri.fromFile(f).toString());
            names.add(f.getName());
        }
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ImageCompressActivity.class)
                .putStringArrayListExtra(ImageCompressActivity.EXTRA_IMAGE_URIS, uris)
                .putStringArrayListExtra(ImageCompressActivity.EXTRA_IMAGE_NAMES, names);
        activity = Robolectric.buildActivity(ImageCompressActivity.class, i).setup().get();
        // The floating action button opens the settings sheet, and 开始压缩 in that sheet starts the
        // batch with its default values.
        ToolTestKit.find(activity.getWindow().getDecorView(), ExtendedFloatingActionButton.class).performClick();
        ToolTestKit.idle(100);
        Dialog sheet = ShadowDialog.getLatestDialog();
        ToolTestKit.click(sheet.getWindow().getDecorView(), "开始压缩");
        ToolTestKit.idle(300);
        // On timeout the AssertionError is replaced by one that reports the last toast, dialogs
        // and record count, to show where the flow stopped.
        try {
            ToolTestKit.waitFor(() -> records().size() == 2);
        } catch (AssertionError e) {
            throw new AssertionError("toast=" + org.robolectric.shadows.ShadowToast.getTextOfLatestToast()
                    + " dialog=" + ShadowDialog.getLatestDialog() + " sheet=" + sheet + " records=" + records().size());
        }
    }

    /** A colour with per-pixel noise: large as PNG, much smaller as JPEG. */
    private static Bitmap noisy(int w, int h, int base, long seed) {
        // The fixed seed makes every run produce the same pixels. nextInt(40) - 20 adds noise from
        // -20 to 19, plus a gradient of x/4 on red and y/4 on blue. For example, base red 200 at x
        // = 159 gives 200 + n + 39, which clamp caps at 255.
        Random r = new Random(seed);
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int n = r.nextInt(40) - 20;
                bmp.setPixel(x, y, Color.rgb(clamp(Color.red(base) + n + x / 4), clamp(Color.green(base) + n),
                        clamp(Color.blue(base) + n + y / 4)));
            }
        return bmp;
    }

    private static int clamp(int v) {
        // Keeps each channel in 0–255 so Color.rgb gets a valid component after noise and
        // gradient.
        return Math.max(0, Math.min(255, v));
    }

    /** The stored history lines, split into fields (ts, name, path, origSize, compSize, format). */
    public static List<String[]> records() {
        // Lines are separated by \n and fields by char 1. Splitting with limit -1 keeps trailing
        // empty fields, so indexes stay fixed. An absent key gives "", which splits to one empty
        // line that is skipped, so the list is empty.
        String s = RuntimeEnvironment.getApplication()
                .getSharedPreferences("image_compress_prefs", Context.MODE_PRIVATE).getString("records", "");
        List<String[]> out = new ArrayList<>();
        for (String line : s.split("\n")) if (!line.isEmpty()) out.add(line.split(String.valueOf((char) 1), -1));
        return out;
    }

    /** Opens the history's FAB menu item `label` and returns the Intent it starts. */
    public Intent handOff(String label) {
        // 已压缩 switches to the history list, and the label is clicked there. If nothing was
        // started, an AssertionError names the label.
        ToolTestKit.click(activity, "已压缩");
        ToolTestKit.click(activity, label);
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next == null) throw new AssertionError(label + " started nothing");
        return next;
    }
}
