package com.teltario.amax.acm.calendar;

/**
 * What changed in an event since the user last saw it: its new location, its previous start, any
 * other change, and how many changes there were.
 */
public class EventChange {
    public final String location;
    public final Long previousStartMillis;
    public final String otherChange;
    public final int changeCount;

    public EventChange(String location, Long previousStartMillis, String otherChange, int changeCount) {
        this.location = location;
        this.previousStartMillis = previousStartMillis;
        this.otherChange = otherChange;
        this.changeCount = changeCount;
    }
}
