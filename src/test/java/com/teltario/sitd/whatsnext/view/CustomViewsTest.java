/*
 * Builds each custom view in a plain Activity, using attributes from Robolectric's attribute-set
 * builder, and checks what the view shows after the main looper idles. The participant-row tests
 * install a contacts provider first, so the row looks up its contact URI against the rows inserted
 * here, or against none.
 */
package com.teltario.sitd.whatsnext.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.providers.contacts.ContactsProvider;
import com.teltario.sitd.whatsnext.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

    @Test
    public void countDownShowsTheUnitOfTheTimeLeft() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.quanityStyle, "@style/CardCountDown")
                .addAttribute(R.attr.unitMarginTop, "4dp").build();
        CountDownView countDown = new CountDownView(activity, attrs);
        activity.setContentView(countDown);

        // Three hours and one minute ahead, so the time left stays above three hours while the
        // test runs and the unit shown is hours.
        countDown.setBase(System.currentTimeMillis() + 3 * 3600000L + 60000);
        shadowOf(Looper.getMainLooper()).idle();

        // Child 1 of the count-down view holds the unit text.
        assertEquals("hours", ((TextView) countDown.getChildAt(1)).getText().toString());
    }

    @Test
    public void participantRowOffersTheWaysToReachTheContact() {
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ContentValues contact = new ContentValues();
        contact.put("display_name", "Ann");
        activity.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, contact);
        ContentValues email = new ContentValues();
        // Contact id 1 assumes the contact inserted above is the first row of the fresh provider.
        email.put("contact_id", 1);
        email.put("mimetype", ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
        email.put("data1", "ann@mail.example");
        activity.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, email);
        EventParticipantRow row = new EventParticipantRow(activity, Robolectric.buildAttributeSet().build());
        activity.setContentView(row);

        row.setContactUri("content://com.android.contacts/contacts/1");

        assertEquals("Ann", ((TextView) row.findViewById(R.id.tv_participant_name)).getText().toString());
        // No phone data row was added, so the call button is hidden, while the email row gives the
        // mail button an address.
        assertEquals(View.GONE, row.findViewById(R.id.btn_call_action).getVisibility());
        row.findViewById(R.id.btn_mail_action).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        // The mail click starts an activity whose data is a mailto: URI of the stored address.
        assertEquals("mailto:ann@mail.example", mail.getDataString());
    }

    @Test
    public void participantRowOfAContactWithoutDetailsOffersNoWays() {
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EventParticipantRow row = new EventParticipantRow(activity, Robolectric.buildAttributeSet().build());
        activity.setContentView(row);

        // No contact with id 7 exists, so the row has no address to offer and hides the mail
        // button.
        row.setContactUri("content://com.android.contacts/contacts/7");

        assertEquals(View.GONE, row.findViewById(R.id.btn_mail_action).getVisibility());
    }

    @Test
    public void ringTimerAndDurationTakeTheirAttributes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet ring = Robolectric.buildAttributeSet().addAttribute(R.attr.ringWidth, "8dp").build();
        LinearLayout root = new LinearLayout(activity);
        RingTimer timer = new RingTimer(activity, ring);
        AutoResizeDurationTime duration = new AutoResizeDurationTime(activity, Robolectric.buildAttributeSet().build());
        // The timer gets a fixed size of 100 by 100; the duration view is added with default
        // layout parameters.
        root.addView(timer, 100, 100);
        root.addView(duration);
        activity.setContentView(root);

        timer.setBase(System.currentTimeMillis() + 600000);
        duration.setText("1 hr 30 min");
        shadowOf(Looper.getMainLooper()).idle();

        // Only checks that the timer was laid out and the text was given a size; no exact sizes
        // are asserted.
        assertTrue(timer.getWidth() > 0);
        assertTrue(duration.getTextSize() > 0);
    }
}
