package com.teltario.sitd.whatsnext.card.calendar;

/** Column names of the clock alarm table. */
enum ClockAlarmField {
    /**
     * Constant names are used verbatim as column names, so renaming one changes the query.
     */
    hour,
    minutes,
    daysofweek,
    alarmtime,
    enabled,
    repeaton
}
