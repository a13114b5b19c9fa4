/*
 * Maps a file path to an in-app screen by the lower-cased extension of the file's real name.
 * canOpen answers from the extension only, and open must accept the same set; it also requires the
 * file to exist and turns any Throwable into false. Images, HTML, PDF, Word and Excel files are
 * passed to their activities in an Intent, as a file Uri or an absolute path. txt, log and json
 * files are first rendered into a standalone HTML page under filesDir/html/_pv, which is then
 * shown in HtmlPreviewActivity; each build also deletes old pages in that folder.
 */
package com.ralroza.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.ralroza.ContainerTransition;
import com.ralroza.excel.ExcelViewerActivity;
import com.ralroza.htmlu9884u89c8.HtmlEditorActivity;
import com.ralroza.htmlu9884u89c8.HtmlPreviewActivity;
import com.ralroza.pdf.PdfViewerActivity;
import com.ralroza.u56feu5e93.ImageGalleryActivity;
import com.ralroza.word.WordViewerActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 内置文件关联：按扩展名在应用内打开文件。
 *
 * 支持：
 *   图片（jpg/jpeg/png/webp/gif/bmp/svg/heic/heif） -> 应用内多图预览
 *   HTML（html/htm/xhtml）                           -> HtmlEditorActivity
 *   文本（txt/log/json）                             -> 生成一个等宽样式的 HTML 预览页，用 HtmlPreviewActivity 打开
 *   PDF / Word / Excel                               -> 对应的应用内查看器
 *
 * 其余情况返回 false，交由调用方处理。打开过程中的异常在 open 内兜底，
 * 不向上抛，出错等价于"不支持"。
 *
 * 临时预览文本页写到 filesDir/html/_pv 下，超过 1 周未修改的自动清掉。
 */
public class InternalPreview {

    /** 文本预览最多读这么多字符，超出截断 */
    private static final int MAX_TEXT_CHARS = 2_000_000;

    /**
     * 7 days in milliseconds: 7 * 24 * 60 * 60 * 1000 = 604,800,000.
     */
    private static final long KEEP_MS = 7L * 24L * 60L * 60L * 1000L;

    /** 是否对该扩展走应用内预览 */
    public static boolean canOpen(String path) {
        // Only the name is checked here, not whether the file exists; "/x/Report.TXT" gives "txt"
        // and returns true.
        if (TextUtils.isEmpty(path)) return false;
        String ext = extOf(new File(path).getName());
        return isImage(ext)
                || "html".equals(ext) || "htm".equals(ext) || "xhtml".equals(ext)
                || "txt".equals(ext) || "log".equals(ext) || "json".equals(ext)
                // PDF / Word / Excel 走应用内查看器
                || "pdf".equals(ext)
                || "doc".equals(ext) || "docx".equals(ext) || "docm".equals(ext)
                || "xls".equals(ext) || "xlsx".equals(ext) || "csv".equals(ext);
    }

    /**
     * 应用内打开。成功返回 true；不支持或任何异常返回 false。
     * 绝不抛异常。
     */
    public static boolean open(Context c, String path, String fileName) {
        try {
            if (c == null || TextUtils.isEmpty(path)) return false;
            File file = new File(path);
            if (!file.exists()) return false;

            // The caller's fileName is only for display; the extension always comes from the real
            // file, so a file named a.bin shown as "a.txt" is not opened as text.
            String name = TextUtils.isEmpty(fileName) ? file.getName() : fileName;
            String ext = extOf(file.getName());

            // The extension groups do not overlap, so the order of these checks does not change
            // the result.
            if (isImage(ext)) return openInGallery(c, file, name);
            if ("html".equals(ext) || "htm".equals(ext) || "xhtml".equals(ext))
                return openInHtmlEditor(c, file, name);
            if ("txt".equals(ext) || "log".equals(ext) || "json".equals(ext))
                return openTextAsHtml(c, file, name, "json".equals(ext));

            // PDF / Word / Excel 走应用内查看
            if ("pdf".equals(ext)) return openViewer(c, PdfViewerActivity.class, file, name);
            if ("doc".equals(ext) || "docx".equals(ext) || "docm".equals(ext))
                return openViewer(c, WordViewerActivity.class, file, name);
            if ("xls".equals(ext) || "xlsx".equals(ext) || "csv".equals(ext))
                return openViewer(c, ExcelViewerActivity.class, file, name);

            // An unknown extension returns false so the caller can open the file some other way.
            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    /** 通用：用 file:// Uri 起 PDF/Word/Excel 查看器 Activity */
    private static boolean openViewer(Context c, Class<?> cls, File file, String name) {
        Intent it = new Intent(c, cls);
        it.setData(Uri.fromFile(file));
        it.putExtra("file_name", name);
        ContainerTransition.openCtx(c, it);
        return true;
    }

    // ---------- 图片 ----------

    private static boolean isImage(String ext) {
        return "jpg".equals(ext) || "jpeg".equals(ext) || "png".equals(ext)
                || "webp".equals(ext) || "bmp".equals(ext) || "gif".equals(ext)
                || "heic".equals(ext) || "heif".equals(ext) || "svg".equals(ext);
    }

    private static boolean openInGallery(Context c, File file, String name) {
        // A single image is passed as one-item lists with index 0, so it opens through the same
        // gallery entry as a set of images.
        ArrayList<String> uris = new ArrayList<>();
        uris.add(Uri.fromFile(file).toString());
        ArrayList<String> names = new ArrayList<>();
        names.add(name);
        // 单图也走多图预览入口
        ImageGalleryActivity.open(c, uris, names, 0, name);
        return true;
    }

    // ---------- HTML：交给 HtmlEditorActivity ----------

    private static boolean openInHtmlEditor(Context c, File file, String name) {
        Intent it = new Intent(c, HtmlEditorActivity.class);
        // The editor gets an absolute path rather than a Uri; the preview path below uses the same
        // "html_path" and "html_name" extra keys.
        it.putExtra("html_path", file.getAbsolutePath());
        it.putExtra("html_name", name);
        ContainerTransition.openCtx(c, it);
        return true;
    }

    // ---------- 文本：生成样式页后用 HtmlPreviewActivity 预览 ----------

    private static boolean openTextAsHtml(Context c, File file, String name, boolean json) {
        File preview = buildPreview(c, file, name, json);
        // Returns false when no preview file could be written, so nothing is launched and the
        // caller can fall back.
        if (preview == null || !preview.exists()) return false;
        Intent it = new Intent(c, HtmlPreviewActivity.class);
        it.putExtra("html_path", preview.getAbsolutePath());
        it.putExtra("html_name", name);
        ContainerTransition.openCtx(c, it);
        return true;
    }

    private static File buildPreview(Context c, File file, String name, boolean json) {
        File dir = new File(c.getFilesDir(), "html/_pv");
        // Returns null when the preview folder cannot be created, which ends up as false from
        // open.
        if (!dir.exists() && !dir.mkdirs()) return null;
        // Old pages are removed before the new one is written; a page for the same file gets a new
        // modification time when it is overwritten.
        cleanOld(dir);

        String raw = readText(file, MAX_TEXT_CHARS + 1);
        if (raw == null) return null;
        // One character past the cap is read, so the note appears only when text was really cut.
        boolean truncated = raw.length() > MAX_TEXT_CHARS;
        if (truncated) raw = raw.substring(0, MAX_TEXT_CHARS);

        String body;
        if (json) {
            // When the text does not parse as JSON, prettyJson hands back the raw text and it is
            // still highlighted token by token.
            String pretty = prettyJson(raw);
            body = "<pre class=\"json\">" + jsonHighlight(pretty) + "</pre>";
        } else {
            // Escaping keeps characters such as < and & in the file from being read as markup.
            body = "<pre>" + escape(raw) + "</pre>";
        }

        // The capacity adds room for the fixed head and style block so the builder rarely has to
        // grow.
        StringBuilder html = new StringBuilder(body.length() + 1024);
        html.append("<!DOCTYPE html>\n<html lang=\"zh-CN\">\n<head>\n<meta charset=\"utf-8\">\n"
                + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">\n"
                + "<title>").append(escape(name)).append("</title>\n<style>\n"
                + ":root{--bg:#fff;--fg:#1b1b1f;--sub:#6a6572;--k:#6750a4;--s:#2e7d32;--d:#a15c00;--n:#b3261e;--line:#eeeaf2}\n"
                + "@media (prefers-color-scheme:dark){:root{--bg:#141218;--fg:#e6e0e9;--sub:#a9a4b4;--k:#d0bcff;--s:#9cd67d;--d:#ffb86b;--n:#f2b8b5;--line:#25232c}}\n"
                + "*{box-sizing:border-box}\n"
                + "body{margin:0;padding:14px 14px 40px;background:var(--bg);color:var(--fg);font:13px/1.6 ui-monospace,Menlo,Consolas,\"Noto Sans SC\",monospace}\n"
                + "pre{margin:0;white-space:pre-wrap;word-break:break-word}\n"
                + ".json .k{color:var(--k);font-weight:600}\n"
                + ".json .s{color:var(--s)}\n"
                + ".json .d{color:var(--d)}\n"
                + ".json .n{color:var(--n)}\n"
                + ".note{display:block;margin:0 0 12px;padding:8px 10px;border-radius:10px;background:var(--line);color:var(--sub);font-size:12px}\n"
                + "</style>\n</head>\n<body>\n");
        if (truncated) html.append("<span class=\"note\">文件较大，只预览了前 ")
                .append(MAX_TEXT_CHARS).append(" 个字符</span>\n");
        html.append(body).append("\n</body>\n</html>\n");

        // The name joins the absolute path's hash with a cleaned file name, so opening the same
        // file again overwrites the same page; "/sdcard/a b.txt" becomes "pv_<hash>_a_b.txt.html".
        File out = new File(dir, "pv_" + Math.abs(file.getAbsolutePath().hashCode())
                + "_" + safeName(file.getName()) + ".html");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(out);
            // Closing the writer also closes fos; the second close and the one in finally then
            // have no effect.
            OutputStreamWriter w = new OutputStreamWriter(fos, "UTF-8");
            w.write(html.toString());
            w.flush();
            w.close();
            fos.close();
            return out;
        } catch (Throwable t) {
            return null;
        } finally {
            try { if (fos != null) fos.close(); } catch (Throwable ignore) {}
        }
    }

    /**
     * Decodes the file as UTF-8 in 8192-char chunks and cuts the text to maxChars as soon as it
     * grows past that, so a large file is not read to the end. An empty file gives "", and any
     * read error gives null.
     */
    private static String readText(File file, int maxChars) {
        BufferedReader br = null;
        try {
              br = new BufferedReader(new InputStreamReader(
                      new FileInputStream(file), "UTF-8"));
              StringBuilder sb = new StringBuilder();
              char[] buf = new char[8192];
              int n;
              while ((n = br.read(buf)) > 0) {
                  sb.append(buf, 0, n);
                  if (sb.length() > maxChars) { sb.setLength(maxChars); break; }
              }
              return sb.toString();
          } catch (Throwable t) {
              if (br != null) try { br.close(); } catch (Throwable ignore) {}
              return null;
          } finally {
              try { if (br != null) br.close(); } catch (Throwable ignore) {}
          }
    }

    // ---------- JSON 解析 + 语法高亮 ----------

    /** 解析并缩进 JSON；解析失败退原文。 */
    private static String prettyJson(String raw) {
        // Output is indented by two spaces; the untrimmed input comes back when it is empty,
        // starts with something other than { or [, or fails to parse.
        if (TextUtils.isEmpty(raw)) return raw;
        String t = raw.trim();
        try {
            if (t.startsWith("{")) return new JSONObject(t).toString(2);
            if (t.startsWith("[")) return new JSONArray(t).toString(2);
        } catch (Throwable ignore) {}
        return raw;
    }

    /** 简单 token 级高亮：对象键 .k、字符串值 .s、其余字面量 .d，结构符号原样输出 */
    private static String jsonHighlight(String src) {
        // Each quoted string becomes one span, classed k when the next non-whitespace character is
        // a colon and s otherwise; structural characters are copied as they are, and any other run
        // up to whitespace, a comma, } or ] becomes a d span. Example: "a" : 1 gives a k span, the
        // colon, and a d span for 1.
        StringBuilder sb = new StringBuilder(src.length() * 2);
        int i = 0, n = src.length();
        while (i < n) {
            char ch = src.charAt(i);
            if (ch == '"') {
                int j = i + 1;
                while (j < n) {
                    char a = src.charAt(j);
                    // Skipping two characters after a backslash keeps an escaped quote from ending
                    // the string.
                    if (a == '\\') { j += 2; continue; }
                    if (a == '"') break;
                    j++;
                }
                // Includes the closing quote; for an unterminated string the token runs to the end
                // of the text.
                j = Math.min(j + 1, n);
                String tok = src.substring(i, j);
                int k = j;
                while (k < n && Character.isWhitespace(src.charAt(k))) k++;
                boolean isKey = k < n && src.charAt(k) == ':';
                sb.append("<span class=\"").append(isKey ? "k" : "s").append("\">")
                        .append(escape(tok)).append("</span>");
                i = j;
            } else if (ch == '{' || ch == '}' || ch == '[' || ch == ']' || ch == ','
                    || ch == ':') {
                sb.append(ch);
                i++;
            } else if (ch == '\n' || ch == ' ' || ch == '\t') {
                // Tabs become single spaces; other whitespace such as \r falls through to the
                // literal branch.
                sb.append(ch == '\n' ? "\n" : " ");
                i++;
            } else {
                int j = i;
                while (j < n && !Character.isWhitespace(src.charAt(j))
                        && src.charAt(j) != ',' && src.charAt(j) != '}'
                        && src.charAt(j) != ']') j++;
                // Ensures at least one character is consumed when the run is empty, as for \r, so
                // the loop always ends.
                if (j == i) j = i + 1;
                sb.append("<span class=\"d\">")
                        .append(escape(src.substring(i, j))).append("</span>");
                i = j;
            }
        }
        return sb.toString();
    }

    /**
     * Escapes &, <, > and the double quote, which covers text content and double-quoted attribute
     * values; & is handled per character, so existing entities are escaped once more.
     */
    private static String escape(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Keeps letters, digits, dots, dashes and underscores, changes every other character to _ and
     * stops at 40 characters; "a b.txt" becomes "a_b.txt" and an empty name becomes "preview".
     */
    private static String safeName(String name) {
        if (TextUtils.isEmpty(name)) return "preview";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < name.length() && sb.length() < 40; i++) {
            char c = name.charAt(i);
            if (Character.isLetterOrDigit(c) || c == '.' || c == '-' || c == '_') sb.append(c);
            else sb.append('_');
        }
        return sb.length() == 0 ? "preview" : sb.toString();
    }

    private static void cleanOld(File dir) {
        try {
            File[] fs = dir.listFiles();
            if (fs == null) return;
            long now = System.currentTimeMillis();
            // Any entry whose last modification is more than KEEP_MS ago is deleted; a failed
            // delete is ignored and the rest are still checked.
            for (File f : fs) if (now - f.lastModified() > KEEP_MS) f.delete();
        } catch (Throwable ignore) {}
    }

    /**
     * Returns the lower-cased text after the last dot, or "" when there is no dot or nothing
     * follows it; "README" and "file." give "", ".bashrc" gives "bashrc".
     */
    private static String extOf(String name) {
        if (name == null) return "";
        int dot = name.lastIndexOf('.');
        return (dot < 0 || dot + 1 >= name.length()) ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

}
