package com.ralroza.u56feu7247u683cu5f0fu8f6cu6362.raw;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.homesoft.photo.libraw.LibRaw;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * RAW 图片解码器
 * <p>
 * 封装 {@link com.homesoft.photo.libraw.LibRaw} JNI 接口，将 RAW 原始数据解码为
 * Android {@link Bitmap} 对象。还负责判断文件扩展名是否属于支持的 RAW 格式。
 * <p>
 * 典型用法：
 * <pre>
 *   Bitmap bmp = RawDecoder.decode(context, uri, 1600, progress -> {
 *       // 在 0-100 范围内更新进度
 *   });
 * </pre>
 */
public final class RawDecoder {

    private RawDecoder() {}

    /** 支持的 RAW 文件扩展名（小写，不含点号） */
    private static final Set<String> RAW_EXTS = new HashSet<String>() {{
        add("cr2");  // Canon
        add("cr3");  // Canon
        add("crw");  // Canon
        add("nef");  // Nikon
        add("nrw");  // Nikon
        add("arw");  // Sony
        add("srf");  // Sony
        add("sr2");  // Sony
        add("dng");  // Adobe / 通用
        add("raf");  // Fujifilm
        add("orf");  // Olympus
        add("rw2");  // Panasonic
        add("pef");  // Pentax
        add("srw");  // Samsung
        add("3fr");  // Hasselblad
        add("erf");  // Epson
        add("mef");  // Mamiya
        add("mos");
        add("mrw");  // Minolta
        add("x3f");  // Sigma
        add("iiq");  // Phase One
        add("rwl");  // Leica
    }};

    /** 输出目录路径 */
    public static final String OUTPUT_DIR = "Download/CH工具箱/RAW格式转换";

    /**
     * 判断给定的扩展名是否为 RAW 格式
     *
     * @param ext 小写或大写的扩展名（如 "nef"、"CR2"）
     * @return 如果是已知 RAW 扩展名则返回 true
     */
    public static boolean isRawExt(String ext) {
        // Locale.ROOT keeps case folding independent of the device locale, matching the lowercase
        // entries in RAW_EXTS.
        return ext != null && RAW_EXTS.contains(ext.toLowerCase(java.util.Locale.ROOT));
    }

    /** 最后一次解码的错误信息，用于 UI 显示（线程安全的 volatile） */
    private static volatile String lastError;

    /** 获取最后一次解码失败的错误信息，解码成功时返回 null */
    public static String getLastError() { return lastError; }

    /**
     * 将 RAW 文件 URI 解码为 Bitmap
     * <p>
     * 流程：读取 RAW 文件全部字节 → LibRaw.openBuffer → 配置解码参数 → dcrawProcess → 获取 Bitmap
     * 过程中通过 {@link RawProgressCallback} 报告进度（5%-80%）。
     *
     * @param ctx         Android Context（用于读取 Uri）
     * @param uri         RAW 文件的 Uri（通常来自 SAF 或 ContentProvider）
     * @param longEdge    目标图片长边像素数（当前未使用）
     * @param progressCb  进度回调
     * @return 解码后的 Bitmap（ARGB_8888），失败或无法分配内存时返回 null
     */
    public static Bitmap decode(Context ctx, Uri uri, int longEdge,
                                RawProgressCallback progressCb) {
        // Cleared at the start so a successful decode leaves null. Concurrent decodes overwrite
        // one shared value.
        lastError = null;
        LibRaw libRaw = null;
        try {
            if (progressCb != null) progressCb.onProgress(5);

            // The whole file is held in memory at once, alongside the decoded bitmap.
            byte[] rawBytes = readAllBytes(ctx, uri);
            if (rawBytes == null || rawBytes.length == 0) {
                lastError = "读取文件失败或文件为空";
                return null;
            }
            if (progressCb != null) progressCb.onProgress(15);

            libRaw = new LibRaw();
            if (progressCb != null) progressCb.onProgress(25);

            int ret = libRaw.openBuffer(rawBytes, rawBytes.length);
            if (ret != 0) {
                lastError = "openBuffer 失败，返回码: " + ret;
                return null;
            }

            libRaw.setAutoBrightness(true);
            libRaw.setAutoScale(true);
            libRaw.setQuality(3); // 高质量插值
            libRaw.setHalfSize(false);
            if (progressCb != null) progressCb.onProgress(40);

            ret = libRaw.dcrawProcess();
            if (ret != 0) {
                lastError = "dcrawProcess 失败，错误码: " + ret;
                return null;
            }
            if (progressCb != null) progressCb.onProgress(70);

            Bitmap bmp = libRaw.getMutableBitmap(Bitmap.Config.ARGB_8888);
            if (bmp == null) {
                lastError = "获取软件位图失败";
                return null;
            }
            // Progress stops at 80; the caller covers the remaining range.
            if (progressCb != null) progressCb.onProgress(80);

            return bmp;
        } catch (Throwable t) {
            lastError = t.getClass().getSimpleName() + ": " + t.getMessage();
            return null;
        } finally {
            if (libRaw != null) {
                try { libRaw.close(); } catch (Exception ignore) {}
            }
        }
    }

    /**
     * 从 Uri 读取全部字节（使用 ContentResolver 打开输入流）
     *
     * @param ctx Android Context
     * @param uri 文件的 Uri
     * @return 字节数组，失败返回 null
     */
    private static byte[] readAllBytes(Context ctx, Uri uri) {
        try {
            try (InputStream is = ctx.getContentResolver().openInputStream(uri);
                 ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                // A null stream counts as a read failure, which decode reports as read failed or
                // empty.
                if (is == null) return null;
                byte[] buf = new byte[8192];
                int n;
                while ((n = is.read(buf)) != -1) bos.write(buf, 0, n);
                return bos.toByteArray();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * RAW 解码进度回调接口
     */
    public interface RawProgressCallback {
        /**
         * 进度更新回调
         *
         * @param percent 完成百分比（0-100）
         */
        void onProgress(int percent);
    }
}
