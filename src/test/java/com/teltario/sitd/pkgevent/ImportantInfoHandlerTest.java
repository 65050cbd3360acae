/*
 * Registers content providers for contacts, the call log, SMS and email, and fills them with a VIP
 * group member and a contact outside any group. It then runs ImportantInfoHandler on the main
 * looper and checks what it writes to the "wine" table. Contact 7 belongs to the VIP group and has
 * a missed call, an unread message and an unread mail; contact 8 has only an unread message. The
 * resulting rows are read back by TYPE and parsed with the matching event model.
 */
package com.teltario.sitd.pkgevent;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;

import com.android.providers.TableProvider;
import com.android.providers.contacts.ContactsProvider;
import com.teltario.sitd.whatsnext.contentprovider.WhatsNextContentProvider;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImportantInfoHandlerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    /**
     * Takes alternating column names and values, storing each value as a string via
     * String.valueOf, so ids and flags become text. It returns the id parsed from the inserted
     * row's URI, which the group insert needs so that membership rows can point at the group.
     */
    private long insert(Uri uri, Object... pairs) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            v.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return ContentUris.parseId(resolver.insert(uri, v));
    }

    @Test
    public void unansweredCallsMessagesAndMailOfVipContactsBecomeMissedInfoRows() {
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(TableProvider.class, CallLog.AUTHORITY);
        Robolectric.setupContentProvider(TableProvider.class, "sms");
        Robolectric.setupContentProvider(TableProvider.class, "com.android.email.provider");
        // The group's id becomes the data1 of the membership row below, and that link places
        // contact 7 in the VIP group.
        long vip = insert(ContactsContract.Groups.CONTENT_URI, "title", "VIP", "deleted", 0);
        String group = ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE;
        insert(ContactsContract.Data.CONTENT_URI, "contact_id", 7, "mimetype", group, "data1", vip);
        insert(ContactsContract.Data.CONTENT_URI, "contact_id", 7, "mimetype",
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "data1", "0912345678");
        insert(ContactsContract.Data.CONTENT_URI, "contact_id", 7, "mimetype",
                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, "data1", "ann@mail.example");
        // Contact 8 has a phone number and an unread message but no group membership.
        insert(ContactsContract.Data.CONTENT_URI, "contact_id", 8, "mimetype",
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "data1", "0987654321");
        insert(Uri.parse("content://sms"), "address", "0987654321", "read", 0, "date", 1);
        insert(Uri.parse("content://sms"), "address", "0912345678", "read", 0, "date", 2);
        insert(CallLog.Calls.CONTENT_URI, "number", "0912345678", "type", CallLog.Calls.MISSED_TYPE,
                "date", 1000, "name", "Ann", "block", 7, "is_read", 0);
        // The sender's address here is upper-case and wrapped in a display name, while the
        // contact's email is lower-case; the mail row still appears, so the address match ignores
        // case.
        insert(Uri.parse("content://com.android.email.provider/message/"), "fromList", "Ann <ANN@mail.example>", "flagRead", 0);

        ImportantInfoHandler handler = new ImportantInfoHandler(Looper.getMainLooper(), app);
        // idleFor runs messages posted with delays of up to six seconds, so any delayed follow-up
        // work of the handler completes before the table is read.
        handler.sendEmptyMessage(21);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

        // Rows are keyed by TYPE, so a second row of the same TYPE would replace the first; the
        // size check counts distinct types.
        Map<Integer, String> rows = new HashMap<Integer, String>();
        Cursor wine = resolver.query(Uri.withAppendedPath(WhatsNextContentProvider.CONTENT_URI, "wine"), null, null, null, null);
        while (wine.moveToNext()) {
            rows.put(wine.getInt(wine.getColumnIndex("TYPE")), wine.getString(wine.getColumnIndex("EXTRA_INFO")));
        }
        wine.close();
        assertEquals(3, rows.size());
        // TYPE 8 holds a call for contact 7's number, TYPE 9 a message event of type 1, and TYPE
        // 10 a mail event of type 2.
        assertEquals("0912345678", CallEvent.toEvent(rows.get(8)).getPhone());
        assertEquals(1, SmsEvent.toEvent(rows.get(9)).getType());
        assertEquals(2, MailEvent.toEvent(rows.get(10)).getType());
    }
}
