/*
 * Names of start and end time fields, including revised begin and end.
 */
package com.teltario.amax.acm.calendar.extend;

public enum TimeField{
	dtstart,
	dtend,
	begin,
	end,
	revised_begin,
	revised_end,
}
