/*
 * Turns an SVG file or an Android VectorDrawable XML, read from a Uri, into a square preview
 * Bitmap. decode reads the text with readAll, then routes it either through vectorXmlToSvg (which
 * builds SVG markup from path and group tags using the attribute regex helpers) or through
 * normalizeSvg, and hands the result to renderSvg, which pads the viewBox and draws it with
 * AndroidSVG. Failure to read, or blank input, yields null. Once text is in hand, any error during
 * conversion or rendering yields the placeholder bitmap instead.
 */
package com.ralroza.u56feu5e93;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;

import com.caverock.androidsvg.RenderOptions;
import com.caverock.androidsvg.SVG;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SVG 预览解码器
 * 支持 SVG 文件和 Android VectorDrawable XML 的渲染预览
 */
public final class SvgPreviewDecoder {

    /**
     * Side length of the square output when the caller passes a maxSize of zero or less.
     */
    private static final int DEFAULT_SIZE = 1024;
    /**
     * Only the low 24 bits are used where this is formatted, giving the same gray as the "#6b7280"
     * literals below.
     */
    private static final int CURRENT_COLOR_FG = 0xFF6B7280;
    /**
     * Fraction of the smaller viewBox side added as margin on every side before rendering.
     */
    private static final float PADDING_RATIO = 0.06f; // 内边距比例

    private SvgPreviewDecoder() {}

    /**
     * Matches by suffix only, ignoring case, so any ".xml" name passes; whether it is a vector is
     * decided from the content later.
     */
    public static boolean isSvgSource(String name) {
        if (name == null) return false;
        String l = name.toLowerCase(Locale.ROOT);
        return l.endsWith(".svg") || l.endsWith(".xml");
    }

    public static boolean isSvgExt(String ext) {
        if (ext == null) return false;
        String e = ext.toLowerCase(Locale.ROOT);
        return "svg".equals(e) || "xml".equals(e);
    }

    /**
     * Returns null for a null context or uri, a name that isn't ".svg"/".xml", a read error, or
     * whitespace-only content. Callers can therefore tell "not previewable" (null) from
     * "previewable but broken" (placeholder).
     */
    public static Bitmap decode(Context context, Uri uri, String name, int maxSize) {
        if (context == null || uri == null) return null;
        if (!isSvgSource(name)) return null;

        String raw;
        try {
            raw = readAll(context, uri);
        } catch (Throwable t) {
            return null;
        }
        if (raw == null || raw.trim().isEmpty()) return null;

        try {
            String svg;
            // The route is chosen by substring search, so a plain SVG whose text contains any of
            // the vector markers is also sent through the VectorDrawable conversion.
            if (looksLikeVectorXml(raw)) {
                svg = vectorXmlToSvg(raw);
            } else {
                svg = normalizeSvg(raw);
            }
            return renderSvg(svg, maxSize);
        } catch (Throwable t) {
            return placeholder(context, name);
        }
    }

    private static Bitmap renderSvg(String svg, int outputSize) throws Exception {
        // maxSize becomes both width and height, so the result is always square.
        int size = outputSize > 0 ? outputSize : DEFAULT_SIZE;
        SVG svgDoc = SVG.getFromString(svg);

        if (svgDoc.getDocumentViewBox() != null) {
            // 有 viewBox：计算合适的内边距比例（基于 viewBox 最小边）
            float vbMin = Math.min(svgDoc.getDocumentViewBox().width(),
                    svgDoc.getDocumentViewBox().height());
            // Example: viewBox 0 0 24 24 gives padPx 1.44, and the box becomes -1.44 -1.44 26.88
            // 26.88, leaving a 1.44-unit empty margin around the drawing.
            float padPx = vbMin * PADDING_RATIO;
            svg = expandViewBox(svg, padPx);
            // The viewBox is changed in the text rather than on the parsed document, so it must be
            // parsed again. If the regex did not match, the same text is simply re-parsed.
            svgDoc = SVG.getFromString(svg);
        }

        // 设置输出尺寸（等比缩放，不裁切）
        svgDoc.setDocumentWidth(size);
        svgDoc.setDocumentHeight(size);

        // Freshly cleared to fully transparent so areas the SVG does not paint stay see-through.
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(0x00000000);
        Canvas canvas = new Canvas(bmp);

        // 默认渲染选项：等比缩放，居中，不裁切
        RenderOptions opts = new RenderOptions();
        svgDoc.renderToCanvas(canvas, opts);

        return bmp;
    }

    /**
     * 在 viewBox 四周添加内边距
     */
    private static String expandViewBox(String svg, float padPx) {
        // Matches only a double-quoted viewBox of four plain decimal numbers, separated by spaces
        // or commas. Single quotes, exponents or units leave the text unchanged, and only the
        // first match in the document is replaced.
        Pattern p = Pattern.compile(
                "viewBox\\s*=\\s*\"([\\d.\\-]+)[\\s,]+([\\d.\\-]+)[\\s,]+([\\d.\\-]+)[\\s,]+([\\d.\\-]+)\"");
        Matcher m = p.matcher(svg);
        if (m.find()) {
            try {
                float vx = Float.parseFloat(m.group(1));
                float vy = Float.parseFloat(m.group(2));
                float vw = Float.parseFloat(m.group(3));
                float vh = Float.parseFloat(m.group(4));
                String newViewBox = "viewBox=\"" + (vx - padPx) + " " + (vy - padPx)
                        + " " + (vw + 2 * padPx) + " " + (vh + 2 * padPx) + "\"";
                // Splices the new attribute over exactly the matched span, keeping the rest of the
                // markup byte for byte.
                svg = svg.substring(0, m.start()) + newViewBox + svg.substring(m.end());
            } catch (Exception ignored) {
            }
        }
        return svg;
    }

    /** SVG 标准化：把 currentColor 替换为固定颜色 */
    private static String normalizeSvg(String svg) {
        // Only these two spellings are replaced; other casings stay as they are and are passed on
        // to the SVG parser unchanged.
        if (svg.contains("currentColor") || svg.contains("currentcolor")) {
            svg = svg.replace("currentColor", "#6b7280")
                     .replace("currentcolor", "#6b7280");
        }
        return svg.trim();
    }

    /** 是否是 Android VectorDrawable XML */
    private static boolean looksLikeVectorXml(String raw) {
        String lower = raw.toLowerCase(Locale.ROOT);
        return lower.contains("<vector") || lower.contains("android:pathdata")
                || lower.contains("animated-vector") || lower.contains("<group");
    }

    /**
     * Android VectorDrawable XML → SVG
     */
    private static String vectorXmlToSvg(String xml) {
        // 提取根级属性
        Matcher vec = Pattern.compile("<vector\\b[^>]*?>", Pattern.DOTALL).matcher(xml);
        // Without a <vector> tag, the whole document is searched for the viewport attributes.
        String vecTag = xml;
        if (vec.find()) vecTag = vec.group();

        // Missing or unparsable viewport sizes default to 24, and fractions are truncated by the
        // int cast, e.g. 23.5 becomes 23.
        int width = (int) attrFloat(vecTag, "viewportWidth", 24);
        int height = (int) attrFloat(vecTag, "viewportHeight", 24);

        StringBuilder sb = new StringBuilder();
        sb.append("<svg xmlns=\"http://www.w3.org/2000/svg\" ");
        sb.append("viewBox=\"0 0 ").append(width).append(" ").append(height).append("\" ");
        sb.append("width=\"").append(width).append("\" height=\"").append(height).append("\">");

        // 处理 group（保留变换信息）
        Pattern groupPat = Pattern.compile("<group\\b([^>]*)>(.*?)</group>", Pattern.DOTALL);
        Matcher gm = groupPat.matcher(xml);
        boolean hasGroup = false;
        StringBuilder groups = new StringBuilder();
        int last = 0;

        // Paths lying between the previous group and this one are emitted at top level first, so
        // the output keeps the source's drawing order.
        while (gm.find()) {
            hasGroup = true;
            groups.append(extractPaths(xml.substring(last, gm.start())));
            String gAttrs = gm.group(1);
            String gContent = gm.group(2);
            String transform = buildGroupTransform(gAttrs);
            groups.append("<g");
            if (!transform.isEmpty()) groups.append(" transform=\"").append(transform).append("\"");
            groups.append(">");
            groups.append(extractPaths(gContent));
            groups.append("</g>");
            last = gm.end();
        }
        // Paths after the last group, or the whole document when no group matched.
        groups.append(extractPaths(xml.substring(last)));

        // When any group matched, output comes from group bodies and the paths between them.
        if (hasGroup) {
            sb.append(groups);
        } else {
            // 没有 group，直接提取 path
            sb.append(extractPaths(xml));
        }

        sb.append("</svg>");
        return sb.toString();
    }

    /** 提取所有 <path> 元素 */
    private static String extractPaths(String src) {
        StringBuilder sb = new StringBuilder();
        // Outside double-quoted values the attribute part may not contain '/' or '>', so a match
        // ends at the first of them there.
        Pattern pathPat = Pattern.compile("<path\\b((?:[^>/\"]|\"[^\"]*\")*)/?>", Pattern.DOTALL);
        Matcher pm = pathPat.matcher(src);
        while (pm.find()) {
            String attrs = pm.group(1);
            String pathData = attrStr(attrs, "pathData", "");
            // A path without pathData produces no output at all.
            if (pathData.isEmpty()) continue;

            sb.append("<path d=\"").append(pathData.trim()).append("\"");

            String fill = attrStr(attrs, "fillColor", "");
            String stroke = attrStr(attrs, "strokeColor", "");

            // An explicit fill wins. A stroke-only path gets fill="none" so it is not painted
            // solid. A path with neither gets the default gray fill.
            if (!fill.isEmpty()) {
                sb.append(" fill=\"").append(mapColor(fill)).append("\"");
                float fa = attrFloat(attrs, "fillAlpha", 1f);
                if (fa < 1) sb.append(" fill-opacity=\"").append(fa).append("\"");
            } else if (!stroke.isEmpty()) {
                sb.append(" fill=\"none\"");
            } else {
                sb.append(" fill=\"").append(String.format("#%06X", CURRENT_COLOR_FG & 0xFFFFFF)).append("\"");
            }

            String fillType = attrStr(attrs, "fillType", "");
            // Any other fillType value emits no fill-rule, which leaves SVG's default nonzero rule
            // in effect.
            if ("evenOdd".equalsIgnoreCase(fillType) || "evenodd".equalsIgnoreCase(fillType)) {
                sb.append(" fill-rule=\"evenodd\"");
            } else if ("nonZero".equalsIgnoreCase(fillType)) {
                sb.append(" fill-rule=\"nonzero\"");
            }

            if (!stroke.isEmpty()) {
                sb.append(" stroke=\"").append(mapColor(stroke)).append("\"");
                // strokeWidth defaults to 1 when absent or unparsable.
                sb.append(" stroke-width=\"").append(attrFloat(attrs, "strokeWidth", 1)).append("\"");
                float sa = attrFloat(attrs, "strokeAlpha", 1f);
                if (sa < 1) sb.append(" stroke-opacity=\"").append(sa).append("\"");
            }
            sb.append("/>");
        }
        return sb.toString();
    }

    /**
     * Identity values are omitted, so a group with default attributes yields "" and gets no
     * transform attribute. Order is translate, rotate and scale, both about the pivot. Example:
     * translateX=2, rotation=45, pivot 12,12 gives "translate(2.0 0.0) rotate(45.0 12.0 12.0)".
     */
    private static String buildGroupTransform(String attrs) {
        StringBuilder t = new StringBuilder();
        float translateX = attrFloat(attrs, "translateX", 0f);
        float translateY = attrFloat(attrs, "translateY", 0f);
        float rotation = attrFloat(attrs, "rotation", 0f);
        float scaleX = attrFloat(attrs, "scaleX", 1f);
        float scaleY = attrFloat(attrs, "scaleY", 1f);
        float pivotX = attrFloat(attrs, "pivotX", 0f);
        float pivotY = attrFloat(attrs, "pivotY", 0f);

        if (translateX != 0 || translateY != 0) {
            t.append("translate(").append(translateX).append(" ").append(translateY).append(") ");
        }
        if (rotation != 0) {
            t.append("rotate(").append(rotation).append(" ").append(pivotX).append(" ").append(pivotY).append(") ");
        }
        if (scaleX != 1 || scaleY != 1) {
            // Scaling about the pivot is done as move-to-pivot, scale, move-back. Example:
            // scaleX=2, pivot 12,12 gives "translate(12.0 12.0) scale(2.0 1.0) translate(-12.0
            // -12.0)".
            t.append("translate(").append(pivotX).append(" ").append(pivotY).append(") ");
            t.append("scale(").append(scaleX).append(" ").append(scaleY).append(") ");
            t.append("translate(").append(-pivotX).append(" ").append(-pivotY).append(")");
        }
        // Drops the trailing space left after the translate or rotate pieces.
        return t.toString().trim();
    }

    /** Android 颜色值转换为 SVG 颜色 */
    private static String mapColor(String c) {
        // Integer.toHexString(0xFF6B7280) is "ff6b7280"; cutting the first two characters removes
        // the alpha byte.
        if (c == null || c.isEmpty()) return "#" + Integer.toHexString(CURRENT_COLOR_FG).substring(2);
        if (c.startsWith("#")) {
            if (c.length() == 7) return c;
            // Android #AARRGGBB loses its alpha byte here, e.g. "#80FF0000" becomes "#FF0000".
            // Transparency is carried only by the fillAlpha/strokeAlpha attributes.
            if (c.length() == 9) return "#" + c.substring(3);
            if (c.length() == 4) return "#" + c.charAt(1) + c.charAt(1) + c.charAt(2) + c.charAt(2) + c.charAt(3) + c.charAt(3);
        } else if (c.startsWith("@")) {
            return "#6b7280"; // 资源引用用冷灰替代
        }
        // Any other form, such as a 5-character "#ARGB" or a color name, is passed through
        // unchanged.
        return c;
    }

    private static String attrStr(String attrs, String name, String def) {
        // Accepts the name with or without an "android:" prefix, only inside double quotes, and
        // returns the first occurrence. The name is inserted into the pattern as is.
        Pattern p = Pattern.compile("(?:android:)?" + name + "\\s*=\\s*\"([^\"]*)\"");
        Matcher m = p.matcher(attrs);
        if (m.find()) return m.group(1);
        return def;
    }

    private static float attrFloat(String attrs, String name, float def) {
        String s = attrStr(attrs, name, null);
        if (s == null) return def;
        // Falls back to def both when the attribute is absent and when its text is not a number.
        try { return Float.parseFloat(s); } catch (Exception e) { return def; }
    }

    private static String readAll(Context context, Uri uri) throws Exception {
        InputStream in = null;
        try {
            // "file" Uris are opened directly by path; every other scheme goes through the
            // ContentResolver, which may return null.
            if ("file".equals(uri.getScheme())) {
                in = new FileInputStream(uri.getPath());
            } else {
                in = context.getContentResolver().openInputStream(uri);
            }
            if (in == null) return null;
            // Content is always decoded as UTF-8, whatever encoding the XML declaration names.
            BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[8192];
            int n;
            while ((n = r.read(buf)) > 0) sb.append(buf, 0, n);
            return sb.toString();
        } finally {
            // Closing the underlying stream is enough here, and a close error is swallowed so it
            // cannot replace the method's result.
            if (in != null) try { in.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Fixed 480×480 dark tile with a centered error title and, below it, the file name (empty when
     * name is null).
     */
    private static Bitmap placeholder(Context context, String name) {
        Bitmap bmp = Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        c.drawColor(0xFF1E1E1E);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(0xFFA0A0A0);
        p.setTextAlign(Paint.Align.CENTER);
        p.setTypeface(Typeface.DEFAULT_BOLD);
        p.setTextSize(48f);
        float y = bmp.getHeight() / 2f;
        c.drawText("矢量预览失败", bmp.getWidth() / 2f, y - 12f, p);
        p.setTextSize(26f);
        p.setTypeface(Typeface.DEFAULT);
        p.setColor(0xFF777777);
        c.drawText(name == null ? "" : name, bmp.getWidth() / 2f, y + 34f, p);
        return bmp;
    }
}
