/*
 * Offers a static facade for counting app usage events in four prefixed groups (page, tool, doc
 * and action) and for reading those counts back. Recording methods build a key such as "tool.scan"
 * and pass it to UsageTracker, which keeps counts per day. The read methods walk backward from
 * today one calendar day at a time and merge the daily maps. ALIASES and LABELS are process-wide
 * static maps filled by alias, label and autoTrackPage, and resolveAlias and top read them, so a
 * display name only appears in rankings after it has been registered in the current process.
 */
package com.ralroza.u7edfu8ba1;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class Stats {

    private Stats() { }

    public static final String PREFIX_PAGE   = "page.";
    public static final String PREFIX_TOOL   = "tool.";
    public static final String PREFIX_DOC    = "doc.";
    public static final String PREFIX_ACTION = "action.";

    public static final String GROUP_PAGE   = "page";
    public static final String GROUP_TOOL   = "tool";
    public static final String GROUP_DOC    = "doc";
    public static final String GROUP_ACTION = "action";

    /**
     * Keyed by fully qualified class name; each value is the {key, label} pair passed to alias,
     * and the label may be null.
     */
    private static final Map<String, String[]> ALIASES = new LinkedHashMap<>();

    /**
     * Maps unprefixed keys such as "home" (not "page.home") to display names, which is the form
     * top looks up first.
     */
    private static final Map<String, String> LABELS = new HashMap<>();

    private static boolean sInstalled = false;

    public static synchronized void install(Application app) {
        if (app == null || sInstalled) return;
        // The flag is set before registration is attempted, so a registration that throws is not
        // retried on a later call.
        sInstalled = true;
        try {
            app.registerActivityLifecycleCallbacks(new StatsAutoTracker());
        } catch (Exception ignored) {
        }
    }

    /**
     * A later call for the same class replaces the earlier pair, while a null label keeps any
     * label already stored for that key.
     */
    public static void alias(Class<?> cls, String key, String label) {
        if (cls == null || key == null) return;
        ALIASES.put(cls.getName(), new String[]{key, label});
        if (label != null) LABELS.put(key, label);
    }

    public static void label(String key, String label) {
        if (key == null || label == null) return;
        LABELS.put(key, label);
    }

    public static void page(Context ctx, String name) {
        if (name == null || name.isEmpty()) return;
        UsageTracker.record(ctx, GROUP_PAGE, PREFIX_PAGE + name);
    }

    public static void tool(Context ctx, String name) {
        if (name == null || name.isEmpty()) return;
        UsageTracker.record(ctx, GROUP_TOOL, PREFIX_TOOL + name);
    }

    /**
     * With a sub the stored key is "doc.name.sub", so name "guide" with sub "intro" gives
     * "doc.guide.intro"; a null or empty sub gives "doc.guide".
     */
    public static void doc(Context ctx, String name, String sub) {
        if (name == null || name.isEmpty()) return;
        String key = (sub != null && !sub.isEmpty()) ? (name + "." + sub) : name;
        UsageTracker.record(ctx, GROUP_DOC, PREFIX_DOC + key);
    }

    public static void action(Context ctx, String name) {
        if (name == null || name.isEmpty()) return;
        UsageTracker.record(ctx, GROUP_ACTION, PREFIX_ACTION + name);
    }

    /**
     * Keys are stored exactly as given, with no group prefix added, so callers must pass full keys
     * such as "page.home".
     */
    public static void record(Context ctx, String... keys) {
        if (ctx == null || keys == null || keys.length == 0) return;
        UsageTracker.record(ctx, keys);
    }

    public static int today(Context ctx, String key) {
        return UsageTracker.getCount(ctx, UsageTracker.todayStr(), key);
    }

    /**
     * Sums today plus the days - 1 preceding calendar days, so days 3 covers today, yesterday and
     * the day before; days of 0 or below yields 0.
     */
    public static int recent(Context ctx, String key, int days) {
        if (days <= 0) return 0;
        java.util.Calendar cal = java.util.Calendar.getInstance();
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.CHINA);
        int sum = 0;
        for (int i = 0; i < days; i++) {
            sum += UsageTracker.getCount(ctx, sdf.format(cal.getTime()), key);
            cal.add(java.util.Calendar.DATE, -1);
        }
        return sum;
    }

    /**
     * Adds each day's positive counts into one map keyed by full key, ordered by first appearance
     * with today read first.
     */
    public static Map<String, Integer> snapshot(Context ctx, int days) {
        Map<String, Integer> total = new LinkedHashMap<>();
        if (days <= 0) return total;
        java.util.Calendar cal = java.util.Calendar.getInstance();
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.CHINA);
        for (int i = 0; i < days; i++) {
            Map<String, Integer> day = UsageTracker.getDateStats(ctx, sdf.format(cal.getTime()));
            for (Map.Entry<String, Integer> e : day.entrySet()) {
                Integer prev = total.get(e.getKey());
                total.put(e.getKey(), (prev == null ? 0 : prev) + e.getValue());
            }
            cal.add(java.util.Calendar.DATE, -1);
        }
        return total;
    }

    public static List<Entry> top(Context ctx, String groupPrefix, int days, int limit) {
        Map<String, Integer> snap = snapshot(ctx, days);
        List<Entry> list = new ArrayList<>();
        for (Map.Entry<String, Integer> e : snap.entrySet()) {
            // A null or empty prefix keeps every key and leaves shortKey equal to the full key.
            if (groupPrefix != null && !groupPrefix.isEmpty() && !e.getKey().startsWith(groupPrefix)) continue;
            String key = e.getKey();
            String shortKey = (groupPrefix != null && key.startsWith(groupPrefix))
                    ? key.substring(groupPrefix.length()) : key;
            // For key "page.home" with prefix "page." this tries "home", then "page.home", and
            // finally shows "home" itself.
            String label = LABELS.get(shortKey);
            if (label == null) label = LABELS.get(key);
            if (label == null) label = shortKey;

            list.add(new Entry(key, label, e.getValue()));
        }
        // Sorts by descending count, and because Collections.sort is stable, ties keep their
        // snapshot order.
        Collections.sort(list, new Comparator<Entry>() {
            @Override
            public int compare(Entry a, Entry b) {
                return Integer.compare(b.count, a.count);
            }
        });
        // A limit of 0 or below returns every entry; the sublist is copied so the result does not
        // share storage with the full list.
        if (limit > 0 && list.size() > limit) {
            return new ArrayList<>(list.subList(0, limit));
        }
        return list;
    }

    public static List<Entry> topPages(Context ctx, int days, int limit) { return top(ctx, PREFIX_PAGE, days, limit); }
    public static List<Entry> topTools(Context ctx, int days, int limit) { return top(ctx, PREFIX_TOOL, days, limit); }
    public static List<Entry> topDocs (Context ctx, int days, int limit) { return top(ctx, PREFIX_DOC,  days, limit); }
    public static List<Entry> topActions(Context ctx, int days, int limit) { return top(ctx, PREFIX_ACTION, days, limit); }

    /**
     * Returns {key, label}, where a registered alias wins; otherwise it strips a trailing
     * "Activity" from the simple name, so SettingsActivity gives {"settings", "Settings"}, and a
     * name left empty (a class named Activity or an anonymous class) gives "page".
     */
    static String[] resolveAlias(Class<?> cls) {
        if (cls == null) return null;
        String[] hit = ALIASES.get(cls.getName());
        if (hit != null) return hit;
        String name = cls.getSimpleName();
        if (name.endsWith("Activity")) {
            name = name.substring(0, name.length() - "Activity".length());
        }
        if (name.isEmpty()) name = "page";
        return new String[]{name.toLowerCase(Locale.ROOT), name};
    }

    /**
     * Stores the label under the unprefixed key, matching the first lookup in top, and then
     * records "page." + key.
     */
    static void autoTrackPage(Context ctx, String key, String label) {
        if (key == null || key.isEmpty()) return;
        if (label != null) LABELS.put(key, label);
        page(ctx, key);
    }

    /**
     * Mutable result row holding the full prefixed key, the resolved display name and the count
     * summed over the requested days.
     */
    public static class Entry {
        public String key;

        public String label;

        public int count;

        public Entry(String key, String label, int count) {
            this.key = key; this.label = label; this.count = count;
        }
    }
}
