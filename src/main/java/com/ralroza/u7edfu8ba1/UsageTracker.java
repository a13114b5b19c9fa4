/*
 * Persists per-day usage counters in a private SharedPreferences file and reads them back for
 * single days or short date ranges. Each day is one string entry under "day_" plus a yyyy-MM-dd
 * date, holding key:count pairs joined by '|'. record parses that string, increments the counts
 * and rewrites it, and each reader parses the same entry again. After each successful write, a
 * broadcast of ACTION_STATS_CHANGED limited to this package is scheduled on the main thread and
 * debounced, so a burst of records yields a single broadcast. Storage and parsing errors are
 * swallowed, so readers return 0 or an empty map instead of throwing.
 */
package com.ralroza.u7edfu8ba1;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class UsageTracker {

    public static final String ACTION_STATS_CHANGED = "com.ralroza.STATS_CHANGED";

    private static final String PREFS   = "usage_tracker";
    private static final String KEY_DAY = "day_";

    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * Any record within this window replaces the pending broadcast, so it fires 200 ms after the
     * last record of a burst.
     */
    private static final long BROADCAST_DEBOUNCE_MS = 200L;

    /**
     * Holds the broadcast that has not run yet so the next schedule can cancel it; the runnable
     * clears it when it runs.
     */
    private static Runnable sPendingBroadcast;

    public static void record(Context context, String action) {
        if (action == null || action.isEmpty()) return;
        record(context, new String[]{action});
    }

    /**
     * Does a read-modify-write of today's entry in which duplicate actions each count, so
     * {"a","a"} adds 2, and null or empty actions are skipped; apply() updates memory at once and
     * writes to disk in the background.
     */
    public static void record(Context context, String... actions) {
        if (context == null || actions == null || actions.length == 0) return;
        // The application context is what the pending broadcast runnable keeps, rather than the
        // caller's context.
        Context app = context.getApplicationContext();
        try {
            SharedPreferences sp = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String dayKey = KEY_DAY + todayStr();
            Map<String, Integer> map = parse(sp.getString(dayKey, ""));
            for (String action : actions) {
                if (action == null || action.isEmpty()) continue;
                Integer prev = map.get(action);
                int c = prev == null ? 0 : prev;
                map.put(action, c + 1);
            }
            sp.edit().putString(dayKey, serialize(map)).apply();

            // Runs only after the write succeeds, because an exception above skips straight to the
            // catch.
            scheduleStatsBroadcast(app);
        } catch (Exception ignored) {
        }
    }

    private static void scheduleStatsBroadcast(final Context app) {
        if (sPendingBroadcast != null) {
            MAIN_HANDLER.removeCallbacks(sPendingBroadcast);
        }
        sPendingBroadcast = () -> {
            sPendingBroadcast = null;
            try {
                Intent intent = new Intent(ACTION_STATS_CHANGED);
                // setPackage limits delivery to receivers inside this app.
                intent.setPackage(app.getPackageName());
                app.sendBroadcast(intent);
            } catch (Exception ignored) {
            }
        };
        MAIN_HANDLER.postDelayed(sPendingBroadcast, BROADCAST_DEBOUNCE_MS);
    }

    /**
     * Parses the whole day string on each call; a missing day or an unknown key returns 0.
     */
    public static int getCount(Context context, String dateStr, String action) {
        if (context == null || action == null) return 0;
        try {
            SharedPreferences sp = context.getApplicationContext()
                    .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String s = sp.getString(KEY_DAY + dateStr, "");
            Map<String, Integer> map = parse(s);
            Integer v = map.get(action);
            return v == null ? 0 : v;
        } catch (Exception e) {
            return 0;
        }
    }

    public static int getDateTotal(Context context, String dateStr) {
        if (context == null) return 0;
        try {
            SharedPreferences sp = context.getApplicationContext()
                    .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            Map<String, Integer> map = parse(sp.getString(KEY_DAY + dateStr, ""));
            int sum = 0;
            for (Integer v : map.values()) sum += v;
            return sum;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Drops entries whose count is zero or negative, and returns a new map on each call.
     */
    public static Map<String, Integer> getDateStats(Context context, String dateStr) {
        Map<String, Integer> out = new LinkedHashMap<>();
        if (context == null) return out;
        try {
            SharedPreferences sp = context.getApplicationContext()
                    .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            Map<String, Integer> raw = parse(sp.getString(KEY_DAY + dateStr, ""));
            for (Map.Entry<String, Integer> e : raw.entrySet()) {
                if (e.getValue() != null && e.getValue() > 0) out.put(e.getKey(), e.getValue());
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    /**
     * Uses the default time zone of SimpleDateFormat and Date, so the day changes at local
     * midnight.
     */
    public static String todayStr() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
    }

    public static int getTodayDocs(Context ctx) {
        return getCount(ctx, todayStr(), "doc");
    }

    public static int getTodayTools(Context ctx) {
        return getCount(ctx, todayStr(), "tool");
    }

    public static int getTodayTotal(Context ctx) {
        return getDateTotal(ctx, todayStr());
    }

    /**
     * A daysBack of 6 covers today and the six earlier days, seven days in total.
     */
    public static int getWeekDocs(Context ctx) {
        return sumRange(ctx, "doc", 6);
    }

    public static int getWeekTools(Context ctx) {
        return sumRange(ctx, "tool", 6);
    }

    public static int[] getLast7DaysDocs(Context ctx) {
        return last7Days(ctx, "doc");
    }

    public static int[] getLast7DaysTools(Context ctx) {
        return last7Days(ctx, "tool");
    }

    /**
     * Index 6 is today and index 0 is six days ago, matching last7Days; DAY_OF_WEEK runs from 1
     * (Sunday) to 7, so subtracting 1 indexes cn.
     */
    public static String[] getLast7DayLabels() {
        String[] cn = new String[]{"日","一","二","三","四","五","六"};
        String[] labels = new String[7];
        Calendar cal = Calendar.getInstance();
        for (int i = 0; i < 7; i++) {
            labels[6 - i] = cn[cal.get(Calendar.DAY_OF_WEEK) - 1];
            cal.add(Calendar.DATE, -1);
        }
        return labels;
    }

    private static int sumRange(Context ctx, String action, int daysBack) {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        int sum = 0;
        for (int i = 0; i <= daysBack; i++) {
            sum += getCount(ctx, sdf.format(cal.getTime()), action);
            cal.add(Calendar.DATE, -1);
        }
        return sum;
    }

    /**
     * data[6] is today's count and data[0] the count from six days earlier, so when today is a
     * Wednesday, data[0] is the previous Thursday.
     */
    private static int[] last7Days(Context ctx, String action) {
        int[] data = new int[7];
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        for (int i = 0; i < 7; i++) {
            data[6 - i] = getCount(ctx, sdf.format(cal.getTime()), action);
            cal.add(Calendar.DATE, -1);
        }
        return data;
    }

    /**
     * Splits on '|', then at the last ':'. A part without ':' is skipped. A non-numeric count
     * ends parsing, keeping only the pairs read before it. Keys therefore must not contain '|'.
     */
    private static Map<String, Integer> parse(String raw) {
        Map<String, Integer> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        try {
            for (String part : raw.split("\\|")) {
                int idx = part.lastIndexOf(':');
                if (idx < 0) continue;
                String k = part.substring(0, idx);
                int v = Integer.parseInt(part.substring(idx + 1));
                map.put(k, v);
            }
        } catch (Exception ignored) {
        }
        return map;
    }

    /**
     * Writes {"page.home"=3, "tool.scan"=1} as "page.home:3|tool.scan:1" in HashMap iteration
     * order; parse splits at the last ':', so keys may contain ':'.
     */
    private static String serialize(Map<String, Integer> map) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Integer> e : map.entrySet()) {
            if (sb.length() > 0) sb.append('|');
            sb.append(e.getKey()).append(':').append(e.getValue());
        }
        return sb.toString();
    }
}
