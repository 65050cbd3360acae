package com.teltario.sitd.pkgevent;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.view.View;

import com.teltario.sitd.tool.ContactUtils;
import com.teltario.sitd.whatsnext.view.OnExpandOrCollapseIndicatorClickListener;

import java.util.List;

/**
 * Type 4. Holds the contact's phone numbers and email addresses, which are filled in by create.
 */
public class ContactEvent extends EventInfo
{
	List<String> phone = null;
	List<String> email = null;

	public ContactEvent()
	{
		super();
		type = 4;
	}

	/**
	 * Casts evt, so it must be a ContactEvent or this throws ClassCastException. A null or empty
	 * contactUri returns it unchanged. Otherwise the same object is filled in and returned.
	 */
	public static ContactEvent create(Context context, EventInfo evt)
	{
		ContactEvent contact = (ContactEvent)evt;
		if(evt.getContactUri() == null || evt.getContactUri().isEmpty())
		{
			return contact;
		}
		long id = ContentUris.parseId(Uri.parse(evt.getContactUri()));
		contact.name = ContactUtils.getName(context, id);
		contact.phone = ContactUtils.getPhoneNumbers(context,id);
		contact.email = ContactUtils.getEmailAddresses(context,id);
		return contact;
	}

	@Override
	public View renderAsAppCard(View cvt, Context ctx, int grpPos, OnExpandOrCollapseIndicatorClickListener cardClickListener, boolean hintExpanded, int lastCountdown) {
		return null;
	}

	@Override
	public int getCardType() {
		return 0;
	}

	@Override
	public View getAppendixCardAtChildPos(int grpPos, int childPos,
			boolean isExpanded, View cvt, Context ctx,
			OnExpandOrCollapseIndicatorClickListener onCardClickListener) {
		return null;
	}

	@Override
	public int getAppendixCardCount(){return 0;}

	@Override
	public int getAppendixCardType(int childPos)
	{

		return 0;
	}

}
