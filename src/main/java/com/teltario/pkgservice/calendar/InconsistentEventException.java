/*
 * Checked exception that carries the calendar Event judged inconsistent and puts its id in the
 * message.
 */
package com.teltario.pkgservice.calendar;

import com.teltario.amax.acm.calendar.Event;

public class InconsistentEventException extends Exception {
	private final Event event;

	public InconsistentEventException(Event event) {
		super ("Event " + event.id + " is found to be inconsistent! ");
		this.event = event;
	}
	
}
