/*
 * Sorts raw contact ids into VIP and non-VIP by querying the Android contacts provider for
 * membership in groups titled VIP. Results are cached in two sets that are persisted as string
 * sets in the "vip_cache" preferences. Every classifying call first goes through isSupported,
 * which probes the Contacts table for an isSim column once and keeps the result in a static field
 * shared by all instances. addContacts queries only ids that are in neither set and then saves
 * both sets. reload clears the sets and classifies all their ids again, and it sets the flag read
 * by hasVipAvailable.
 */
package com.teltario.sitd.whatsnext.card.calendar;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.teltario.sitd.whatsnext.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class VIPCache {
    /**
     * Ids that addContacts finds in a VIP group; addContacts removes these ids from its list
     * before adding the rest to nonVips.
     */
    private HashSet<Long> vips = new HashSet<Long>();
    private HashSet<Long> nonVips = new HashSet<Long>();

    /**
     * Stays false unless reload runs with support; it then becomes true if any cached id is a VIP
     * or any contact belongs to a VIP group.
     */
    private boolean vipAvailable;
    /*
     * 0: unknown 1: supported -1: not supported
     */
    private static int supportState = 0;

    /**
     * reload runs before the stored sets are loaded, so both sets are still empty at that point
     * and vipAvailable comes from hasVipMembers alone.
     */
    public VIPCache(Context context) {
        reload(context);

        SharedPreferences pref = context.getSharedPreferences("vip_cache", Context.MODE_PRIVATE);
        // Each stored string is parsed with Long.valueOf, so a non-numeric entry throws
        // NumberFormatException out of the constructor.
        Set<String> vipStrings = pref.getStringSet("vips", Collections.<String> emptySet());
        for (String vipString : vipStrings)
            this.vips.add(Long.valueOf(vipString));
        Set<String> nonVipStrings = pref.getStringSet("non_vips", Collections.<String> emptySet());
        for (String nonVipString : nonVipStrings)
            this.nonVips.add(Long.valueOf(nonVipString));
    }

    /**
     * Adds contacts and updates the internal cache. Contacts that have been
     * classified will be ignored.
     */
    public void addContacts(Collection<Long> contacts, Context context) {
        // When support is absent nothing is queried or saved, and the ids are left unclassified.
        if (isSupported(context)) {
            List<Long> notClassified = filterUnknownIds(contacts);
            if (!notClassified.isEmpty()) {
                List<Long> vips = findVipRawContactIds(notClassified, context);
                this.vips.addAll(vips);

                // Whatever is not a VIP becomes a non-VIP. For example, with unclassified [5, 7,
                // 9] and VIP result [7], vips gains 7 and nonVips gains 5 and 9.
                notClassified.removeAll(vips);
                this.nonVips.addAll(notClassified);

                Logger.debug("VIPS = " + this.vips);
                Logger.debug("NON-VIPS = " + this.nonVips);

                /* update the preferences */
                saveToPreferences(context);
            }
        }
    }

    /**
     * Rewrites both keys with the full current sets, replacing any earlier contents; commit writes
     * synchronously on the calling thread.
     */
    private void saveToPreferences(Context context) {
        Set<String> vipStrings = new HashSet<String>();
        Set<String> nonVipStrings = new HashSet<String>();
        for (Long vip : vips)
            vipStrings.add(vip.toString());
        for (Long nonVip : nonVips)
            nonVipStrings.add(nonVip.toString());

        SharedPreferences pref = context.getSharedPreferences("vip_cache", Context.MODE_PRIVATE);
        pref.edit().putStringSet("vips", vipStrings).putStringSet("non_vips", nonVipStrings).commit();
    }

    /**
     * Keeps the input order and any repeated ids. A null element throws NullPointerException when
     * it is unboxed into id.
     */
    private List<Long> filterUnknownIds(Collection<Long> contacts) {
        List<Long> notClassified = new ArrayList<Long>();
        for (Long contact : contacts) {
            long id = contact;
            if (!vips.contains(id) && !nonVips.contains(id))
                notClassified.add(id);
        }
        return notClassified;
    }

    /**
     * Classifies all cached contacts again and checks whether any contact
     * belongs to the VIP group.
     */
    public void reload(Context context) {
        if (isSupported(context)) {
            // The ids are copied before the sets are cleared. addContacts skips ids it already
            // knows, so clearing is what makes every cached id get queried again.
            List<Long> contacts = new ArrayList<Long>(vips);
            contacts.addAll(nonVips);

            this.vips.clear();
            this.nonVips.clear();
            addContacts(contacts, context);
            // A cached VIP is enough; otherwise the provider is asked whether a VIP group has any
            // member at all, including contacts never passed to addContacts.
            if (!vips.isEmpty()) {
                vipAvailable = true;
            } else {
                vipAvailable = hasVipMembers(context);
            }
        }
    }

    public boolean hasVipAvailable() {
        return vipAvailable;
    }

    /**
     * Finds those raw contacts that belong to the VIP group.
     *
     * @param contacts
     *            - a collection of raw contact ids.
     */
    private List<Long> findVipRawContactIds(Collection<Long> contacts, Context context) {
        return queryRawContactIds(context, contacts, Group.VIP);
    }

    public boolean isVip(long contact) {
        return vips.contains(contact);
    }

    /**
     * Finds the groups of the specified type.
     *
     * @param type
     *            - the type of group.
     * @return a list of group ids corresponding to the specified type.
     */
    private List<Long> queryGroupIds(Context context, Group... type) {
        // A null or empty type list falls back to Favorites.
        if (type == null || type.length == 0)
            type = new Group[] { Group.Favorites };
        // Each title is quoted from the enum name, so {VIP, Favorites} becomes 'VIP', 'Favorites'
        // inside the IN clause.
        String typeStrings = "'" + TextUtils.join("', '", type) + "'";
        Logger.debug(">> Group name: " + typeStrings);

        List<Long> groups = new ArrayList<Long>();
        Cursor cursor = null;
        // The global_id column at index 2 is what gets collected, not the group _ID, because
        // membership rows are matched against it.
        String[] projection = new String[] {
            ContactsContract.Groups._ID,
            ContactsContract.Groups.TITLE,
            "global_id"
        };
        String selection = ContactsContract.Groups.TITLE +
                " IN (" + typeStrings + ") AND " +
                ContactsContract.Groups.DELETED + " != '1'";
        String orderBy = null;

        try {
            cursor = context.getContentResolver().query(ContactsContract.Groups.CONTENT_SUMMARY_URI,
                    projection, selection, null, orderBy);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    long globalId = cursor.getLong(2);
                    Logger.debug(">> AMAX:Group id: " + cursor.getLong(0));
                    Logger.debug(">> AMAX:Global id: " + cursor.getLong(2));
                    // Several groups can share a global id, so each value is added only once.
                    if (!groups.contains(globalId))
                        groups.add(globalId);
                }
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return groups;
    }

    /**
     * Finds those raw contacts whose groups contain the specified type.
     *
     * @param contacts
     *            - a collection of raw contact ids.
     */
    private List<Long> queryRawContactIds(final Context context,
            final Collection<Long> contacts, Group... type) {
        List<Long> rawContacts = new ArrayList<Long>();

        // A null context or contact collection yields an empty list without any query.
        if (context == null || contacts == null)
            return rawContacts;

        String suffix = null;

        if (!contacts.isEmpty()) {
            if (type != null && type.length > 0) {
                // The group ids are joined as a plain list, for example [3, 8] becomes "3, 8".
                suffix = TextUtils.join(", ", queryGroupIds(context, type));
                Logger.debug(">> Group ids: " + suffix);
            }

            String prefix = TextUtils.join(", ", contacts);
            Cursor cursor = null;

            Logger.debug(">> Raw contact ids: " + prefix);

            String[] projection = new String[] { ContactsContract.Data.RAW_CONTACT_ID, ContactsContract.Data.DISPLAY_NAME };
            String selection = ContactsContract.Data.RAW_CONTACT_ID + " IN (" + prefix + ")";
            // With group ids, only group-membership data rows whose DATA2 holds one of those ids
            // match, so the raw contact ids returned are the members.
            if (suffix != null) {
                selection += " AND " +
                        ContactsContract.Data.DATA2 + " IN (" + suffix + ")" + " AND " +
                        ContactsContract.Data.MIMETYPE + " =?";
            }
            String[] selectionArgs = new String[] { ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE };
            String orderBy = null;

            try {
                cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                        projection, selection, selectionArgs, orderBy);

                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        long rawId = cursor.getLong(0);
                        // A raw contact can match several data rows, so each id is recorded only
                        // once.
                        if (!rawContacts.contains(rawId)) {
                            rawContacts.add(rawId);
                            Logger.debug(">> Raw contact id: " + rawId + ", name: " + cursor.getString(1));
                        }
                    }
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }

        return rawContacts;
    }

    /**
     * @return true if there are contacts in the VIP group, false otherwise.
     */
    private boolean hasVipMembers(Context context) {
        // Answers whether any group-membership row points at a VIP group id, whatever the contact.
        String suffix = TextUtils.join(", ", queryGroupIds(context, Group.VIP));
        if (suffix != null) {
            Logger.debug(">> Group ids: " + suffix);

            Cursor cursor = null;

            String[] projection = new String[] { ContactsContract.Data.DATA2 };
            String selection = ContactsContract.Data.DATA2 + " IN (" + suffix + ")" + " AND " +
                    ContactsContract.Data.MIMETYPE + " =?";
            String[] selectionArgs = new String[] { ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE };
            String orderBy = null;

            try {
                cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                        projection, selection, selectionArgs, orderBy);

                if (cursor != null) {
                    // The first row, if any, is enough to answer, so the cursor is read only once.
                    return cursor.moveToNext();
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
            // A null cursor counts as having no members.
            return false;
        } else {
            return false;
        }
    }

    /**
     * After the first probe the cached state answers at once. If the query throws, the exception
     * propagates and the state stays unknown, so the next call probes again.
     */
    public boolean isSupported(Context context) {
        if (supportState == 1)
            return true;
        else if (supportState == -1)
            return false;

        // supported when the contacts table has an isSim column
        boolean supported = false;

        Cursor cursor = null;
        String[] projection = null;
        String selection = null;
        String selectionArgs[] = null;
        // LIMIT 1 is appended to the sort clause so the probe asks for at most one row; only the
        // column set is examined.
        String orderBy = ContactsContract.Contacts._ID + " LIMIT 1";

        try {
            cursor = context.getContentResolver().query(
                    ContactsContract.Contacts.CONTENT_URI,
                    projection,
                    selection,
                    selectionArgs,
                    orderBy);

            // check whether column id is valid, not the value.
            if (cursor != null) {
                // getColumnIndex returns -1 for a missing column, so an empty table still reports
                // support when the column exists.
                int idx = cursor.getColumnIndex("isSim");
                supported = (idx >= 0);
            }

        } finally {
            if (cursor != null)
                cursor.close();
        }

        // Both outcomes are cached for the process, including a null cursor, which records the
        // not-supported state.
        if (supported)
            supportState = 1;
        else
            supportState = -1;

        return supported;
    }
}
