/*
 * Callback run once the service has been idle longer than a threshold in seconds.
 */
package com.teltario.pentagram;

public abstract class IdleListener {

    public final int seconds;

    public IdleListener(int seconds) {
        this.seconds = seconds;
    }

    public abstract void onIdle(long interval);
}
