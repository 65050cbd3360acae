/*
 * Raises the shared counter for exactly the duration of onReceiveTracked, releasing it even when
 * the handler throws.
 */
package com.teltario.pkgservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class TrackedReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        try {
            TrackedContentProvider.counter.incrementAndGet();
            onReceiveTracked(context, intent);
        } finally {
            TrackedContentProvider.counter.decrementAndGet();
        }
    }

    public abstract void onReceiveTracked(Context context, Intent intent);
}
