/*
 * Holds one count on the shared provider counter from construction until the cursor is first
 * closed or finalized.
 */
package com.teltario.pkgservice;

import android.database.AbstractCursor;

public abstract class TrackedCursor extends AbstractCursor {

    public TrackedCursor() {
        TrackedContentProvider.counter.incrementAndGet();
    }

    /**
     * Ensures only one decrement, even if close is called twice or finalization follows close.
     */
    private boolean closed = false;

    @Override
    public void close() {
        try {
            super.close();
        } finally {
            if (!closed) {
                closed = true;
                TrackedContentProvider.counter.decrementAndGet();
            }
        }
    }

    @Override
    protected void finalize() {
        try {
            super.finalize();
        } finally {
            if (!closed) {
                closed = true;
                TrackedContentProvider.counter.decrementAndGet();
            }
        }
    }
}
