/*
 * Checks that isWhatsNextSupported follows the calendar provider's answer to a call: false with
 * the stock provider, true once VendorCalendar serves the calendar authority.
 */
package com.teltario.amax.acm.calendar.extend;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.android.providers.calendar.CalendarProvider;
import com.teltario.pkgservice.KnowledgeBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WhatsNextContractTest {

    /** A vendor calendar provider that answers the what's-next call. */
    public static class VendorCalendar extends CalendarProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle answer = new Bundle();
            answer.putBoolean(method, true);
            return answer;
        }
    }

    @Test
    public void supportIsWhatTheCalendarProviderAnswers() {
        KnowledgeBase.calendar();
        // Android's own calendar provider knows no such call
        assertFalse(WhatsNextContract.WhatsNext.isWhatsNextSupported(RuntimeEnvironment.getApplication()));

        // Registering under this authority makes VendorCalendar the provider the check reaches.
        Robolectric.setupContentProvider(VendorCalendar.class, "com.android.calendar");
        assertTrue(WhatsNextContract.WhatsNext.isWhatsNextSupported(RuntimeEnvironment.getApplication()));
    }
}
