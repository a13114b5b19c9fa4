/*
 * Ranks tool entries for suggestion without touching UI. build reads up to 30 daily usage maps
 * through loadDays, click counts from the search_prefs SharedPreferences and optional context
 * words. It turns them into a score and a weighted random sampling key per entry, sorts by that
 * key, and passes the list to pickDiverse, which caps how many picks one group gets. When no entry
 * has any usage or click, coldStartPicks is used instead. hotKeywords separately builds short
 * search words, one per group in order of group usage, then fills with short tool names.
 */
package com.ralroza.u641cu7d22;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralroza.CategoryPage;
import com.ralroza.u5de5u5177.CommonToolsCard;
import com.ralroza.u7edfu8ba1.UsageTracker;

/**
 * 推荐引擎：指数衰减加权 × 词典相关度 × 分组轮转多样性，
 * 融合上下文做推荐。输出排序后的候选列表，不绑定 UI。
 */
public final class Recommender {

    /**
     * Preference file from which build reads per-tool click counts, stored as ints under KEY_CLICK
     * followed by the entry's statKey.
     */
    public static final String PREFS = "search_prefs";
    public static final String KEY_HISTORY = "history";
    public static final String KEY_CLICK = "click:";

    /** 衰减半衰期（天）：约 7 天使用量减半，近期权重高。 */
    private static final double HALF_LIFE_DAYS = 7.0;
    /**
     * Length of the usage window and size of the decay table; index 0 is today, index 7 has weight
     * 0.5 and index 29 about 0.057.
     */
    private static final int DAYS = 30;

    /**
     * One ranked candidate. build fills every field except terms; coldStartPicks sets only entry
     * and reason, leaving the numbers at zero.
     */
    public static class Rec {
        public CategoryPage.ToolEntry entry;
        /**
         * Final score times 100, rounded, so 2.5 becomes 250; nothing in this class sorts by it.
         */
        public int score;
        /** 抽样权重，与 score 解耦，用于加权随机排序。 */
        public double weight;
        /** 加权随机后的一次抽样键（weighted random tie-breaking），排序即可得到抖动后的顺序。 */
        public double samplingKey;
        public String reason;
        public java.util.List<String> terms;
    }

    /**
     * 生成推荐列表（按分组轮转实现多样性）。
     * 分数 = 30 日指数衰减使用量 + ln(1+点击数) + 分组热度 + 词典相关度 + 召回/过热修正；
     * 没有任何使用或点击记录时走冷启动推荐。
     */
    public static java.util.List<Rec> build(Context ctx,
                                            java.util.List<CategoryPage.ToolEntry> entries,
                                            java.util.List<String> context) {
        java.util.List<Rec> out = new java.util.ArrayList<>();
        // Nothing can be ranked without a context or entries, so an empty list is returned.
        if (ctx == null || entries == null || entries.isEmpty()) return out;

        // 1) 读近 30 日数据 + 预计算衰减系数
        java.util.List<java.util.Map<String, Integer>> days = loadDays(ctx);
        double[] decayWeights = new double[DAYS];
        for (int i = 0; i < DAYS; i++) {
            // Halves every HALF_LIFE_DAYS: d=0 gives 1.0, d=7 gives 0.5, d=14 gives 0.25.
            decayWeights[i] = Math.pow(0.5, i / HALF_LIFE_DAYS);
        }

        SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        java.util.Map<String, Double> ranked = new java.util.HashMap<>();     // statKey → 衰减后使用量
        java.util.Map<String, Double> groupScores = new java.util.HashMap<>(); // group → 组内总指数热度
        java.util.Map<String, Integer> recentUse = new java.util.HashMap<>();
        java.util.Map<String, Integer> totalUse = new java.util.HashMap<>();
        // Stays true only if every entry has zero usage in the loaded days and zero clicks.
        boolean coldStart = true;

        // 2) 按 statKey 聚合衰减加权使用量 + 点击 + 组内热度
        for (CategoryPage.ToolEntry e : entries) {
            // Daily stats are keyed with a "tool." prefix, while the maps filled below use the
            // bare statKey.
            String statKey = "tool." + e.statKey;
            double s = 0;
            int recentS = 0, totalS = 0;
            for (int d = 0; d < DAYS; d++) {
                // days can hold fewer than DAYS maps, so indices past its end count as zero usage.
                Integer c = days.size() > d ? days.get(d).get(statKey) : null;
                int v = c != null ? c : 0;
                if (v <= 0) continue;
                // Example: 2 uses today and 1 use seven days ago give s = 2×1.0 + 1×0.5 = 2.5,
                // totalS = 3 and recentS = 2, because d=7 is outside the recent window.
                s += v * decayWeights[d];
                totalS += v;
                if (d < 7) recentS += v;
            }
            ranked.put(e.statKey, s);
            recentUse.put(e.statKey, recentS);
            totalUse.put(e.statKey, totalS);
            // Only entries with some use add to their group's heat; a group with no used entry is
            // absent from groupScores, so its affinity reads as 0.
            if (totalS > 0) {
                Double gs = groupScores.get(e.groupKey);
                groupScores.put(e.groupKey, (gs != null ? gs : 0) + s);
                coldStart = false;
            }
            if (sp.getInt(KEY_CLICK + e.statKey, 0) > 0) coldStart = false;
        }

        // 3) 分组最大热度 → 归一到 0~1
        double groupMax = 1e-6;
        // groupMax starts at a tiny positive value so the affinity division never divides by zero;
        // the hottest group then gets affinity 1.0.
        for (Double g : groupScores.values()) {
            if (g != null && g > groupMax) groupMax = g;
        }

        // 4) 清洗上下文词
        java.util.List<String> kept = new java.util.ArrayList<>();
        if (context != null) {
            // Only the first six context words are examined, one per termWeights slot; blank words
            // are skipped but still use up a slot, and kept words are trimmed.
            for (int i = 0; i < Math.min(context.size(), 6); i++) {
                String w = context.get(i);
                if (w == null || w.trim().isEmpty()) continue;
                kept.add(w.trim());
            }
        }
        // 上下文权重：第 1 个最强，后续衰减
        double[] termWeights = new double[]{1.0, 0.85, 0.72, 0.61, 0.52, 0.44};

        java.util.Random rng = new java.util.Random(System.nanoTime());
        java.util.List<Rec> all = new java.util.ArrayList<>();
        // Second pass over the same entries, combining the aggregated maps into one score per
        // entry.
        for (CategoryPage.ToolEntry e : entries) {
            double hist = lookupDouble(ranked, e.statKey);
            int ru = lookupInt(recentUse, e.statKey);
            int tu = lookupInt(totalUse, e.statKey);
            int clicks = sp.getInt(KEY_CLICK + e.statKey, 0);
            double groupAffinity = lookupDouble(groupScores, e.groupKey) / groupMax;

            // 4a) 词典相关度（SearchKeywords.scoreTerm）
            double ctxRel = 0;
            String firstHit = null;
            for (int i = 0; i < kept.size(); i++) {
                String w = kept.get(i);
                // Each context word is lower-cased with the CHINA locale before
                // SearchKeywords.scoreTerm; a result of zero or less adds nothing.
                int s = SearchKeywords.scoreTerm(e, w.toLowerCase(java.util.Locale.CHINA));
                if (s <= 0) continue;
                double w2 = (i < 6) ? termWeights[i] : 0.38;
                // The term score is capped at 16 and weighted by the word's position: a score of 8
                // on the first word adds 1.0×0.5 = 0.5, a score of 20 on the third adds 0.72.
                ctxRel += w2 * Math.min(1.0, s / 16.0);
                if (firstHit == null) firstHit = kept.get(i);
            }

            // 4b) 召回/过热修正：以前用过但近 7 天没用的加分，近 7 天用得多的减分
            double emergingPenalty = (tu > 0 && ru == 0) ? 1.1 : 0;
            if (ru >= 4) emergingPenalty -= 0.6;

            // Example: hist 2.5, 3 clicks, affinity 1.0 and ctxRel 0.5 give 8.5 + 1.7×ln 4 ≈ 2.36
            // + 2.4 + 1.6, about 14.86.
            double score = hist * 3.4
                    + Math.log(1 + clicks) * 1.7
                    + groupAffinity * 2.4
                    + ctxRel * 3.2
                    + emergingPenalty;

            Rec r = new Rec();
            r.entry = e;
            r.score = (int) Math.round(score * 100);
            // 抽样权重 = 原始分数平移（保证 > 0）
            r.weight = Math.max(0.05, score + 3.0);
            // 加权随机键（Algorithm A-Res）：key = random()^(1/weight)，键越大越优先。
            // 高权重大概率排在前面，低权重也有机会靠前，每次顺序略有不同。
            r.samplingKey = Math.pow(rng.nextDouble(), 1.0 / r.weight);
            // score 不决定排序
            r.reason = SearchKeywords.groupName(e.groupKey)
                    + (e.desc != null && !e.desc.isEmpty() ? (" · " + e.desc) : "");
            r.terms = null;
            all.add(r);
        }
        // 按加权随机键降序排
        java.util.Collections.sort(all, (a, b) -> {
            // 首要按 samplingKey 降序；相同时按 name 升序稳定
            if (a.samplingKey != b.samplingKey) return Double.compare(b.samplingKey, a.samplingKey);
            // Equal sampling keys fall back to ascending entry name, so ties always come out in
            // the same order.
            return a.entry.name.compareTo(b.entry.name);
        });

        // In the cold-start case the scored and shuffled list built above is not used; picks come
        // from a group round-robin over the raw entries.
        if (coldStart) {
            out.addAll(coldStartPicks(entries));
        } else {
            out.addAll(pickDiverse(all));
        }
        return out;
    }

    /** 冷启动时优先推荐的热点动作 */
    private static final String[] HOT_ACTIONS = {
            "wheel", "stopwatch", "unit_convert", "image_compress",
            "qr_generate", "pomodoro", "compress", "network_test"
    };

    /**
     * Takes one entry per group per round, up to MAX_REC: groups keep their first-seen order and
     * each group is ordered by hotRank. Example: group A with three entries and B with one give
     * A0, B0, then A1, then A2; the next round adds nothing and the loop ends.
     */
    private static java.util.List<Rec> coldStartPicks(java.util.List<CategoryPage.ToolEntry> entries) {
        // 冷启动：按分组轮询抽常用热点
        java.util.List<Rec> out = new java.util.ArrayList<>();
        java.util.List<String> groups = new java.util.ArrayList<>();
        java.util.Map<String, java.util.List<CategoryPage.ToolEntry>> byGroup = new java.util.HashMap<>();
        for (CategoryPage.ToolEntry e : entries) {
            if (!groups.contains(e.groupKey)) groups.add(e.groupKey);
            java.util.List<CategoryPage.ToolEntry> grp = byGroup.get(e.groupKey);
            if (grp == null) { grp = new java.util.ArrayList<>(); byGroup.put(e.groupKey, grp); }
            grp.add(e);
        }
        // 每组内按优先级排序，热点优先
        for (java.util.List<CategoryPage.ToolEntry> grp : byGroup.values()) {
            // hotRank returns 0 to 99, so the subtraction cannot overflow; Collections.sort is
            // stable, so entries with equal rank keep their input order.
            java.util.Collections.sort(grp, (a, b) ->
                    hotRank(a.action) - hotRank(b.action));
        }
        // 每组轮流抽，抽够 MAX_REC 条
        int maxPerGroup = 1; int round = 0;
        // Stops when MAX_REC picks are made, when a whole round adds nothing, or after ten rounds.
        while (out.size() < MAX_REC && maxPerGroup > 0 && round < 10) {
            maxPerGroup = 0;
            for (String g : groups) {
                java.util.List<CategoryPage.ToolEntry> grp = byGroup.get(g);
                if (grp == null || round >= grp.size()) continue;
                CategoryPage.ToolEntry e = grp.get(round);
                Rec r = new Rec();
                r.entry = e;
                r.reason = SearchKeywords.groupName(e.groupKey)
                        + (e.desc != null && !e.desc.isEmpty() ? " · " + e.desc : "");
                out.add(r);
                maxPerGroup = 1;
                if (out.size() >= MAX_REC) break;
            }
            round++;
        }
        return out;
    }

    /**
     * Index in HOT_ACTIONS for listed actions (0 to 7), 50 for other actions and 99 for a null
     * action, so hot tools sort first and null actions last.
     */
    private static int hotRank(String action) {
        if (action == null) return 99;
        for (int i = 0; i < HOT_ACTIONS.length; i++) {
            if (HOT_ACTIONS[i].equals(action)) return i;
        }
        return 50;
    }

    /**
     * Upper bound on the length of the list returned by both build paths.
     */
    private static final int MAX_REC = 8;

    /**
     * 按组限量挑选，保证推荐结果多样。
     * 逻辑：第一轮每组最多取 2 条，第二轮放宽到每组 3 条（按排序顺序），最多取满 MAX_REC。
     */
    private static java.util.List<Rec> pickDiverse(java.util.List<Rec> sorted) {
        // Two passes over the sorted list: the first admits at most 2 per group, the second lets a
        // group reach 3. out.contains compares Rec references, because Rec does not override
        // equals.
        java.util.List<Rec> out = new java.util.ArrayList<>();
        java.util.Map<String, Integer> pickedByGroup = new java.util.HashMap<>();
        int cap = 3; // 每组最多 3 条
        for (int limit = 2; limit <= cap; limit++) {
            for (Rec r : sorted) {
                if (out.size() >= MAX_REC) break;
                if (out.contains(r)) continue;
                Integer have = pickedByGroup.get(r.entry.groupKey);
                if (have != null && have >= limit) continue;
                out.add(r);
                pickedByGroup.put(r.entry.groupKey, have == null ? 1 : have + 1);
            }
        }
        // 兜底：若多样性限制填不满，按排序顺序补
        for (Rec r : sorted) {
            // The fallback ignores groups. Example: ten candidates all in one group give 2 picks,
            // then 1 more, then 5 from here, for 8.
            if (out.size() >= MAX_REC) break;
            if (!out.contains(r)) out.add(r);
        }
        return out;
    }

    /**
     * 热门关键词：按分组轮转选 limit 个关键词，保证多样。
     * 每个分组只取该组使用量最高的 1 条动作词，按使用量降序排序分组（未使用的分组在后）。
     */
    public static java.util.List<String> hotKeywords(Context ctx,
                                                     java.util.List<CategoryPage.ToolEntry> entries,
                                                     int limit) {
        java.util.List<String> out = new java.util.ArrayList<>();
        if (ctx == null || entries == null || entries.isEmpty()) return out;
        // Usage counts per statKey; both the group totals and the best entry of each group are
        // read from this one map.
        java.util.Map<String, Integer> use = CommonToolsCard.collectUsage(ctx, entries);

        // 分组总热度排序
        java.util.Map<String, Double> groupUse = new java.util.HashMap<>();
        for (CategoryPage.ToolEntry e : entries) {
            Integer v = use.get(e.statKey);
            if (v != null && v > 0) {
                Double gu = groupUse.get(e.groupKey);
                groupUse.put(e.groupKey, (gu == null ? 0 : gu) + v);
            }
        }
        java.util.List<String> groups = new java.util.ArrayList<>();
        for (CategoryPage.ToolEntry e : entries) {
            if (!groups.contains(e.groupKey)) groups.add(e.groupKey);
        }
        // Groups sort by total use, highest first; groups without use compare as 0 and, since the
        // sort is stable, stay in first-seen order at the end.
        java.util.Collections.sort(groups, (g1, g2) -> {
            double a = groupUse.get(g1) == null ? 0 : groupUse.get(g1);
            double b = groupUse.get(g2) == null ? 0 : groupUse.get(g2);
            return Double.compare(b, a);
        });

        // 轮转取词
        for (String g : groups) {
            // A limit of zero or less returns an empty list, because this check and the fill loop
            // both stop at once.
            if (out.size() >= limit) break;
            // bestU starts at −1 so even an unused group yields an entry; on equal usage the
            // earlier entry wins because the comparison is strict.
            CategoryPage.ToolEntry best = null; int bestU = -1;
            for (CategoryPage.ToolEntry e : entries) {
                if (!g.equals(e.groupKey)) continue;
                Integer u = use.get(e.statKey); int uu = u == null ? 0 : u;
                if (uu > bestU) { bestU = uu; best = e; }
            }
            if (best == null) continue;
            // 动作词优先 > 动态词首词 > 名称
            String atom = null;
            String[] kws = SearchKeywords.keywordsOf(best.action);
            String[] dyn = SearchKeywords.dynamicOf(best.statKey);
            // The word is the action's first keyword, else the statKey's first dynamic term, else
            // the tool name.
            if (kws.length > 0) atom = kws[0];
            else if (dyn.length > 0) atom = dyn[0];
            else atom = best.name;
            // 兜底名称
            if (atom == null || atom.isEmpty() || atom.length() > 6) atom = best.name;
            // A candidate that is null, empty or longer than six characters has just been replaced
            // by the name; duplicates are dropped, so a group can contribute nothing.
            if (atom != null && !atom.isEmpty() && !out.contains(atom)) out.add(atom);
        }

        // 补齐：按使用量降序补齐余下
        if (out.size() < limit) {
            // Fill step: entries by descending usage, adding names of at most six characters not
            // already present; equal usage keeps entry order.
            java.util.List<CategoryPage.ToolEntry> sorted = new java.util.ArrayList<>(entries);
            java.util.Collections.sort(sorted, (a, b) -> {
                Integer ua = use.get(a.statKey); Integer ub = use.get(b.statKey);
                int va = ua == null ? 0 : ua;
                int vb = ub == null ? 0 : ub;
                return Integer.compare(vb, va);
            });
            for (CategoryPage.ToolEntry e : sorted) {
                if (out.size() >= limit) break;
                if (e.name == null || e.name.length() > 6) continue;
                if (!out.contains(e.name)) out.add(e.name);
            }
        }
        return out;
    }

    /**
     * Reads one stats map per day, starting today and stepping back a day at a time, with dates
     * formatted yyyy-MM-dd. A day whose read throws is not added, so the list can be shorter than
     * DAYS and later days move up one index.
     */
    private static java.util.List<java.util.Map<String, Integer>> loadDays(Context ctx) {
        java.util.List<java.util.Map<String, Integer>> days = new java.util.ArrayList<>();
        java.util.Calendar cal = java.util.Calendar.getInstance();
        java.text.SimpleDateFormat fmt = new java.text.SimpleDateFormat("yyyy-MM-dd",
                java.util.Locale.CHINA);
        for (int i = 0; i < DAYS; i++) {
            try {
                days.add(UsageTracker.getDateStats(ctx, fmt.format(cal.getTime())));
            } catch (Throwable ignored) {}
            cal.add(java.util.Calendar.DATE, -1);
        }
        return days;
    }

    /**
     * A null map, a null key or a missing key all read as 0, so build can query every entry
     * without null checks.
     */
    private static double lookupDouble(java.util.Map<String, Double> m, String key) {
        if (m == null || key == null) return 0;
        Double v = m.get(key);
        return v == null ? 0 : v;
    }

    private static int lookupInt(java.util.Map<String, Integer> m, String key) {
        if (m == null || key == null) return 0;
        Integer v = m.get(key);
        return v == null ? 0 : v;
    }

    /**
     * Private constructor, so the class is used through its static methods.
     */
    private Recommender() {}
}
