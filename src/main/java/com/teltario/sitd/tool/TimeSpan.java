package com.teltario.sitd.tool;

import android.content.Context;

import com.teltario.sitd.tool.TimeFormatUtil.CountDownUnit;
import com.teltario.sitd.whatsnext.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The count-down that TimeFormatUtil.formatRemainingTime gives as text, split into its count and
 * its unit.
 */
public class TimeSpan {

    public final CountDownUnit unit;
    private final String count;

    private TimeSpan(CountDownUnit unit, String count) {
        this.unit = unit;
        this.count = count;
    }

    public static TimeSpan create(long seconds, long startMillis) {
        String[] remaining = TimeFormatUtil.formatRemainingTime(seconds, startMillis).split(" ");
        CountDownUnit unit;
        if ("-1".equals(remaining[1])) {
            unit = CountDownUnit.NOW;
        } else if (String.valueOf(R.plurals.hours).equals(remaining[1])) {
            unit = CountDownUnit.HOUR;
        } else if (String.valueOf(R.plurals.minutes).equals(remaining[1])) {
            unit = CountDownUnit.MINUTE;
        } else {
            unit = CountDownUnit.DATE;
        }
        return new TimeSpan(unit, remaining[0]);
    }

    /**
     * Hours in half steps ("2.5"), minutes, or the day of month for a later date; empty for now.
     */
    public String formatCount() {
        return unit == CountDownUnit.NOW ? "" : count;
    }

    /**
     * The hour or minute unit text, or the upper-case English month of the start for a later date.
     */
    public String formatUnit(long startMillis, Context context) {
        switch (unit) {
            case HOUR:
                return context.getString(R.string.widget_hour);
            case MINUTE:
                return context.getString(R.string.widget_min);
            case DATE:
                return new SimpleDateFormat("MMM", Locale.ENGLISH).format(new Date(startMillis))
                        .toUpperCase(Locale.ENGLISH);
            default:
                return "";
        }
    }
}
