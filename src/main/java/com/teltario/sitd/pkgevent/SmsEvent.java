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
 * Unread message row, type 1, stored as JSON like CallEvent.
 */
public class SmsEvent extends EventInfo {

	String messageUri = null;
	String message = null;
	String phone = null;
	int unreadNumber = 0;

	public SmsEvent() {
		super();
		type = 1;
	}

	public String getMessageUri() {
		return messageUri;
	}

	public String getPhone() {
		return phone;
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
			jsObj.put("messageUri", messageUri).put("message", message).put("phone", phone);
		} catch (JSONException e) {
			Logger.d(SmsEvent.class.getSimpleName(), e.getMessage());
		}
		return jsObj.toString();
	}

	public static SmsEvent toEvent(String json) {
		SmsEvent event = new SmsEvent();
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
			event.messageUri = jsObj.optString("messageUri");
			event.message = jsObj.optString("message");
			event.phone = jsObj.optString("phone");
			event.hint = jsObj.optString("hint");
			event.countdown = jsObj.optLong("countdown");
		} catch (JSONException e) {
			Logger.d(SmsEvent.class.getSimpleName(), e.getMessage());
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
		bind(ctx, cvt, R.string.unread_message_hint, unreadNumber, phone, new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phone)));
		return cvt;
	}

	@Override
	public int getCardType() {
		return 1;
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
