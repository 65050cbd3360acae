/*
 * Receives each throwable that escapes the service's worker threads.
 */
package com.teltario.pentagram;

public interface CrashListener {
    void handle(Throwable t);
}
