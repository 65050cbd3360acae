package com.teltario.sitd.pkgevent;

/**
 * The enum card type, used by different <code>EventInfo</code> implementation.
 *
 */
public enum CardType {
    /**
     * Ordinals serve as view types, so reordering or inserting constants changes them.
     */
    WEATHER_FULL,
    EVENT_LATE_WITH_PARTICIPANT,
    EVENT_COUNT_DOWN,
    EVENT_CANCELLED,
    ANNIVERSARY_CONCISE,
    EVENT_EARLY,
    DAILY_SUMMARY,
    EVENT_ORDINARY,
    EVENT_MODIFIED,
    ANNIVERSARY,
    BIRTHDAY,
    DATE_HEADER,
}
