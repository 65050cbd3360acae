/*
 * Exposes the knowledge base to other components through the ContentProvider API. Every operation
 * first calls init, which blocks until PkgService has published INSTANCE, starting the service if
 * needed, and then runs directly on its KBService. Delete passes the where string as an update,
 * insert runs the "update" value, update runs a mass update, and query fills in placeholders and
 * returns a cursor over results fetched up front. The base classes count each call and each open
 * cursor, so the service does not stop itself mid-use.
 */
package com.teltario.pkgservice;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.teltario.pentagram.Triple;
import com.teltario.pentagram.Update;
import com.teltario.pentagram.sparql.SparqlQuery;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.openrdf.query.parser.sparql.SPARQLUtil;

public class RDFContentProvider extends TrackedContentProvider {

    private void init() {
        // Makes the app's class loader the current thread's context class loader before any
        // knowledge-base code runs on this thread.
        Thread.currentThread().setContextClassLoader(getClass().getClassLoader());

        if (PkgService.INSTANCE == null) {
            PkgService.waitForInitialization(getContext());
        }
    }

    @Override
    public int trackedDelete(Uri uri, String where, String[] selectionArgs) {
        init();

        // The where string becomes the only element of the update's third list; the result is
        // always 0.
        PkgService.INSTANCE.getKBService().doUpdate(new Update(Collections.<Triple>emptyList(), Collections.<Triple>emptyList(), Collections.singletonList(where)));

        return 0;
    }

    @Override
    public String trackedGetType(Uri uri) {
        return null;
    }

    @Override
    public Uri trackedInsert(Uri uri, ContentValues values) {
        init();

        String update = values.getAsString("update");

        PkgService.INSTANCE.getKBService().doUpdate(new Update(update));

        return uri;
    }

    @Override
    public boolean trackedOnCreate() {
        return true;
    }

    @Override
    public Cursor trackedQuery(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        init();

        String query = selection;

        if (selectionArgs != null) {
            for (int i = 0; i < selectionArgs.length; i++) {
                // Each argument replaces every "<VARn>" with n starting at 1, encoded and wrapped
                // in angle brackets. Selection "SELECT ?p WHERE { <VAR1> ?p ?o }" with args
                // ["urn:a"] becomes "... { <urn:a> ?p ?o }".
                query = query.replace("<VAR" + (i + 1) + ">", "<" + SPARQLUtil.encodeString(selectionArgs[i]) + ">");
            }
        }

        final String finalQuery = query;

        return new TrackedCursor() {

            // Results are fetched when the cursor is built. TrackedCursor's constructor has
            // already raised the counter, and this field initializer runs before the block that
            // derives the column names.
            List<Map<String, Object>> results = PkgService.INSTANCE.getKBService().unqueuedQuery(new SparqlQuery(finalQuery, null), null);
            private String[] columnNames;
            {
                // Columns are the union of keys over all rows, in HashSet order, so callers must
                // find columns by name; a row lacking a column reads as null.
                HashSet<String> names = new HashSet<String>();
                for (Map<String, Object> r : results) {
                    names.addAll(r.keySet());
                }
                columnNames = names.isEmpty() ? new String[0] : names.toArray(new String[0]);
            }

            private Map<String, Object> current;

            @Override
            public boolean onMove(int oldPosition, int newPosition) {
                // The row map is cached here, so the getters below read only the current row.
                current = results.get(newPosition);
                return super.onMove(oldPosition, newPosition);
            }

            @Override
            public String[] getColumnNames() {
                return columnNames;
            }

            @Override
            public int getCount() {
                return results.size();
            }

            @Override
            public double getDouble(int columnIndex) {
                // The numeric getters cast the stored object directly, so the value must already
                // be exactly that boxed type; getString instead works for any value and returns
                // null for a negative index or a missing value.
                return (Double) current.get(columnNames[columnIndex]);
            }

            @Override
            public float getFloat(int columnIndex) {
                return (Float) current.get(columnNames[columnIndex]);
            }

            @Override
            public int getInt(int columnIndex) {
                return (Integer) current.get(columnNames[columnIndex]);
            }

            @Override
            public long getLong(int columnIndex) {
                return (Long) current.get(columnNames[columnIndex]);
            }

            @Override
            public short getShort(int columnIndex) {
                return (Short) current.get(columnNames[columnIndex]);
            }

            @Override
            public String getString(int columnIndex) {
                return columnIndex < 0 || isNull(columnIndex) ? null : current.get(columnNames[columnIndex]).toString();
            }

            @Override
            public boolean isNull(int columnIndex) {
                return current.get(columnNames[columnIndex]) == null;
            }

            @Override
            public void close() {
                super.close();
                results = null;
            }
        };
    }

    @Override
    public int trackedUpdate(Uri uri, ContentValues values, String where, String[] selectionArgs) {
        init();

        String massUpdate = values.getAsString("values");

        System.gc();

        // The where argument is the SPARQL query, and the "values" column holds the JSON triple
        // map.
        PkgService.INSTANCE.getKBService().doMassUpdate(new SparqlQuery(where), IntentType.fromJsonString(massUpdate));

        return 0;
    }
}
