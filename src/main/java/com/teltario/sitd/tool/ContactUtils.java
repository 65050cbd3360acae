package com.teltario.sitd.tool;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.text.TextUtils;
import android.util.LongSparseArray;

import com.teltario.amax.acm.calendar.CalendarManager;
import com.teltario.sitd.whatsnext.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

@SuppressLint("UseSparseArrays")
public class ContactUtils {

	public static enum Group {
		Non, VIP, Favorites
	};

	public static enum ContactInformation {
		PHONE, EMAIL
	}

	private final static String sContactURI = ContactsContract.Contacts.CONTENT_URI
			.toString();

	/**
	 * Maps each event id to the raw contact whose source id matches the
	 * event's sync id.
	 */
	public static LongSparseArray<Long> getRawContactIds(final Context context, final Collection<Long> eventIds) {
		// Event ids with no matching raw contact are simply absent from the result.
		LongSparseArray<Long> rawContactIds = new LongSparseArray<Long>();

		// With no event ids, this returns an empty array without querying.
		if (eventIds == null || eventIds.isEmpty()) {
			return rawContactIds;
		}

		HashMap<Long, String> syncIds = CalendarManager.getInstance(context)
				.getSyncId(eventIds);

		Logger.d(">> _sync_ids: " + syncIds);

		final String[] projection = new String[] {
				ContactsContract.RawContacts.SOURCE_ID,
				ContactsContract.RawContacts._ID };
		// There is one placeholder per sync id, and the sync ids are bound as arguments in the
		// same order.
		final List<String> selectionArgs = new ArrayList<String>();
		for (String value : syncIds.values()) {
			selectionArgs.add(String.valueOf(value));
		}
		final String selection = ContactsContract.RawContacts.SOURCE_ID
				+ " IN (" + android.text.TextUtils.join(", ", Collections.nCopies(selectionArgs.size(), "?")) + ")";

		Cursor cursor = context.getContentResolver().query(
				ContactsContract.RawContacts.CONTENT_URI, projection, selection,
				selectionArgs.toArray(new String[selectionArgs.size()]), null);
		if (null != cursor) {
			try {
				while (cursor.moveToNext()) {
					String syncId = cursor.getString(0);
					long rawContactId = cursor.getLong(1);
						// Each row is matched by a linear scan, so only the first event whose sync
						// id equals the row's source id gets this raw contact. Later rows with the
						// same source id overwrite that event's entry.
						for (long key : syncIds.keySet()) {
							if (syncIds.get(key).equals(syncId)) {
								rawContactIds.put(key, rawContactId);
								break;
							}
						}
				}
			} finally {
				cursor.close();
			}
		} else {
			System.err.println("ContactUtils: In getRawContactIds(), Can't find [" + eventIds + "]. Try StructureName");
		}

		Logger.d(">> Raw contact id: " + rawContactIds);

		return rawContactIds;
	}

	public static List<String> getPhoneNumbers(Context context, Long contactId) {
		List<String> phoneNumbers = new ArrayList<String>();
		final String[] projection = new String[] { Phone.NUMBER };
		final String selection = Phone.CONTACT_ID + " = " + contactId;

		Cursor cursor = context.getContentResolver().query(
				Phone.CONTENT_URI, projection, selection, null,
				null);

		if (null != cursor) {
			try {
				while (cursor.moveToNext()) {
					String phoneNumber = cursor.getString(0);
					phoneNumbers.add(phoneNumber);
				}
			} finally {
				cursor.close();
			}
		}

		return phoneNumbers;
	}
	
	public static List<String> getPhoneNumbersForRaw(Context context, long rawContactId) {
		List<String> phoneNumbers = new ArrayList<String>();
		final String[] projection = new String[] { Phone.NUMBER };
		final String selection = Phone.RAW_CONTACT_ID + " = " + rawContactId;

		Cursor cursor = context.getContentResolver().query(
				Phone.CONTENT_URI, projection, selection, null,
				null);
		
		if (null != cursor) {
			try {
				while (cursor.moveToNext()) {
					String phoneNumber = cursor.getString(0);
					phoneNumbers.add(phoneNumber);
				}
			} finally {
				cursor.close();
			}
		}

		return phoneNumbers;
	}

	/**
	 * This returns the first number in provider order, or null when the contact has none.
	 */
	public static String getFirstPhoneNumber(Context context, Long contactId) {
		List<String> phoneNumbers = getPhoneNumbers(context, contactId);
		if (null != phoneNumbers && phoneNumbers.size() > 0) {			
			return phoneNumbers.get(0);
		}
		return null;
	}

	public static String getFirstPhoneNumberForRaw(Context context, long rawContactId) {
		List<String> phoneNumbers = getPhoneNumbersForRaw(context, rawContactId);
		if (null != phoneNumbers && phoneNumbers.size() > 0) {			
			return phoneNumbers.get(0);
		}
		return null;
	}
	
	public static List<String> getEmailAddresses(Context context, Long contactId) {
		List<String> emailAddressList = new ArrayList<String>();

		final String[] projection = new String[] { Email.DATA };
		final String selection = Email.CONTACT_ID + " = " + contactId;

		Cursor cursor = context.getContentResolver().query(
				Email.CONTENT_URI, projection, selection, null,
				null);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					String emailAddress = cursor.getString(0);
					emailAddressList.add(emailAddress);
				}
			} finally {
				cursor.close();
			}
			cursor.close();
		}
		return emailAddressList;
	}
	
	public static List<String> getEmailAddressesForRaw(Context context, long rawContactId) {
		List<String> emailAddressList = new ArrayList<String>();
		
		final String[] projection = new String[] { Email.DATA };
		final String selection = Email.RAW_CONTACT_ID + " = " + rawContactId;
		
		Cursor cursor = context.getContentResolver().query(
				Email.CONTENT_URI, projection, selection, null,
				null);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					String emailAddress = cursor.getString(0);
					emailAddressList.add(emailAddress);
				}
			} finally {
				cursor.close();
			}
			cursor.close();
		}
		return emailAddressList;
	}
	
	public static String getFirstEmailAddress(Context context, Long contactId) {
		List<String> emailAddressList = getEmailAddresses(context, contactId);
		if (null != emailAddressList && emailAddressList.size() > 0) {			
			return emailAddressList.get(0);
		}
		return null;
	}

	public static String getFirstEmailAddressForRaw(Context context, long rawContactId) {
		List<String> emailAddressList = getEmailAddressesForRaw(context, rawContactId);
		if (null != emailAddressList && emailAddressList.size() > 0) {			
			return emailAddressList.get(0);
		}
		return null;
	}
	
	/**
	 * Matching ignores case because both sides are lower-cased. The linked set drops duplicate
	 * contacts and keeps query order. Contacts outside a visible group are left out, at the cost
	 * of one extra query per row.
	 */
	@SuppressLint("DefaultLocale")
	public static List<Long> getContactForEmail(Context context, String emailAddress) {
		if (emailAddress == null || emailAddress.isEmpty())
			return Collections.emptyList();

		Set<Long> contactIDs = new LinkedHashSet<Long>();

		String[] projection = new String[] { Email.CONTACT_ID };
		String selection = "lower(" + Email.DATA + ")=?";
		String selectionArgs[] = new String[] { emailAddress.toLowerCase() };

		Cursor cursor = context.getContentResolver().query(
				Email.CONTENT_URI, projection, selection, selectionArgs,
				null);

		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					long contactID = cursor.getLong(0);
					if (isVisible(context, getUriForContactId(contactID))) {
						contactIDs.add(contactID);
					}
				}
			} finally {
				cursor.close();
			}
		}

		return new ArrayList<Long>(contactIDs);
	}

	public static boolean isVisible(Context context, Uri uri) {
		int visible = 0;
		String[] projection = new String[] { Contacts.IN_VISIBLE_GROUP };
		String selection = null;
		String[] selectionArgs = null;

		Cursor cursor = context.getContentResolver().query(uri,
				projection, selection, selectionArgs, null);

		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					visible = cursor.getInt(0);
				}
			} finally {
				cursor.close();
			}
		}
		// Only the value 1 counts as visible. A missing row or a null cursor gives false.
		return visible == 1? true : false;
	}
	
	public static String getName(Context context, long id) {
		String name = null;
		
		String[] projection = new String[]{Contacts.DISPLAY_NAME};
		String selection = Contacts._ID + "=?";
		String[] selectionArgs = new String[]{String.valueOf(id)};
		
		Cursor cursor = context.getContentResolver().query(Contacts.CONTENT_URI, projection, selection, selectionArgs, null);
		if (null != cursor) {
			try {
				if (cursor.moveToFirst()) {
					name = cursor.getString(0);
				}
			} finally {
				cursor.close();
			}
		}
		
		return name;
	}
	
	public static Uri getUriForContactId(long contactId) {
		return Uri.withAppendedPath(Contacts.CONTENT_URI,
				String.valueOf(contactId));
	}
	
	/**
	 * Each attendee is either a contact URI, recognised by the Contacts content URI prefix and
	 * reduced to its id, or an email address. Empty entries are skipped. The results follow the
	 * order of the attendees, not the query order.
	 */
	public static List<String> getContactURIsFromAttendees(Context context, int limit, String... attendees) {
		List<String> validContactUris = new ArrayList<String>();

		if (attendees == null || attendees.length == 0 || limit <= 0)
			return validContactUris;

		List<Long> attendeeIds = new ArrayList<Long>();
		List<String> attendeeEmails = new ArrayList<String>();
		List<Object> contactIdOrEmails = new ArrayList<Object>();
		for (String attendee : attendees) {
			if (!TextUtils.isEmpty(attendee)) {
				if (attendee.startsWith(sContactURI)) {
					long id = ContentUris.parseId(Uri.parse(attendee));
					attendeeIds.add(id);
					contactIdOrEmails.add(id);
				} else {
					// The English locale keeps lower-casing independent of the device locale, so
					// the address lines up with LOWER(data1) in the query.
					attendeeEmails.add(attendee.toLowerCase(Locale.ENGLISH));
					contactIdOrEmails.add(attendee);
				}
			}
		}

		// Argument order must match placeholder order: email addresses first, then the mimetype
		// used by the final clause.
		List<String> arguments = new ArrayList<String>(attendeeEmails);
		arguments.add(Email.CONTENT_ITEM_TYPE);

		if (contactIdOrEmails.isEmpty())
			return validContactUris;

		StringBuilder selectionBuilder = new StringBuilder();

		selectionBuilder.append("(");

		boolean addOrClause = false;
		if (!attendeeIds.isEmpty()) {
			selectionBuilder.append(Data.CONTACT_ID + " IN(" + TextUtils.join(",", attendeeIds) + ")");
			addOrClause = true;
		}

		if (!attendeeEmails.isEmpty()) {
			List<String> argumentHolders = new ArrayList<String>(Collections.nCopies(attendeeEmails.size(), "?"));
			
			if (addOrClause) {
				selectionBuilder.append(" OR ");
			}
			
			selectionBuilder.append(" LOWER(" + Data.DATA1 + ") IN(" + TextUtils.join(",", argumentHolders) + ")");
		}

		selectionBuilder.append(") AND mimetype= ?");

		Cursor cursor = context.getContentResolver().query(Data.CONTENT_URI,
				new String[] { Data.CONTACT_ID, Email.DATA },
				selectionBuilder.toString(),
				arguments.toArray(new String[arguments.size()]),
				null);

		// Pairs are equal by contact id only, so this set keeps just the first email row seen for
		// each contact. Email attendees are compared against that row's address alone.
		LinkedHashSet<IdEmailPair> idEmails = new LinkedHashSet<IdEmailPair>();

		if (cursor != null) {
			try {
				while (cursor.moveToNext())
					idEmails.add(new IdEmailPair(cursor.getLong(0), cursor.getString(1)));
			} finally {
				cursor.close();
			}
		}

		for (Object attendee : contactIdOrEmails) {
			for (IdEmailPair idEmail : idEmails) {
				boolean addValidContactUri = false;

				if (attendee instanceof String) {
					String email = (String) attendee;
					addValidContactUri = email.equalsIgnoreCase(idEmail.email);
				} else if (attendee instanceof Long) {
					Long id = (Long) attendee;
					addValidContactUri = (id.longValue() == idEmail.id);
				}

				if (addValidContactUri) {
					validContactUris.add(
							Uri.withAppendedPath(Contacts.CONTENT_URI, String.valueOf(idEmail.id)).toString()
							);
				}

				if (validContactUris.size() == limit)
					return validContactUris;
			}
		}

		return validContactUris;
	}

	/**
	 * With no groups given, this looks up Favorites. Enum names are quoted straight into the SQL
	 * as group titles. It returns the distinct global_id values, not the group row ids.
	 */
	private static List<Integer> getGroupGlobalIds(Context context, Group... groups) {
		
		if (groups == null || groups.length == 0) {
			groups = new Group[] {Group.Favorites};
		}
		
		// Example: VIP and Favorites give 'VIP', 'Favorites'.
		String groupsName = "'" + android.text.TextUtils.join("', '", groups) + "'";
		Logger.d(">> Group name: " + groupsName);
				
		List<Integer> groupIds = new ArrayList<Integer>();
		final String[] projection = new String[] { 
				ContactsContract.Groups._ID, 
				ContactsContract.Groups.TITLE,
				"global_id",
		};
		
		// Groups are matched by title; the global id is what gets returned.
		String selection = ContactsContract.Groups.TITLE + " IN (" + groupsName + ") AND " + ContactsContract.Groups.DELETED + " != '1'";
	 
		Cursor cursor = context.getContentResolver().query(
				ContactsContract.Groups.CONTENT_SUMMARY_URI, projection, 
				selection, null, null);
		
		if(cursor != null){
			try {
				while(cursor.moveToNext()) {
					Integer groupId = cursor.getInt(2);
					Logger.d(">> AMAX:Group id: " + cursor.getInt(0));
					Logger.d(">> AMAX:Global id: " + cursor.getInt(2));
					if (!groupIds.contains(groupId))
						groupIds.add(groupId);
				}
			} finally {
				cursor.close();
			}
		}
		
		return groupIds;
	}

	/**
	 * With groups, this keeps raw contacts that have a group-membership row whose DATA2 is one of
	 * the groups' global ids. Without groups, it keeps every given raw contact that has any data
	 * row. Results are deduplicated in query order. A null context or an empty list returns an
	 * empty list.
	 */
	public static List<Long> getRawContactIdsInGroupOf(
			Context context, List<Long> rawContactIds, Group... groups) {
		List<Long> cidsMap = new ArrayList<Long>();

		if (context == null || rawContactIds == null
				|| rawContactIds.isEmpty())
			return cidsMap;

		String gIds = null;

		if (groups != null && groups.length > 0) {
			List<Integer> groupIds = getGroupGlobalIds(context, groups);
			gIds = android.text.TextUtils.join(", ", groupIds);
			Logger.i(">> Group ids: " + gIds);
		}
		
		String cIds = android.text.TextUtils.join(", ", rawContactIds);
		Logger.i(">> Raw contact ids: " + cIds);
		
		final String[] projection = new String[] {
						Data.RAW_CONTACT_ID,
						Data.DISPLAY_NAME };
		
		
		// Raw contact ids are numbers joined into the SQL directly, not bound as arguments.
		String selection = Data.RAW_CONTACT_ID + " IN (" + cIds + ")";
		
		if( gIds != null ) {
			selection += " AND " + Data.DATA2 + " IN (" + gIds + ") AND " +
						 Data.MIMETYPE + " =?";
		}
		
		String[] args = null;
		// The single argument exists only when the mimetype placeholder was appended.
		if( gIds != null ) {
			args = new String[]{GroupMembership.CONTENT_ITEM_TYPE};
		}
		
		Cursor cursor = context.getContentResolver().query(
				ContactsContract.Data.CONTENT_URI, projection, selection,
			    args, null);

		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					long ret = cursor.getLong(0);
					if (!cidsMap.contains(ret)){
						cidsMap.add(ret);
						Logger.d(">> Raw contact id: " + ret +", name: "+cursor.getString(1));
					}
				}
			} finally {
				cursor.close();
			}
		}

		return cidsMap;
	}


	
	/**
	 * This is true only when a group titled exactly "VIP" that is not deleted and is visible has
	 * at least one membership row. If several such groups exist, only the first returned is
	 * checked.
	 */
	public static boolean hasAnyVIP(Context context) {
		boolean ret = false;
		final String[] projection = new String[] { ContactsContract.Groups._ID };
		String selection = ContactsContract.Groups.TITLE + "=? AND " + ContactsContract.Groups.DELETED + "!='1' AND " + ContactsContract.Groups.GROUP_VISIBLE + "!='0'";
		String[] selectionArgs = new String[] { "VIP" };

		Cursor cursor = context.getContentResolver().query(
				ContactsContract.Groups.CONTENT_URI, projection,
				selection, selectionArgs, null);
		
		long id = -1;
			
		if (cursor != null)
			try {
				if (cursor.moveToNext()) {
					id = cursor.getLong(0);
				}
			} finally {
				cursor.close();
			}
		
		// The id stays at -1 when no matching group is found, which skips the membership query.
		if (id >= 0) {
			
			String[] projection1 = new String[]{ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID}; 
			selection =  ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID + "=?";
			String[] selectionArgs1 = new String[]{String.valueOf(id)};
			
			cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection1, selection, selectionArgs1, null);
			
			if (cursor != null) {
				try {
					// Only the row count matters, so no rows are read.
					ret = cursor.getCount() > 0;
				} finally {
					cursor.close();
				}
			}
		} 
				
		return ret;
	}
	
	/**
	 * The result maps raw contact id to each phone number or email address, tagged with its kind.
	 * Raw contacts with no phone or email rows are absent. Rows with an empty mimetype or empty
	 * value are skipped.
	 */
	public static HashMap<Long, HashMap<String, ContactInformation>> getContactsInfoFromRawContactIds(Context context, Collection<Long> rawContactIds) {

		HashMap<Long, HashMap<String, ContactInformation>> contactsInfo = new HashMap<Long, HashMap<String, ContactInformation>>();
		
		if (rawContactIds == null || rawContactIds.isEmpty())
			return contactsInfo;
		
		Cursor cursor = null;
		String[] projection = new String[] { Data.RAW_CONTACT_ID, Data.MIMETYPE, Data.DATA1 };
		
		String rcIds = android.text.TextUtils.join(", ", rawContactIds);
		
		final String selection = Data.RAW_CONTACT_ID + " IN (" + rcIds
									+ ") AND (" + Data.MIMETYPE + "=? OR "
									+ Data.MIMETYPE + "=?)";

		final String[] args = new String[] { Phone.CONTENT_ITEM_TYPE,
				Email.CONTENT_ITEM_TYPE };

		final String sortOrder = Data.RAW_CONTACT_ID + " ASC";
		Logger.d(">> Find contacts info selection: " + selection);
		cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, selection, args, sortOrder);

		if (cursor != null) {
			 // The dump restores the cursor position, so the loop still starts from the first row.
			 DatabaseUtils.dumpCursor(cursor);
			try {
				while (cursor.moveToNext()) {
					long rcId = cursor.getLong(0);
					String mimetype = cursor.getString(1);
					String info = cursor.getString(2);
					if (!TextUtils.isEmpty(mimetype) && !TextUtils.isEmpty(info)) {
						HashMap<String, ContactInformation> map = contactsInfo.get(rcId);
						if (map == null)
							map = new HashMap<String, ContactInformation>();
						// The value is the key, so a string present as both a phone and an email
						// keeps whichever kind came last.
						if (mimetype.equals(Phone.CONTENT_ITEM_TYPE))
							map.put(info, ContactInformation.PHONE);
						else if (mimetype.equals(Email.CONTENT_ITEM_TYPE))
							map.put(info, ContactInformation.EMAIL);
						contactsInfo.put(rcId, map);
					}
					
				}
			} finally {
				cursor.close();
			}
		}

		return contactsInfo;
	}

	/**
	 * Contact ids of the members of the VIP and Favorites groups.
	 */
	public static Set<Long> getImportantIds(Context context) {
		Set<Long> ids = new HashSet<Long>();
		Cursor groups = context.getContentResolver().query(ContactsContract.Groups.CONTENT_URI,
				new String[] { ContactsContract.Groups._ID },
				ContactsContract.Groups.TITLE + " IN (?, ?) AND " + ContactsContract.Groups.DELETED + "!='1'",
				new String[] { Group.VIP.name(), Group.Favorites.name() }, null);
		if (groups == null)
			return ids;
		try {
			while (groups.moveToNext()) {
				Cursor members = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
						new String[] { GroupMembership.CONTACT_ID },
						GroupMembership.GROUP_ROW_ID + "=? AND " + Data.MIMETYPE + "=?",
						new String[] { groups.getString(0), GroupMembership.CONTENT_ITEM_TYPE }, null);
				if (members != null) {
					try {
						while (members.moveToNext()) {
							ids.add(members.getLong(0));
						}
					} finally {
						members.close();
					}
				}
			}
		} finally {
			groups.close();
		}
		return ids;
	}

	public static List<String> getEmails(Context context, Set<Long> contactIds) {
		List<String> emails = new ArrayList<String>();
		for (Long contactId : contactIds) {
			emails.addAll(getEmailAddresses(context, contactId));
		}
		return emails;
	}

	/**
	 * The contacts whose numbers match, as the phone lookup matches them.
	 */
	public static List<Long> getContactIDForPhoneNumber(Context context, String phoneNumber) {
		List<Long> contactIds = new ArrayList<Long>();
		if (TextUtils.isEmpty(phoneNumber))
			return contactIds;
		Cursor cursor = context.getContentResolver().query(
				Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber)),
				new String[] { PhoneLookup._ID }, null, null, null);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					contactIds.add(cursor.getLong(0));
				}
			} finally {
				cursor.close();
			}
		}
		return contactIds;
	}

	/**
	 * Equality and hash use only the id, while the email rides along. Two rows for one contact
	 * therefore collapse in a set.
	 */
	private static class IdEmailPair {
		long id;
		String email;

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + (int) (id ^ (id >>> 32));
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			IdEmailPair other = (IdEmailPair) obj;
			if (id != other.id)
				return false;
			return true;
		}

		private IdEmailPair(long rid, String str) {
			this.id = rid;
			this.email = str;
		}
	}
}
