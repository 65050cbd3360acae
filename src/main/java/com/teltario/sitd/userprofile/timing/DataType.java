/*
 * Enum with two constants, Location and Timing.
 */
package com.teltario.sitd.userprofile.timing;

public enum DataType {
    Location, Timing,
}
