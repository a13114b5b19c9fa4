package com.ralroza.word;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ralroza.utils.DocListPage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Word 列表页（doc / docx / docm）：导入（复制到应用存储）、列出（最新在前）、打开、分享、移除。
 * 列表保存在 word_list_page_prefs / word_list，格式与 WordWidgetProvider 读写的一致：
 * 每行 uri\u0001name\u0001size\u0001modified。列表界面与多选在 DocListPage。
 */
public class WordListPage extends DocListPage<WordListPage.WordItem> {

    static final String PREFS = "word_list_page_prefs";
    static final String KEY_LIST = "word_list";
    static final String ACTION_CHANGED = "com.ralroza.WORD_LIST_CHANGED";

    public static class WordItem extends DocListPage.Item {
        public WordItem() {}
    }

    /** 导入来源 Uri → 复制后的条目 uri，供 showOpenSheetFor 找回。 */
    private final Map<String, String> sourceToItem = new HashMap<>();

    public WordListPage(Context ctx) {
        super(ctx, PREFS, KEY_LIST, ACTION_CHANGED);
    }

    @Override protected String type() { return "word"; }
    @Override protected String label() { return "Word"; }
    @Override protected String icon() { return "description"; }
    @Override protected String emptyText() { return "还没有导入 Word 文档\n支持 doc / docx / docm，点击右下角按钮导入"; }
    @Override protected WordItem newItem() { return new WordItem(); }
    @Override protected String shareMime(WordItem item) { return getMimeType(getExt(item.name)); }
    @Override protected Class<?> viewerClass() { return WordViewerActivity.class; }

    @Override
    protected void setPickTypes(Intent intent) {
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{getMimeType("doc"),
                getMimeType("docx"), getMimeType("docm")});
    }

    public boolean addWordFromUri(Uri uri) {
        return addFromUri(uri);
    }

    public int addWordFromUris(ArrayList<Uri> uris) {
        return addFromUris(uris);
    }

    /** doc / docx / docm 以外的文件不收。 */
    @Override
    protected boolean accepts(String name) {
        String ext = getExt(name);
        return "doc".equals(ext) || "docx".equals(ext) || "docm".equals(ext);
    }

    @Override
    protected void onImported(Uri source, WordItem item, File dest) {
        sourceToItem.put(source.toString(), item.uri);
    }

    public static String getExt(String name) {
        if (name == null) return "";
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    public static String getMimeType(String ext) {
        if ("docx".equals(ext)) return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        if ("docm".equals(ext)) return "application/vnd.ms-word.document.macroEnabled.12";
        if ("doc".equals(ext)) return "application/msword";
        return "application/octet-stream";
    }

    /** 来源没给扩展名时按 MIME 类型补上。 */
    @Override
    protected String withExtension(Uri uri, String name) {
        String type = ctx.getContentResolver().getType(uri);
        for (String ext : new String[]{"doc", "docx", "docm"}) {
            if (getExt(name).isEmpty() && getMimeType(ext).equals(type)) name = name + "." + ext;
        }
        return name;
    }

    /** 来源 Uri 对应的条目；找不到时取最新一项。 */
    public void showOpenSheetFor(Uri uri) {
        if (uri == null || items.isEmpty()) return;
        String target = sourceToItem.get(uri.toString());
        int idx = indexOf(target != null ? target : uri.toString());
        showOpenFileSheet(items.get(Math.max(idx, 0)));
    }

    @Override
    protected String detailHead(WordItem item) {
        return getExt(item.name).toUpperCase(Locale.ROOT);
    }
}
