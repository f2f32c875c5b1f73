/*
 * Holds one status snapshot. The constructor sets all seven fields, and equals, hashCode and
 * toString each use the same seven, so two snapshots with identical readings compare equal. The
 * floats are compared with Float.compare and the time with Objects.equals, so a null time equals
 * only another null time.
 */
package com.zenlator.cgmlib.entity;

import java.util.Date;
import java.util.Objects;

/**
 * The sensor status pushed to the status listeners.
 */
public class CgmStatusEntity {
    public int state;
    public int warmUpRemainTime;
    public int remainDays;
    /**
     * Trend code, one of GlucoseTrend.
     */
    public int glucoseTread;
    public Date glucoseTime;
    public float glucose;
    /**
     * Slope the trend code was taken from.
     */
    public float trendSlope;

    public CgmStatusEntity(int state, int warmUpRemainTime, int remainDays, int glucoseTread, Date glucoseTime,
                           float glucose, float trendSlope) {
        this.state = state;
        this.warmUpRemainTime = warmUpRemainTime;
        this.remainDays = remainDays;
        this.glucoseTread = glucoseTread;
        this.glucoseTime = glucoseTime;
        this.glucose = glucose;
        this.trendSlope = trendSlope;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CgmStatusEntity)) return false;
        CgmStatusEntity that = (CgmStatusEntity) o;
        // Float.compare, unlike ==, counts NaN equal to NaN and 0.0 unequal to -0.0.
        return state == that.state && warmUpRemainTime == that.warmUpRemainTime && remainDays == that.remainDays
                && glucoseTread == that.glucoseTread && Float.compare(glucose, that.glucose) == 0
                && Float.compare(trendSlope, that.trendSlope) == 0 && Objects.equals(glucoseTime, that.glucoseTime);
    }

    @Override
    public int hashCode() {
        // Boxed Float hashes agree with Float.compare, so objects that are equal by equals always
        // hash alike, NaN included.
        return Objects.hash(state, warmUpRemainTime, remainDays, glucoseTread, glucoseTime, glucose, trendSlope);
    }

    @Override
    public String toString() {
        return "CgmStatusEntity{state=" + state + ", warmUpRemainTime=" + warmUpRemainTime + ", remainDays="
                + remainDays + ", glucoseTread=" + glucoseTread + ", glucoseTime=" + glucoseTime + ", glucose="
                + glucose + ", trendSlope=" + trendSlope + "}";
    }
}
