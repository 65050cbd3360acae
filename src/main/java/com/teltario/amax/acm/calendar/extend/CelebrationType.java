/*
 * Celebration kinds, each with a fixed integer code; Non uses -1.
 */
package com.teltario.amax.acm.calendar.extend;

public enum CelebrationType {
	Non(-1),
	Anniversary(1),
	Birthday(0);
	public final int value;
	private CelebrationType(int value) {
		this.value = value;
	}
}
