/*
 * IntentService base that logs a warning for null intents and hands only non-null ones to
 * handleNonNullIntent.
 */
package com.teltario.sitd.whatsnext;

import android.app.IntentService;
import android.content.Intent;

public abstract class NullProofIntentService extends IntentService {

	public NullProofIntentService(String name) {
		super(name);
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		if (intent != null) {
			handleNonNullIntent(intent);
		} else {
			Logger.warn(getClass(), "Service received null intent!");
		}
	}

	protected abstract void handleNonNullIntent(Intent intent);
}
