package com.teltario.amax.acm.calendar.extend;

/**
 * An RFC 2445 DURATION such as "PT1H", "P1D", "P2W" or "-P15M", and the calendar provider's
 * "P3600S" form, where seconds stand without the "T".
 */
public class Duration {

    private long millis;

    /**
     * Throws IllegalArgumentException for text that is not a duration.
     */
    public void parse(String text) {
        String value = text.trim();
        int sign = 1;
        int i = 0;
        if (value.startsWith("-")) {
            sign = -1;
            i = 1;
        } else if (value.startsWith("+")) {
            i = 1;
        }
        if (i >= value.length() || value.charAt(i) != 'P') {
            throw new IllegalArgumentException("duration must start with P: " + text);
        }
        long total = 0;
        long number = 0;
        boolean hasNumber = false;
        for (i++; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c >= '0' && c <= '9') {
                number = number * 10 + (c - '0');
                hasNumber = true;
            } else if (c == 'T') {
                continue;
            } else if (hasNumber && "WDHMS".indexOf(c) >= 0) {
                total += number * unitMillis(c);
                number = 0;
                hasNumber = false;
            } else {
                throw new IllegalArgumentException("bad duration: " + text);
            }
        }
        if (hasNumber) {
            throw new IllegalArgumentException("duration number without unit: " + text);
        }
        millis = sign * total;
    }

    private static long unitMillis(char unit) {
        switch (unit) {
            case 'W':
                return 7 * 24 * 3600 * 1000L;
            case 'D':
                return 24 * 3600 * 1000L;
            case 'H':
                return 3600 * 1000L;
            case 'M':
                return 60 * 1000L;
            default:
                return 1000L;
        }
    }

    public long getMillis() {
        return millis;
    }
}
