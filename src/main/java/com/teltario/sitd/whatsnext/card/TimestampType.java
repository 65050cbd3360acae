/*
 * Declares five timestamp constants, with no data or behavior of their own.
 */
package com.teltario.sitd.whatsnext.card;

public enum TimestampType {
    HEAD,
    TODAY,
    NONE,
    AFTER_DAILY_SUMMARY,
    AFTER_TODAY_DAILY_SUMMARY;
}
