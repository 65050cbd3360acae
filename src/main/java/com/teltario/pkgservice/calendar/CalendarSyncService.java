/*
 * Runs a calendar sync when started with the start-sync action. It takes the list returned by
 * DelayedSyncService.clearChangedEventUris, waits for PkgService to initialise, and passes the
 * list to a CalendarSyncer, followed by a full refresh when MUST_REFRESH_ALL is set. Any intent
 * with a non-null action ends by sending ACTION_SYNC_FINISHED to DelayedSyncService and stopping
 * the service.
 */
package com.teltario.pkgservice.calendar;

import android.content.Intent;
import android.util.Log;

import com.teltario.amax.acm.calendar.CursorAcquisitionException;
import com.teltario.pkgservice.PkgApplication;
import com.teltario.pkgservice.PkgService;
import com.teltario.pkgservice.TrackedContentProvider;
import com.teltario.pkgservice.TrackedIntentService;

import java.util.List;

public class CalendarSyncService extends TrackedIntentService {

    public CalendarSyncService() {
        super("CalendarSyncService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = null;
        if (intent != null)
            action = intent.getAction();

        // Returning here happens before the try block, so no finish notice is sent for an intent
        // without an action.
        if (action == null)
            return;

        // The counter is raised for the whole run and lowered in finally, so it stays balanced
        // even when the sync throws.
        TrackedContentProvider.counter.incrementAndGet();

        try {
            if (action.equals("com.teltario.pkgservice.calendar.CalendarSyncService.ACTION_START_SYNC")) {
                try {
                    List<String> eventUris = DelayedSyncService.clearChangedEventUris(this);
					boolean bMustRefreshAll = intent.getBooleanExtra("MUST_REFRESH_ALL", false);
                    boolean skipRename = intent.getBooleanExtra("SKIP_RENAME", false);

                    Log.d("CalendarSyncService", "CalendarSyncService waitForInitialization");
                    PkgService.waitForInitialization(this);

                    CalendarSyncer syncer = new CalendarSyncer(this);
                    // When no list is returned, only the optional full refresh below can run.
                    if (eventUris != null) {
                        Log.i("CalendarSyncService", "syncing "
                                + eventUris.size() + " calendar events");
                        Log.d("CalendarSyncService", "syncing calendar events: " + eventUris);
                        syncer.notifyPkgForUpdateCalendar(eventUris, skipRename);
                    }
					
					if(bMustRefreshAll)
					{
						Log.d("CalendarSyncService", "CalendarSyncService notifyPkgForUpdateCalendar all");
						// A null list asks the syncer to handle all events, and renames are always
						// skipped here, whatever SKIP_RENAME says.
						syncer.notifyPkgForUpdateCalendar(null, true);
					}
                    Log.d("CalendarSyncService", "CalendarSyncService notifyPkgForUpdateCalendar finish");

                } catch (CursorAcquisitionException cae) {
                    Log.e("CalendarSyncService", "failed to acquire a cursor from calendar provider", cae);
                } catch (RuntimeException re) {
                    // rethrow only on the first crash, log afterwards
                    int crashes = PkgApplication.getCrashes(this);
                    PkgApplication.setCrashes(this, crashes+1);
                    // Example: with a stored count of 0, the exception propagates and the count
                    // becomes 1; from then on, crashes are only logged.
                    if (crashes == 0)
                        throw re;
                    else
                        Log.e("CalendarSyncService", "calendar sync crashed", re);
                }
            }

        } finally {
            TrackedContentProvider.counter.decrementAndGet();

            // Sent even after a crash, so DelayedSyncService learns that this run has ended.
            Intent syncIntent = new Intent(this, DelayedSyncService.class);
            syncIntent.setAction(
                "com.teltario.pkgservice.calendar.DelayedSyncService.ACTION_SYNC_FINISHED");
            startService(syncIntent);
            stopSelf();
        }
    }
}
