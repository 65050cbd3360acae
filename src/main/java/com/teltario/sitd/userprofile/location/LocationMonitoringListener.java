/*
 * Marker interface with no methods.
 */
package com.teltario.sitd.userprofile.location;

public interface LocationMonitoringListener {
}
