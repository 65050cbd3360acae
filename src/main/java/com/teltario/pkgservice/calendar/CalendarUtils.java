/*
 * Static helpers that turn an Android calendar event into knowledge-base triples and build query
 * fragments. getBasicTriples and getParticipantTriples each return a new list of triples keyed by
 * the event's URI. The participant path reads attendee rows from the calendar provider through
 * getGuestFromEventId, which maps each email to a contact resource URI with getContactFromEmail.
 * produceInClause and createPeriodContentValue build reusable pieces for SPARQL filters and
 * provider constraints.
 */
package com.teltario.pkgservice.calendar;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import com.teltario.amax.acm.calendar.Event;
import com.teltario.pentagram.Triple;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.joda.time.DateTime;
import org.openrdf.query.parser.sparql.SPARQLUtil;

public class CalendarUtils {
	/**
	 * Builds the contact resource URI by appending the raw email unchanged to a fixed prefix, so
	 * it never returns null.
	 */
	static String getContactFromEmail(String email)
	{
		return "http://echo.teltario.com/pkg/resource/" + email;
	}

	/* package */ static List<String> getGuestFromEventId(Context context, long eventId, String notIncludeEmail) {
		// Collects one contact URI per attendee row and skips the attendee whose email matches
		// notIncludeEmail, ignoring case; a null cursor yields an empty list.
		List<String> guestUriList = new ArrayList<String>();
		Cursor cursor = null;
		String[] projection = new String[] { CalendarContract.Attendees.ATTENDEE_EMAIL, CalendarContract.Attendees.ATTENDEE_NAME };
		cursor = CalendarContract.Attendees.query(context.getContentResolver(), eventId, projection);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					try {
						String email = cursor.getString(0);
						if (notIncludeEmail != null && notIncludeEmail.equalsIgnoreCase(email))
							continue;
						String url = CalendarUtils.getContactFromEmail(email);
						guestUriList.add(url);
					} catch (Exception e) {
						// A row that throws is logged and skipped, so the remaining attendees are
						// still returned.
						e.printStackTrace();
					}
				}
			} finally {
				// Closing in finally releases the cursor even if iteration throws.
				cursor.close();
			}
		}
		return guestUriList;
	}

	public static Uri getUriForEventId(Object eventId) {
		return Uri.withAppendedPath(CalendarContract.Events.CONTENT_URI, String.valueOf(eventId));
	}

	/**
	 * Wraps each URI as an encoded IRI followed by ', ', then overwrites the last comma with ')',
	 * so a and b give '(<a>, <b>) '. Callers must pass at least one URI, because the replaced
	 * index is the length minus two.
	 */
	public static final String produceInClause(Collection<String> uris) {
		StringBuilder inSb = new StringBuilder("(");
		 for (String uri : uris) {
			 inSb.append("<").append(SPARQLUtil.encodeString(uri)).append(">, ");
		 }
		 inSb.setCharAt(inSb.length() - 2, ')');
		return inSb.toString();
	}	
	public static ContentValues createPeriodContentValue(DateTime start, DateTime end) {
		ContentValues constraint = new ContentValues();

		// Limit results to events in this time period
		constraint.put(CalendarContract.Events.DTSTART, start.getMillis());
		constraint.put(CalendarContract.Events.DTEND, end.getMillis());
		
		return constraint;
	}	
	
	public static List<Triple> getParticipantTriples(Event calendarEvent,
			String eventUri, Context app) {
		List<Triple> ret = new ArrayList<Triple>();
		long eventId = calendarEvent.id;
		String accountName = calendarEvent.account.accountName;
		// The account owner counts as organizer when the organizer email equals the account name,
		// ignoring case; a null organizer never counts.
		boolean bUserIsOrganizer = calendarEvent.organizer == null ? false : calendarEvent.organizer.equalsIgnoreCase(accountName);
		String deleteEmail = accountName;
		// The account owner's own attendee row is excluded, so only other people become
		// participants.
		List<String> guests = CalendarUtils.getGuestFromEventId(app,
				eventId, deleteEmail);
		for (String g : guests) {
			ret.add(new Triple(eventUri, "http://echo.teltario.com/pkg/schema#hasParticipant", g, Triple.Type.RESOURCE));
		}

		// An organizer triple is added only for someone other than the account owner, and only
		// when the organizer email is non-empty.
		if (!bUserIsOrganizer && calendarEvent.organizer != null
				&& !calendarEvent.organizer.isEmpty()) {
			String organizer = CalendarUtils.getContactFromEmail(calendarEvent.organizer);
			if (organizer != null) {
				ret.add(new Triple(eventUri, "http://echo.teltario.com/pkg/schema#hasOrganizer", organizer, Triple.Type.RESOURCE));
			}
		}
		return ret;
	}	
	
	public static List<Triple> getBasicTriples(Event calendarEvent,
			String eventUri, String syncId, Context context) {
		String title = calendarEvent.title;
		List<Triple> ret = new ArrayList<Triple>();

		if (title != null && !title.isEmpty()) {
			ret.add(new Triple(eventUri, "http://echo.teltario.com/pkg/schema#hasSubject", title, Triple.Type.DATATYPE));
		}
		if (calendarEvent.location != null
				&& !calendarEvent.location.isEmpty()) {
			ret.add(new Triple(eventUri, "http://echo.teltario.com/pkg/schema#hasLocation", calendarEvent.location, Triple.Type.DATATYPE));
		}
		if (calendarEvent.description != null
				&& !calendarEvent.description.isEmpty()) {
			ret.add(new Triple(eventUri, "http://echo.teltario.com/pkg/schema#hasNote",
					calendarEvent.description, Triple.Type.DATATYPE));
		}

		if (syncId != null) {
			ret.add(new Triple(eventUri, "http://echo.teltario.com/pkg/schema#syncId", syncId, Triple.Type.DATATYPE));
		}

		// Instance URIs end in '-' plus the start millis (see getInstanceUri), so the part before
		// the first hyphen is the base event URI; for example '.../events/42-5000' gives
		// '.../events/42'.
		ret.add(new Triple(eventUri, "http://echo.teltario.com/pkg/schema#androidUri", eventUri.split("-")[0], Triple.Type.DATATYPE));

		// A cancelled event gets a boolean cancelled triple; otherwise no triple is written for
		// that flag.
		if (calendarEvent.isCanceled())
			ret.add(new Triple(eventUri, "http://echo.teltario.com/pkg/schema#cancelled", true, Triple.Type.DATATYPE));

		return ret;
	}

}
