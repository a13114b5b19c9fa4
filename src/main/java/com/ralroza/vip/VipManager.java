/*
 * Converts server expiry strings into millisecond timestamps and derives a VIP tier and display
 * texts from them. Every other method goes through parseServerTime. There a result of 0 means
 * unknown, so an unparseable value reads as no membership, "--" or an empty remaining text. Tier
 * and remaining time are measured against System.currentTimeMillis() on each call, so the same
 * string can give a different result later.
 */
package com.ralroza.vip;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class VipManager {

    public static final int TYPE_NONE       = 0;
    public static final int TYPE_MONTH      = 1;
    public static final int TYPE_QUARTER    = 2;
    public static final int TYPE_YEAR       = 3;
    public static final int TYPE_PERMANENT  = 4;

    /**
     * Ordered to match the TYPE_ constants, which typeName uses directly as indexes; index 0 is
     * also the fallback name.
     */
    private static final String[] TYPE_NAMES = {"普通", "月卡", "季卡", "年卡", "永久"};

    /**
     * 永久判定：剩余有效期超过 10 年即视为永久。
     */
    public static final long TEN_YEARS_MS = 10L * 365L * 24L * 60L * 60L * 1000L;

    private VipManager() {}

    // ---- 解析 ----

    /**
     * 解析服务器返回的时间字符串（如 "2026-08-05 12:00:00" / "2026-08-05" / "2026-08-05T12:00:00" / 秒级 / 毫秒级时间戳），转毫秒时间戳；失败返回 0。
     */
    public static long parseServerTime(String s) {
        if (s == null) return 0L;
        s = s.trim();
        if (s.isEmpty() || "null".equalsIgnoreCase(s)) return 0L;

        // The datetime patterns come before "yyyy-MM-dd" because parse(String) accepts a leading
        // match, so the date-only pattern would read a datetime string up to its date and drop the
        // time.
        String[] patterns = {
                "yyyy-MM-dd HH:mm:ss",
                "yyyy-MM-dd'T'HH:mm:ss",
                "yyyy-MM-dd",
                "yyyy/MM/dd HH:mm:ss",
                "yyyy/MM/dd"
        };
        for (String p : patterns) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(p, Locale.CHINA);
                // Non-lenient parsing rejects out-of-range fields such as month 13 instead of
                // rolling them over; the result is read in the device's default time zone.
                sdf.setLenient(false);
                Date d = sdf.parse(s);
                if (d != null) return d.getTime();
            } catch (ParseException ignore) {
                // 尝试下一个格式
            }
        }
        try {
            // Pure digit strings fail every pattern because of the required separators and end up
            // here.
            long ts = Long.parseLong(s);
            // 秒级 → 毫秒级
            if (ts > 0 && ts < 100000000000L) ts *= 1000L;
            return ts;
        } catch (NumberFormatException ignore) {
            return 0L;
        }
    }

    // ---- 核心判定 ----

    /**
     * 由到期时间（必填）+ 档位名称（可选，辅助识别档位）推断会员类型。
     *
     * 判定规则：
     *   剩余时长 <= 0  → TYPE_NONE（已到期）
     *   剩余时长 > 10 年 → TYPE_PERMANENT（永久）
     *   档位名称含"永久"/"年"/"季"/"月" → 对应类型
     *   其它           → 按剩余天数粗分：超过300天→年卡，超过100天→季卡，否则月卡
     */
    public static int typeFrom(String expiredTime, String planName) {
        long expireMs = parseServerTime(expiredTime);
        // A missing or unparseable expiry counts as no membership even if planName names a tier.
        if (expireMs <= 0L) return TYPE_NONE;

        long left = expireMs - System.currentTimeMillis();
        if (left <= 0L) return TYPE_NONE;
        // Checked before the plan name, so more than 3650 days of 86400000 ms left gives permanent
        // whatever the name says.
        if (left > TEN_YEARS_MS) return TYPE_PERMANENT;

        // 档位名称辅助识别
        if (planName != null) {
            String pn = planName.trim();
            // Keyword order settles ties: a name holding both the year and month characters yields
            // TYPE_YEAR, and the permanent keyword wins over all.
            if (pn.contains("永久")) return TYPE_PERMANENT;
            if (pn.contains("年")) return TYPE_YEAR;
            if (pn.contains("季")) return TYPE_QUARTER;
            if (pn.contains("月")) return TYPE_MONTH;
        }

        // 其它按剩余天数粗分
        long days = left / (24L * 60L * 60L * 1000L);
        if (days > 3650L) return TYPE_PERMANENT;
        if (days > 300L)  return TYPE_YEAR;
        if (days > 100L)  return TYPE_QUARTER;
        return TYPE_MONTH;
    }

    /**
     * VIP 是否有效：永久恒有效；否则纯粹按剩余有效期判断（到期时间戳必须晚于当前时间）。
     */
    public static boolean isActive(int type, String expiredTime) {
        // The type alone decides the two extreme cases; permanent never parses the expiry, so it
        // stays active even when the expiry is empty or past.
        if (type == TYPE_NONE) return false;
        if (type == TYPE_PERMANENT) return true;
        long expireMs = parseServerTime(expiredTime);
        // An unparseable expiry parses to 0 and is therefore inactive.
        return expireMs > System.currentTimeMillis();
    }

    // ---- 展示 ----

    public static String typeName(int type) {
        // Any unknown code, including negatives, is shown as the name at index 0.
        if (type < 0 || type >= TYPE_NAMES.length) return TYPE_NAMES[0];
        return TYPE_NAMES[type];
    }

    public static String typeName(String expiredTime, String planName) {
        return typeName(typeFrom(expiredTime, planName));
    }

    public static String expireText(String expiredTime) {
        long expireMs = parseServerTime(expiredTime);
        if (expireMs <= 0L) return "--";
        // Same ten-year rule as typeFrom, but the plan name is not consulted.
        if (expireMs - System.currentTimeMillis() > TEN_YEARS_MS) return "永久有效";
        try {
            // Formats in the device's default time zone; if formatting throws, the raw server
            // string is shown instead.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(expireMs));
        } catch (Exception e) {
            return expiredTime;
        }
    }

    /** 剩余有效期描述。含"永久"直接返回"永久有效"，否则按时间判断。 */
    public static String remainingText(String expiredTime, String planName) {
        // A permanent plan name wins before any time check, so it shows as permanent even when the
        // expiry is missing or past.
        if (planName != null && planName.contains("永久")) return "永久有效";
        if (typeFrom(expiredTime, planName) == TYPE_PERMANENT) return "永久有效";
        return remainingText(expiredTime);
    }

    /** 剩余有效期描述（按时间判断）。 */
    public static String remainingText(String expiredTime) {
        long expireMs = parseServerTime(expiredTime);
        // An unknown expiry gives an empty string, distinct from the expired text returned for a
        // past time.
        if (expireMs <= 0L) return "";
        long left = expireMs - System.currentTimeMillis();
        if (left <= 0L) return "已过期";
        if (left > TEN_YEARS_MS) return "永久有效";
        long days = left / (24L * 60L * 60L * 1000L);
        // Days are truncated and then floored at 1: both 36 hours and 5 hours left show 1 day, so
        // a still-valid membership never reads as 0 days.
        return "剩余 " + Math.max(1L, days) + " 天";
    }

    /** 到期时间对应年份，0 表示未知。 */
    public static int expireYear(String expiredTime) {
        long expireMs = parseServerTime(expiredTime);
        if (expireMs <= 0L) return 0;
        try {
            // The year is taken in the default time zone, so an expiry close to a year boundary
            // can give different years in different zones.
            Calendar c = Calendar.getInstance(Locale.CHINA);
            c.setTimeInMillis(expireMs);
            return c.get(Calendar.YEAR);
        } catch (Exception e) {
            return 0;
        }
    }

    public static boolean isPermanent(int type) {
        return type == TYPE_PERMANENT;
    }
}
