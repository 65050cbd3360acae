/*
 * Writes the HOME profile row through the location provider's single-entry URI, setting an address
 * and the tracking flag. It reads the address back, checks that location is enabled, and waits for
 * the FIND_LATE_EVENT broadcast. The listener is registered before the update so the broadcast
 * cannot be missed.
 */
package com.teltario.sitd.juice.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.teltario.pkgservice.KnowledgeBase;
import com.teltario.pkgservice.PkgApplication;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProfileContentProviderTest {

    /**
     * The selection string names the profile row, such as "HOME".
     */
    private final Uri entry = Uri.parse("content://com.teltario.pkgservice.locationprovider/single-entry");

    @After
    public void tearDown() throws Exception {
        KnowledgeBase.stop();
        // Called after stop in every teardown, as CoordTestActivityTest also does.
        KnowledgeBase.quietProfileProvider();
    }

    @Test
    public void customAddressAndTrackingAreStoredAndAnnounced() throws Exception {
        KnowledgeBase.start();
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        List<Intent> lateEventScan = KnowledgeBase.listen("com.teltario.pkgservice.location.FIND_LATE_EVENT");
        ContentValues values = new ContentValues();
        values.put("ADDRESS", "2 Station Street");
        values.put("ENABLE_LOCATION_TRACKING", 1);

        // The update must report exactly one changed row.
        assertEquals(1, resolver.update(entry, values, "HOME", null));

        Cursor c = resolver.query(entry, new String[] {"ADDRESS"}, "HOME", null, null);
        assertTrue(c.moveToFirst());
        assertEquals("2 Station Street", c.getString(0));
        c.close();
        assertTrue(PkgApplication.isLocationEnable(RuntimeEnvironment.getApplication()));
        // Passes only once the listener has collected the late-event scan broadcast.
        KnowledgeBase.await(lateEventScan);
    }
}
