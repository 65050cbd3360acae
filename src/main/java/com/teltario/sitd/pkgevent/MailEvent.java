package com.teltario.sitd.pkgevent;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.teltario.sitd.whatsnext.Logger;
import com.teltario.sitd.whatsnext.view.OnExpandOrCollapseIndicatorClickListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unread VIP mail row, type 2, stored as JSON like CallEvent.
 */
public class MailEvent extends EventInfo {

	String mailUri = null;
	String title = null;
	String content = null;
	String senderMail = null;
	long accountKey = 0;
	long mailboxKey = 0;
	int unreadNumber = 0;

	public MailEvent() {
		super();
		type = 2;
	}

	public String getMailUri() {
		return mailUri;
	}

	public int getUnreadNumber() {
		return unreadNumber;
	}

	public void setUnreadNumber(int unreadNumber) {
		this.unreadNumber = unreadNumber;
	}

	public String toJSON() {
		JSONObject jsObj = new JSONObject();
		try {
			jsObj.put("type", type).put("startTime", getStartTime()).put("endTime", getEndTime()).put("hint", hint);
			jsObj.put("contactUri", contactUri).put("name", name).put("countdown", countdown);
			jsObj.put("eventUri", eventUri).put("eventTitle", eventTitle).put("eventName", eventName);
			jsObj.put("mailUri", mailUri).put("title", title).put("content", content).put("senderMail", senderMail);
			jsObj.put("accountKey", accountKey).put("mailboxKey", mailboxKey);
		} catch (JSONException e) {
			Logger.d(MailEvent.class.getSimpleName(), e.getMessage());
		}
		return jsObj.toString();
	}

	public static MailEvent toEvent(String json) {
		MailEvent event = new MailEvent();
		try {
			JSONObject jsObj = new JSONObject(json);
			event.type = EventInfo.getType(json);
			event.setStartTime(jsObj.optLong("startTime"));
			event.setEndTime(jsObj.optLong("endTime"));
			event.contactUri = jsObj.optString("contactUri");
			event.name = jsObj.optString("name");
			event.eventUri = jsObj.optString("eventUri");
			event.eventTitle = jsObj.optString("eventTitle");
			event.eventName = jsObj.optString("eventName");
			event.mailUri = jsObj.optString("mailUri");
			event.title = jsObj.optString("title");
			event.content = jsObj.optString("content");
			event.senderMail = jsObj.optString("senderMail");
			event.accountKey = jsObj.optLong("accountKey");
			event.mailboxKey = jsObj.optLong("mailboxKey");
			event.hint = jsObj.optString("hint");
			event.countdown = jsObj.optLong("countdown");
		} catch (JSONException e) {
			Logger.d(MailEvent.class.getSimpleName(), e.getMessage());
		}
		return event;
	}

	/**
	 * The row of the missed-information list, drawn like a missed call: the hint, the sender and
	 * the time, with a button that answers.
	 */
	@Override
	public View renderAsAppCard(View cvt, Context ctx, int grpPos, OnExpandOrCollapseIndicatorClickListener listener, boolean hintExpanded, int lastCountdown) {
		if (cvt == null) {
			cvt = View.inflate(ctx, R.layout.event_bulb_of_call, null);
		}
		bind(ctx, cvt, R.string.unread_mail_hint, unreadNumber, senderMail, new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + senderMail)));
		return cvt;
	}

	@Override
	public int getCardType() {
		return 2;
	}

	@Override
	public View getAppendixCardAtChildPos(int grpPos, int childPos, boolean isExpanded, View cvt, Context ctx, OnExpandOrCollapseIndicatorClickListener listener) {
		return null;
	}

	@Override
	public int getAppendixCardCount() {
		return 0;
	}

	@Override
	public int getAppendixCardType(int childPos) {
		return 0;
	}
}
