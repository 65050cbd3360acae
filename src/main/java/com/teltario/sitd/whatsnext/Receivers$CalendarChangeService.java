/*
 * Decides whether a calendar broadcast, relayed by CalendarChangeReceiver, warrants a CALENDAR
 * card update. It runs on the IntentService worker thread rather than in the receiver.
 */
package com.teltario.sitd.whatsnext;

import android.content.Intent;

import com.teltario.sitd.whatsnext.card.CardUpdater;
import com.teltario.sitd.whatsnext.card.UpdateType;
import com.teltario.sitd.whatsnext.card.calendar.CalendarCardFetcher;
import com.teltario.sitd.whatsnext.card.calendar.CalendarSyncChecker;

public class Receivers$CalendarChangeService extends NullProofIntentService {

    public Receivers$CalendarChangeService() {
        super("CalendarChangeService");
    }

    @Override
    protected void handleNonNullIntent(Intent intent) {
        // Short-circuit order matters: hasChanged runs only when there are no extras and the
        // fetcher is ready. Example: no extras, a ready fetcher and an unchanged sync state give
        // only the debug log.
        if (intent.getExtras() != null
                || !CalendarCardFetcher.isReady(this)
                || new CalendarSyncChecker("CardUpdater").hasChanged(this))
            CardUpdater.requestUpdate(UpdateType.CALENDAR, this);
        else
            Logger.debug(this, "provider changed with no apparent effect");
    }
}
