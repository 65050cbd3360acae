/*
 * Holds a begin time parsed from a decimal string, a location, a repeat rule and a mods count.
 * Unlike the other Commonable classes here, location and rrule are stored exactly as given, nulls
 * included.
 */
package com.teltario.amax.acm.calendar;

public class DumpInfo implements Commonable {
    /**
     * Null when no begin time was given.
     */
    public final Long beginTime;
    public final String location;
    /**
     * Never less than 1.
     */
    public final int mods;
    public final String rrule;

    public DumpInfo(final String beginTime,
                    final String location, final int mods,
                    final String rrule) {
        // Null and empty strings both give null. A non-numeric string makes Long.valueOf throw
        // NumberFormatException out of the constructor.
        this.beginTime = beginTime == null ? null : (beginTime.isEmpty() ? null : Long
                .valueOf(beginTime));
        this.location = location;
        this.mods = mods < 1 ? 1 : mods;
        this.rrule = rrule;
    }

    @Override
    public String toString() {
        return "DumpInfo [beginTime=" + beginTime +
                ", location=" + location +
                ", mods=" + mods +
                ", rrule=" + rrule +
                "]";
    }
}
