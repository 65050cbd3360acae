/*
 * Compares a hash of the current events in the deck's date range with the hash stored under this
 * checker's name, then stores the new hash. Each call both answers and resets the baseline. The
 * second of two back-to-back calls therefore reports false unless the events changed between them.
 */
package com.teltario.sitd.whatsnext.card.calendar;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;

import com.teltario.amax.acm.calendar.CalendarManager;
import com.teltario.amax.acm.calendar.Event;
import com.teltario.pkgservice.calendar.CalendarSyncer;

import org.joda.time.DateTime;

/**
 * Tells whether the events the deck shows changed since this checker's last look, by a
 * fingerprint of their ids, times and texts kept under the checker's name.
 */
public class CalendarSyncChecker {
    private final String name;

    public CalendarSyncChecker(String name) {
        this.name = name;
    }

    public boolean hasChanged(Context context) {
        ContentValues period = new ContentValues();
        period.put("dtstart", DateTime.now().withTimeAtStartOfDay().getMillis());
        period.put("dtend", CalendarSyncer.getWhatsNextFetchBoundary(context));
        StringBuilder fingerprint = new StringBuilder();
        for (Event e : CalendarManager.getInstance(context).findEvents(period)) {
            fingerprint.append(e.id).append(e.time).append(e.title).append(e.location).append(e.meetingStatus).append('\n');
        }
        String hash = String.valueOf(fingerprint.toString().hashCode());
        SharedPreferences prefs = context.getSharedPreferences("calendar_sync_checker", 0);
        // A name with no stored value counts as a change, so a checker's first call returns true.
        boolean changed = !hash.equals(prefs.getString(name, null));
        prefs.edit().putString(name, hash).commit();
        return changed;
    }
}
