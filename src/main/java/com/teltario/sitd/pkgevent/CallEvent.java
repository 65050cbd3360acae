package com.teltario.sitd.pkgevent;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import com.teltario.sitd.tool.Formatter;
import com.teltario.sitd.whatsnext.Logger;
import com.teltario.sitd.whatsnext.view.OnExpandOrCollapseIndicatorClickListener;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Call card event, type 0, stored as JSON. It shows a missed-call hint, the number, the call time
 * and the contact photo.
 */
public class CallEvent extends EventInfo {
	private static class ViewHolder {
		TextView hint = null;
		QuickContactBadge portrait = null;
		TextView caller = null;
		TextView number = null;
		TextView callTime = null;
	}

	long callTime = 0;
	long callId = 0;
	String phone = null;
	int missed = 0;

	public CallEvent() {
		super();
		type = 0;
	}

	public String getPhone() {
		return phone;
	}

	/**
	 * get call start time
	 *
	 */
	public long getCallTime() {
		return callTime;
	}

	public int getMissed() {
		return missed;
	}

	public void setMissed(int missed) {
		this.missed = missed;
	}

	public String toJSON() {
		JSONObject jsObj = new JSONObject();
		try {
			// Keys must match those read in toEvent. A failed put is logged, and the partly filled
			// JSON is still returned.
			jsObj.put("type", type).put("startTime", getStartTime()).put("endTime", getEndTime()).put("hint", hint);
			jsObj.put("contactUri", contactUri).put("name", name).put("countdown", countdown);
			jsObj.put("eventUri", eventUri).put("eventTitle", eventTitle).put("eventName", eventName);

			jsObj.put("callTime", callTime).put("phone", phone).put("missed", missed).put("callId", callId);
		} catch (JSONException e) {
			Logger.d(CallEvent.class.getSimpleName(), e.getMessage());
			e.printStackTrace();
		}

		return jsObj.toString();
	}

	public static CallEvent toEvent(String json) {
		CallEvent event = new CallEvent();

		try {
			JSONObject jsObj = new JSONObject(json);

			// The type is read from the raw string through EventInfo.getType, not from jsObj.
			event.type = EventInfo.getType(json);
			// The opt getters turn missing keys into 0 or "". JSONObject.put drops null values, so
			// a null phone or name comes back as "".
			event.setStartTime(jsObj.optLong("startTime"));
			event.setEndTime(jsObj.optLong("endTime"));

			event.contactUri = jsObj.optString("contactUri");
			event.name = jsObj.optString("name");

			event.eventUri = jsObj.optString("eventUri");
			event.eventTitle = jsObj.optString("eventTitle");
			event.eventName = jsObj.optString("eventName");

			event.callTime = jsObj.optLong("callTime");
			event.callId = jsObj.optLong("callId");
			event.phone = jsObj.optString("phone");
			event.missed = jsObj.optInt("missed");

			event.hint = jsObj.optString("hint");
			event.countdown = jsObj.optLong("countdown");
		} catch (JSONException e) {
			Logger.d(CallEvent.class.getSimpleName(), e.getMessage());
			e.printStackTrace();
		}


		// On malformed JSON this still returns an event, with defaults for every field not read
		// before the failure.
		return event;
	}

	@Override
	public String toString() {
		return "CallEvent [callTime=" + callTime + ", phone=" + phone
				+ ", missed=" + missed + ", type=" + type + ", startTime="
				+ getStartTime() + ", endTime=" + getEndTime()
				+ ", contactUri=" + contactUri + ", name=" + name
				+ ", eventUri=" + eventUri + ", eventTitle=" + eventTitle
				+ ", eventName=" + eventName + ", hint=" + hint + ", hint2="
				+ hint2 + ", countdown=" + countdown + "]";
	}

	@Override
	public View renderAsAppCard(View cvt, Context ctx, int grpPos, OnExpandOrCollapseIndicatorClickListener cardClickListener, boolean hintExpanded, int lastCountdown) {
		if (cvt == null) {
			cvt = View.inflate(ctx, R.layout.event_bulb_of_call, null);
			ViewHolder holder = new ViewHolder();
			holder.hint = (TextView) cvt.findViewById(R.id.hint);
			holder.portrait = (QuickContactBadge) cvt.findViewById(R.id.portrait);
			holder.number = (TextView) cvt.findViewById(R.id.number);
			holder.callTime = (TextView) cvt.findViewById(R.id.callTime);
			cvt.setTag(holder);
		}


		// Views are recycled, so the holder is filled only on a fresh inflate. Every field below
		// is rebound on each call.
		ViewHolder holder = (ViewHolder) cvt.getTag();
		View mBtnNextStep = cvt.findViewById(R.id.next_step);
		// Reset on every bind so a recycled view dials this event's number. ACTION_CALL places the
		// call directly rather than opening the dialer.
		mBtnNextStep.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getPhone() != null)
				{
					Intent i = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + getPhone()));
					v.getContext().startActivity(i);
				}
			}
		});

		// Missed call(s) from 001

		String hintText = ctx.getString(R.string.missed_call_hint, Integer.valueOf(getMissed()), getName());
		// For more than one missed call, the first "call" in the formatted string becomes "calls".
		holder.hint.setText((missed > 1) ? hintText.replaceFirst("call", "calls") : hintText);

		holder.number.setText((phone == null) ? "" : phone);
		holder.callTime.setText(Formatter.formatSameDayTime(ctx, callTime));
		holder.portrait.assignContactFromPhone(phone, true);

		// Concatenating with "" means a null contactUri is parsed as text instead of passing null
		// to Uri.parse.
		Cursor cur = ctx.getContentResolver().query(Uri.parse("" + contactUri), null, null, null, null);
		if (cur != null) {
			try {
				// With an empty cursor the portrait shows the default thumbnail.
				if (cur.getCount() > 0) {
					InputStream is = ContactsContract.Contacts.openContactPhotoInputStream(ctx.getContentResolver(), Uri.parse(contactUri));
					if (is != null) {
						try {
							Bitmap bitmap = BitmapFactory.decodeStream(is);
							holder.portrait.setImageBitmap(bitmap);
						} finally {
							try {
								is.close();
							} catch (IOException e) {
								Logger.d(CallEvent.class.getSimpleName(), e.getMessage());
							}
						}
					} else {
						holder.portrait.setImageResource(R.drawable.juice_calling_thumbnail);
					}
				} else {
					holder.portrait.setImageResource(R.drawable.juice_calling_thumbnail);
				}
			} finally {
				// Closed in finally so the cursor is released even if opening or decoding the
				// photo throws.
				cur.close();
			}
		}
		else {
			holder.portrait.setImageResource(R.drawable.juice_calling_thumbnail);
		}

		return cvt;
	}

	@Override
	public int getCardType() {
		return 0;
	}

	@Override
	public View getAppendixCardAtChildPos(int grpPos, int childPos, boolean isExpanded, View cvt, Context ctx, OnExpandOrCollapseIndicatorClickListener onCardClickListener) {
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
