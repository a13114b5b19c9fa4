/*
 * Holds one period's start and end in epoch milliseconds; an endTime of zero or less marks it
 * ongoing.
 */
package com.ralroza.u82b1u6f3eu65e5u8bb0;

public class PeriodRecord {
    public long startTime;
    public long endTime;

    public PeriodRecord(long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public int getLength() {
        // Counts both ends inclusively, so an end four days after the start gives 5; ongoing
        // records count 5 days.
        if (endTime > 0) {
            return (int) ((endTime - startTime) / (24 * 3600 * 1000)) + 1;
        }
        return 5;
    }

    public boolean isFinished() {
        return endTime > 0;
    }

    @Override
    public String toString() {
        return "PeriodRecord{start=" + startTime + ", end=" + endTime + "}";
    }
}
