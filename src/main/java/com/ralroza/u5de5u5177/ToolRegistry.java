/*
 * Keeps one shared, ordered list of tools with unique ids, filled with the built-in set on the
 * first getAll or reset. All public methods lock on the class, and getAll hands out a copy, so
 * callers never iterate the live list.
 */
package com.ralroza.u5de5u5177;

import java.util.ArrayList;
import java.util.List;

/**
 * Flat tool registry, lazily filled with the built-in tools.
 */
public final class ToolRegistry {

    private static final List<Tool> TOOLS = new ArrayList<>();
    private static boolean sInitialized = false;

    private ToolRegistry() {}

    public static class Tool {
        public final String id;
        public final String name;
        public final String icon;
        public final String statKey;
        public final String action;

        public Tool(String id, String name, String icon, String statKey, String action) {
            this.id = id;
            this.name = name;
            this.icon = icon;
            this.statKey = statKey;
            this.action = action;
        }
    }

    /**
     * Null is ignored and a repeated id is dropped, so the first tool registered under an id wins.
     */
    public static synchronized void register(Tool tool) {
        if (tool == null) return;
        for (Tool existing : TOOLS) {
            if (existing.id.equals(tool.id)) return;
        }
        TOOLS.add(tool);
    }

    /** Returns all registered tools, lazily loading built-ins once. */
    public static synchronized List<Tool> getAll() {
        ensureInit();
        return new ArrayList<>(TOOLS);
    }

    public static synchronized void reset() {
        TOOLS.clear();
        sInitialized = false;
        ensureInit();
    }

    /**
     * Called only from synchronized methods, so it runs under the class lock, and the register
     * calls made by registerAll reenter that same lock.
     */
    private static void ensureInit() {
        if (sInitialized) return;
        sInitialized = true;
        BuiltinTools.registerAll();
    }
}
