/*
 * Fills the shared tool registry with a fixed set of tools, giving each an id, a display name, an
 * icon name, a statistics key and an optional action. A static flag makes the registration run
 * only once per process.
 */
package com.ralroza.u5de5u5177;

/**
 * Registers the built-in tools with {@link ToolRegistry} once.
 */
public final class BuiltinTools {

    /**
     * Set before any tool is registered, so the guard holds even if a registration call throws
     * partway through.
     */
    private static boolean sDone = false;

    private BuiltinTools() {}

    /**
     * Synchronized on the class, so two threads calling at once cannot both pass the flag check;
     * the registry also drops repeated ids on its own.
     */
    public static synchronized void registerAll() {
        if (sDone) return;
        sDone = true;

        // Tools whose last argument is null have no action string, and the order of these calls
        // fixes the order in which the registry lists them.
        ToolRegistry.register(new ToolRegistry.Tool("pdf_merge",
                "PDF\u5408\u5e76", "add_link", "tool.pdf_merge", "pdf"));
        ToolRegistry.register(new ToolRegistry.Tool("word", "Word", "description",
                "tool.word", "word"));
        ToolRegistry.register(new ToolRegistry.Tool("qrcode", "\u4e8c\u7ef4\u7801",
                "qr_code", "tool.qrcode", null));
        ToolRegistry.register(new ToolRegistry.Tool("calc", "\u8ba1\u7b97\u5668",
                "space_dashboard", "tool.calc", null));
        ToolRegistry.register(new ToolRegistry.Tool("ocr", "\u8bc6\u522b",
                "search", "tool.ocr", null));
        ToolRegistry.register(new ToolRegistry.Tool("compress", "\u538b\u7f29",
                "download", "tool.compress", null));
        ToolRegistry.register(new ToolRegistry.Tool("convert", "\u6362\u7b97",
                "swap", "tool.convert", null));
        ToolRegistry.register(new ToolRegistry.Tool("note", "\u4fbf\u7b7e",
                "bookmark_add", "tool.note", null));
        ToolRegistry.register(new ToolRegistry.Tool("ruler", "\u76f4\u5c3a",
                "aspect_ratio", "tool.ruler", "ruler"));
        ToolRegistry.register(new ToolRegistry.Tool("level", "\u6c34\u5e73\u4eea",
                "airplay", "tool.level", "level"));
        ToolRegistry.register(new ToolRegistry.Tool("decibel", "\u5206\u8d1d\u4eea",
                "music", "tool.decibel", "decibel"));
        ToolRegistry.register(new ToolRegistry.Tool("color_recognition",
                "\u989c\u8272\u8bc6\u522b", "colorize", "tool.color_recognition", "color"));
    }
}
