/*
 * Checks Duration.parse on second, hour-minute, day and negative week forms, each in milliseconds,
 * and that a number with no unit letter throws IllegalArgumentException.
 */
package com.teltario.amax.acm.calendar.extend;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DurationTest {

    private static long parse(String text) {
        Duration duration = new Duration();
        duration.parse(text);
        return duration.getMillis();
    }

    @Test
    public void parsesRfc2445AndProviderForms() {
        assertEquals(3600 * 1000L, parse("P3600S"));
        assertEquals(90 * 60 * 1000L, parse("PT1H30M"));
        assertEquals(24 * 3600 * 1000L, parse("P1D"));
        // Two weeks negated: -14 days.
        assertEquals(-14 * 24 * 3600 * 1000L, parse("-P2W"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void rejectsTextWithoutUnit() {
        parse("P15");
    }
}
