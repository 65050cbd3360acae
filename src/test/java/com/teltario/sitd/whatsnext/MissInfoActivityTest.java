/*
 * Seeds the "wine" table with missed calls, messages and mail for one contact and checks how
 * MissInfoActivity lists them. It also checks what each menu item opens and that clearing all
 * returns to the deck. Without the declaration assent saved, the screen opens only the tutorial.
 */
package com.teltario.sitd.whatsnext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.sitd.whatsnext.contentprovider.WhatsNextContentProvider;
import com.teltario.sitd.whatsnext.core.PreferencesManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MissInfoActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Uri wine = Uri.withAppendedPath(WhatsNextContentProvider.CONTENT_URI, "wine");

    /**
     * Writes one row of the given TYPE titled "Ann". Its EXTRA_INFO JSON has "type" set to rowType
     * minus 8, so rows 8, 9 and 10 carry types 0, 1 and 2, and every row gets the same contact
     * URI. The varargs are alternating keys and string values added to that JSON.
     */
    private void missed(int rowType, long time, String... pairs) throws Exception {
        JSONObject info = new JSONObject().put("type", rowType - 8).put("contactUri", "content://com.android.contacts/contacts/7");
        for (int i = 0; i < pairs.length; i += 2) {
            info.put(pairs[i], pairs[i + 1]);
        }
        ContentValues v = new ContentValues();
        v.put("TYPE", rowType);
        v.put("TIME", time);
        v.put("TITLE", "Ann");
        v.put("EXTRA_INFO", info.toString());
        app.getContentResolver().insert(wine, v);
    }

    private String next(ShadowActivity screen) {
        return screen.getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void missedCallsMessagesAndMailAreListedPerContactAndTheMenuActs() throws Exception {
        // The declaration assent is saved before launch; without it the screen goes to the
        // tutorial, as the second test shows.
        PreferencesManager.saveDeclarationAssent(app, true);
        missed(8, 3000, "name", "Ann", "phone", "0912345678", "callTime", "3000");
        // The two missed calls from one contact merge into one list row reading "2 missed calls",
        // so four stored rows give three list items.
        missed(8, 2000, "name", "Ann", "phone", "0912345678", "callTime", "2000");
        missed(9, 1000, "name", "Ann", "phone", "0912345678", "messageUri", "content://sms/4");
        missed(10, 500, "name", "Ann", "senderMail", "ann@mail.example", "mailUri", "content://mail/5");

        MissInfoActivity screen = Robolectric.buildActivity(MissInfoActivity.class, new Intent(app, MissInfoActivity.class)).setup().get();
        ListView list = screen.findViewById(R.id.sitdv2_list);
        ListAdapter rows = list.getAdapter();
        assertEquals(3, rows.getCount());
        String[] hints = new String[3];
        for (int i = 0; i < 3; i++) {
            // Each row view is built fresh from the adapter with no convertView and read through
            // its hint view.
            hints[i] = ((TextView) rows.getView(i, null, list).findViewById(R.id.hint)).getText().toString();
        }
        assertEquals("2 missed calls from Ann", hints[0]);
        assertEquals("1 unread message from Ann", hints[1]);
        assertEquals("1 unread mail from Ann", hints[2]);

        ShadowActivity shown = shadowOf(screen);
        shown.clickMenuItem(R.id.option_settings);
        assertEquals(SettingActivity.class.getName(), next(shown));
        shown.clickMenuItem(R.id.option_tutorial);
        assertEquals(TutorialActivity.class.getName(), next(shown));
        shown.clickMenuItem(R.id.option_vincents_favorites);
        // These two menu items start activities by action string rather than by component, so the
        // action is checked instead of a class name.
        assertEquals("android.intent.action.ASUS_ENTER_FAVORITE", shown.getNextStartedActivity().getAction());
        shown.clickMenuItem(R.id.option_vincents_vip_group);
        assertEquals("android.intent.action.ASUS_ENTER_VIP_GROUP", shown.getNextStartedActivity().getAction());

        // Clear all leaves nothing to show, and the screen goes back to the deck.
        shown.clickMenuItem(R.id.option_clear_all);
        // "IS NOT 1" also matches rows whose DEL_RECORD is NULL, so a zero count means every row
        // was marked with 1.
        Cursor left = app.getContentResolver().query(wine, null, "DEL_RECORD IS NOT 1", null, null);
        assertEquals(0, left.getCount());
        left.close();
        // With nothing left to show, the screen starts the deck and finishes.
        assertEquals(CardDeckActivity.class.getName(), next(shown));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void withoutTheDeclarationOnlyTheTutorialOpens() {
        MissInfoActivity screen = Robolectric.buildActivity(MissInfoActivity.class, new Intent(app, MissInfoActivity.class)).setup().get();
        ShadowActivity shown = shadowOf(screen);
        assertEquals(TutorialActivity.class.getName(), next(shown));
        // No second activity is started after the tutorial.
        assertNull(shown.getNextStartedActivity());
    }
}
