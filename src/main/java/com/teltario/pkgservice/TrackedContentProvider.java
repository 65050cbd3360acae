/*
 * Wraps each ContentProvider entry point so a shared counter is raised for the length of the call,
 * with the real work in abstract tracked methods. The counter is also raised by TrackedCursor,
 * TrackedReceiver and TrackedThread. PkgService's idle listener treats a non-zero value as work in
 * progress.
 */
package com.teltario.pkgservice;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class TrackedContentProvider extends ContentProvider {

    /**
     * Every increment here is paired with a decrement in a finally block, so a throwing operation
     * still releases its count.
     */
    public static final AtomicInteger counter = new AtomicInteger(0);

    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        try {
            counter.incrementAndGet();
            return trackedDelete(uri, selection, selectionArgs);
        } finally {
            counter.decrementAndGet();
        }
    }

    // TODO tracking getType()?
    @Override
    public final String getType(Uri uri) {
        // getType is forwarded without touching the counter.
        return trackedGetType(uri);
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        try {
            counter.incrementAndGet();
            return trackedInsert(uri, values);
        } finally {
            counter.decrementAndGet();
        }
    }

    @Override
    public final boolean onCreate() {
        try {
            counter.incrementAndGet();
            return trackedOnCreate();
        } finally {
            counter.decrementAndGet();
        }
    }

    @Override
    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            counter.incrementAndGet();
            // The count ends when query returns; a TrackedCursor it returns holds its own count
            // until closed.
            return trackedQuery(uri, projection, selection, selectionArgs, sortOrder);
        } finally {
            counter.decrementAndGet();
        }
    }

    @Override
    public final int update(Uri uri, ContentValues values, String where, String[] selectionArgs) {
        try {
            counter.incrementAndGet();
            return trackedUpdate(uri, values, where, selectionArgs);
        } finally {
            counter.decrementAndGet();
        }
    }

    public abstract int trackedDelete(Uri uri, String selection, String[] selectionArgs);

    public abstract String trackedGetType(Uri uri);

    public abstract Uri trackedInsert(Uri uri, ContentValues values);

    public abstract boolean trackedOnCreate();

    public abstract Cursor trackedQuery(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder);

    public abstract int trackedUpdate(Uri uri, ContentValues values, String selection, String[] selectionArgs);
}
