/*
 * Exercises WhatsNextContentProvider through the app's ContentResolver, with each table addressed
 * as a path under CONTENT_URI. The first test covers cards in juice, the shown flag in milk with
 * its change notice, and the whatsnextEnable and keyguardEnable queries that follow the saved
 * enable state. The second writes a version-1 juice_database by hand and checks the provider's
 * upgrade of it.
 */
package com.teltario.sitd.whatsnext.contentprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.teltario.pkgservice.PkgApplication;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WhatsNextContentProviderTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private static Uri table(String name) {
        return Uri.withAppendedPath(WhatsNextContentProvider.CONTENT_URI, name);
    }

    @Test
    public void cardsTheShownFlagAndTheEnableStates() {
        // Before any card is written this query yields no cursor; after the insert it yields one
        // row.
        assertNull(resolver.query(table("keyguardEnable"), null, null, null, null));
        ContentValues card = new ContentValues();
        card.put("TYPE", 3);
        card.put("TIME", System.currentTimeMillis() + 60000);
        card.put("END_TIME", System.currentTimeMillis() + 3600000);
        card.put("TITLE", "Review");
        resolver.insert(table("juice"), card);

        Cursor cards = resolver.query(table("juice"), null, "TYPE=?", new String[] {"3"}, null);
        assertTrue(cards.moveToFirst());
        assertEquals("Review", cards.getString(cards.getColumnIndex("TITLE")));
        assertEquals(1, resolver.query(table("keyguardEnable"), null, null, null, null).getCount());

        final List<Uri> changed = new ArrayList<Uri>();
        // notifyForDescendants is true, so a change reported on milk/1 reaches this observer.
        resolver.registerContentObserver(table("milk"), true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                changed.add(uri);
            }
        });
        ContentValues shown = new ContentValues();
        shown.put("EXTRA_INFO", 1);
        // Sets the shown flag of row 1; the query below reads it back from column 0.
        resolver.update(table("milk"), shown, "_ID=1", null);
        Cursor milk = resolver.query(table("milk"), null, null, null, null);
        assertTrue(milk.moveToFirst());
        assertEquals(1, milk.getInt(0));
        // The main looper is idled so any change delivery queued on it has run before changed is
        // read.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(table("milk/1"), changed.get(0));

        assertEquals(1, resolver.query(table("whatsnextEnable"), null, null, null, null).getCount());
        // Once the enable state is saved as false, both enable queries return no rows.
        PkgApplication.saveEnable(RuntimeEnvironment.getApplication(), false);
        assertEquals(0, resolver.query(table("whatsnextEnable"), null, null, null, null).getCount());
        assertEquals(0, resolver.query(table("keyguardEnable"), null, null, null, null).getCount());
    }

    @Test
    public void upgradeEndsOldCardsAnHourAfterTheirStartAndAddsTheLaterTables() {
        long start = System.currentTimeMillis() + 60000;
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("juice_database"), null);
        // The old schema has no END_TIME column and no later tables. Setting version 1 and closing
        // the file makes the provider upgrade it on its next open.
        old.execSQL("CREATE TABLE juice ( _ID INTEGER PRIMARY KEY, TYPE INTEGER, TIME INTEGER, TITLE TEXT, EXTRA_INFO TEXT, CONTENT TEXT );");
        old.execSQL("INSERT INTO juice (TYPE, TIME, TITLE) VALUES (3, " + start + ", 'Review')");
        old.setVersion(1);
        old.close();

        Cursor cards = resolver.query(table("juice"), null, null, null, null);
        assertTrue(cards.moveToFirst());
        // The upgrade sets END_TIME to TIME plus one hour (3,600,000 ms) and creates an empty
        // coffee table.
        assertEquals(start + 3600000, cards.getLong(cards.getColumnIndex("END_TIME")));
        assertEquals(0, resolver.query(table("coffee"), null, null, null, null).getCount());
    }
}
