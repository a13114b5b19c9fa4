/*
 * Copies picked documents into a private "html" folder under the app's files directory, and keeps
 * a most-recent-first list of opened files as a JSON array string in shared preferences. Importing
 * and recording are separate steps: importUri only writes the copy, and touch must then be called
 * to put it in the list. Every list change loads the whole array, edits it in memory and writes it
 * all back. These methods are synchronized on the class, so two such cycles in one process cannot
 * interleave and lose an update.
 */
package com.ralroza.htmlu9884u89c8;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 本地 HTML 文件库：导入的文件复制到 filesDir/html，最近打开记录（路径、名称、时间）存在
 * prefs html_store / recent，最近的在前。
 */
public final class HtmlStore {
    /**
     * Name of the preferences file and, below, the key under which the JSON array string is kept.
     */
    private static final String PREFS = "html_store";
    private static final String KEY = "recent";

    /**
     * Immutable record, so rename builds a replacement entry instead of changing one in place.
     */
    public static final class Entry {
        public final String path;
        public final String name;
        public final long time;

        Entry(String path, String name, long time) {
            this.path = path;
            this.name = name;
            this.time = time;
        }
    }

    private HtmlStore() {}

    /**
     * Creates the folder on demand, so callers can write into it or compare against it without
     * checking first.
     */
    public static File root(Context ctx) {
        File dir = new File(ctx.getFilesDir(), "html");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    /** 把 uri 的内容复制到 filesDir/html/<时间>_<文件名>，返回其绝对路径 */
    public static String importUri(Context ctx, Uri uri, String fileName) throws Exception {
        // A null or blank name becomes "page.html", and each of the characters \ / : * ? " < > |
        // becomes an underscore; for example "a/b?.html" turns into "a_b_.html".
        String safe = (fileName == null || fileName.trim().isEmpty() ? "page.html" : fileName.trim())
                .replaceAll("[\\\\/:*?\"<>|]", "_");
        // The millisecond prefix keeps two imports with the same name apart, giving names like
        // "<millis>_page.html".
        File out = new File(root(ctx), System.currentTimeMillis() + "_" + safe);
        try (InputStream in = ctx.getContentResolver().openInputStream(uri);
             OutputStream os = new FileOutputStream(out)) {
            if (in == null) throw new java.io.FileNotFoundException("无法读取文件");
            byte[] buf = new byte[8192];
            // Stops when read returns 0 or -1; both streams are closed by the try block even if a
            // write throws.
            for (int n; (n = in.read(buf)) > 0; ) os.write(buf, 0, n);
        }
        return out.getAbsolutePath();
    }

    /** 记为最近打开：移到列表最前 */
    public static synchronized void touch(Context ctx, String path, String name) {
        List<Entry> list = load(ctx);
        // Walks backwards so that removing an item does not shift the items still to be checked;
        // every entry with this path is dropped, not just the first.
        for (int i = list.size() - 1; i >= 0; i--) if (list.get(i).path.equals(path)) list.remove(i);
        // For example, with [B, A] stored, touching A gives [A, B], and A gets a fresh time.
        list.add(0, new Entry(path, name, System.currentTimeMillis()));
        save(ctx, list);
    }

    /** 文件仍存在的记录，最近的在前 */
    public static synchronized List<Entry> list(Context ctx) {
        List<Entry> out = new ArrayList<>();
        // Entries whose file is gone are only hidden here; they stay in storage until delete
        // removes them.
        for (Entry e : load(ctx)) if (new File(e.path).exists()) out.add(e);
        return out;
    }

    public static synchronized void rename(Context ctx, String path, String newName) {
        List<Entry> list = load(ctx);
        for (int i = 0; i < list.size(); i++) {
            Entry e = list.get(i);
            // Replaces every entry with this path, keeping its time; an unknown path leaves the
            // list unchanged, though it is still saved.
            if (e.path.equals(path)) list.set(i, new Entry(e.path, newName, e.time));
        }
        save(ctx, list);
    }

    /** 删除记录；文件在 filesDir/html 内时一并删除 */
    public static synchronized void delete(Context ctx, String path) {
        List<Entry> list = load(ctx);
        for (int i = list.size() - 1; i >= 0; i--) if (list.get(i).path.equals(path)) list.remove(i);
        save(ctx, list);
        File f = new File(path);
        // The file itself is deleted only when its direct parent is the store folder, as it is for
        // paths returned by importUri; any other path loses only its record.
        if (root(ctx).equals(f.getParentFile())) f.delete();
    }

    private static List<Entry> load(Context ctx) {
        List<Entry> list = new ArrayList<>();
        try {
            // A missing key reads as "[]", which gives an empty list.
            JSONArray arr = new JSONArray(prefs(ctx).getString(KEY, "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                // "path" is required and a missing one throws; "name" and "time" fall back to ""
                // and 0.
                list.add(new Entry(o.getString("path"), o.optString("name"), o.optLong("time")));
            }
        } catch (Exception ignored) {}
        return list;
    }

    private static void save(Context ctx, List<Entry> list) {
        JSONArray arr = new JSONArray();
        try {
            // A null name is stored without a "name" key and so reads back as "".
            for (Entry e : list) arr.put(new JSONObject().put("path", e.path).put("name", e.name).put("time", e.time));
        } catch (Exception ignored) {}
        // apply updates the in-memory preferences at once and writes to disk later, so the next
        // load already sees this list.
        prefs(ctx).edit().putString(KEY, arr.toString()).apply();
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
