/*
 * Starts PkgService and asks its bug report to send a debug mail. It then checks that the started
 * intent is a send action addressed to the given recipients, that its text mentions the hotspot
 * dump, and that its stream points at a non-empty file.
 */
package com.teltario.pkgservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BugReportTest {

    /**
     * Closes the store that start() left open, and halts the profile provider's idle check, which
     * would otherwise end the process once PkgService is gone.
     */
    @After
    public void tearDown() throws Exception {
        KnowledgeBase.stop();
        KnowledgeBase.quietProfileProvider();
    }

    @Test
    public void debugMailCarriesTheDumpAndTheReport() throws Exception {
        PkgService service = KnowledgeBase.start();
        String[] to = {"developer@mail.example"};

        service.getBugReport().sendDebugEmail(to);

        // Robolectric records the activity intent the bug report started instead of launching
        // anything, so the mail can be inspected here.
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(to, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Hotspot dump"));
        File dump = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(dump.length() > 0);
    }
}
