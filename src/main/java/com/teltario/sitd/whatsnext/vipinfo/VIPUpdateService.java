/*
 * Refreshes VIP badge state in the background. update packs an optional source/value pair into an
 * Intent and starts this IntentService. onHandleIntent reads per-package VIP counts from the
 * launcher badge provider and applies the override. Only when the result differs from the
 * watcher's current VIPInfo does it store the result and broadcast a change Intent.
 * VIPInfoWatcher.getWatcher hands out the watcher built here when the launcher qualifies.
 */
package com.teltario.sitd.whatsnext.vipinfo;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import com.teltario.sitd.whatsnext.Logger;

import java.lang.ref.WeakReference;

public class VIPUpdateService extends IntentService {
	private static VIPInfoWatcher watcher = null;
	private static final Uri LAUNCHER_BADGE_URI = Uri
			.parse("content://com.android.launcher2.asus.settings/badge");

	static synchronized VIPInfoWatcher getWatcher(final Context context) {
		if (watcher == null) {
			watcher = new VIPInfoWatcher() {
				// The application context is held weakly; once it has been cleared, update and
				// init requests are dropped without notice.
				WeakReference<Context> contextRef=new WeakReference<Context>(context.getApplicationContext());
				@Override
				public void updateVIPCount(VIPBadgeSource source, int newValue) {
					Context context = contextRef.get();
					if (context != null) {
						VIPUpdateService.update(source, newValue, context);
					}
				}
				@Override
				public void initVIPCount() {
					Context context = contextRef.get();
					if (context != null) {
						// A null source makes update send no extras, so the service only re-reads
						// the provider and overrides no value.
						VIPUpdateService.update(null, 0, context);
					}
				}
			};
		}
		return watcher;
	}

	public VIPUpdateService() {
		super("vip update service");
	}

	private String getSlots(int number) {
		// Builds the IN clause placeholders, e.g. number 3 gives " IN (?,?,?)"; any number below 2
		// still yields a single "?".
		StringBuilder sb = new StringBuilder(" IN (?");
		for (int i = 1; i < number; i++) {
			sb.append(",?");
		}
		return sb.append(")").toString();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			VIPInfo latestValues = new VIPInfo();
			Cursor cur = null;
			String[] pkgNames = VIPBadgeSource.getPackageNames();
			try {
				cur = getContentResolver().query(LAUNCHER_BADGE_URI,
						new String[] { "vipcount",
								"package_name" },
						"package_name" + getSlots(pkgNames.length),
						pkgNames, null);
			} catch (SQLiteException sqle) {
				Logger.e(this, "unknown error from VIP content provider");
				sqle.printStackTrace();
			}
			// A failed or null query skips everything below, including the intent override, so the
			// watcher keeps its previous info and no broadcast is sent.
			if (cur != null) {
				try {
					while (cur.moveToNext()) {
						VIPBadgeSource dbSource = VIPBadgeSource
								.fromPackageName(cur.getString(cur
										.getColumnIndex("package_name")));
						int count = cur.getInt(cur
								.getColumnIndex("vipcount"));
						if (dbSource != null) {
							latestValues.put(dbSource, count);
						}
					}
				} finally {
					cur.close();
				}
				// The value passed in the intent overrides what the provider returned
				String sourceStr = intent.getStringExtra("source");
				if (sourceStr != null) {
					// valueOf throws for any string that is not a constant name; update writes
					// name(), so its own requests always match.
					latestValues.put(VIPBadgeSource.valueOf(sourceStr),
							intent.getIntExtra("value", 0));
				}
				VIPInfoWatcher watcher = getWatcher(this);
				VIPInfo prevInfo = watcher.getVInfo();
				if (!prevInfo.equals(latestValues)) {
					watcher.mVIPInfoCount = latestValues;
					sendBroadcast(new Intent(
							"com.teltario.stid.whatsnext.VIPInfoCountChanged"));
				}
			}

		}

	}

	public static void update(VIPBadgeSource source, int newValue, Context context) {
		Intent intent = new Intent(context, VIPUpdateService.class);
		if (source != null) {
			intent.putExtra("source", source.name());
			intent.putExtra("value", newValue);
		}
		context.startService(intent);
	}
}
