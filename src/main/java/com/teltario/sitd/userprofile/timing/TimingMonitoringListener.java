/*
 * Marker interface with no methods.
 */
package com.teltario.sitd.userprofile.timing;

public interface TimingMonitoringListener {
}
