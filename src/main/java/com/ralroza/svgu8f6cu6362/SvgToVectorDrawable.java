/*
 * Converts SVG text into VectorDrawable XML. convert validates the text by parsing a copy with
 * AndroidSVG and then discarding the result. It then builds its own Node tree from the part of the
 * text starting at the first <svg> tag, read with XmlPullParser. buildXml sizes the viewport from
 * the root viewBox, and collectPaths walks the tree depth-first. For each path element it emits
 * one <path> carrying the inherited fill as #AARRGGBB and escaped, whitespace-compacted pathData.
 * Only fill and d are carried over; other elements and attributes contribute nothing except fill
 * inheritance.
 */
package com.ralroza.svgu8f6cu6362;

import com.caverock.androidsvg.SVG;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * SVG → VectorDrawable XML (原生 Android 资源)。<p>
 * 直接对外提供 {@link #convert(String, boolean)}。<p>
 * 仅支持 {@code <path>} 图元，其它图元被忽略。<p>
 * 数值为 {@code android:viewportWidth/Height} 与 {@code android:pathData}；{@code width/height} 固定为
 * {@link #OUT_DP}（24dp）。
 */
public class SvgToVectorDrawable {

    /**
     * SVG → VectorDrawable XML。
     *
     * @param svg        SVG 源文本
     * @param whiteFill  当前未使用
     */
    public static String convert(String svg, boolean whiteFill) throws Exception {
        if (svg == null) throw new Exception("空内容");
        // The limit is compared against the string's char count, not its encoded byte size.
        if (svg.length() > MAX_SVG_BYTES) throw new Exception("文件过大（超过 2MB）");

        try {
            // The parsed SVG is used only as a validity check; any Throwable from parsing is
            // rethrown as an Exception carrying its message.
            SVG parsed = SVG.getFromString(svg.replace("currentColor", "#6b7280").replace("currentcolor", "#6b7280"));
            if (parsed == null) throw new Exception("SVG 解析失败");
        } catch (Throwable t) {
            throw new Exception("SVG 无法解析：" + t.getMessage());
        }
        // 支持：<?xml ...?><!DOCTYPE/>\n<svg>... —— 处理 XML 声明和 DOCTYPE
        int idx = svg.substring(0, Math.min(svg.length(), 4096)).toLowerCase(Locale.US).indexOf("<svg");
        if (idx < 0) throw new Exception("未找到 <svg>");
        String inner = svg.substring(idx).replaceAll("(?i)<!DOCTYPE[^>]*>", "");

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        // Without namespace awareness, names keep their prefixes, e.g. "xlink:href", which the
        // attribute loop below strips.
        factory.setNamespaceAware(false);
        XmlPullParser parser = factory.newPullParser();
        // The encoding is passed as null, leaving the parser to detect it; the bytes are UTF-8
        // here.
        parser.setInput(new ByteArrayInputStream(inner.getBytes(StandardCharsets.UTF_8)), null);

        // current is the innermost open element; parent links act as the stack that END_TAG pops.
        Node root = null, current = null;
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                Node node = new Node();
                node.tag = parser.getName();
                int attrCount = parser.getAttributeCount();
                for (int i = 0; i < attrCount; i++) {
                    String name = parser.getAttributeName(i);
                    // 剥离命名空间前缀（简化处理）
                    int colon = name.indexOf(':');
                    // "xlink:href" becomes "href"; a name ending in a colon is kept whole. If two
                    // attributes reduce to the same name, the later one overwrites the earlier in
                    // the map.
                    if (colon >= 0 && colon < name.length() - 1) name = name.substring(colon + 1);
                    node.attrs.put(name, parser.getAttributeValue(i));
                }
                node.parent = current;
                if (current == null) {
                    root = node;
                } else {
                    current.children.add(node);
                }
                current = node;
            } else if (event == XmlPullParser.END_TAG) {
                // The null check keeps an END_TAG with no open element from dereferencing null.
                if (current != null) {
                    current = current.parent;
                }
            }
            event = parser.next();
        }
        // A null root means the input held no start tag at all.
        if (root == null) throw new Exception("解析失败");

        return buildXml(root);
    }

    /** 等同于 {@code convert(svg, true)}。 */
    public static String convert(String svg) throws Exception {
        return convert(svg, true);
    }

    private static String buildXml(Node root) throws Exception {
        // viewBox is read only from the root element; "0 0 48 32" or "0,0,48,32" gives 48 by 32. A
        // non-numeric value leaves both at 0.
        String vb = root.attrs.get("viewBox");
        float vbW = 0f, vbH = 0f;
        if (vb != null) {
            String[] parts = vb.trim().split("[\\s,]+");
            if (parts.length >= 4) {
                try {
                    vbW = Float.parseFloat(parts[2]);
                    vbH = Float.parseFloat(parts[3]);
                } catch (Exception ignored) {}
            }
        }
        // A missing, malformed, zero or negative viewBox size falls back to 24, the same as
        // OUT_DP.
        if (vbW <= 0) vbW = 24f;
        if (vbH <= 0) vbH = 24f;

        StringBuilder body = new StringBuilder();
        // Starting from black as the inherited fill means a path with no fill anywhere up its chain
        // gets "#FF000000", the SVG default.
        collectPaths(root, "black", body);

        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        xml.append("<vector xmlns:android=\"http://schemas.android.com/apk/res/android\"\n");
        // Output width and height are always OUT_DP, whatever width or height the SVG declares.
        xml.append("    android:width=\"").append(formatDp(OUT_DP)).append("dp\"\n");
        xml.append("    android:height=\"").append(formatDp(OUT_DP)).append("dp\"\n");
        xml.append("    android:viewportWidth=\"").append(formatDp(vbW)).append("\"\n");
        xml.append("    android:viewportHeight=\"").append(formatDp(vbH)).append("\">\n");
        xml.append(body);
        xml.append("</vector>\n");
        return xml.toString();
    }

    /** 递归收集 {@code <path>} 并写入 VectorDrawable XML。fill 继承（从上到下累积）。 */
    private static void collectPaths(Node node, String inheritedFill, StringBuilder out) throws Exception {
        if (node == null) return;
        String fill = attrFromStyle(styleOf(node), "fill");
        if (fill == null) fill = node.attrs.get("fill");
        // A style fill takes precedence over the fill attribute. The nearest ancestor that sets
        // either one supplies the value inherited by descendants.
        if (fill != null) inheritedFill = fill;

        // The tag match is exact and case-sensitive, so a prefixed "svg:path" or "PATH" produces
        // no output but still passes its fill down.
        if ("path".equals(node.tag)) {
            String d = node.attrs.get("d");
            if (d != null) d = d.trim();
            // A missing or blank d aborts the whole conversion rather than skipping that one path.
            if (d == null || d.isEmpty()) throw new Exception("转换失败：path 缺少 d");
            // The length limit applies to the trimmed d, before whitespace is compacted.
            if (d.length() > MAX_PATH_CHARS) throw new Exception("转换失败：路径过长");

            out.append("    <path\n");
            // The inherited string is converted only here, so an inherited "none" gives
            // "#00000000".
            out.append("        android:fillColor=\"").append(parseColor(inheritedFill)).append("\"\n");
            out.append("        android:pathData=\"").append(escape(compactWs(d))).append("\" />\n");
        }
        // Each node is emitted before its children, so output order follows source order.
        for (Node child : node.children) {
            collectPaths(child, inheritedFill, out);
        }
    }

    /** 压缩连续空白为单空格，节省 pathData 字节。 */
    private static String compactWs(String s) {
        // Only space, tab, LF and CR count as whitespace: "M0  0\n\tL1 1" becomes "M0 0 L1 1", and
        // trim drops any single leading or trailing space left.
        StringBuilder sb = new StringBuilder(s.length());
        boolean ws = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == ' ' || c == '\t' || c == '\n' || c == '\r') {
                if (!ws) sb.append(' ');
                ws = true;
            } else {
                sb.append(c);
                ws = false;
            }
        }
        return sb.toString().trim();
    }

    /** SVG 颜色 → Android VectorDrawable {@code android:*Color} 格式 {@code #AARRGGBB}。 */
    private static String parseColor(String color) {
        if (color == null) return DEFAULT_FILL;
        String c = color.trim();
        // Empty, "none" and "transparent" all map to fully transparent black.
        if (c.isEmpty() || "none".equalsIgnoreCase(c) || "transparent".equalsIgnoreCase(c)) return "#00000000";
        // currentColor maps to DEFAULT_FILL (white) here, not to the gray substituted for
        // validation.
        if ("currentColor".equalsIgnoreCase(c)) return DEFAULT_FILL;

        if (c.startsWith("#")) {
            String hex = c.substring(1);
            if (hex.length() == 3) {  // #rgb
                // "#abc" becomes "#FFaabbcc"; letter case is kept as written.
                return "#FF" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1) + hex.charAt(2) + hex.charAt(2);
            }
            if (hex.length() == 4) {  // #rgba
                char a = hex.charAt(3), r = hex.charAt(0), g = hex.charAt(1), b = hex.charAt(2);
                // Alpha moves to the front: "#f808" becomes "#88FF8800".
                return ("#" + a + a + r + r + g + g + b + b).toUpperCase(Locale.US);
            }
            // Six digits gain an opaque alpha with case kept; the digits themselves are not
            // checked to be hex.
            if (hex.length() == 6) return "#FF" + hex;
            if (hex.length() == 8) {
                // 按 #RRGGBBAA 处理，转为 #AARRGGBB。
                String r = hex.substring(0, 2);
                String g = hex.substring(2, 4);
                String b = hex.substring(4, 6);
                String a = hex.substring(6, 8);
                // "#11223380" becomes "#80112233".
                return ("#" + a + r + g + b).toUpperCase(Locale.US);
            }
            return DEFAULT_FILL;
        }

        // Covers both rgb( and rgba(. Only commas separate values, so "rgb(255 0 0)" yields one
        // part and falls back to DEFAULT_FILL.
        if (c.startsWith("rgb")) {
            int l = c.indexOf('('), r = c.indexOf(')');
            if (l < 0 || r <= l) return DEFAULT_FILL;
            String[] nums = c.substring(l + 1, r).split(",");
            if (nums.length < 3) return DEFAULT_FILL;
            try {
                int rr = clamp255(parseNum(nums[0]));
                int gg = clamp255(parseNum(nums[1]));
                int bb = clamp255(parseNum(nums[2]));
                // The fourth value is CSS alpha: 0–1, or a percentage such as "50%".
                String av = nums.length >= 4 ? nums[3].trim() : null;
                int a = av == null ? 255 : clamp255(av.endsWith("%")
                        ? parsePct(av.substring(0, av.length() - 1)) : Double.parseDouble(av) * 255);
                // "rgba(255, 0, 0, 0.5)" gives alpha round(127.5) = 128, so "#80FF0000"; "50%"
                // gives the same 128.
                return String.format(Locale.US, "#%02X%02X%02X%02X", a, rr, gg, bb);
            } catch (Exception e) { return DEFAULT_FILL; }
        }

        // Names are matched lowercased, so "Red" works; unknown names yield DEFAULT_FILL.
        String mapped = NAMED.get(c.toLowerCase(Locale.US));
        return mapped != null ? mapped : DEFAULT_FILL;  // 无法识别：保底白
    }

    private static int clamp255(double v) {
        // Rounds half up and then clamps: 300 becomes 255, -4 becomes 0.
        int n = (int) Math.round(v);
        return n < 0 ? 0 : (n > 255 ? 255 : n);
    }

    private static double parseNum(String s) {
        s = s.trim();
        // A percentage maps 0–100 onto 0–255, so "100%" gives 255.
        if (s.endsWith("%")) return parsePct(s.substring(0, s.length() - 1));
        return Double.parseDouble(s);
    }

    /** 常用颜色名 → Android 格式 {@code #AARRGGBB}。 */
    static final Map<String, String> NAMED = new HashMap<>();
    static {
        // Entries are already #AARRGGBB and are returned unchanged; green is 008000 as in CSS.
        NAMED.put("black", "#FF000000");
        NAMED.put("white", "#FFFFFFFF");
        NAMED.put("red", "#FFFF0000");
        NAMED.put("green", "#FF008000");
        NAMED.put("blue", "#FF0000FF");
        NAMED.put("yellow", "#FFFFFF00");
        NAMED.put("cyan", "#FF00FFFF");
        NAMED.put("magenta", "#FFFF00FF");
        NAMED.put("gray", "#FF808080");
        NAMED.put("grey", "#FF808080");
        NAMED.put("orange", "#FFFFA500");
        NAMED.put("purple", "#FF800080");
        NAMED.put("transparent", "#00000000");
        NAMED.put("none", "#00000000");
    }

    private static double parsePct(String s) {
        // "50" gives 127.5, which clamp255 rounds to 128.
        return Double.parseDouble(s.trim()) * 2.55;
    }

    private static String styleOf(Node n) {
        String s = n.attrs.get("style");
        // A missing style becomes "", which attrFromStyle treats as having no properties.
        return s != null ? s : "";
    }

    /** 从 inline style 里提 property。解析分割符为 `;`，忽略大小写。 */
    private static String attrFromStyle(String style, String prop) {
        if (style == null || style.isEmpty() || prop == null) return null;
        int start = 0;
        while (start < style.length()) {
            int semi = style.indexOf(';', start);
            // Given "fill: red; stroke:blue", the first declaration is "fill: red", giving "red";
            // the last declaration needs no trailing semicolon.
            String decl = style.substring(start, semi < 0 ? style.length() : semi).trim();
            int colon = decl.indexOf(':');
            // Declarations with no colon or an empty key are skipped. The first matching key
            // returns, so an earlier duplicate wins over a later one.
            if (colon > 0) {
                String k = decl.substring(0, colon).trim();
                String v = decl.substring(colon + 1).trim();
                // Keys are compared case-insensitively; the value is returned trimmed but
                // otherwise as written.
                if (k.equalsIgnoreCase(prop)) return v;
            }
            start = semi < 0 ? style.length() : semi + 1;
        }
        return null;
    }

    /** 转义 XML 属性值中的特殊字符。 */
    private static String escape(String s) {
        // Single quotes are left alone since every attribute written here is double-quoted.
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '&': sb.append("&amp;"); break;
                default: sb.append(c); break;
            }
        }
        return sb.toString();
    }

    /** 去尾部无用 0：{@code 24.00} → {@code 24}，{@code 17.50} → {@code 17.5}。 */
    private static String formatDp(float v) {
        // Rounds to two decimals first, so 1.234 prints as "1.23".
        String s = String.format(Locale.US, "%.2f", v);
        // "24.00" ends with "00" and drops three chars, giving "24"; "100.00" becomes "100".
        if (s.endsWith("00")) return s.substring(0, s.length() - 3);
        // "17.50" ends with a single trailing zero, giving "17.5".
        if (s.endsWith("0")) return s.substring(0, s.length() - 1);
        return s;
    }

    static class Node {
        String tag;
        /**
         * Keys are attribute names with any namespace prefix already stripped.
         */
        Map<String, String> attrs = new HashMap<>();
        List<Node> children = new ArrayList<>();
        /**
         * parent is what the parser loop follows to close an element on END_TAG.
         */
        Node parent;
    }

    /**
     * Opaque white, used for currentColor, unrecognized names and malformed hex or rgb values.
     */
    static final String DEFAULT_FILL = "#FFFFFFFF";
    static final float OUT_DP = 24f;
    static final int MAX_PATH_CHARS = 200_000;
    /**
     * 2 * 1024 * 1024 = 2,097,152, compared against the SVG string's length.
     */
    static final long MAX_SVG_BYTES = 2 * 1024 * 1024;
}
