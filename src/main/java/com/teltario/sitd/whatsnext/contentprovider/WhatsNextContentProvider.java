/*
 * Exposes a versioned SQLite database, with the tables juice, wine, coffee, milk and soup, to
 * other components through a content provider. Query, insert, delete and update each do the same
 * setup first. They set the thread's class loader and time-zone provider, then open the database
 * through the nested helper, which yields null instead of throwing when it cannot open the file.
 * They then map the URI to a case with the static matcher and use the URI's last path segment as
 * the table name. Coffee changes and milk updates notify content observers, and the keyguardEnable
 * and whatsnextEnable URIs answer with computed cursors instead of table rows. The helper creates
 * the schema at version 7 and moves older databases forward through a fall-through upgrade chain.
 */
package com.teltario.sitd.whatsnext.contentprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.teltario.pkgservice.PkgApplication;
import com.teltario.sitd.tool.FastDateTimeZoneProvider;
import com.teltario.sitd.whatsnext.Logger;
import com.teltario.sitd.whatsnext.vipinfo.VIPInfo;
import com.teltario.sitd.whatsnext.vipinfo.VIPInfoWatcher;

import org.json.JSONException;
import org.json.JSONObject;

public class WhatsNextContentProvider extends ContentProvider {
    private static final String AUTHORITY = "com.teltario.sitd.whatsnext.contentprovider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    /**
     * Match codes for the URIs registered below; the numbers only need to be distinct. JUICE_ID
     * (juice/#) is handled by getType alone.
     */
    private static final int REFRESH = 0;
    private static final int JUICE_ID = 1;
    private static final int SOUP = 7;
    private static final int WINE = 2;
    private static final int COFFEE = 3;
    private static final int MILK = 4;
    private static final int KEYGAURDENABLE = 5;
    private static final int WHATSNEXTENABLE = 6;

    private static final UriMatcher uriMatcher = new UriMatcher(
            UriMatcher.NO_MATCH);

    static {
        // Each path is matched exactly after the authority, and "#" accepts one numeric segment.
        // So juice/5 gives JUICE_ID while juice gives REFRESH.
        uriMatcher.addURI(AUTHORITY, "juice", REFRESH);
        uriMatcher.addURI(AUTHORITY, "juice/#", JUICE_ID);
        uriMatcher.addURI(AUTHORITY, "wine", WINE);
        uriMatcher.addURI(AUTHORITY, "coffee", COFFEE);
        uriMatcher.addURI(AUTHORITY, "milk", MILK);
        uriMatcher.addURI(AUTHORITY, "keyguardEnable", KEYGAURDENABLE);
        uriMatcher.addURI(AUTHORITY, "whatsnextEnable", WHATSNEXTENABLE);
        uriMatcher.addURI(AUTHORITY, "soup", SOUP);
    }

    /**
     * Created in onCreate and shared by all calls; the helper opens the database on the first
     * getWritableDatabase.
     */
    private JuiceSQLiteOpenHelper juiceSQLiteOpenHelper;

    @Override
    public boolean onCreate() {
        // Version 7 drives the helper. A new file runs onCreate, an older stored version runs
        // onUpgrade, and a newer one runs onDowngrade.
        juiceSQLiteOpenHelper = new JuiceSQLiteOpenHelper(getContext(),
                "juice_database", null, 7);
        return true;
    }

    /**
     * Called at the start of query, insert, delete and update. Whichever thread serves the call
     * then resolves classes through this provider's loader, and the time-zone provider is set
     * before any date handling.
     */
    private void classLoaderWorkaround() {
        // Use this provider's class loader as the calling thread's context class loader
        Thread currentThread = Thread.currentThread();
        ClassLoader remoteClassLoader = getClass().getClassLoader();
        currentThread.setContextClassLoader(remoteClassLoader);

        // Add FastDateTimeZoneProvider
        FastDateTimeZoneProvider.setAsDefault();
    }

    /**
     * Synchronized on the provider, like update, so the two never overlap on this instance.
     * Returns null when the database cannot be opened or when the URI matches no case below, which
     * includes juice/#.
     */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection,
                                     String selection, String[] selectionArgs, String sortOrder) {
        classLoaderWorkaround();
        Logger.d("query(Uri " + uri.toString()
                + ", String[] projection, String selection, "
                + "String[] selectionArgs, String sortOrder");
        SQLiteDatabase db = juiceSQLiteOpenHelper.getWritableDatabase();
        if (db == null) {
            return null;
        }
        Cursor result = null;
        switch (uriMatcher.match(uri)) {
            // juice, soup, wine and coffee pass the caller's projection, selection and sort order
            // straight to the table named by the last path segment.
            case REFRESH:
                result =
                        db.query(uri.getLastPathSegment(), projection, selection,
                                selectionArgs, null, null, sortOrder);
                break;
            case SOUP:
                result =
                        db.query(uri.getLastPathSegment(), projection, selection,
                                selectionArgs, null, null, sortOrder);
                break;
            case WINE:
                result =
                        db.query(uri.getLastPathSegment(), projection, selection,
                                selectionArgs, null, null, sortOrder);
                break;
            case COFFEE:
                result =
                        db.query(uri.getLastPathSegment(), projection, selection,
                                selectionArgs, null, null, sortOrder);
                break;
            case MILK:
                // milk ignores the caller's projection and selection and always reads EXTRA_INFO
                // of row _ID 1, the row seeded with 0 when the table is created.
                String[] stringKeyguard = {"EXTRA_INFO"};
                String selectionKeyguard = "_ID" + "=?";
                String[] selectionArgsKeyguard = {"1"};
                result =
                        db.query(uri.getLastPathSegment(), stringKeyguard, selectionKeyguard,
                                selectionArgsKeyguard, null, null, sortOrder);
                break;
            case KEYGAURDENABLE:
                // Three outcomes are possible: an empty cursor when the app is disabled, a one-row
                // cursor when there is something to show, and null otherwise.
                if (!PkgApplication.isEnable(getContext()))
                    result = new MatrixCursor(new String[]{"_ID"});
                else {
                    String strSql;
                    MatrixCursor matrixCursor = null;
                    strSql = ContentProviderUtils.fullEventRestrict(getContext());
                    // Finds juice rows that have not ended and that start before the fetch
                    // boundary; only whether any exist matters here.
                    Cursor todayWhatsHappeningCursor = db.query("juice", null, strSql, null, null, null, null);
                    VIPInfo vipinfo = VIPInfoWatcher.getWatcher(getContext().getApplicationContext()).getVInfo();

                    // A matching juice row or a positive VIP sum is enough. With neither,
                    // matrixCursor stays null and the caller gets null rather than an empty
                    // cursor.
                    if ((todayWhatsHappeningCursor != null && todayWhatsHappeningCursor.getCount() > 0) ||
                            vipinfo.getSum() > 0) {
                        matrixCursor = new MatrixCursor(new String[]{"_ID"});
                        matrixCursor.addRow(new Object[]{0});
                    }
                    // Only the count was needed, so this cursor is closed here and not returned.
                    if (todayWhatsHappeningCursor != null) {
                        todayWhatsHappeningCursor.close();
                    }
                    result = matrixCursor;
                }
                break;
            case WHATSNEXTENABLE:
                // A row with _ID 0 means enabled and an empty cursor means disabled; this case
                // never returns null.
                MatrixCursor queryBackResult = new MatrixCursor(new String[]{"_ID"});
                if (PkgApplication.isEnable(getContext()))
                    queryBackResult.addRow(new Object[]{0});
                result = queryBackResult;
                break;
        }
        return result;
    }

    @Override
    public String getType(Uri uri) {
        String result;
        switch (uriMatcher.match(uri)) {
            case REFRESH:
                result =
                        "vnd.android.cursor.dir/vnd."
                                + "com.teltario.sitd.whatsnext.contentprovider.juice";
                break;
            case JUICE_ID:
                result =
                        "vnd.android.cursor.item/vnd."
                                + "com.teltario.sitd.whatsnext.contentprovider.juice";
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        return result;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        classLoaderWorkaround();
        Logger.d("insert(Uri " + uri.toString() + ", ContentValues values)");
        SQLiteDatabase db = juiceSQLiteOpenHelper.getWritableDatabase();
        // Starting result with id -1, returned as is when the database cannot be opened.
        Uri url = ContentUris.withAppendedId(uri, -1);
        long rowID = -1;
        if (db == null) {
            return url;
        }
        // The row id comes from SQLiteDatabase.insert, which reports -1 on failure, so a failed
        // insert yields uri/-1. URIs that match no case also end as uri/-1.
        switch (uriMatcher.match(uri)) {
            case REFRESH:
                rowID = db.insert(uri.getLastPathSegment(), null, values);
                break;
            case WINE:
                rowID = db.insert(uri.getLastPathSegment(), null, values);
                break;
            case SOUP:
                rowID = db.insert(uri.getLastPathSegment(), null, values);
                break;
            // Only coffee inserts notify observers. The notification goes to the new row's URI and
            // is sent only when the insert produced a row id.
            case COFFEE:
                rowID = db.insert(uri.getLastPathSegment(), null, values);
                url = ContentUris.withAppendedId(uri, rowID);
                Logger.d("insert rawId : " + rowID + " url : " + url.toString());
                if (rowID >= 0) {
                    getContext().getContentResolver().notifyChange(url, null);
                }
                return url;
        }
        url = ContentUris.withAppendedId(uri, rowID);
        Logger.d("insert rawId : " + rowID + " url : " + url.toString());
        return url;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        classLoaderWorkaround();
        Logger.d("delete(Uri " + uri.toString() + ", String " + selection
                + ", String[] selectionArgs)");
        SQLiteDatabase db = juiceSQLiteOpenHelper.getWritableDatabase();
        if (db == null)
            return 0;
        int rtn = 0;
        switch (uriMatcher.match(uri)) {
            case REFRESH:
                rtn =
                        db.delete(uri.getLastPathSegment(), selection,
                                selectionArgs);
                break;
            case SOUP:
                rtn =
                        db.delete(uri.getLastPathSegment(), selection,
                                selectionArgs);
                break;
            case WINE:
                rtn =
                        db.delete(uri.getLastPathSegment(), selection,
                                selectionArgs);
                break;
            // Only coffee deletes notify observers. The notification goes to the table URI and is
            // sent only when at least one row was removed.
            case COFFEE:
                rtn =
                        db.delete(uri.getLastPathSegment(), selection,
                                selectionArgs);
                Logger.d("delete count : " + rtn);
                if (rtn > 0) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                return rtn;
        }
        Logger.d("delete count : " + rtn);
        return rtn;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values,
                                   String selection, String[] selectionArgs) {
        classLoaderWorkaround();
        SQLiteDatabase db = juiceSQLiteOpenHelper.getWritableDatabase();
        if (db == null)
            return 0;
        int rtn = 0;
        switch (uriMatcher.match(uri)) {
            case REFRESH:
                rtn =
                        db.update(uri.getLastPathSegment(), values, selection,
                                selectionArgs);
                break;
            case SOUP:
                rtn = db.update(uri.getLastPathSegment(), values, selection,
                        selectionArgs);
                break;
            case WINE:
                rtn =
                        db.update(uri.getLastPathSegment(), values, selection,
                                selectionArgs);
                break;
            case COFFEE:
                rtn =
                        db.update(uri.getLastPathSegment(), values, selection,
                                selectionArgs);
                Logger.d("update count : " + rtn);
                if (rtn > 0) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                return rtn;
            // The milk notification goes to the table URI with the new EXTRA_INFO value appended,
            // for example milk/3 when EXTRA_INFO becomes 3. For this step, values must carry
            // EXTRA_INFO as a number.
            case MILK:
                rtn =
                        db.update(uri.getLastPathSegment(), values, selection,
                                selectionArgs);
                Logger.d("update count : " + rtn);
                if (rtn > 0) {
                    getContext()
                            .getContentResolver()
                            .notifyChange(
                                    Uri.withAppendedPath(uri, values
                                            .getAsInteger("EXTRA_INFO")
                                            .toString()), null);
                }
                return rtn;
        }
        Logger.d("update count : " + rtn);
        return rtn;
    }

    /**
     * Opens, creates and migrates the database file; the provider relies on its
     * getWritableDatabase returning null rather than throwing.
     */
    protected static final class JuiceSQLiteOpenHelper extends SQLiteOpenHelper {

        @Override
        public SQLiteDatabase getWritableDatabase() {
            SQLiteDatabase rtn = null;
            try {
                rtn = super.getWritableDatabase();
            }
            catch (SQLiteException exception) {
                Logger.e(this, "Cannot open WhatsNext database");
            }
            return rtn;
        }


        JuiceSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                              int version) {
            super(context, name, factory, version);
            Logger.d("onInit(" + version + ")");
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Logger.d("onCreate()");
            String createCommand = "CREATE TABLE IF NOT EXISTS juice ( _ID INTEGER PRIMARY KEY, TYPE INTEGER, TIME INTEGER, TITLE TEXT, EXTRA_INFO TEXT, CONTENT TEXT, END_TIME INTEGER, DEL_RECORD INTEGER );";
            try {
                db.execSQL(createCommand);
            }
            catch (SQLException exception) {
                Logger.w(createCommand);
            }
            createCommand = "CREATE TABLE IF NOT EXISTS wine ( _ID INTEGER PRIMARY KEY, TYPE INTEGER, TIME INTEGER, TITLE TEXT, EXTRA_INFO TEXT, CONTENT TEXT, DEL_RECORD INTEGER );";
            try {
                db.execSQL(createCommand);
            }
            catch (SQLException exception) {
                Logger.w(createCommand);
            }
            createCommand =
                    "CREATE TABLE IF NOT EXISTS coffee ( _ID INTEGER PRIMARY KEY, TYPE INTEGER, TIME INTEGER, TITLE TEXT, EXTRA_INFO TEXT, CONTENT TEXT, END_TIME INTEGER, DEL_RECORD INTEGER );";
            try {
                db.execSQL(createCommand);
            }
            catch (SQLException exception) {
                Logger.w(createCommand);
            }

            createCommand =
                    "CREATE TABLE IF NOT EXISTS milk ( _ID INTEGER PRIMARY KEY, EXTRA_INFO INTEGER);";
            {
                try {
                    db.execSQL(createCommand);
                }
                catch (SQLException exception) {
                    Logger.w(createCommand);
                }
            }

            // Seeds the single milk row (_ID 1, EXTRA_INFO 0) that query and update for milk work
            // on; OR IGNORE leaves an existing row unchanged.
            createCommand =
                    "INSERT OR IGNORE INTO milk(_ID,EXTRA_INFO) VALUES (1,0)";
            {
                try {
                    db.execSQL(createCommand);
                }
                catch (SQLException exception) {
                    Logger.w(createCommand);
                }
            }
            createCommand =
                    "CREATE TABLE IF NOT EXISTS soup ( _ID INTEGER PRIMARY KEY, CONTENT TEXT );";
            try {
                db.execSQL(createCommand);
            }
            catch (SQLException exception) {
                Logger.w(createCommand);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Logger.d("onUpgrade(" + oldVersion + ", " + newVersion + ")");
            try {

            switch (oldVersion) {
                default:
                    // Unknown old version: drop juice and wine, then create coffee only
                    String deleteCommand = "DROP TABLE IF EXISTS ";
                    try {
                        db.execSQL(deleteCommand + "juice" + ";");
                    }
                    catch (SQLException exception) {
                        Logger.w(deleteCommand + "juice" + ";");
                    }
                    try {
                        db.execSQL(deleteCommand + "wine" + ";");
                    }
                    catch (SQLException exception) {
                        Logger.w(deleteCommand + "wine" + ";");
                    }
                    String createCommand =
                            "CREATE TABLE IF NOT EXISTS coffee ( _ID INTEGER PRIMARY KEY, TYPE INTEGER, TIME INTEGER, TITLE TEXT, EXTRA_INFO TEXT, CONTENT TEXT, END_TIME INTEGER, DEL_RECORD INTEGER );";
                    try {
                        db.execSQL(createCommand);
                    }
                    catch (SQLException exception) {
                        Logger.w(createCommand);
                    }
                    break;
                // Version 0 is what onDowngrade passes in. Here juice is created with END_TIME and
                // DEL_RECORD already present, and the chain falls into the later steps.
                case 0:
                    createCommand =
                            "CREATE TABLE IF NOT EXISTS juice ( _ID INTEGER PRIMARY KEY, TYPE INTEGER, TIME INTEGER, TITLE TEXT, EXTRA_INFO TEXT, CONTENT TEXT, END_TIME INTEGER, DEL_RECORD INTEGER );";
                    try {
                        db.execSQL(createCommand);
                    }
                    catch (SQLException exception) {
                        Logger.w(createCommand);
                    }
                case 1:
                    createCommand =
                            "CREATE TABLE IF NOT EXISTS wine ( _ID INTEGER PRIMARY KEY, TYPE INTEGER, TIME INTEGER, TITLE TEXT, EXTRA_INFO TEXT, CONTENT TEXT, DEL_RECORD INTEGER );";
                    try {
                        db.execSQL(createCommand);
                    }
                    catch (SQLException exception) {
                        Logger.w(createCommand);
                    }
                    if (newVersion == 1)
                        break;
                case 2:
                    // When juice already has these columns, as after case 0, the ALTER statements
                    // inside fail and are only logged; the END_TIME backfill still runs.
                    addEndTimeColumn(db);
                    if (newVersion == 2)
                        break;
                case 3:
                    createCommand =
                            "CREATE TABLE IF NOT EXISTS coffee ( _ID INTEGER PRIMARY KEY, TYPE INTEGER, TIME INTEGER, TITLE TEXT, EXTRA_INFO TEXT, CONTENT TEXT, END_TIME INTEGER, DEL_RECORD INTEGER );";
                    try {
                        db.execSQL(createCommand);
                    }
                    catch (SQLException exception) {
                        Logger.w(createCommand);
                    }
                    if (newVersion == 3)
                        break;
                case 4:
                    addInvisibleColumn(db);
                    if (newVersion == 4)
                        break;
                case 5:
                    createCommand =
                            "CREATE TABLE IF NOT EXISTS milk ( _ID INTEGER PRIMARY KEY, EXTRA_INFO INTEGER);";

                    {
                        try {
                            db.execSQL(createCommand);
                        }
                        catch (SQLException exception) {
                            Logger.w(createCommand);
                        }
                    }

                    createCommand =
                            "INSERT OR IGNORE INTO milk(_ID,EXTRA_INFO) VALUES (1,0)";

                    {
                        try {
                            db.execSQL(createCommand);
                        }
                        catch (SQLException exception) {
                            Logger.w(createCommand);
                        }
                    }
                    if (newVersion == 5)
                        break;
                case 6:
                    createCommand =
                            "CREATE TABLE IF NOT EXISTS soup ( _ID INTEGER PRIMARY KEY, CONTENT TEXT );";

                    {
                        try {
                            db.execSQL(createCommand);
                        }
                        catch (SQLException exception) {
                            Logger.w(createCommand);
                        }
                    }
            }
            } catch (Exception e) {
                // Any exception that escapes the steps, not only SQL errors, is rethrown as
                // SQLiteException with the cause attached. The helper's version-change transaction
                // then rolls back and opening the database fails.
                Logger.w("upgrade db error, magic number is " + newVersion);
                throw new SQLiteException("upgrade to " + newVersion + " failed", e);
            }
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Downgrades drop the juice, wine, coffee and milk tables and rebuild the schema.
            Logger.d("onDowngrade(" + oldVersion + ", " + newVersion + ")");

            String deleteCommand = "DROP TABLE IF EXISTS ";

            try {
                db.execSQL(deleteCommand + "juice" + ";");
            }
            catch (SQLException exception) {
                Logger.w(deleteCommand + "juice" + ";");
            }

            try {
                db.execSQL(deleteCommand + "wine" + ";");
            }
            catch (SQLException exception) {
                Logger.w(deleteCommand + "wine" + ";");
            }

            try {
                db.execSQL(deleteCommand + "coffee" + ";");
            }
            catch (SQLException exception) {
                Logger.w(deleteCommand + "coffee" + ";");
            }

            try {
                db.execSQL(deleteCommand + "milk" + ";");
            }
            catch (SQLException exception) {
                Logger.w(deleteCommand + "milk" + ";");
            }


            // Rebuilds from version 0 up to the target. soup is not dropped above, so its rows
            // survive. A target of 1 to 5 stops partway; for example, 3 recreates juice, wine and
            // coffee but not milk.
            onUpgrade(db, 0, newVersion);
        }

        /**
         * Adds END_TIME and DEL_RECORD to juice, then backfills END_TIME on every existing row.
         */
        private void addEndTimeColumn(SQLiteDatabase db) {

            String addColumn =
                    "ALTER TABLE " + "juice" + " ADD COLUMN "
                            + "END_TIME" + " INTEGER;";
            try {
                db.execSQL(addColumn);
            }
            catch (SQLException exception) {
                Logger.w(addColumn);
            }
            addColumn =
                    "ALTER TABLE " + "juice" + " ADD COLUMN "
                            + "DEL_RECORD" + " INTEGER;";
            try {
                db.execSQL(addColumn);
            }
            catch (SQLException exception) {
                Logger.w(addColumn);
            }
            Cursor juiceCursor =
                    db.query("juice", null, null, null, null,
                            null, null);
            if (juiceCursor != null) {
                try {
                    if (juiceCursor.moveToFirst()) {
                        do {
                            ContentValues cv = new ContentValues();
                            int id =
                                    juiceCursor.getInt(juiceCursor
                                            .getColumnIndex("_ID"));
                            long time = 0;
                            try {
                                time = juiceCursor.getLong(juiceCursor
                                        .getColumnIndex("TIME"));
                            }
                            catch (Exception e) {
                                Logger.w("error! can't get start time");
                            }
                            String extra =
                                    juiceCursor.getString(juiceCursor
                                            .getColumnIndex("EXTRA_INFO"));

                            // The default end is one hour after TIME (3600000 ms), so TIME 1000
                            // gives END_TIME 3601000. An EXTRA_INFO JSON object with a numeric
                            // endTime overrides it. A null or non-JSON EXTRA_INFO keeps the
                            // default.
                            long endTime = time + 3600000;
                            try {
                                JSONObject jsonObject = new JSONObject(extra);
                                endTime =
                                        jsonObject
                                                .getLong("endTime");
                            }
                            catch (JSONException | NullPointerException e) {
                                // keep the default end time
                            }
                            cv.put("END_TIME", endTime);
                            // Each row is updated by its own _ID while the cursor over the same
                            // table is still open.
                            String whereclause = "_ID" + "=" + id;
                            db.update("juice", cv, whereclause,
                                    null);
                        } while (juiceCursor.moveToNext());
                    }
                }
                finally {
                    juiceCursor.close();
                }
            }
        }

        /**
         * Adds DEL_RECORD to wine. A failure, such as the column already existing, is logged and
         * ignored.
         */
        private void addInvisibleColumn(SQLiteDatabase db) {

            String addColumn =
                    "ALTER TABLE " + "wine" + " ADD COLUMN "
                            + "DEL_RECORD" + " INTEGER;";
            try {
                db.execSQL(addColumn);
            }
            catch (SQLException exception) {
                Logger.w(addColumn);
            }
        }
    }
}
