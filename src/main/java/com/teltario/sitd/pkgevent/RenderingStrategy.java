/*
 * Holds the two settings that decide how calendar events are rendered, read from preferences and
 * system alarms and cached in a static field. getStrategy returns that cached instance, or a fixed
 * default built without a Context until updateStrategy has run. updateStrategy rebuilds the
 * instance. When the new value differs from the previous one, it notifies observers of the juice
 * URI so that cards get rendered again.
 */
package com.teltario.sitd.pkgevent;

import android.content.Context;
import android.net.Uri;

import com.teltario.sitd.tool.UtilityTools;
import com.teltario.sitd.whatsnext.contentprovider.WhatsNextContentProvider;
import com.teltario.sitd.whatsnext.core.PreferencesManager;

/**
 * Represents the state(strategy) of how should WN render CalendarEvents into
 * certain cards or ignore it completely.
 *
 */
public final class RenderingStrategy {
    /**
     * Should CalendarEvents which do NOT occurred in current time zone should be regard as an
     * ordinary calendar event instead of a TravelingEvent?
     */
    public final boolean renderAsOrdinaryEventIfNotInCurrentTimeZone;
    /**
     * Either 25,200,000 ms or the earliest system alarm plus 1,800,000 ms (30 minutes). It stays
     * at 25,200,000 when no context is given.
     */
    private final long earlyEventCuttingPoint;

    private static RenderingStrategy sRenderStrategy = null;
    private static final RenderingStrategy DEFAULT = new RenderingStrategy(null);
    /**
     * Combines both fields that equals compares, so equal strategies hash alike.
     */
    @Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ (int) (earlyEventCuttingPoint ^ (earlyEventCuttingPoint >>> 32));
		result = prime
				* result
				+ (renderAsOrdinaryEventIfNotInCurrentTimeZone ? 1231 : 1237);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		RenderingStrategy other = (RenderingStrategy) obj;
		if (earlyEventCuttingPoint != other.earlyEventCuttingPoint)
			return false;
		if (renderAsOrdinaryEventIfNotInCurrentTimeZone != other.renderAsOrdinaryEventIfNotInCurrentTimeZone)
			return false;
		return true;
	}


    private RenderingStrategy(Context context) {
        if (context != null) {
            renderAsOrdinaryEventIfNotInCurrentTimeZone = !PreferencesManager
                    .isTravelingRemindAllTimeZone(context);
            final long earliestAlarmTime
                    = UtilityTools.getSystemEarliestAlarmsInMillis(context, 32400000L);
            // A result of -1 from the alarm lookup selects the fixed 25,200,000 fallback instead
            // of adding 30 minutes.
            if (earliestAlarmTime == -1L) {
                earlyEventCuttingPoint = 25200000L;
            } else {
                earlyEventCuttingPoint = earliestAlarmTime + 1800000L;
            }
        } else {
            renderAsOrdinaryEventIfNotInCurrentTimeZone = false;
            earlyEventCuttingPoint = 25200000L;
        }
    }

    public static RenderingStrategy getStrategy() {
        return sRenderStrategy == null ? DEFAULT : sRenderStrategy;
    }

    public static void updateStrategy(Context context) {
        final RenderingStrategy oldStrategy = sRenderStrategy;
        sRenderStrategy = new RenderingStrategy(context);
        // equals(null) is false, so the first call always notifies. context must be non-null here,
        // because the notification goes through its content resolver.
        if (!sRenderStrategy.equals(oldStrategy)) {
            context.getContentResolver().notifyChange(
                    Uri.withAppendedPath(WhatsNextContentProvider.CONTENT_URI, "juice"),
                    null);
        }
    }

    /**
     * True only when the all-time-zones traveling preference was off at the last update and the
     * event's timezone differs from the device default.
     */
    public boolean renderAsOrdinaryEvent(CalendarEvent e) {
        return renderAsOrdinaryEventIfNotInCurrentTimeZone
               && !UtilityTools.isSameTimeZoneAsDefault(e.timezone);
    }

    public long getEarlyEventCuttingPoint() {
        return earlyEventCuttingPoint;
    }
}
