package com.ralroza.word;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Xml;
import android.view.Gravity;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 读取 Word 文档的正文，供 WordViewerActivity 显示。
 * docx / docm：word/document.xml 的段落、文字格式（粗体 / 斜体 / 下划线 / 字号 / 颜色）、标题、列表与表格；
 * doc（Word 97-2003）：复合文档里 WordDocument 流经片段表（piece table）取出的正文文字。
 */
final class WordDocReader {

    /** 一段文字，或一张表格（rows 非空时）。 */
    static final class Block {
        CharSequence text;
        int gravity = Gravity.START;
        int indent;                       // 列表缩进级别
        List<List<CharSequence>> rows;    // 表格：行 → 单元格
    }

    private WordDocReader() {}

    static List<Block> read(byte[] data) throws IOException {
        if (data.length >= 4 && data[0] == 'P' && data[1] == 'K') return readDocx(data);
        if (data.length >= 8 && (data[0] & 0xFF) == 0xD0 && (data[1] & 0xFF) == 0xCF
                && (data[2] & 0xFF) == 0x11 && (data[3] & 0xFF) == 0xE0) return readDoc(data);
        throw new IOException("文件格式不正确或已损坏");
    }

    // ==================== docx / docm ====================

    private static List<Block> readDocx(byte[] data) throws IOException {
        Map<String, byte[]> parts = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data))) {
            ZipEntry e;
            while ((e = zip.getNextEntry()) != null) {
                String n = e.getName();
                if (n.equals("word/document.xml") || n.equals("word/styles.xml") || n.equals("word/numbering.xml")) {
                    parts.put(n, readAll(zip));
                }
            }
        } catch (IOException e) {
            throw new IOException("文件格式不正确或已损坏", e);
        }
        byte[] doc = parts.get("word/document.xml");
        if (doc == null) throw new IOException("文件格式不正确：缺少 word/document.xml");
        try {
            Map<String, Integer> headings = readHeadingStyles(parts.get("word/styles.xml"));
            Map<String, String> numFormats = readNumbering(parts.get("word/numbering.xml"));
            return parseDocument(doc, headings, numFormats);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("文件格式不正确：" + e.getMessage(), e);
        }
    }

    private static XmlPullParser parser(byte[] xml) throws Exception {
        XmlPullParser p = Xml.newPullParser();
        p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        p.setInput(new ByteArrayInputStream(xml), null);
        return p;
    }

    private static String attr(XmlPullParser p, String name) {
        for (int i = 0; i < p.getAttributeCount(); i++) {
            if (name.equals(p.getAttributeName(i))) return p.getAttributeValue(i);
        }
        return null;
    }

    /** 开关属性（w:b、w:i 等）：无 val 或 val 不是 0/false/none 即为开。 */
    private static boolean on(XmlPullParser p) {
        String v = attr(p, "val");
        return v == null || !(v.equals("0") || v.equals("false") || v.equals("none"));
    }

    /** styleId → 标题级别（0 = Title，1..9 = heading n）。 */
    private static Map<String, Integer> readHeadingStyles(byte[] xml) throws Exception {
        Map<String, Integer> map = new HashMap<>();
        if (xml == null) return map;
        XmlPullParser p = parser(xml);
        String id = null;
        for (int ev = p.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
            if (ev != XmlPullParser.START_TAG) continue;
            if ("style".equals(p.getName())) id = attr(p, "styleId");
            else if ("name".equals(p.getName()) && id != null) {
                Integer level = headingLevel(attr(p, "val"));
                if (level != null) map.put(id, level);
            }
        }
        return map;
    }

    private static Integer headingLevel(String name) {
        if (name == null) return null;
        String n = name.toLowerCase().replace(" ", "");
        if (n.equals("title") || n.equals("标题")) return 0;
        for (String prefix : new String[]{"heading", "标题"}) {
            if (n.startsWith(prefix) && n.length() == prefix.length() + 1
                    && Character.isDigit(n.charAt(prefix.length()))) {
                return n.charAt(prefix.length()) - '0';
            }
        }
        return null;
    }

    /** "numId:ilvl" → numFmt（bullet / decimal / ...）。 */
    private static Map<String, String> readNumbering(byte[] xml) throws Exception {
        Map<String, String> result = new HashMap<>();
        if (xml == null) return result;
        Map<String, String> abstractFmt = new HashMap<>();   // "absId:lvl" → fmt
        Map<String, String> numToAbs = new HashMap<>();
        XmlPullParser p = parser(xml);
        String abs = null, lvl = null, num = null;
        for (int ev = p.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
            if (ev != XmlPullParser.START_TAG) continue;
            switch (p.getName()) {
                case "abstractNum": abs = attr(p, "abstractNumId"); num = null; break;
                case "lvl": lvl = attr(p, "ilvl"); break;
                case "numFmt": if (abs != null && num == null) abstractFmt.put(abs + ":" + lvl, attr(p, "val")); break;
                case "num": num = attr(p, "numId"); break;
                case "abstractNumId": if (num != null) numToAbs.put(num, attr(p, "val")); break;
                default: break;
            }
        }
        for (Map.Entry<String, String> e : numToAbs.entrySet()) {
            for (int l = 0; l < 9; l++) {
                String f = abstractFmt.get(e.getValue() + ":" + l);
                if (f != null) result.put(e.getKey() + ":" + l, f);
            }
        }
        return result;
    }

    private static List<Block> parseDocument(byte[] xml, Map<String, Integer> headings,
                                             Map<String, String> numFormats) throws Exception {
        List<Block> blocks = new ArrayList<>();
        Map<String, Integer> counters = new HashMap<>();
        XmlPullParser p = parser(xml);

        int tableDepth = 0;
        List<List<CharSequence>> rows = null;
        List<CharSequence> row = null;
        SpannableStringBuilder cell = null;

        SpannableStringBuilder para = null;
        int gravity = Gravity.START;
        Integer heading = null;
        String numId = null;
        int ilvl = 0;
        // 当前 run 的格式
        boolean inRun = false, inRunProps = false, bold = false, italic = false, underline = false;
        int sizeHalfPt = 0, color = 0;
        int runStart = 0;

        for (int ev = p.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
            String n = p.getName();
            if (ev == XmlPullParser.START_TAG) {
                switch (n) {
                    case "tbl":
                        if (tableDepth++ == 0) rows = new ArrayList<>();
                        break;
                    case "tr": if (tableDepth == 1) row = new ArrayList<>(); break;
                    case "tc": if (tableDepth == 1) cell = new SpannableStringBuilder(); break;
                    case "p":
                        para = new SpannableStringBuilder();
                        gravity = Gravity.START; heading = null; numId = null; ilvl = 0;
                        break;
                    case "pStyle": heading = headings.get(attr(p, "val")); break;
                    case "jc": {
                        String v = attr(p, "val");
                        if ("center".equals(v)) gravity = Gravity.CENTER_HORIZONTAL;
                        else if ("right".equals(v) || "end".equals(v)) gravity = Gravity.END;
                        break;
                    }
                    case "ilvl": try { ilvl = Integer.parseInt(attr(p, "val")); } catch (Exception ignored) {} break;
                    case "numId": numId = attr(p, "val"); break;
                    case "r":
                        inRun = true; bold = italic = underline = false; sizeHalfPt = 0; color = 0;
                        runStart = para != null ? para.length() : 0;
                        break;
                    case "rPr": inRunProps = inRun; break;
                    case "b": if (inRunProps) bold = on(p); break;
                    case "i": if (inRunProps) italic = on(p); break;
                    case "u": if (inRunProps) underline = on(p); break;
                    case "sz": if (inRunProps) try { sizeHalfPt = Integer.parseInt(attr(p, "val")); } catch (Exception ignored) {} break;
                    case "color": {
                        String v = attr(p, "val");
                        if (inRunProps && v != null && v.length() == 6) {
                            try { color = 0xFF000000 | Integer.parseInt(v, 16); } catch (Exception ignored) {}
                        }
                        break;
                    }
                    case "t": if (para != null && inRun) para.append(p.nextText()); break;
                    case "tab": if (para != null && inRun) para.append('\t'); break;
                    case "br": case "cr": if (para != null && inRun) para.append('\n'); break;
                    default: break;
                }
            } else if (ev == XmlPullParser.END_TAG) {
                switch (n) {
                    case "rPr": inRunProps = false; break;
                    case "r":
                        inRun = false;
                        if (para != null && para.length() > runStart) {
                            int end = para.length();
                            int style = (bold ? Typeface.BOLD : 0) | (italic ? Typeface.ITALIC : 0);
                            if (style != 0) para.setSpan(new StyleSpan(style), runStart, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            if (underline) para.setSpan(new UnderlineSpan(), runStart, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            if (sizeHalfPt > 0) para.setSpan(new AbsoluteSizeSpan(Math.round(sizeHalfPt / 2f), true), runStart, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            if (color != 0) para.setSpan(new ForegroundColorSpan(color), runStart, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        break;
                    case "p":
                        if (para == null) break;
                        if (numId != null && !"0".equals(numId)) {
                            para.insert(0, listMarker(numFormats.get(numId + ":" + ilvl), counters, numId, ilvl));
                        }
                        if (heading != null && para.length() > 0) {
                            int sp = heading == 0 ? 26 : Math.max(15, 24 - heading * 2);
                            para.setSpan(new StyleSpan(Typeface.BOLD), 0, para.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            para.setSpan(new AbsoluteSizeSpan(sp, true), 0, para.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                        }
                        if (tableDepth > 0) {
                            if (cell != null) {
                                if (cell.length() > 0) cell.append('\n');
                                cell.append(para);
                            }
                        } else {
                            Block b = new Block();
                            b.text = para;
                            b.gravity = gravity;
                            b.indent = numId != null && !"0".equals(numId) ? ilvl + 1 : 0;
                            blocks.add(b);
                        }
                        para = null;
                        break;
                    case "tc": if (tableDepth == 1 && row != null && cell != null) { row.add(cell); cell = null; } break;
                    case "tr": if (tableDepth == 1 && rows != null && row != null) { rows.add(row); row = null; } break;
                    case "tbl":
                        if (--tableDepth == 0 && rows != null) {
                            Block b = new Block();
                            b.rows = rows;
                            blocks.add(b);
                            rows = null;
                        }
                        break;
                    default: break;
                }
            }
        }
        return blocks;
    }

    private static String listMarker(String fmt, Map<String, Integer> counters, String numId, int ilvl) {
        if (fmt == null || "bullet".equals(fmt)) return "• ";
        String key = numId + ":" + ilvl;
        int c = counters.containsKey(key) ? counters.get(key) + 1 : 1;
        counters.put(key, c);
        // 上一级编号继续时，下级重新从 1 开始
        for (int l = ilvl + 1; l < 9; l++) counters.remove(numId + ":" + l);
        switch (fmt) {
            case "lowerLetter": return (char) ('a' + (c - 1) % 26) + ". ";
            case "upperLetter": return (char) ('A' + (c - 1) % 26) + ". ";
            case "chineseCounting": case "chineseCountingThousand": case "ideographTraditional":
                return (c <= 10 ? String.valueOf("一二三四五六七八九十".charAt(c - 1)) : String.valueOf(c)) + "、";
            default: return c + ". ";
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    // ==================== doc（Word 97-2003） ====================

    private static List<Block> readDoc(byte[] data) throws IOException {
        try {
            Cfb cfb = new Cfb(data);
            byte[] wd = cfb.stream("WordDocument");
            if (wd == null || u16(wd, 0) != 0xA5EC) throw new IOException("文件格式不正确：不是 Word 文档");
            int flags = u16(wd, 0x0A);
            if ((flags & 0x0100) != 0) throw new IOException("文件已加密，无法打开");
            byte[] table = cfb.stream((flags & 0x0200) != 0 ? "1Table" : "0Table");
            if (table == null) throw new IOException("文件格式不正确：缺少表流");
            // FIB：FibBase(32) → csw + FibRgW → cslw + FibRgLw（ccpText 在第 4 项）→ cbRgFcLcb + FibRgFcLcb
            int off = 32;
            off += 2 + u16(wd, off) * 2;
            int cslw = u16(wd, off);
            int ccpText = i32(wd, off + 2 + 3 * 4);
            off += 2 + cslw * 4;
            int fcLcb = off + 2;
            int fcClx = i32(wd, fcLcb + 33 * 8);
            int lcbClx = i32(wd, fcLcb + 33 * 8 + 4);
            String text = pieceText(wd, table, fcClx, lcbClx, ccpText);
            return docBlocks(text);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("文件格式不正确或已损坏", e);
        }
    }

    /** 按片段表（CLX 里的 PlcPcd）拼出正文前 ccpText 个字符。 */
    private static String pieceText(byte[] wd, byte[] table, int fcClx, int lcbClx, int ccpText) throws IOException {
        int pos = fcClx, end = fcClx + lcbClx;
        while (pos < end && table[pos] == 0x01) {            // Prc：跳过
            pos += 3 + (short) u16(table, pos + 1);
        }
        if (pos >= end || table[pos] != 0x02) throw new IOException("文件格式不正确：片段表损坏");
        int lcb = i32(table, pos + 1);
        int plc = pos + 5;
        int n = (lcb - 4) / 12;
        StringBuilder sb = new StringBuilder();
        Charset cp1252 = Charset.forName("windows-1252");
        for (int i = 0; i < n && sb.length() < ccpText; i++) {
            int cpStart = i32(table, plc + i * 4);
            int cpEnd = i32(table, plc + (i + 1) * 4);
            int fc = i32(table, plc + (n + 1) * 4 + i * 8 + 2);
            int count = Math.min(cpEnd - cpStart, ccpText - sb.length());
            if (count <= 0) continue;
            if ((fc & 0x40000000) != 0) {
                int start = (fc & ~0x40000000) / 2;
                sb.append(new String(wd, start, count, cp1252));
            } else {
                sb.append(new String(wd, fc, count * 2, StandardCharsets.UTF_16LE));
            }
        }
        return sb.toString();
    }

    /** 段落标记 \r 分段；表格单元 \u0007 转制表符；域代码只留结果。 */
    private static List<Block> docBlocks(String text) {
        List<Block> blocks = new ArrayList<>();
        StringBuilder para = new StringBuilder();
        int fieldDepth = 0;
        boolean[] inCode = new boolean[64];
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == 0x13) { if (fieldDepth < 63) inCode[++fieldDepth] = true; continue; }
            if (c == 0x14) { inCode[fieldDepth] = false; continue; }
            if (c == 0x15) { if (fieldDepth > 0) fieldDepth--; continue; }
            if (fieldDepth > 0 && inCode[fieldDepth]) continue;
            if (c == '\r' || c == 0x0C) {
                Block b = new Block();
                b.text = para.toString();
                blocks.add(b);
                para.setLength(0);
            } else if (c == 0x07) {
                para.append('\t');
            } else if (c == 0x0B) {
                para.append('\n');
            } else if (c == '\t' || c >= 0x20) {
                para.append(c);
            }
        }
        if (para.length() > 0) {
            Block b = new Block();
            b.text = para.toString();
            blocks.add(b);
        }
        return blocks;
    }

    private static int u16(byte[] b, int o) { return (b[o] & 0xFF) | (b[o + 1] & 0xFF) << 8; }

    private static int i32(byte[] b, int o) {
        return (b[o] & 0xFF) | (b[o + 1] & 0xFF) << 8 | (b[o + 2] & 0xFF) << 16 | (b[o + 3] & 0xFF) << 24;
    }

    /** 复合文档（OLE2 / CFB）里按名取流，含 mini stream。 */
    private static final class Cfb {
        final byte[] d;
        final int sectorSize, miniSize, cutoff;
        final int[] fat, miniFat;
        byte[] miniStream;
        final Map<String, int[]> entries = new HashMap<>();   // 名称 → {起始扇区, 大小}

        Cfb(byte[] d) throws IOException {
            this.d = d;
            sectorSize = 1 << u16(d, 0x1E);
            miniSize = 1 << u16(d, 0x20);
            cutoff = i32(d, 0x38);
            // DIFAT：头里 109 项，之后是 DIFAT 扇区链
            List<Integer> fatSectors = new ArrayList<>();
            int nFat = i32(d, 0x2C);
            for (int i = 0; i < 109 && fatSectors.size() < nFat; i++) fatSectors.add(i32(d, 0x4C + i * 4));
            int difat = i32(d, 0x44);
            while (fatSectors.size() < nFat && difat >= 0) {
                int base = offset(difat);
                int per = sectorSize / 4 - 1;
                for (int i = 0; i < per && fatSectors.size() < nFat; i++) fatSectors.add(i32(d, base + i * 4));
                difat = i32(d, base + per * 4);
            }
            int per = sectorSize / 4;
            fat = new int[fatSectors.size() * per];
            for (int s = 0; s < fatSectors.size(); s++) {
                int base = offset(fatSectors.get(s));
                for (int i = 0; i < per; i++) fat[s * per + i] = i32(d, base + i * 4);
            }
            byte[] mf = chain(i32(d, 0x3C), -1);
            miniFat = new int[mf.length / 4];
            for (int i = 0; i < miniFat.length; i++) miniFat[i] = i32(mf, i * 4);
            byte[] dir = chain(i32(d, 0x30), -1);
            for (int o = 0; o + 128 <= dir.length; o += 128) {
                int nameLen = u16(dir, o + 0x40);
                int type = dir[o + 0x42];
                if (nameLen < 2 || type == 0) continue;
                String name = new String(dir, o, nameLen - 2, StandardCharsets.UTF_16LE);
                int start = i32(dir, o + 0x74), size = i32(dir, o + 0x78);
                if (type == 5) miniStream = chain(start, size);
                else if (type == 2) entries.put(name, new int[]{start, size});
            }
        }

        int offset(int sector) throws IOException {
            long o = (long) (sector + 1) * sectorSize;
            if (sector < 0 || o + sectorSize > d.length) throw new IOException("文件格式不正确：扇区越界");
            return (int) o;
        }

        byte[] chain(int start, int size) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int guard = 0;
            for (int s = start; s >= 0 && guard++ < fat.length + 1; s = s < fat.length ? fat[s] : -2) {
                out.write(d, offset(s), sectorSize);
                if (size >= 0 && out.size() >= size) break;
            }
            byte[] b = out.toByteArray();
            return size >= 0 && b.length > size ? java.util.Arrays.copyOf(b, size) : b;
        }

        byte[] stream(String name) throws IOException {
            int[] e = entries.get(name);
            if (e == null) return null;
            if (e[1] >= cutoff || miniStream == null) return chain(e[0], e[1]);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int guard = 0;
            for (int s = e[0]; s >= 0 && out.size() < e[1] && guard++ <= miniFat.length; s = s < miniFat.length ? miniFat[s] : -2) {
                if ((s + 1) * miniSize > miniStream.length) throw new IOException("文件格式不正确：扇区越界");
                out.write(miniStream, s * miniSize, miniSize);
            }
            return java.util.Arrays.copyOf(out.toByteArray(), e[1]);
        }
    }
}
