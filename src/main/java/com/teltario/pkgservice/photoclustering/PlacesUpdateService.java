/*
 * Hands each received intent's "update" string extra to the content provider at
 * IntentType.provider_uri, wrapped in ContentValues under the same key, from the background thread
 * of the tracked intent service.
 */
package com.teltario.pkgservice.photoclustering;

import android.content.ContentValues;
import android.content.Intent;

import com.teltario.pkgservice.IntentType;
import com.teltario.pkgservice.TrackedIntentService;

public class PlacesUpdateService extends TrackedIntentService {

	public PlacesUpdateService() {
		super("Places Update Service");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		intent.getStringExtra("update");
        final ContentValues cv = new ContentValues();
		cv.put("update", intent.getStringExtra("update"));
		getContentResolver().insert(IntentType.provider_uri, cv);
	}

}
