/*
 * Keeps period records sorted by start time, stores them in SharedPreferences as a "start,end;"
 * string, and derives average cycle and period lengths. Those averages are cached: each mutation
 * sets mStatsDirty, and the average getters call ensureStats. Day queries take a local-midnight
 * millisecond value from startOfDay. They resolve a base record, which is a real period covering
 * the day or else the latest record starting on or before it. From that they derive predicted
 * periods, the day in the cycle, the stage and countdowns. Changing a record's endTime other than
 * through updateRecordEndTime leaves the cached averages unchanged until the next mutation.
 */
package com.ralroza.u82b1u6f3eu65e5u8bb0;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PeriodCalculator {

    public static final String PREFS_NAME = "period_prefs";
    public static final String KEY_RECORDS = "records_str";

    /**
     * Values returned by getStageByDay.
     */
    public static final int STAGE_PERIOD = 0;
    public static final int STAGE_FOLLICULAR = 1;
    public static final int STAGE_OVULATION = 2;
    public static final int STAGE_LUTEAL = 3;

    /**
     * The average cycle is clamped to 20..45 days, and every period length to
     * MIN_PERIOD..MAX_PERIOD (2..10).
     */
    private static final int MIN_CYCLE = 20;
    private static final int MAX_CYCLE = 45;
    private static final int MIN_PERIOD = 2;

    private static final int DEFAULT_CYCLE = 28;
    private static final int DEFAULT_PERIOD = 5;

    /**
     * Kept in ascending startTime order; getNextRecord and the gap loop in recalcStats depend on
     * it.
     */
    private final List<PeriodRecord> mRecords = new ArrayList<>();

    private int mAvgCycleLength = DEFAULT_CYCLE;
    private int mAvgPeriodLength = DEFAULT_PERIOD;
    /**
     * Starts dirty, so the first average getter computes the stats.
     */
    private boolean mStatsDirty = true;
    private static final int MAX_PERIOD = 10;

    private static int clamp(int val, int min, int max) {
        return Math.max(min, Math.min(max, val));
    }

    public PeriodCalculator() {
    }

    public PeriodCalculator(List<PeriodRecord> records) {
        if (records != null) {
            // Copies the list entries only; the record objects are shared with the caller.
            mRecords.addAll(records);
            sortRecords();
            mStatsDirty = true;
        }
    }

    public void setRecords(List<PeriodRecord> records) {
        mRecords.clear();
        if (records != null) {
            mRecords.addAll(records);
            sortRecords();
        }
        mStatsDirty = true;
    }

    public List<PeriodRecord> getRecords() {
        // A read-only view of the list, but the records in it can still be changed.
        return Collections.unmodifiableList(mRecords);
    }

    public int getRecordCount() {
        return mRecords.size();
    }

    public void addRecord(PeriodRecord record) {
        if (record == null) return;
        mRecords.add(record);
        sortRecords();
        mStatsDirty = true;
    }

    public boolean removeRecord(PeriodRecord record) {
        // PeriodRecord does not override equals, so only the same instance is removed; removal
        // keeps the order, so no re-sort is needed.
        boolean removed = mRecords.remove(record);
        if (removed) mStatsDirty = true;
        return removed;
    }

    public void updateRecordEndTime(PeriodRecord record, long endTime) {
        if (record == null) return;
        // The record is not looked up in the list; the flag is set either way.
        record.endTime = endTime;
        // 结束时间变更会影响统计，标记 dirty
        mStatsDirty = true;
    }

    private void sortRecords() {
        // Collections.sort is stable, so records with equal start times keep their insertion
        // order.
        Collections.sort(mRecords, new Comparator<PeriodRecord>() {
            @Override
            public int compare(PeriodRecord o1, PeriodRecord o2) {
                return Long.compare(o1.startTime, o2.startTime);
            }
        });
    }

    public String serialize() {
        StringBuilder sb = new StringBuilder();
        for (PeriodRecord record : mRecords) {
            // Two records produce "1000,2000;3000,0;"; an ongoing record is written with endTime 0
            // and reads back as unfinished.
            sb.append(record.startTime).append(",").append(record.endTime).append(";");
        }
        return sb.toString();
    }

    public static PeriodCalculator parse(String data) {
        PeriodCalculator calculator = new PeriodCalculator();
        if (data != null && !data.isEmpty()) {
            // split drops the trailing empty item; items without exactly two fields, or with
            // numbers that do not parse, are skipped silently.
            String[] items = data.split(";");
            for (String item : items) {
                String[] parts = item.split(",");
                if (parts.length == 2) {
                    try {
                        long start = Long.parseLong(parts[0]);
                        long end = Long.parseLong(parts[1]);
                        calculator.mRecords.add(new PeriodRecord(start, end));
                    } catch (Exception e) {
                        // ignore invalid
                    }
                }
            }
            // The stored string may be in any order, so the list is re-sorted after loading.
            calculator.sortRecords();
            calculator.mStatsDirty = true;
        }
        return calculator;
    }

    public static PeriodCalculator fromPrefs(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return parse(prefs.getString(KEY_RECORDS, ""));
    }

    public void saveToPrefs(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // apply writes in the background without reporting failure.
        prefs.edit().putString(KEY_RECORDS, serialize()).apply();
    }

    private void ensureStats() {
        if (!mStatsDirty) return;
        recalcStats();
        mStatsDirty = false;
    }

    private void recalcStats() {
        // 经期长度（使用已完结记录的平均）
        int totalLen = 0, lenCount = 0;
        for (PeriodRecord r : mRecords) {
            if (r.isFinished()) {
                totalLen += r.getLength();
                lenCount++;
            }
        }
        // Rounded mean of finished lengths, so 4, 5 and 6 give 5; with no finished records it
        // falls back to 5 days.
        mAvgPeriodLength = lenCount > 0 ? Math.round((float) totalLen / lenCount) : DEFAULT_PERIOD;
        mAvgPeriodLength = clamp(mAvgPeriodLength, MIN_PERIOD, MAX_PERIOD);

        // 周期长度（长间隔按推断的缺失周期数拆分，无法拆分的间隔不参与统计）
        if (mRecords.size() >= 2) {
            long totalGap = 0;
            int gapCount = 0;
            for (int i = 1; i < mRecords.size(); i++) {
                long gapMs = mRecords.get(i).startTime - mRecords.get(i - 1).startTime;
                // Integer division drops partial days, so a gap of 27.9 days counts as 27.
                long gapDays = gapMs / (24L * 3600 * 1000);

                // 合理范围内的间隔（15 ~ 180 天）
                if (gapDays >= 15 && gapDays <= 180) {
                    int inferredSteps = 1;
                    boolean reasonable = false;
                    // 尝试将大间隔除以 1,2,3,4,5,6 推断出缺失的周期数，使单周期天数落在合理范围
                    for (int s = 1; s <= 6; s++) {
                        float avgCycleFloat = gapDays / (float) s;
                        if (avgCycleFloat >= 18 && avgCycleFloat <= 45) {
                            inferredSteps = s;
                            reasonable = true;
                            break;
                        }
                    }
                    if (reasonable) {
                        totalGap += gapDays;
                        gapCount += inferredSteps;
                    }
                    // 拆不出合理周期的间隔直接跳过，不参与统计
                }
            }
            if (gapCount > 0) {
                // Gaps of 28 and 90 days give (28 + 90) / (1 + 2) = 39.33, which rounds to 39.
                mAvgCycleLength = Math.round((float) totalGap / gapCount);
            } else {
                mAvgCycleLength = DEFAULT_CYCLE;
            }
        } else {
            mAvgCycleLength = DEFAULT_CYCLE;
        }
        mAvgCycleLength = clamp(mAvgCycleLength, MIN_CYCLE, MAX_CYCLE);
    }

    public int getAvgCycleLength() {
        ensureStats();
        return mAvgCycleLength;
    }

    public int getAvgPeriodLength() {
        ensureStats();
        return mAvgPeriodLength;
    }

    /**
     * Returns the first later start in sorted order; records sharing the same start time are never
     * returned.
     */
    public PeriodRecord getNextRecord(PeriodRecord record) {
        if (record == null) return null;
        for (PeriodRecord r : mRecords) {
            if (r.startTime > record.startTime) {
                return r;
            }
        }
        return null;
    }

    public int getRecordDisplayLength(PeriodRecord record) {
        // With no record it uses the average period; an ongoing record uses the predicted length
        // for its cycle.
        if (record == null) return getAvgPeriodLength();
        if (record.isFinished()) {
            return record.getLength();
        } else {
            return getPredictedPeriodLengthForCycle(record.startTime);
        }
    }

    public int getPredictedPeriodLengthForCycle(long cycleStartTime) {
        List<PeriodRecord> pastRecords = new ArrayList<>();
        // 第一优先级：当前周期之前的已完结记录
        for (PeriodRecord r : mRecords) {
            if (r.startTime < cycleStartTime && r.isFinished()) {
                pastRecords.add(r);
            }
        }
        // 第二优先级：若之前没有已完结记录，则使用全部已完结记录
        if (pastRecords.isEmpty()) {
            for (PeriodRecord r : mRecords) {
                if (r.isFinished()) {
                    pastRecords.add(r);
                }
            }
        }

        if (pastRecords.isEmpty()) return DEFAULT_PERIOD;

        // Finished lengths 4, 5 and 6, oldest first, get weights 1, 2 and 3: (4 + 10 + 18) / 6 =
        // 5.33, which rounds to 5.
        int count = Math.min(3, pastRecords.size());
        int sum = 0;
        int weightSum = 0;
        // 最近 3 条记录的加权平均，越新权重越大
        for (int i = 0; i < count; i++) {
            // 从最新的往回取
            PeriodRecord r = pastRecords.get(pastRecords.size() - 1 - i);
            int weight = count - i;
            sum += r.getLength() * weight;
            weightSum += weight;
        }
        int predicted = Math.round((float) sum / weightSum);
        return clamp(predicted, MIN_PERIOD, MAX_PERIOD);
    }

    // ==================== 按天动态附着算法 ====================

    public PeriodRecord findRealRecordForDay(long dayStart) {
        for (PeriodRecord r : mRecords) {
            int displayLen = getRecordDisplayLength(r);
            long endMonth = r.startTime + (long) (displayLen - 1) * 24 * 3600 * 1000;
            if (dayStart >= r.startTime && dayStart <= endMonth) {
                return r;
            }
        }
        return null;
    }

    public PeriodRecord findRecordWithinWindow(long dayStart) {
        PeriodRecord match = null;
        for (PeriodRecord r : mRecords) {
            long diff = dayStart - r.startTime;
            long offset = diff / (24 * 3600 * 1000);
            // 归属窗口：记录开始后的 0 ~ 8 天内（多条重叠时取开始时间最近的记录）
            if (offset >= 0 && offset <= 8) {
                // Among overlapping windows the latest start wins.
                if (match == null || r.startTime > match.startTime) {
                    match = r;
                }
            }
        }
        return match;
    }

    public PeriodRecord getBaseRecordForCycle(long dayStart) {
        // 1. 当天处在某条真实记录的经期内（最高优先级）
        PeriodRecord real = findRealRecordForDay(dayStart);
        if (real != null) return real;

        // 2. 否则取开始时间不晚于当天的最近一条记录
        PeriodRecord lastEnded = null;
        for (PeriodRecord r : mRecords) {
            if (r.startTime <= dayStart) {
                if (lastEnded == null || r.startTime > lastEnded.startTime) {
                    lastEnded = r;
                }
            }
        }
        return lastEnded;
    }

    /**
     * Example: average cycle 28 and base start on day 0. Day 30 gives cyclesPassed = 1,
     * predictStart = day 28, and with a length of 5 a range of days 28..32. Day 30 is then
     * predicted unless some record starts between day 25 and day 56. Days in the first cycle
     * (cyclesPassed = 0) are never predicted. The cycle is at least 20 days, so cycleMs is never
     * zero.
     */
    public boolean isPredictedPeriod(long dayStart) {
        if (findRealRecordForDay(dayStart) != null) return false;
        PeriodRecord baseRecord = getBaseRecordForCycle(dayStart);
        if (baseRecord == null) return false;

        long diff = dayStart - baseRecord.startTime;
        long cycleMs = (long) getAvgCycleLength() * 24 * 3600 * 1000;
        long cyclesPassed = diff / cycleMs;
        if (cyclesPassed <= 0) return false;

        long predictStart = baseRecord.startTime + cyclesPassed * cycleMs;
        int predictLen = getPredictedPeriodLengthForCycle(predictStart);
        long predictEnd = predictStart + (long) (predictLen - 1) * 24 * 3600 * 1000;

        if (dayStart >= predictStart && dayStart <= predictEnd) {
            // 若在预测开始前 3 天到其后一个周期内有实测记录开始，则不再显示该预测
            long windowStart = predictStart - 3L * 24 * 3600 * 1000;
            long windowEnd = predictStart + cycleMs;
            for (PeriodRecord r : mRecords) {
                if (r.startTime >= windowStart && r.startTime <= windowEnd) {
                    return false; // 被实测覆盖，取消预测标记
                }
            }
            return true;
        }
        return false;
    }

    // 判断这天是不是处于经期（实际或预测）
    public boolean isPeriodDay(long dayStart) {
        // A real record is checked first; isPredictedPeriod returns false for such days anyway.
        return findRealRecordForDay(dayStart) != null || isPredictedPeriod(dayStart);
    }

    // ==================== 外部接口对接 ====================

    public int getLutealPhaseLength() {
        return getLutealPhaseLength(getAvgCycleLength());
    }

    // 排卵日（周期长度减去黄体期长度）
    public int getOvulationDay() {
        return getOvulationDay(getAvgCycleLength());
    }

    /**
     * Ovulation day is cycle length minus the luteal length, kept within 3..cycle − 1; a 28-day
     * cycle gives 28 − 13 = 15.
     */
    public int getOvulationDay(int avgCycle) {
        int luteal = getLutealPhaseLength(avgCycle);
        int baseOvu = avgCycle - luteal;
        int maxOvu = avgCycle - 1;
        return Math.max(3, Math.min(maxOvu, baseOvu));
    }

    // 易孕期起始
    public int getOvulationStart() {
        return getOvulationStart(getAvgCycleLength());
    }

    /**
     * The window opens five days before ovulation, but never before the day after the average
     * period; for 28 days that is max(6, 10) = 10. The average period is used even when avgCycle
     * is a per-cycle value.
     */
    public int getOvulationStart(int avgCycle) {
        int ovuDay = getOvulationDay(avgCycle);
        int start = ovuDay - 5;
        return Math.max(getAvgPeriodLength() + 1, start);
    }

    // 易孕期结束
    public int getOvulationEnd() {
        return getOvulationEnd(getAvgCycleLength());
    }

    /**
     * Ends the day after ovulation, capped at the cycle length and never before the start; 28 days
     * gives 16.
     */
    public int getOvulationEnd(int avgCycle) {
        int ovuDay = getOvulationDay(avgCycle);
        int end = ovuDay + 1;
        return Math.max(getOvulationStart(avgCycle), Math.min(avgCycle, end));
    }

    // 排卵后黄体期长度
    public int getLutealPhaseLength(int avgCycle) {
        // Under 22 days gives 11, 22–24 gives 12, 25–29 gives 13, and 30 or more gives 14.
        if (avgCycle < 22) return 11;
        if (avgCycle < 25) return 12;
        if (avgCycle < 30) return 13;
        return 14;
    }

    // 获取任意一天的阶段
    public int getStageByDay(long dayStart) {
        if (isPeriodDay(dayStart)) {
            return STAGE_PERIOD;
        }

        PeriodRecord baseRecord = getBaseRecordForCycle(dayStart);
        if (baseRecord == null) {
            // With no record on or before the day, every non-period day is reported as luteal.
            return STAGE_LUTEAL;
        }

        long daysSinceBase = (dayStart - baseRecord.startTime) / (24 * 3600 * 1000);
        int dayInCycle = (int) daysSinceBase + 1;

        PeriodRecord nextRecord = getNextRecord(baseRecord);
        int customCycle = getAvgCycleLength();
        
        // 当天在下一条记录之前且间隔合理时，本周期使用实际间隔作为周期长度
        if (nextRecord != null) {
            long actualGapDays = (nextRecord.startTime - baseRecord.startTime) / (24 * 3600 * 1000);
            if (actualGapDays >= 15 && actualGapDays <= 180 && dayStart < nextRecord.startTime) {
                customCycle = (int) actualGapDays;
            }
        }

        // Falls back to wrapping by the average whenever the real gap is not used, or happens to
        // equal the average.
        if (nextRecord == null || dayStart >= nextRecord.startTime || customCycle == getAvgCycleLength()) {
            dayInCycle = (int) (daysSinceBase % getAvgCycleLength()) + 1;
        }
        int ovuStart = getOvulationStart(customCycle);
        int ovuEnd = getOvulationEnd(customCycle);

        if (dayInCycle >= ovuStart && dayInCycle <= ovuEnd) {
            return STAGE_OVULATION;
        } else if (dayInCycle < ovuStart) {
            return STAGE_FOLLICULAR;
        } else {
            return STAGE_LUTEAL;
        }
    }

    public int getDayInCycle(long dayStart) {
        PeriodRecord baseRecord = getBaseRecordForCycle(dayStart);
        if (baseRecord == null) return 1;
        long daysSinceBase = (dayStart - baseRecord.startTime) / (24 * 3600 * 1000);
        // Always wraps by the average and ignores the next record, so with average 28, day 30
        // after the base gives 3; with no base it returns 1.
        return (int) (daysSinceBase % getAvgCycleLength()) + 1;
    }

    public int getDaysUntilOvulation(long dayStart) {
        PeriodRecord baseRecord = getBaseRecordForCycle(dayStart);
        if (baseRecord == null) return 0;
        int ovuDay = getOvulationDay();
        int currentDay = getDayInCycle(dayStart);
        // Turns negative once the average-based ovulation day has passed.
        return ovuDay - currentDay;
    }

    public int getDaysUntilNextPeriod(long dayStart) {
        PeriodRecord baseRecord = getBaseRecordForCycle(dayStart);
        if (baseRecord == null) return 0;
        
        PeriodRecord next = getNextRecord(baseRecord);
        // A real upcoming record within 180 days gives the exact count; otherwise, with average 28
        // and cycle day 3, it is 28 − 3 + 1 = 26.
        if (next != null && dayStart < next.startTime) {
            long diff = (next.startTime - dayStart) / (24 * 3600 * 1000);
            if (diff >= 0 && diff <= 180) {
                return (int) diff;
            }
        }
        return getAvgCycleLength() - getDayInCycle(dayStart) + 1;
    }

    public static long startOfDay(long timeMillis) {
        // Local midnight in the default time zone; the dayStart arguments above are compared as
        // raw milliseconds, so they need this form.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeMillis);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }
}
