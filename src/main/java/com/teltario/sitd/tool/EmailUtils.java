package com.teltario.sitd.tool;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;
import java.util.Locale;

public class EmailUtils {
	
	public static int TYPE_TRASH = 6;
	
	public static int HIGN_PRIORITY = 2;
	
	/**
	 * The authority is resolved once per process and reused. A fallback chosen because both probes
	 * failed also sticks.
	 */
	public static String emailAuthority = null;

	/*
	 * Get Email authority by check if content://com.teltario.email.provider/
	 * work.
	 */
	private static String getEmailAuthority(Context context) {
		String ret = null;
		if (emailAuthority == null) {

			// Check if com.teltario.email.provider authority work.
			Uri uri1 = Uri.parse("content://com.teltario.email.provider/mailbox/");
			// A provider that is missing may return null or throw. Either outcome counts as a
			// failed probe and is swallowed here.
			try {
				Cursor cursor = context.getContentResolver().query(uri1, null,
						null, null, null);
				if (cursor != null) { // if pass
					cursor.close();
					ret = "content://com.teltario.email.provider";
					Log.d("EmailContent", "EmailUtils authority1 PASS");
				}
			} catch (Exception e) {}
				
			if(ret == null) {
				// Check if com.android.email.provider authority work.
				Uri uri2 = Uri.parse("content://com.android.email.provider/mailbox/");
				try {
					Cursor cursor = context.getContentResolver().query(uri2, null,
							null, null, null);
					if (cursor != null) {
						cursor.close();				
						ret = "content://com.android.email.provider";
						Log.d("EmailContent", "EmailUtils authority2 PASS");
					}
				} catch (Exception e) {}
			}
			
			if (ret == null) {
				// When neither probe succeeds, the second authority is used anyway, so callers
				// always receive a non-null authority.
				ret = "content://com.android.email.provider";
				Log.d("EmailContent", "EmailUtils authority2 NG. Use authority2 now.");
			}
			emailAuthority = ret;
		} else {
			ret = emailAuthority;
		}
		return ret;
	}

	public static String getDefaultAccoutName(Context context) {
		String ret = null;

		// Get Authority
		String authority = getEmailAuthority(context);

		Uri uri = Uri.parse(authority + "/account/");

		final String[] projection = {
				"senderName",
				"emailAddress"
		};

		String selection = null;
		String[] selectionArgs = null;
		
		try {
			Cursor cursor = context.getContentResolver().query(uri, projection,
					selection, selectionArgs, "isDefault DESC");

			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						ret = cursor.getString(0);
						if (TextUtils.isEmpty(ret)) {
							ret = cursor.getString(1);
						}
					}
				} finally {
					cursor.close();
				}
			}
		} catch (Exception e) {
			Log.d("EmailContent", "EmailUtils" + " getDefaultAccoutName NG");
		}
		return ret;
	}

	/**
	 * True when an unread mail comes from one of the addresses, compared without case.
	 */
	public static boolean hasUnreadVipEmail(Context context, List<String> addresses) {
		if (addresses == null || addresses.isEmpty()) {
			return false;
		}
		Uri uri = Uri.parse(getEmailAuthority(context) + "/message/");
		try {
			Cursor cursor = context.getContentResolver().query(uri, new String[] { "fromList" },
					"flagRead=?", new String[] { "0" }, null);
			if (cursor != null) {
				try {
					while (cursor.moveToNext()) {
						String from = cursor.getString(0);
						for (String address : addresses) {
							if (from != null && from.toLowerCase(Locale.ENGLISH).contains(address.toLowerCase(Locale.ENGLISH))) {
								return true;
							}
						}
					}
				} finally {
					cursor.close();
				}
			}
		} catch (Exception e) {
			Log.d("EmailContent", "EmailUtils" + " hasUnreadVipEmail NG");
		}
		return false;
	}

	public static class Email {
		public String emailUri;
		public String senderAddress;
		public String subject;

		public String toString() {
			return emailUri + " "	+ senderAddress + " " + subject;
		}
	}
}
