/*
 * Exercises the hotspot content provider through the application's resolver after
 * KnowledgeBase.start. Inserting on entryUri returns the new hotspot's resource URI. The
 * custom-fields URI stores key/value rows tied to a hotspot. Update, delete and custom-field
 * queries take the hotspot URI as their selection string. Listing hotspots returns uri, subject,
 * address and category columns. tearDown stops the knowledge base after each test.
 */
package com.teltario.pkgservice.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.teltario.pkgservice.KnowledgeBase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HotspotProviderTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    /**
     * Rows here carry hotspot, key and value, and queries pass a hotspot URI as the selection.
     */
    private final Uri custom = Uri.parse("content://com.teltario.pkgservice.hotspotprovider/custom-fields");

    @After
    public void tearDown() {
        KnowledgeBase.stop();
    }

    @Test
    public void hotspotsAndTheirCustomFieldsAreListedUpdatedAndDeleted() throws Exception {
        KnowledgeBase.start();
        ContentValues hotspot = new ContentValues();
        hotspot.put("address", "1 Harbour Road");
        hotspot.put("title", "Gym");
        hotspot.put("category", "sport");
        String uri = resolver.insert(HotspotProvider.entryUri, hotspot).toString();
        // The first hotspot added after this start gets index 0 at the end of its resource URI.
        assertEquals("http://echo.teltario.com/pkg/resource/hotspot/0", uri);

        ContentValues field = new ContentValues();
        field.put("hotspot", uri);
        field.put("key", "locker");
        field.put("value", "12");
        resolver.insert(custom, field);
        ContentValues renamed = new ContentValues();
        renamed.put("subject", "Swimming pool");
        // The selection argument is the hotspot URI, not a SQL clause. The insert used a title
        // key, while the update and the query use subject.
        resolver.update(HotspotProvider.entryUri, renamed, uri, null);

        Cursor c = resolver.query(HotspotProvider.entryUri, null, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(uri, c.getString(c.getColumnIndex("uri")));
        assertEquals("Swimming pool", c.getString(c.getColumnIndex("subject")));
        assertEquals("1 Harbour Road", c.getString(c.getColumnIndex("address")));
        assertEquals("sport", c.getString(c.getColumnIndex("category")));
        c.close();
        c = resolver.query(custom, null, uri, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("locker", c.getString(c.getColumnIndex("key")));
        assertEquals("12", c.getString(c.getColumnIndex("value")));
        c.close();

        // Deleting with the same URI selection leaves the unfiltered listing with zero rows.
        resolver.delete(HotspotProvider.entryUri, uri, null);
        assertEquals(0, resolver.query(HotspotProvider.entryUri, null, null, null, null).getCount());
    }

    @Test
    public void emptySelectionListsEveryHotspot() throws Exception {
        KnowledgeBase.start();
        ContentValues hotspot = new ContentValues();
        hotspot.put("address", "1 Harbour Road");
        hotspot.put("title", "Gym");
        resolver.insert(HotspotProvider.entryUri, hotspot);

        // An empty selection string is treated like no selection, so the single inserted hotspot
        // is listed.
        assertEquals(1, resolver.query(HotspotProvider.entryUri, null, "", null, null).getCount());
    }
}
