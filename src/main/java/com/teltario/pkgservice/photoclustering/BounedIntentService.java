/*
 * An intent service base that queues each start as message code 1, carrying its start id and
 * intent.
 */
package com.teltario.pkgservice.photoclustering;

import android.content.Intent;
import android.os.Message;

import com.teltario.pkgservice.TrackedIntentService;

public abstract class BounedIntentService extends TrackedIntentService{
    /**
     * The delay is in milliseconds, because it is passed to sendMessageDelayed.
     */
    protected int INTENT_HANDLING_INTERVAL = 1000;
	public BounedIntentService(String name) {
		super(name);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// Debounce: only the latest start request within the interval is handled
		Message msg = mServiceHandler.obtainMessage();
		msg.what = 1;
		msg.arg1 = startId;
		msg.obj = intent;
		// Dropping the queued message first means an earlier intent and its start id never reach
		// the handler.
		mServiceHandler.removeMessages(1);
		mServiceHandler.sendMessageDelayed(msg, INTENT_HANDLING_INTERVAL);
	}

}
