/*
 * Shared pieces of the small batch tool screens (格式转换, 图片加水印, 文件压缩, SVG转换): the page frame
 * with its back button and title, cards, buttons, chips, result rows with a share button, the
 * output folder under Download/CH工具箱 and the name/size look-ups of a picked Uri. Built in code
 * from Theme and Icons like the other tool pages.
 */
package com.ralroza.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.ralroza.ContainerTransition;
import com.ralroza.Icons;
import com.ralroza.Theme;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers that take the Activity or Context explicitly. A screen calls init after
 * super.onCreate, then builds its layout with page, or with titledBar plus scrollColumn, and fills
 * it with card, button, chips and the row helpers.
 */
public final class ToolPages {

    /** Every tool writes below this folder of the shared storage. */
    public static final String OUTPUT_ROOT = "Download/CH工具箱";

    /**
     * Receives the position in the labels array of the chip that became checked.
     */
    public interface OnPick {
        void onPick(int index);
    }

    private ToolPages() {
    }

    /** Theme, icons and system bar colours; call right after super.onCreate. */
    public static void init(Activity a) {
        try { Theme.init(a); } catch (Exception ignored) {}
        try { Icons.init(a); } catch (Exception ignored) {}
        a.getWindow().setStatusBarColor(Theme.background);
        a.getWindow().setNavigationBarColor(Theme.background);
        if (Build.VERSION.SDK_INT >= 23) {
            View decor = a.getWindow().getDecorView();
            int flags = decor.getSystemUiVisibility();
            if (!Theme.isDark) flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            else flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            decor.setSystemUiVisibility(flags);
        }
    }

    /**
     * Sets the Activity's content to a top bar (back button and title) above a scrolling column,
     * and returns that column for the screen's cards.
     */
    public static LinearLayout page(Activity a, String title) {
        LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Theme.background);
        root.addView(topBar(a, title));
        LinearLayout col = scrollColumn(root);
        a.setContentView(root);
        return col;
    }

    /** A padded vertical column in a ScrollView that fills the rest of root; returns the column. */
    public static LinearLayout scrollColumn(LinearLayout root) {
        Context c = root.getContext();
        ScrollView sv = new ScrollView(c);
        LinearLayout col = new LinearLayout(c);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(c, 16), dp(c, 4), dp(c, 16), dp(c, 24));
        sv.addView(col, new FrameLayout.LayoutParams(-1, -2));
        root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1f));
        return col;
    }

    /**
     * Adds to root a top bar with a round back button, the bold title over a subtitle, and end
     * (a refresh or import control) when it is not null; returns the subtitle for later updates.
     */
    public static TextView titledBar(Activity a, LinearLayout root, String title, String subtitle, View end) {
        LinearLayout bar = new LinearLayout(a);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(a, 12), dp(a, 12), dp(a, 12), dp(a, 8));
        MaterialCardView back = iconButton(a, "arrow_back");
        back.setOnClickListener(v -> ContainerTransition.close(a));
        // Added without params because iconButton already set 40×40dp LinearLayout params on the
        // card.
        bar.addView(back);
        LinearLayout titles = new LinearLayout(a);
        titles.setOrientation(LinearLayout.VERTICAL);
        titles.setPadding(dp(a, 12), 0, 0, 0);
        titles.addView(text(a, title, 20, Theme.onSurface, true));
        TextView sub = text(a, subtitle, 12, Theme.onSurfaceVariant, false);
        titles.addView(sub);
        bar.addView(titles, new LinearLayout.LayoutParams(0, -2, 1f));
        if (end != null) bar.addView(end);
        root.addView(bar);
        return sub;
    }

    /** A rounded surface card holding a vertical column, appended to parent; returns the column. */
    public static LinearLayout card(LinearLayout parent, String heading) {
        Context c = parent.getContext();
        MaterialCardView card = new MaterialCardView(c);
        card.setCardBackgroundColor(Theme.surfaceContainerHigh);
        card.setRadius(dp(c, 20));
        card.setCardElevation(0);
        card.setStrokeWidth(0);
        LinearLayout col = new LinearLayout(c);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(c, 16), dp(c, 14), dp(c, 16), dp(c, 14));
        card.addView(col, new FrameLayout.LayoutParams(-1, -2));
        if (heading != null) {
            TextView h = text(c, heading, Theme.FONT_TITLE_MEDIUM, Theme.onSurface);
            h.setTypeface(Typeface.DEFAULT_BOLD);
            h.setPadding(0, 0, 0, dp(c, 8));
            col.addView(h);
        }
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.bottomMargin = dp(c, 12);
        parent.addView(card, lp);
        return col;
    }

    /** The top bar: a round back button that closes the page, and the title. */
    public static LinearLayout topBar(Activity a, String title) {
        LinearLayout bar = new LinearLayout(a);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(a, 12), dp(a, 12), dp(a, 12), dp(a, 8));
        MaterialCardView back = new MaterialCardView(a);
        back.setCardBackgroundColor(Theme.surfaceContainerHigh);
        back.setRadius(dp(a, 20));
        back.setCardElevation(0);
        back.setStrokeWidth(0);
        ImageView iv = new ImageView(a);
        iv.setScaleType(ImageView.ScaleType.CENTER);
        iv.setImageDrawable(Icons.getDrawable(a, "arrow_back", Theme.onSurface));
        back.addView(iv, new FrameLayout.LayoutParams(-1, -1));
        back.setOnClickListener(v -> ContainerTransition.close(a));
        bar.addView(back, new LinearLayout.LayoutParams(dp(a, 40), dp(a, 40)));
        TextView t = text(a, title, Theme.FONT_TITLE_LARGE, Theme.onBackground);
        t.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(0, -2, 1f);
        tl.leftMargin = dp(a, 12);
        bar.addView(t, tl);
        return bar;
    }

    /**
     * The size is in sp. No layout params are set, so the parent's default params apply when the
     * view is added.
     */
    public static TextView text(Context c, String s, int sp, int color) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        return t;
    }

    public static TextView text(Context c, String s, int sp, int color, boolean bold) {
        TextView t = text(c, s, sp, color);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        return t;
    }

    /** A round 40dp icon button on surfaceContainerHigh. */
    public static MaterialCardView iconButton(Context c, String icon) {
        MaterialCardView b = new MaterialCardView(c);
        b.setCardBackgroundColor(Theme.surfaceContainerHigh);
        b.setRadius(dp(c, 20));
        b.setCardElevation(0);
        b.setStrokeWidth(0);
        b.setRippleColor(ColorStateList.valueOf(Theme.outlineVariant));
        b.setLayoutParams(new LinearLayout.LayoutParams(dp(c, 40), dp(c, 40)));
        ImageView iv = new ImageView(c);
        iv.setImageDrawable(Icons.getDrawable(c, icon, Theme.onSurface));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(c, 24), dp(c, 24));
        lp.gravity = Gravity.CENTER;
        b.addView(iv, lp);
        return b;
    }

    /** A full-width pill button; filled when primary, tonal otherwise. */
    public static MaterialButton button(LinearLayout parent, String label, boolean primary, View.OnClickListener l) {
        Context c = parent.getContext();
        MaterialButton b = new MaterialButton(c);
        b.setText(label);
        b.setAllCaps(false);
        b.setCornerRadius(dp(c, 24));
        b.setBackgroundTintList(ColorStateList.valueOf(primary ? Theme.primary : Theme.secondaryContainer));
        b.setTextColor(primary ? Theme.onPrimary : Theme.onSecondaryContainer);
        b.setOnClickListener(l);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(c, 48));
        lp.topMargin = dp(c, 6);
        parent.addView(b, lp);
        return b;
    }

    /** A single-choice chip row; the checked chip's index goes to onPick. */
    public static ChipGroup chips(LinearLayout parent, String[] labels, int checked, OnPick onPick) {
        Context c = parent.getContext();
        ChipGroup g = new ChipGroup(c);
        g.setSingleSelection(true);
        g.setSelectionRequired(true);
        // ColorStateList uses the first matching state set, so checked chips take the first colour
        // and all others fall through to the empty set.
        int[][] states = {{android.R.attr.state_checked}, {}};
        for (int i = 0; i < labels.length; i++) {
            Chip chip = new Chip(c);
            chip.setText(labels[i]);
            chip.setCheckable(true);
            chip.setId(View.generateViewId());
            chip.setChipBackgroundColor(new ColorStateList(states,
                    new int[]{Theme.secondaryContainer, Theme.surfaceContainerLow}));
            chip.setTextColor(new ColorStateList(states,
                    new int[]{Theme.onSecondaryContainer, Theme.onSurface}));
            if (i == checked) chip.setChecked(true);
            // Copied into a final local so that each listener reports its own chip's index.
            final int idx = i;
            chip.setOnCheckedChangeListener((btn, on) -> { if (on) onPick.onPick(idx); });
            g.addView(chip);
        }
        parent.addView(g);
        return g;
    }

    /** An input line: name and detail (its size), no share button. */
    public static void inputRow(LinearLayout list, String name, String detail) {
        row(list, name, detail, null, null, Theme.onSurfaceVariant);
    }

    /** A result line: name, detail and, when file is given, a share button; without a file it is a failure. */
    public static void resultRow(LinearLayout list, String name, String detail, File file, String mime) {
        // A null file marks a failure: the detail is shown in the error colour and no share button
        // appears.
        row(list, name, detail, file, mime, file != null ? Theme.onSurfaceVariant : Theme.error);
    }

    private static void row(LinearLayout list, String name, String detail, File file, String mime, int detailColor) {
        Context c = list.getContext();
        LinearLayout row = new LinearLayout(c);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(c, 6), 0, dp(c, 6));
        LinearLayout texts = new LinearLayout(c);
        texts.setOrientation(LinearLayout.VERTICAL);
        TextView n = text(c, name, Theme.FONT_BODY_MEDIUM, Theme.onSurface);
        n.setSingleLine(true);
        // Middle ellipsis keeps both the start of a long name and its extension visible.
        n.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        texts.addView(n);
        texts.addView(text(c, detail, Theme.FONT_BODY_SMALL, detailColor));
        row.addView(texts, new LinearLayout.LayoutParams(0, -2, 1f));
        // The share button needs an Activity to start the chooser, so rows in a list whose context
        // is not an Activity have no share button.
        if (file != null && c instanceof Activity) {
            ImageView share = Icons.createIconView(c, "share", Theme.primary, 24);
            share.setPadding(dp(c, 8), dp(c, 8), dp(c, 8), dp(c, 8));
            share.setOnClickListener(v -> share((Activity) c, file, mime));
            row.addView(share, new LinearLayout.LayoutParams(dp(c, 40), dp(c, 40)));
        }
        list.addView(row);
    }

    /** The folder Download/CH工具箱/sub on shared storage, created if missing. */
    public static File outputDir(String sub) {
        // A sub that already starts with the root is used as it is; otherwise it is nested, so
        // "images" becomes Download/CH工具箱/images.
        File d = new File(Environment.getExternalStorageDirectory(), sub.startsWith(OUTPUT_ROOT) ? sub : OUTPUT_ROOT + "/" + sub);
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /** A free file name in dir: base.ext, else base_1.ext, base_2.ext, ... */
    public static File freeFile(File dir, String base, String ext) {
        File f = new File(dir, base + "." + ext);
        // Only checks whether a file exists and does not create one. If photo.png and photo_1.png
        // exist, photo_2.png is returned.
        for (int i = 1; f.exists(); i++) f = new File(dir, base + "_" + i + "." + ext);
        return f;
    }

    public static void share(Activity a, File file, String mime) {
        try {
            // This is the same authority string as SimpleToolActivity.FILE_PROVIDER.
            Uri uri = FileProvider.getUriForFile(a, "com.ralroza.myFileProvider", file);
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType(mime);
            i.putExtra(Intent.EXTRA_STREAM, uri);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            a.startActivity(Intent.createChooser(i, "分享"));
        } catch (Exception e) {
            Toast.makeText(a, "分享失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /** URIs and names handed over by another tool, paired by index (names may be missing). */
    public static void readExtras(Context c, Intent intent, String urisKey, String namesKey,
                                  List<Uri> uris, List<String> names) {
        // Results are appended to the caller's lists, one name for each Uri, so the two lists stay
        // the same length. Empty Uri strings are skipped without shifting the pairing, because
        // names are looked up by the same index i.
        if (intent == null) return;
        ArrayList<String> us = intent.getStringArrayListExtra(urisKey);
        ArrayList<String> ns = intent.getStringArrayListExtra(namesKey);
        if (us == null) return;
        for (int i = 0; i < us.size(); i++) {
            if (TextUtils.isEmpty(us.get(i))) continue;
            Uri u = Uri.parse(us.get(i));
            String n = ns != null && i < ns.size() ? ns.get(i) : null;
            uris.add(u);
            // A missing or empty name falls back to the name the Uri itself reports.
            names.add(TextUtils.isEmpty(n) ? displayName(c, u) : n);
        }
    }

    public static String displayName(Context c, Uri u) {
        // A file Uri gives the last component of its path. Otherwise the provider's DISPLAY_NAME
        // is used, then the last path segment, and finally "file".
        if ("file".equals(u.getScheme())) return new File(u.getPath()).getName();
        try (Cursor cur = c.getContentResolver().query(u, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cur != null && cur.moveToFirst() && !cur.isNull(0)) return cur.getString(0);
        } catch (Exception ignored) {}
        String last = u.getLastPathSegment();
        return last != null ? last : "file";
    }

    public static long size(Context c, Uri u) {
        // Returns 0 when the size cannot be found, so 0 also stands for unknown.
        if ("file".equals(u.getScheme())) return new File(u.getPath()).length();
        try (Cursor cur = c.getContentResolver().query(u, new String[]{OpenableColumns.SIZE}, null, null, null)) {
            if (cur != null && cur.moveToFirst() && !cur.isNull(0)) return cur.getLong(0);
        } catch (Exception ignored) {}
        return 0;
    }

    public static String baseName(String name) {
        String b = name == null ? "" : name;
        int dot = b.lastIndexOf('.');
        // dot > 0 keeps names with a leading dot whole, while "a.tar.gz" gives "a.tar". A null or
        // empty result becomes "file".
        if (dot > 0) b = b.substring(0, dot);
        return TextUtils.isEmpty(b) ? "file" : b;
    }

    public static String extOf(String name) {
        int dot = name == null ? -1 : name.lastIndexOf('.');
        // "Photo.JPG" gives "jpg", and a name without a dot gives "". A trailing dot also yields
        // "".
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    public static String formatSize(long bytes) {
        // 1023 gives "1023 B" and 1536 gives "1.5 KB". The default locale decides the decimal
        // separator.
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format(Locale.getDefault(), "%.1f KB", bytes / 1024f);
        return String.format(Locale.getDefault(), "%.1f MB", bytes / (1024f * 1024f));
    }

    public static int dp(Context c, float v) {
        // Adding 0.5 before truncating rounds positive values to the nearest pixel; for example,
        // 12dp at density 2.625 is 31.5 + 0.5, which gives 32.
        return (int) (v * c.getResources().getDisplayMetrics().density + 0.5f);
    }
}
