package com.ralroza.u56feu5e93;

import java.io.InputStream;
import java.util.Arrays;

/**
 * Adobe Photoshop (PSD) 本地解码器
 * - 基于纯 Java 的 DataInputStream 解析，无外部依赖。
 * - 支持 Raw 以及 RLE 压缩编码。
 * - 支持 8-bit 和 16-bit 降采样。
 * - 内置提取 Image Resources 中的原生缩略图 (8BIM 1036 / 1033)。
 */
public class PsdDecoder {

    public static boolean isPsdExt(String ext) {
        if (ext == null) return false;
        // Locale.ROOT keeps lowercasing independent of the device locale, for example the Turkish
        // dotted i.
        String e = ext.toLowerCase(java.util.Locale.ROOT);
        return "psd".equals(e);
    }

    public static android.graphics.Bitmap decodeThumbnail(android.content.Context ctx, android.net.Uri uri) {
        // Same path as decode, so it returns an embedded thumbnail when present and a full
        // downsampled decode otherwise.
        return decode(ctx, uri);
    }

    public static android.graphics.Bitmap decode(android.content.Context ctx, android.net.Uri uri) {
        // try-with-resources closes the stream on every path; any Throwable, including
        // OutOfMemoryError, yields null.
        try (InputStream is = openStream(ctx, uri)) {
            if (is == null) return null;
            return decodePsd(is);
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    public static android.graphics.Bitmap decodePsd(InputStream is) {
        try {
            java.io.DataInputStream dis = new java.io.DataInputStream(new java.io.BufferedInputStream(is));
            
            // 1. 读取报头
            byte[] sig = new byte[4];
            dis.readFully(sig);
            if (!"8BPS".equals(new String(sig))) return null;
            
            // The version and the six reserved bytes are read past unchecked; the whole header is
            // 26 bytes.
            dis.readShort(); // Version
            dis.skipBytes(6); // Reserved
            
            // The & 0xFFFF reads these shorts as unsigned, so values above 32767 stay positive
            // instead of turning negative.
            int channels = dis.readShort() & 0xFFFF;
            int height = dis.readInt();
            int width = dis.readInt();
            int depth = dis.readShort() & 0xFFFF;
            int colorMode = dis.readShort() & 0xFFFF;
            
            // PSD 规范：通道数 1~56，宽高 1~30000
            if (channels < 1 || channels > 56
                    || width < 1 || width > 30000
                    || height < 1 || height > 30000) {
                return null;
            }
            
            // 仅支持 RGB 色彩模式
            if (colorMode != 3) {
                return createPsdPlaceholder("暂不支持该色彩模式 (" + colorMode + ")");
            }
            if (depth != 8 && depth != 16) {
                return createPsdPlaceholder("暂不支持 " + depth + "位色深");
            }
            
            // 1 for 8-bit samples, 2 for 16-bit samples.
            int bytesPerSample = depth / 8;

            // 2. 跳过 Color Mode Data
            int cmdLen = dis.readInt();
            skipFully(dis, cmdLen);

            // 3. 提取 Thumbnail 快速取巧
            int irLen = dis.readInt();
            // Resources under 100 MiB are buffered and searched for a thumbnail. When one decodes,
            // it is returned without reading the rest of the file, so the bitmap can be far
            // smaller than the image.
            if (irLen > 0 && irLen < 100 * 1024 * 1024) {
                byte[] irData = new byte[irLen];
                dis.readFully(irData);
                android.graphics.Bitmap thumb = parseThumbnail(irData);
                if (thumb != null) return thumb;
            } else {
                // A zero, negative or oversized length lands here; skipFully skips nothing for
                // zero or negative lengths.
                skipFully(dis, irLen);
            }

            // 4. 跳过 Layer and Mask Data
            int lmLen = dis.readInt();
            skipFully(dis, lmLen);

            // 5. 读取 Image Data（全图缩放采样）
            int compression = dis.readShort() & 0xFFFF;
            if (compression != 0 && compression != 1) {
                return createPsdPlaceholder("暂不支持此压缩格式 (" + compression + ")");
            }
            
            int decW = width;
            int decH = height;
            // 安全限制：最长边封顶 2560px，防 OOM 卡死
            int maxDim = Math.max(width, height);
            // Example: 6000x4000 gives s = 2560/6000 ≈ 0.4267, so decW = 2560 and decH = 1706
            // after truncation.
            if (maxDim > 2560) {
                float s = 2560f / maxDim;
                decW = Math.max(1, (int)(width * s));
                decH = Math.max(1, (int)(height * s));
            }
            
            // accum holds one channel's sample sums per output pixel, and counts holds how many
            // source pixels fell into each. counts is built only while reading channel 0 and
            // reused for the later channels.
            int[] pixels = new int[decW * decH];
            int[] accum = new int[decW * decH];
            short[] counts = new short[decW * decH];
            // xMap precomputes each source column's output column; the long multiply avoids int
            // overflow. Example: width 30000 to decW 2560 maps x = 29999 to 2559.
            int[] xMap = new int[width];
            for (int x = 0; x < width; x++) {
                xMap[x] = (int) (((long) x * decW) / width);
            }
            
            if (compression == 0) {
                // Raw RGB
                byte[] rowBuf = new byte[width * bytesPerSample];
                // Channel data is planar: every row of channel 0, then every row of channel 1, and
                // so on. That is why each channel is averaged and merged before the next is read.
                for (int c = 0; c < channels; c++) {
                    Arrays.fill(accum, 0);
                    if (c == 0) Arrays.fill(counts, (short) 0);
                    
                    for (int y = 0; y < height; y++) {
                        dis.readFully(rowBuf);
                        // dy maps the source row into the output grid the same way xMap maps
                        // columns.
                        int dy = (int) (((long) y * decH) / height);
                        int rowOff = dy * decW;
                        
                        for (int x = 0; x < width; x++) {
                            int dx = xMap[x];
                            int idx = rowOff + dx;
                            
                            int val;
                            if (depth == 16) {
                                val = ((rowBuf[x * 2] & 0xFF) << 8) | (rowBuf[x * 2 + 1] & 0xFF);
                                // Dividing by 256 keeps the high byte, e.g. 0xABCD becomes 0xAB.
                                val = val / 256; // 降采样为 8bit
                            } else {
                                val = rowBuf[x] & 0xFF;
                            }
                            accum[idx] += val;
                            if (c == 0) counts[idx]++;
                        }
                    }
                    
                    // 将这一通道的累加结果合并进最终 ARGB
                    for (int i = 0; i < pixels.length; i++) {
                        // Averages the samples that fell into this output pixel; pixels no source
                        // pixel reached get 0.
                        int v = counts[i] == 0 ? 0 : (accum[i] / counts[i]);
                        // Channel 0 sets full alpha and red, 1 and 2 add green and blue, 3
                        // replaces alpha, and any further channels are read but not merged.
                        if (c == 0) pixels[i] = (255 << 24) | (v << 16);
                        else if (c == 1) pixels[i] |= (v << 8);
                        else if (c == 2) pixels[i] |= v;
                        else if (c == 3) pixels[i] = (pixels[i] & 0x00FFFFFF) | (v << 24);
                    }
                }
            } else {
                // RLE / PackBits
                int totalRows = height * channels;
                // RLE data starts with one 2-byte compressed length per row for every channel, in
                // channel-major order, which li = c * height + y indexes.
                short[] lineLens = new short[totalRows];
                for (int i = 0; i < totalRows; i++) {
                    lineLens[i] = dis.readShort();
                }
                
                for (int c = 0; c < channels; c++) {
                    Arrays.fill(accum, 0);
                    if (c == 0) Arrays.fill(counts, (short) 0);
                    
                    for (int y = 0; y < height; y++) {
                        int li = c * height + y;
                        // Read as unsigned so rows of up to 65535 compressed bytes are handled.
                        int len = lineLens[li] & 0xFFFF;
                        byte[] line = new byte[len];
                        dis.readFully(line);
                        
                        int dy = (int) (((long) decH * y) / height);
                        int rowOff = dy * decW;
                        int lp = 0;
                        int x = 0;
                        // hi holds the pending high byte of a 16-bit sample, -1 when none; each
                        // pair of decoded bytes forms one sample.
                        int hi = -1;
                        
                        // A row ends when its compressed bytes run out or width samples are
                        // produced, whichever comes first.
                        while (lp < len && x < width) {
                            int n = line[lp++] & 0xFF;
                            // A header of 0-127 means n+1 literal bytes follow. 129-255 repeats
                            // the next byte 257-n times, for example 253 repeats it 4 times. 128
                            // is skipped.
                            if (n <= 127) { // 字面量
                                for (int i = 0; i <= n && x < width && lp < len; i++) {
                                    int val = line[lp++] & 0xFF;
                                    if (depth == 16) {
                                        if (hi < 0) { hi = val; continue; }
                                        val = ((hi << 8) | val) / 256;
                                        hi = -1;
                                    }
                                    int dx = xMap[x++];
                                    int idx = rowOff + dx;
                                    accum[idx] += val;
                                    if (c == 0) counts[idx]++;
                                }
                            } else if (n >= 129) { // 重复模式
                                int rep = 257 - n;
                                // The repeated byte is consumed only if one remains in the row.
                                if (lp < len) {
                                    int val = line[lp++] & 0xFF;
                                    for (int i = 0; i < rep && x < width; i++) {
                                        // In 16-bit mode repeated bytes are paired like literals,
                                        // first taken as hi and then as the low byte.
                                        if (depth == 16 && hi < 0) { hi = val; continue; }
                                        int s = depth == 16 ? ((hi << 8) | val) / 256 : val;
                                        hi = -1;
                                        int dx = xMap[x++];
                                        int idx = rowOff + dx;
                                        accum[idx] += s;
                                        if (c == 0) counts[idx]++;
                                    }
                                }
                            }
                        }
                    }
                    // 合并通道
                    for (int i = 0; i < pixels.length; i++) {
                        int v = counts[i] == 0 ? 0 : (accum[i] / counts[i]);
                        if (c == 0) pixels[i] = (255 << 24) | (v << 16);
                        else if (c == 1) pixels[i] |= (v << 8);
                        else if (c == 2) pixels[i] |= v;
                        else if (c == 3) pixels[i] = (pixels[i] & 0x00FFFFFF) | (v << 24);
                    }
                }
            }
            
            // Builds an ARGB_8888 bitmap of the reduced size from the merged pixel array.
            return android.graphics.Bitmap.createBitmap(pixels, decW, decH, android.graphics.Bitmap.Config.ARGB_8888);
            
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Walks the resource blocks: '8BIM', a 2-byte id, a Pascal name padded to even length, a
     * 4-byte size and data padded to even length. The first 1036 or 1033 block larger than 28
     * bytes is decoded by BitmapFactory from the bytes after those 28. A bad signature, impossible
     * size or exception ends the walk with null.
     */
    private static android.graphics.Bitmap parseThumbnail(byte[] irData) {
        try {
            java.io.DataInputStream dis = new java.io.DataInputStream(new java.io.ByteArrayInputStream(irData));
            // 12 bytes is the smallest block header: signature 4, id 2, empty name 2, size 4.
            while (dis.available() >= 12) {
                byte[] sig = new byte[4];
                dis.readFully(sig);
                if (sig[0] != '8' || sig[1] != 'B' || sig[2] != 'I' || sig[3] != 'M') break;
                
                int id = dis.readShort() & 0xFFFF;
                int nameLen = dis.readUnsignedByte();
                // Example: nameLen 0 gives 1, padded to 2, so 1 more byte is skipped; nameLen 4
                // gives 5, padded to 6, so 5 are skipped.
                int nameTotal = nameLen + 1;
                if (nameTotal % 2 != 0) nameTotal++;
                skipFully(dis, nameTotal - 1);
                
                int dataLen = dis.readInt();
                if (dataLen < 0 || dataLen > dis.available()) break;
                
                if (id == 1036 || id == 1033) { // 缩略图资源
                    byte[] thumbData = new byte[dataLen];
                    dis.readFully(thumbData);
                    int skip = 28;
                    if (dataLen > skip) {
                        return android.graphics.BitmapFactory.decodeByteArray(thumbData, skip, dataLen - skip);
                    }
                } else {
                    // Data is padded to even length, so 7 data bytes skip 8.
                    skipFully(dis, dataLen + (dataLen & 1));
                }
            }
        } catch (Throwable e) {}
        return null;
    }

    /**
     * Returns {width, height} from the header alone, or null on a bad signature or any error.
     */
    public static int[] getPsdSize(android.content.Context ctx, android.net.Uri uri) {
        try (InputStream is = openStream(ctx, uri)) {
            if (is == null) return null;
            java.io.DataInputStream dis = new java.io.DataInputStream(new java.io.BufferedInputStream(is));
            byte[] sig = new byte[4];
            dis.readFully(sig);
            if (!"8BPS".equals(new String(sig))) return null;
            // These 10 bytes are version 2, reserved 6 and channel count 2, leaving the read
            // position at height, offset 14.
            dis.skipBytes(10);
            int height = dis.readInt();
            int width = dis.readInt();
            return new int[]{width, height};
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * skip may return 0 before end of stream, so a single read then tests for EOF and advances one
     * byte. The loop therefore stops at EOF instead of spinning.
     */
    private static void skipFully(InputStream is, long len) throws java.io.IOException {
        while (len > 0) {
            long skipped = is.skip(len);
            if (skipped <= 0) {
                if (is.read() == -1) break;
                len--;
            } else {
                len -= skipped;
            }
        }
    }
    
    /**
     * file URIs are opened directly from their path, and other schemes go through ContentResolver.
     * Any exception, including one from a null uri, returns null.
     */
    private static InputStream openStream(android.content.Context ctx, android.net.Uri uri) {
        try {
            if ("file".equals(uri.getScheme())) {
                return new java.io.FileInputStream(new java.io.File(uri.getPath()));
            } else {
                return ctx.getContentResolver().openInputStream(uri);
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Draws a fixed 800x600 dark card with a bold title and a smaller message line below it; a
     * null message falls back to generic damaged-or-unsupported text.
     */
    public static android.graphics.Bitmap createPsdPlaceholder(String message) {
        int w = 800;
        int h = 600;
        android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(bmp);
        canvas.drawColor(android.graphics.Color.parseColor("#1E1E1E")); // 深色背景
        
        android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        paint.setColor(android.graphics.Color.parseColor("#A0A0A0"));
        paint.setTextAlign(android.graphics.Paint.Align.CENTER);
        paint.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        paint.setTextSize(80f);
        
        canvas.drawText("PSD 预览失败", w / 2f, h / 2f - 20f, paint);
        
        paint.setTextSize(36f);
        paint.setTypeface(android.graphics.Typeface.DEFAULT);
        paint.setColor(android.graphics.Color.parseColor("#777777"));
        canvas.drawText(message != null ? message : "文件受损或格式不支持", w / 2f, h / 2f + 60f, paint);
        
        return bmp;
    }
}
