/*
 * Serves the contacts tables from the shared SQLite store, mapping phone_lookup, the data kinds
 * and groups_summary onto plain tables or views.
 */
package com.android.providers.contacts;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;

import com.android.providers.TableProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for Android's contacts provider (authority com.android.contacts), which the test host
 * does not have: the tables contacts, raw_contacts, data and groups with the ContactsContract
 * columns the app reads; data rows carry their contact's display name, data/phones and
 * data/emails are the data rows of that kind, groups_summary reads groups, and
 * phone_lookup/NUMBER gives the ids of the contacts with a matching number.
 */
public class ContactsProvider extends TableProvider {

    @Override
    public boolean onCreate() {
        super.onCreate();
        declare("contacts", "display_name", "starred");
        declare("raw_contacts", "contact_id", "sourceid", "deleted");
        declare("data", "contact_id", "raw_contact_id", "mimetype", "data1", "data2");
        declare("groups", "title", "deleted", "group_visible", "global_id");
        db.execSQL("CREATE VIEW view_data AS SELECT data.*, contacts.display_name AS display_name"
                + " FROM data LEFT JOIN contacts ON data.contact_id = contacts._id");
        return true;
    }

    @Override
    protected String table(Uri uri) {
        String table = super.table(uri);
        // Unlike Android's groups summary, no summary count columns are added.
        return table.equals("groups_summary") ? "groups" : table;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> segments = uri.getPathSegments();
        if (segments.get(0).equals("phone_lookup")) {
            Set<Long> ids = new LinkedHashSet<Long>();
            Cursor phones = db.query("data", new String[] {"contact_id", "data1"}, "mimetype=?",
                    new String[] {Phone.CONTENT_ITEM_TYPE}, null, null, null);
            while (phones.moveToNext()) {
                if (PhoneNumberUtils.compare(segments.get(1), phones.getString(1))) {
                    ids.add(phones.getLong(0));
                }
            }
            phones.close();
            // Only _id comes back, whatever the projection, while Android's phone lookup returns
            // the PhoneLookup columns asked for.
            MatrixCursor ret = new MatrixCursor(new String[] {"_id"});
            for (Long id : ids) {
                ret.addRow(new Object[] {id});
            }
            return ret;
        }
        if (segments.get(0).equals("data")) {
            if (segments.size() == 2 && (segments.get(1).equals("phones") || segments.get(1).equals("emails"))) {
                String kind = "mimetype='" + (segments.get(1).equals("phones") ? Phone.CONTENT_ITEM_TYPE : Email.CONTENT_ITEM_TYPE) + "'";
                selection = selection == null ? kind : kind + " AND (" + selection + ")";
            }
            if (projection != null) {
                List<String> columns = new ArrayList<String>(Arrays.asList(projection));
                columns.remove("display_name");
                ensureColumns("data", columns, null);
            }
            return query("view_data", uri, projection, selection, selectionArgs, sortOrder);
        }
        return super.query(uri, projection, selection, selectionArgs, sortOrder);
    }
}
