/*
 * Fetches a URL with GET and tries to turn the body into a JSON text, returning null on any
 * failure. The bytes are first unpacked when they are gzip or zlib, found from Content-Encoding or
 * from the leading bytes; text that already starts with { or [ is returned at once. Otherwise it
 * tries, in order, each Base64 run found inside the text and then the whole text with whitespace
 * removed, keeping the first decode that starts with { or [. The connection is disconnected in
 * finally on every path.
 */
package com.ralroza.utils;

import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;

public class ConfigDecoder {
    
    public static String fetchAndDecode(String urlString) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            conn.setInstanceFollowRedirects(true);
            
            // A browser-like User-Agent is sent on every request.
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36");
            
            // 允许接收压缩数据
            conn.setRequestProperty("Accept-Encoding", "gzip, deflate");

            // Any status other than 200, including redirects that are not followed, gives null
            // without reading the body.
            int responseCode = conn.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                return null; // 请求失败
            }

            // 读取返回流
            InputStream is = conn.getInputStream();
            
            // 如果响应被 gzip/deflate 压缩，需要手动解压
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int len;
            while ((len = is.read(buf)) != -1) baos.write(buf, 0, len);
            is.close();
            byte[] rawBytes = baos.toByteArray();
            
            String contentEncoding = conn.getContentEncoding();
            byte[] decompressed = rawBytes;
            // Checking the gzip magic bytes as well lets a compressed body without a
            // Content-Encoding header still be unpacked.
            if ("gzip".equalsIgnoreCase(contentEncoding) || (rawBytes.length > 2 && rawBytes[0] == 0x1f && rawBytes[1] == (byte)0x8b)) {
                decompressed = gunzip(rawBytes);
            } else if ("deflate".equalsIgnoreCase(contentEncoding)) {
                decompressed = inflate(rawBytes);
            } else if (rawBytes.length > 2 && rawBytes[0] == 0x78) {
                // 常见的Zlib头部 (如 78 9C)
                if (rawBytes[1] == (byte)0x9C || rawBytes[1] == (byte)0x01 || rawBytes[1] == (byte)0xDA) {
                    decompressed = inflate(rawBytes);
                }
            }
            
            // A body that starts with { or [ is returned as it is, without checking that it
            // parses.
            String rawResult = new String(decompressed, "UTF-8").trim();
            if (TextUtils.isEmpty(rawResult)) return null;
            if (rawResult.startsWith("{") || rawResult.startsWith("[")) {
                return rawResult;
            }

            // 1. 尝试从整个字符串中提取以 ew0K 或 ey 开头的 Base64 段落
            String foundB64 = extractAndDecodeBase64(rawResult);
            if (foundB64 != null) return foundB64;

            // 2. 兜底：全量清理空白字符后一次性解码
            String b64Result = rawResult.replaceAll("\\s+", "");
            try {
                // Base64.decode throws IllegalArgumentException on bad input; the empty catch
                // turns that into the null return below.
                byte[] decodedBytes = Base64.decode(b64Result, Base64.DEFAULT);
                String decoded = new String(decodedBytes, "UTF-8").trim();
                if (decoded.startsWith("{") || decoded.startsWith("[")) {
                    return decoded;
                }
            } catch (Exception e) {}

            return null;
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) {
                try { conn.disconnect(); } catch (Exception ignored) {}
            }
        }
    }

    /** 根据 JSON 头部特征提取 Base64 块，返回第一个能解码为 JSON 的结果 */
    private static String extractAndDecodeBase64(String raw) {
        // 寻找以 ew0K/ey 开头、后接至少20个字符的 Base64 区段
        Matcher m = Pattern.compile("(ew0K|ey)[A-Za-z0-9+/=]{20,}").matcher(raw);
        while (m.find()) {
            String candidate = m.group();
            try {
                byte[] bytes = Base64.decode(candidate, Base64.DEFAULT);
                String s = new String(bytes, "UTF-8").trim();
                if (s.startsWith("{") || s.startsWith("[")) return s;
            } catch (Exception ignore) {}
        }
        return null;
    }

    /**
     * Reads the whole gzip stream into memory; a corrupt or truncated stream throws, and the
     * caller returns null.
     */
    private static byte[] gunzip(byte[] data) throws Exception {
        GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(data));
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int len;
        while ((len = gis.read(buf)) != -1) baos.write(buf, 0, len);
        gis.close();
        return baos.toByteArray();
    }

    /**
     * Inflates until the stream ends; if no bytes come out and more input is needed, as with a
     * truncated stream, it stops and returns whatever was produced so far.
     */
    private static byte[] inflate(byte[] data) throws Exception {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!inflater.finished()) {
            int count = inflater.inflate(buf);
            if (count > 0) baos.write(buf, 0, count);
            else if (inflater.needsInput()) break;
        }
        // end() frees the Inflater's native memory at once instead of waiting for finalization.
        inflater.end();
        return baos.toByteArray();
    }
}
