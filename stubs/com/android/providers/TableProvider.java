package com.android.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the host providers the app reads (calendar, media, contacts, call log, SMS, e-mail,
 * ...), which the test host does not have. One in-memory SQLite database: the first path segment
 * names the table, a numeric last segment names the row's _id. A table is made by its first insert
 * (or declared by a subclass); a column is added when a row, a projection or a declaration names
 * it, typed so that string arguments compare as with Android's typed columns.
 */
public class TableProvider extends ContentProvider {

    protected SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        return true;
    }

    protected void declare(String table, String... columns) {
        ensureColumns(table, Arrays.asList(columns), null);
    }

    /** A column first named by a string value holds text; any other holds numbers where it can. */
    protected void ensureColumns(String table, Collection<String> columns, ContentValues values) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
        Set<String> present = columnsOf(table);
        for (String column : columns) {
            if (column.matches("\\w+") && !present.contains(column)) {
                db.execSQL("ALTER TABLE " + table + " ADD COLUMN \"" + column + "\" "
                        + (values != null && values.get(column) instanceof String ? "TEXT" : "NUMERIC"));
                present.add(column);
            }
        }
    }

    protected Set<String> columnsOf(String table) {
        Set<String> ret = new HashSet<String>();
        Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        try {
            while (c.moveToNext()) {
                ret.add(c.getString(1));
            }
        } finally {
            c.close();
        }
        return ret;
    }

    protected boolean exists(String table) {
        return DatabaseUtils.queryNumEntries(db, "sqlite_master", "name=?", new String[] {table}) > 0;
    }

    /** The first path segment; a URI with none (content://sms) names the table after its authority. */
    protected String table(Uri uri) {
        List<String> segments = uri.getPathSegments();
        return segments.isEmpty() ? uri.getAuthority().replace('.', '_') : segments.get(0);
    }

    /** Adds the row id of ".../table/#" to the selection. */
    protected String withId(Uri uri, String selection) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 2 || !TextUtils.isDigitsOnly(segments.get(segments.size() - 1))) {
            return selection;
        }
        String byId = "_id=" + ContentUris.parseId(uri);
        return TextUtils.isEmpty(selection) ? byId : byId + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String table = table(uri);
        if (projection != null && exists(table)) {
            ensureColumns(table, Arrays.asList(projection), null);
        }
        return query(table, uri, projection, withId(uri, selection), selectionArgs, sortOrder);
    }

    protected Cursor query(String table, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        if (!exists(table)) {
            return new MatrixCursor(projection == null ? new String[0] : projection);
        }
        Cursor c = db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        ensureColumns(table, values.keySet(), values);
        long id = db.insert(table, null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table = table(uri);
        ensureColumns(table, values.keySet(), values);
        int count = db.update(table, values, withId(uri, selection), selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = table(uri);
        if (!exists(table)) {
            return 0;
        }
        int count = db.delete(table, withId(uri, selection), selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
