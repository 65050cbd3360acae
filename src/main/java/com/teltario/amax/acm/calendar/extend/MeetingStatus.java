/*
 * Meeting states with integer codes; valueOf maps a code back to its constant.
 */
package com.teltario.amax.acm.calendar.extend;

public enum MeetingStatus {
	Non_Meeting(0),
	MEETING_WITH_INVITE(1),
	MEETING_WITH_INVITEES(3),
	MEETING_CANCELED_WITH_INVITE(5),
	MEETING_CANCELED_WITH_INVITEES(7);
	public final int value;
	private MeetingStatus(int value) {
		this.value = value; 
	}
	/**
	 * Codes 1, 3, 5 and 7 map to their constants, and any other int, 0 included, yields
	 * Non_Meeting instead of throwing.
	 */
	public static MeetingStatus valueOf(int status) {
		switch (status) {
		case 1:
			return MEETING_WITH_INVITE;
		case 3:
			return MEETING_WITH_INVITEES;
		case 5:
			return MEETING_CANCELED_WITH_INVITE;
		case 7:
			return MEETING_CANCELED_WITH_INVITEES;
		default:
			return Non_Meeting;
		}
	}
}
