/*
 * Shared empty-string constant that implementing classes substitute for null text.
 */
package com.teltario.amax.acm.calendar;

public interface Commonable {
    public static final String EMPTY = new String();
}
