/*
 * Hosts the app's RDF knowledge base as an IntentService: onCreate builds the Sesame-backed
 * KBService on a background thread, and init then publishes the service in the static INSTANCE.
 * Intents and RDFContentProvider callers block in waitForInitialization until INSTANCE is non-null
 * and then go through kbService. onHandleIntent turns actions into queries, updates, renames and
 * mass updates on the knowledge base, or into calendar sync and hotspot location work. INSTANCE,
 * handlingIntents (guarded by intentLock) and TrackedContentProvider.counter are the shared state
 * the idle listener reads before the service stops itself. Repository-related crashes wipe the
 * data directory and rerun init with a forced calendar resync.
 */
package com.teltario.pkgservice;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.util.Log;

import com.teltario.amax.acm.calendar.CalendarManager;
import com.teltario.amax.acm.calendar.Event;
import com.teltario.pentagram.CrashListener;
import com.teltario.pentagram.IdleListener;
import com.teltario.pentagram.KBService;
import com.teltario.pentagram.QueryListener;
import com.teltario.pentagram.Triple;
import com.teltario.pentagram.Update;
import com.teltario.pentagram.sparql.SparqlQuery;
import com.teltario.pentagram.sparql.sesame.SesameKB;
import com.teltario.pkgservice.calendar.DelayedSyncService;
import com.teltario.pkgservice.location.HotspotProvider;
import com.teltario.pkgservice.location.LocationUtils;
import com.teltario.sitd.juice.location.ProfileContentProvider;
import com.teltario.sitd.userprofile.location.LocationPreference;
import com.teltario.sitd.userprofile.timing.TimingPreference;
import com.teltario.sitd.whatsnext.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.algebra.evaluation.function.FunctionRegistry;
import org.openrdf.query.algebra.evaluation.function.numeric.Floor;
import org.openrdf.query.algebra.evaluation.function.string.Contains;
import org.openrdf.query.parser.QueryParserRegistry;
import org.openrdf.query.parser.sparql.SPARQLParserFactory;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFParseException;
import org.openrdf.rio.RDFParserRegistry;
import org.openrdf.rio.turtle.TurtleParserFactory;

public class PkgService extends TrackedIntentService {

    private final static String LOG_TAG = "PKG";

    /**
     * Null until init finishes, and null again after onDestroy or crash recovery; onHandleIntent
     * uses it only after INSTANCE has been seen non-null.
     */
    private KBService<SparqlQuery> kbService;

    private SesameKB sesameKB;

    private BugReport bugReport;

    private LocationUtils locationUtils;

    private final Object intentLock = new Object();

    /**
     * Counts the onHandleIntent runners now inside their main body; it is only changed while
     * holding intentLock, so the idle check never sees a stale zero while a runner is claiming
     * INSTANCE.
     */
    private int handlingIntents = 0;

    /**
     * Registered with kbService, and also called directly by init when the repository constructor
     * throws.
     */
    private CrashListener crashListener = new CrashListener() {
        @Override
        public synchronized void handle(Throwable t) {
            // A throwable counts as repository-related when any stack frame's class starts with
            // "org.openrdf." or contains "sesame"; only those are recovered from.
            boolean sesameRelated = false;
            for (StackTraceElement e : t.getStackTrace()) {
                if (e.getClassName().startsWith("org.openrdf.") || e.getClassName().contains("sesame")) {
                    sesameRelated = true;
                    break;
                }
            }
            if (sesameRelated) {
                Logger.e(PkgService.this, "Sesame internal error");
                t.printStackTrace();
                if (kbService != null) {
                    kbService.shutdown(true);
                }
                wipeOutSesameData();
                // INSTANCE is cleared before init so waiting callers keep polling until the
                // rebuilt kbService is published.
                INSTANCE = null;
                kbService = null;
                sesameKB = null;
                // Because kbService is now null, init(true) runs the full setup again and asks for
                // a calendar resync.
                init(true);
            } else {
                // Other RuntimeExceptions and Errors are rethrown unchanged; other checked
                // throwables are neither rethrown nor logged here.
                if (t instanceof RuntimeException) {
                    throw (RuntimeException) t;
                }
                if (t instanceof Error) {
                    throw (Error) t;
                }
            }
        }

        private void wipeOutSesameData() {
            if (!delete(getDir("sesame", Context.MODE_PRIVATE))) {
                Logger.e(this, "failed to wipe out sesame data");
            }
        }

        // Deletes depth-first, removing children before their directory, because File.delete fails
        // on a non-empty directory. It keeps going after a failure and returns false if any
        // deletion failed; a missing file counts as success.
        private boolean delete(File f) {
            boolean result = true;
            if (f.exists()) {
                if (f.isDirectory()) {
                    for (File c : f.listFiles()) {
                        if (!delete(c)) {
                            result = false;
                        }
                    }
                }
                if (!f.delete()) {
                    result = false;
                }
            }
            return result;
        }
    };

    public PkgService() {
        super("PKG Service", false);
    }

    @Override
    public void onCreate() {
        Log.i(LOG_TAG, "pkgservice image " + Build.DISPLAY);
        try {
            Log.i(LOG_TAG, "pkgservice version " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(LOG_TAG, "pkgservice version unknown");
        }
        super.onCreate();

        // Init runs off the main thread so onCreate returns quickly. TrackedThread keeps the
        // counter raised during init so the idle check cannot stop the service mid-setup. A
        // StackOverflowError, which repeated crash recovery re-entering init can produce, ends the
        // process.
        new TrackedThread(new Runnable() {
            @Override
            public void run() {
                try {
                    init(false);
                } catch (StackOverflowError e) {
                    Log.e("PKG","abnormal initialization",e);
                    System.exit(0);
                }
            }
        }).start();
        boolean isLocationEnabled = PkgApplication.isLocationEnable(getApplicationContext());


        // Each broadcast is sent only when location is enabled and its own preference allows it.
        if (isLocationEnabled && !LocationPreference.loadMonitorFinished(getApplicationContext())) {

            final Intent intent = new Intent("com.teltario.userprofile.location.BOOT_COMPLETED");

            sendBroadcast(intent);

        }

        if (isLocationEnabled && TimingPreference.loadAutoMonitoring(getApplicationContext())) {
            Intent intent1 = new Intent("com.teltario.userprofile.timing.BOOT_COMPLETED");
            sendBroadcast(intent1);
        }
    }

    public LocationUtils getLocationUtils() {
        return locationUtils;
    }

    public KBService<SparqlQuery> getKBService() {
        return kbService;
    }

    public BugReport getBugReport() {
        return bugReport;
    }

    /**
     * Volatile so the polling loop in waitForInitialization sees the write made by the init
     * thread; it is non-null only between the end of init and onDestroy, self-destruct or crash
     * recovery.
     */
    public static volatile PkgService INSTANCE = null;

    public static void waitForInitialization(Context context) {
        waitForInitialization(context, true);
    }

    /**
     * Polls with doubling sleeps of 10, 20, 40 ... 640 ms, then 1000 ms each round. It returns
     * only once INSTANCE is non-null, and interrupts do not end the wait.
     */
    private static void waitForInitialization(Context context, boolean startService) {
        if (INSTANCE == null) {
            if (startService) {
                context.startService(new Intent(context, PkgService.class));
            }

            long sleepTime = 10;
            while (INSTANCE == null) {
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e) {}
                sleepTime = Math.min(sleepTime * 2, 1000);
            }
        }
    }

    private void init(boolean forceCalendarSync) {
        // Guarded by kbService == null, so a second call while the knowledge base is up does
        // nothing.
        if (kbService == null) {
            QueryParserRegistry.getInstance().add(new SPARQLParserFactory());
            RDFParserRegistry.getInstance().add(new TurtleParserFactory());
            FunctionRegistry.getInstance().add(new Floor());
            FunctionRegistry.getInstance().add(new Contains());

            // remove any leftover sesame lock files before opening the repository
            File lockDir = new File(getDir("sesame", Context.MODE_PRIVATE), "lock");
            if (lockDir.exists()) {
                ArrayList<File> failed = new ArrayList<File>();
                // Only files directly inside the lock directory are removed; failures are logged
                // but do not stop initialization.
                for (File f : lockDir.listFiles()) {
                    if (!f.delete()) {
                        failed.add(f);
                    }
                }
                if (!lockDir.delete()) {
                    failed.add(lockDir);
                }
                if (!failed.isEmpty()) {
                    Log.e(LOG_TAG, "failed to delete lock: " + failed);
                }
            }

            try {
                sesameKB = new SesameKB(getDir("sesame", Context.MODE_PRIVATE), true);
            } catch (RuntimeException exc) {
                Log.e(LOG_TAG, "problem initializing sesame");
                // crashListener either rebuilds through init(true) for a repository-related
                // failure or rethrows; either way this call must not continue with a null
                // sesameKB.
                crashListener.handle(exc);

                // we stop here, because of the Sesame initialization problem
                return;
            }
            try {
                sesameKB.loadSchema(getResources().openRawResource(R.raw.schema), "http://echo.teltario.com/pkg/schema/", RDFFormat.TURTLE);
            } catch (RDFParseException e) {
                // Schema parse and read failures are wrapped unchecked, so they escape init.
                throw new RuntimeException(e);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            kbService = new KBService<SparqlQuery>(sesameKB);
            // Created only once, so it survives crash recovery.
            if (locationUtils == null) {
                locationUtils = new LocationUtils(this, kbService);
            }

            // initListeners needs kbService assigned before it runs.
            initListeners();

            kbService.register(new IdleListener(3) {
                @Override
                public void onIdle(long time) {
                    Log.i(LOG_TAG, "idle for " + time + " millis;");
                    synchronized (intentLock) {
                    // Self-destructs only when no intent is being handled, no delayed calendar
                    // sync is running, and no tracked provider call, cursor, receiver or thread is
                    // active. INSTANCE is cleared before stopSelf so later callers wait or restart
                    // the service instead of using a stopping instance.
                    if (handlingIntents == 0 && !DelayedSyncService.isSyncServiceRunning() && TrackedContentProvider.counter.get() == 0) {
                        Log.i(LOG_TAG, "self-destruct");
                        INSTANCE = null;
                        stopSelf();
                    } else {
                        Log.i(LOG_TAG, "no self-destruct; calendar running = " +
                                DelayedSyncService.isSyncServiceRunning() + "; operations running = " +
                                TrackedContentProvider.counter.get());
                    }
                    }
                }
            });

            kbService.register(crashListener);

            kbService.start();

            // Published only after kbService.start(), so waiting callers always get a running
            // service; bugReport is assigned just after, so getBugReport can briefly return null.
            INSTANCE = this;
            bugReport = new BugReport(this, sesameKB);

            // The old version is read before saveVersion overwrites it. No saved version means a
            // first run, which syncs. A changed version with recorded crashes resets the crash
            // count and syncs. Otherwise a sync happens only when crash recovery forced it.
            String previousVersion = PkgApplication.getSavedVersion(this);
            boolean versionChanged = PkgApplication.saveVersion(this);
            if (previousVersion == null) {
                Log.d(LOG_TAG, "fresh install; beginning calendar sync");
                startRefreshAllCalendar(this);
            } else if (versionChanged && PkgApplication.getCrashes(this) > 0) {
                Log.d(LOG_TAG, "crash detected in the previous version; beginning calendar sync");
                PkgApplication.setCrashes(this, 0);
                startRefreshAllCalendar(this);
            } else if (forceCalendarSync) {
                Log.d(LOG_TAG, "recovering from PKG data corruption");
                startRefreshAllCalendar(this);
            }

            ProfileContentProvider.findCoordinatesIfNeeded(this);
            HotspotProvider.findCoordinatesIfNeeded(this);
        }
    }


    @Override
    public void onDestroy() {
        // INSTANCE and kbService are cleared before shutdown so no new work reaches the knowledge
        // base. System.exit then ends the process, so the next start runs onCreate with fresh
        // static state.
        INSTANCE = null;

        KBService<SparqlQuery> toBeShutDown = kbService;
        kbService = null;
        super.onDestroy();

        Log.e(LOG_TAG, "shutting down...");
        if (toBeShutDown != null) {
            toBeShutDown.shutdown(false);
        }
        sesameKB = null;

        Log.e(LOG_TAG, "shut down.");

        System.exit(0);
    }

    private void initListeners() {
        // Query results are broadcast only when the callback is a String, which is how the QUERY
        // intent path passes its "callback" extra.
        kbService.register(new QueryListener() {
            @Override
            public void deliver(Object callback, List<Map<String, Object>> result) {
                if (callback instanceof String) {
                    Log.d(LOG_TAG, "returning query results to " + callback);
                    sendBroadcast(IntentType.createQueryResponseIntent((String) callback, result));
                }
            }
        });

        PkgListenerCollection listeners = new PkgListenerCollection(this, kbService, locationUtils);

        kbService.register(listeners.todayEventListener);
        kbService.register(listeners.newAllDayEventListener);
        kbService.register(listeners.eventModificationListener);
        kbService.register(listeners.allDayEventModificationListener);
        kbService.register(listeners.photoToCalListener);
        kbService.register(listeners.calToPhotoListener);
        kbService.register(listeners.todayEventDeletionListener);
        kbService.register(listeners.allDayEventDeletionListener);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        System.gc();

        // If the service is not yet initialized, the runner goes to a TrackedThread so the
        // IntentService worker is not blocked.
        Runnable runner = new Runnable() {
            @Override
            public void run() {
                // After the wait, INSTANCE is checked again under intentLock, because the idle
                // listener may clear it in between; the loop then waits again for a fresh
                // instance. The increment inside the lock pairs with the decrement in the finally
                // block.
                while (true) {
                    waitForInitialization(PkgService.this, false);
                    synchronized (intentLock) {
                        if (INSTANCE != null) {
                            handlingIntents++;
                            break;
                        }
                    }
                }
                try {
                if (intent != null && intent.getAction() != null) {
                    Log.d(LOG_TAG, "received intent: " + intent.getAction());
                    if (intent.getAction().equals("com.teltario.pkgservice.action_event_coordinate_updated")) {
                        assignHotspotLocation(PkgService.this);
                    }else if (intent.getAction().equals("com.teltario.pkgservice.alarm.action_everyday_alarm")) {
                        Log.d("Calendar", "Begin update calendar");
                        startRefreshAllCalendar(PkgService.this);
                    } else if(intent.getAction().
                            equals("com.teltario.pkgservice.ACTION_ENABLE_MESSAGE_LISTENER")||
                            intent.getAction().
                            equals("com.teltario.pkgservice.ACTION_DISABLE_MESSAGE_LISTENER")){
                            // nothing to do
                    } else if (intent.getAction().equals(Intent.ACTION_MAIN)) {

                        // nothing to do

                    } else {

                        // Any action not matched above is resolved through IntentType and
                        // dispatched to the knowledge base.
                        IntentType type = IntentType.fromAction(intent.getAction());
                        switch (type) {
                            case QUERY:
                                // A malformed query gets an error broadcast to the same callback;
                                // a valid query's results come back later through the
                                // QueryListener registered in initListeners.
                                try {
                                    kbService.acceptQuery(
                                            sesameKB.createFromSparql(
                                                    intent.getStringExtra("query")),
                                            null,
                                            intent.getStringExtra("callback"));
                                } catch (MalformedQueryException e) {
                                    e.printStackTrace();
                                    Intent response = IntentType.createQueryErrorIntent(
                                            intent.getStringExtra("callback"), e.getMessage());
                                    Log.e(LOG_TAG, "responding to = " + response.getAction());
                                    sendBroadcast(response);
                                }
                                break;
                            case UPDATE:
                                kbService.acceptUpdate(new Update(intent.getStringExtra("update")));
                                break;
                            case RENAME:
                                kbService.acceptRename(
                                        intent.getStringExtra("old_uri"),
                                        intent.getStringExtra("new_uri"));
                                break;
                            case MASS_UPDATE:
                                // The "values" extra is JSON mapping keys to triple lists, applied
                                // together with the "query" extra.
                                Map<String, List<Triple>> triples = IntentType.fromJsonString(intent.getStringExtra("values"));
                                System.gc();
                                kbService.acceptMassUpdate(
                                        new SparqlQuery(intent.getStringExtra("query")),
                                        triples);

                                break;
                        }
                    }
                }
                } finally {
                    synchronized (intentLock) {
                        handlingIntents--;
                    }
                }
            }
        };

        if (INSTANCE != null) {
            runner.run();
        } else {
            Log.d(LOG_TAG, "blocked due to initialization");
            new TrackedThread(runner).start();
        }
    }

    /**
     * Asks the calendar for events between today's midnight and tomorrow's midnight, then keeps
     * timed events that have a non-empty location and overlap the last hour. With now at 14:30, an
     * event from 13:00 to 14:00 is kept, one from 13:00 to 13:20 ends before 13:30 and is dropped,
     * and one starting at 15:00 is dropped.
     */
    private List<Event> findEventWithLocation(Context context) {

        long currentTime = System.currentTimeMillis();

        long startTime = currentTime - 3600000;

        ContentValues constraint = new ContentValues();

        // search event between today zero o'clock to
        // tomorrow zero o'clock

        constraint.put(CalendarContract.Events.DTSTART, DateTime.now().withMillisOfDay(0).getMillis());
        constraint.put(CalendarContract.Events.DTEND, DateTime.now().withMillisOfDay(0).plusDays(1).getMillis());

        CalendarManager cm = CalendarManager.getInstance(context);

        List<Event> filteredEvents = new ArrayList<Event>();

        List<Event> eventList = cm.findEvents(constraint);

        for (Event event : eventList) {

            if (event.isAllDay == true)
                continue;

            if (event.location == null || event.location.equals(""))
                continue;

            if (event.time.getStartMillis() > currentTime
                    || event.time.getEndMillis() < startTime) {
                continue;
            }

            filteredEvents.add(event);
        }

        return filteredEvents;
    }

    /**
     * Uses the last passive fix only if it is at most 500 m accurate and no older than one hour,
     * then assigns those coordinates to every event from findEventWithLocation.
     */
    private void assignHotspotLocation(Context context) {

        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        Location location = manager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);

        if (location == null)
            return;

        long timestamp = location.getTime();

        long now = System.currentTimeMillis();

        long diff = now - timestamp;

        float accuracy = location.getAccuracy();

        double lat = location.getLatitude();

        double lng = location.getLongitude();

        if (accuracy > 500f || diff > 3600000) {
            return;
        }

        List<Event> events = findEventWithLocation(context);

        for (Event event : events) {

            Uri eventUri = Uri.withAppendedPath(CalendarContract.Events.CONTENT_URI, String.valueOf(event.id));

            String kbTarget = eventUri.toString();

            // A recurring event's target gets "-" plus the occurrence start millis, so each
            // occurrence is stored apart; event 42 starting at 1000 becomes "<events
            // URI>/42-1000".
            if (event.isRecurrent == true)
                kbTarget = kbTarget + "-" + event.time.getStartMillis();

            locationUtils.assignRealLocation(kbTarget, lat, lng);

        }

        Logger.d(LOG_TAG, "Hotspot events size=" + events.size());
    }

    /**
     * Always sends FRESH_INSTALL as true, whatever the reason for the sync.
     */
    void startRefreshAllCalendar(Context context) {
        Intent rescheduleSyncIntent = new Intent(context, DelayedSyncService.class);
        rescheduleSyncIntent.setAction("com.teltario.pkgservice.calendar.DelayedSyncService.ACTION_PREPARE_SYNC");
        rescheduleSyncIntent.putExtra("FRESH_INSTALL", true);
        context.startService(rescheduleSyncIntent);
    }
}
