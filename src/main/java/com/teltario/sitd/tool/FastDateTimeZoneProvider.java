package com.teltario.sitd.tool;

import org.joda.time.DateTimeZone;
import org.joda.time.tz.Provider;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A Joda zone provider over the platform's java.util.TimeZone data, so Joda needs no zone files
 * of its own. Zones are built once per id and kept.
 */
public class FastDateTimeZoneProvider implements Provider {

    private static final Set<String> AVAILABLE_IDS;
    static {
        Set<String> ids = new HashSet<String>(Arrays.asList(TimeZone.getAvailableIDs()));
        ids.add("UTC");
        AVAILABLE_IDS = Collections.unmodifiableSet(ids);
    }

    private final Map<String, DateTimeZone> zones = new ConcurrentHashMap<String, DateTimeZone>();

    /**
     * Installs the provider unless it is already Joda's provider, so repeated calls cost nothing.
     */
    public static void setAsDefault() {
        if (!(DateTimeZone.getProvider() instanceof FastDateTimeZoneProvider)) {
            DateTimeZone.setProvider(new FastDateTimeZoneProvider());
        }
    }

    @Override
    public DateTimeZone getZone(String id) {
        if (id == null || !AVAILABLE_IDS.contains(id)) {
            return null;
        }
        if ("UTC".equals(id)) {
            return DateTimeZone.UTC;
        }
        DateTimeZone zone = zones.get(id);
        if (zone == null) {
            zone = new JavaTimeZone(TimeZone.getTimeZone(id));
            zones.put(id, zone);
        }
        return zone;
    }

    @Override
    public Set<String> getAvailableIDs() {
        return AVAILABLE_IDS;
    }

    /**
     * Offsets come from the platform zone. A transition is found by stepping a day at a time, up
     * to a year, and then halving the step down to the millisecond.
     */
    private static final class JavaTimeZone extends DateTimeZone {

        private static final long DAY = 24 * 60 * 60 * 1000L;

        private final TimeZone zone;

        JavaTimeZone(TimeZone zone) {
            super(zone.getID());
            this.zone = zone;
        }

        @Override
        public String getNameKey(long instant) {
            return zone.getDisplayName(zone.inDaylightTime(new java.util.Date(instant)), TimeZone.SHORT);
        }

        @Override
        public int getOffset(long instant) {
            return zone.getOffset(instant);
        }

        @Override
        public int getStandardOffset(long instant) {
            return zone.getOffset(instant) - (zone.inDaylightTime(new java.util.Date(instant)) ? zone.getDSTSavings() : 0);
        }

        @Override
        public boolean isFixed() {
            return false;
        }

        @Override
        public long nextTransition(long instant) {
            return findTransition(instant, DAY);
        }

        @Override
        public long previousTransition(long instant) {
            long found = findTransition(instant, -DAY);
            return found == instant ? instant : found - 1;
        }

        private long findTransition(long instant, long step) {
            int offset = zone.getOffset(instant);
            long from = instant;
            for (int i = 0; i < 366; i++) {
                long to = from + step;
                if (zone.getOffset(to) != offset) {
                    // the offset changes between from and to
                    while (Math.abs(to - from) > 1) {
                        long middle = from + (to - from) / 2;
                        if (zone.getOffset(middle) == offset) {
                            from = middle;
                        } else {
                            to = middle;
                        }
                    }
                    return step > 0 ? to : from;
                }
                from = to;
            }
            return instant;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof JavaTimeZone && getID().equals(((JavaTimeZone) other).getID());
        }

        @Override
        public int hashCode() {
            return getID().hashCode();
        }
    }
}
