/*
 * Installs FastDateTimeZoneProvider as Joda-Time's zone provider and checks that a zone it serves
 * reports the expected daylight-saving transition and offsets. The provider found at construction
 * is put back after each test, since DateTimeZone.setProvider changes state for the whole JVM.
 */
package com.teltario.sitd.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.tz.Provider;
import org.junit.After;
import org.junit.Test;

public class FastDateTimeZoneProviderTest {

    private final Provider joda = DateTimeZone.getProvider();

    @After
    public void restore() {
        DateTimeZone.setProvider(joda);
    }

    @Test
    public void zonesFollowDaylightSavingAcrossTransitions() {
        FastDateTimeZoneProvider.setAsDefault();
        Provider installed = DateTimeZone.getProvider();
        // Installing a second time leaves the first installed provider in place rather than
        // replacing it.
        FastDateTimeZoneProvider.setAsDefault();
        assertSame(installed, DateTimeZone.getProvider());

        DateTimeZone berlin = DateTimeZone.forID("Europe/Berlin");
        // summer time began on 2024-03-31 at 01:00 UTC
        long transition = new DateTime(2024, 3, 31, 1, 0, DateTimeZone.UTC).getMillis();
        // The L on the last factor makes the product long: 40 days is 3,456,000,000 ms, beyond int
        // range; nextTransition from that point lands exactly on the switch.
        assertEquals(transition, berlin.nextTransition(transition - 40 * 24 * 3600 * 1000L));
        // previousTransition returns the last millisecond before the switch, hence transition - 1.
        assertEquals(transition - 1, berlin.previousTransition(transition + 1000));
        assertEquals(3600 * 1000, berlin.getOffset(transition - 1));
        assertEquals(2 * 3600 * 1000, berlin.getOffset(transition));
        // At the switch, 01:00 UTC plus the new two-hour offset reads as 03:00 local time.
        assertEquals(3, new DateTime(transition, berlin).getHourOfDay());
    }
}
