/*
 * Checks that Connection opens a web page through an ACTION_VIEW intent whose data comes from
 * string resources: index 0 gives the privacy policy page, index 1 the string under a fixed
 * resource id.
 */
package com.teltario.commonui.aboutpreference;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.teltario.commonui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    @Test
    public void opensPrivacyOrTermsPageFromResources() {
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        new Connection(app, 0).connect();
        // Robolectric records started activities instead of launching them, so the intent can be
        // read back.
        Intent privacy = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals(app.getString(R.string.asus_commonui_privacy_policy_url), privacy.getDataString());

        new Connection(app, 1).connect();
        // the pinned id keeps the value of the first commit's hand-written R
        assertEquals(app.getString(0x7f07009f), shadowOf(app).getNextStartedActivity().getDataString());
    }
}
