/*
 * Raises the shared counter in start and lowers it when run finishes, so the count covers the
 * whole thread's life.
 */
package com.teltario.pkgservice;

public class TrackedThread extends Thread {

    public TrackedThread(Runnable runnable) {
        super(runnable);
    }

    @Override
    public synchronized void start() {
        // Incremented before the thread begins, so there is no gap in which the idle check could
        // see zero.
        TrackedContentProvider.counter.incrementAndGet();
        super.start();
    }

    @Override
    public final void run() {
        try {
            super.run();
        } finally {
            TrackedContentProvider.counter.decrementAndGet();
        }
    }
}
