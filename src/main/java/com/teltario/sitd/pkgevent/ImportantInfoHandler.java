package com.teltario.sitd.pkgevent;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.teltario.sitd.tool.CallLogUtils;
import com.teltario.sitd.tool.ContactUtils;
import com.teltario.sitd.tool.EmailUtils;
import com.teltario.sitd.tool.SmsUtils;
import com.teltario.sitd.whatsnext.contentprovider.WhatsNextContentProvider;

import java.util.List;
import java.util.Set;

/**
 * Runs on the given looper. Message 41 checks unread SMS, 31 VIP email and 51 unanswered calls
 * from important contacts. Each keeps at most one row of TYPE 9, 10 or 8 in the "wine" table.
 */
public class ImportantInfoHandler extends Handler {
	public Context mContext = null;

	public ImportantInfoHandler(Looper looper, Context context) {
		super(looper);
		mContext = context;
	}

	private Set<Long> mImportantIds = null;
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (msg.what) {
			// Any exception ends this check with no change notification.
			case 41:
			{
				try
				{
					Set<Long> set = getImportantIds();

					boolean bHasIds = SmsUtils.hasUnreadSms(mContext, set);
					if (bHasIds) {
							insertMissedSms();
					}
					else
					{
						delete(mContext,String.valueOf(9));
					}
					notifyDatabaseChange();
				}
				catch (Exception ex) {
				}

				break;
			}
			case 31:
			{
				try
				{
					Set<Long> set = getImportantIds();
					List<String> addressList = ContactUtils.getEmails(this.mContext, set);
					boolean bHasIds = EmailUtils.hasUnreadVipEmail(this.mContext, addressList);
					if (bHasIds)
					{
							insertMissedEmail();
					}
					else
					{
						delete(this.mContext,String.valueOf(10));
					}

					notifyDatabaseChange();
				}
				catch (Exception ex) {
				}
				break;
			}
			case 51:
			{
				try
				{
					Set<Long> set = getImportantIds();

					List<CallLogUtils.PhoneCall> calls = CallLogUtils.getUnansweredCall(mContext, set);
					if (calls.size() > 0) {
							// Only the first call returned is stored.
							insertMissedCall(calls.get(0));
					}
					else
					{
						delete(mContext,String.valueOf(8));
					}
					notifyDatabaseChange();
				}
				catch (Exception ex) {
				}

				break;
			}
			case 21:
			{
				try
				{
					// Reloads the ids, then drops pending checks and schedules all three 5000 ms
					// later. Repeated 21s within that window therefore collapse into one round of
					// checks.
					mImportantIds = ContactUtils.getImportantIds(mContext);
					this.removeMessages(41);
					this.removeMessages(31);
					this.removeMessages(51);
					this.sendMessageDelayed(this.obtainMessage(41), 5000);
					this.sendMessageDelayed(this.obtainMessage(31), 5000);
					this.sendMessageDelayed(this.obtainMessage(51), 5000);
				}
				catch (Exception ex) {
				}
				break;
			}
			default:
				break;
		}

	}


	private void insertMissedEmail()
	{
		MailEvent mail = new MailEvent();
		// Fixed placeholder values with start time 0. The row marks only that an unread VIP email
		// exists.
		mail.mailUri = "mailUri";
		mail.contactUri = "contactUri";
		mail.name = "name";
		mail.title = "title";
		mail.setStartTime(0);
		mail.eventTitle = "";
		mail.content = "";
		mail.eventUri = "";
		mail.senderMail = "senderMail";
		mail.accountKey = 0;
		mail.mailboxKey = 0;
		mail.eventName = "EMAIL";
		insertMiss(mContext,10,mail.name, mail.title, mail.mailUri, mail.getStartTime(), mail.toJSON());
	}
	private void insertMissedSms()
	{
		SmsEvent sms = new SmsEvent();
		sms.contactUri = "contactUri";
		sms.name = "name";
		sms.messageUri = "messageUri";
		sms.message = "message";
		sms.eventTitle = "";
		sms.setStartTime(0);
		sms.eventUri = "";
		sms.phone = "phone";
		sms.eventName = "SMS";
		insertMiss(mContext,9,sms.name,sms.message,sms.messageUri,sms.getStartTime(),sms.toJSON());
	}
	private void insertMissedCall(CallLogUtils.PhoneCall phoneCall)
	{
		CallEvent call = new CallEvent();
		if (phoneCall.contactId < 0)
		{
			// A negative contactId means no contact entry, so the URI and name are built from the
			// number.
			call.contactUri = "http://contacts.example/pkg/resource/" + phoneCall.number;
			call.name = phoneCall.number;
		}
		else
		{
			call.contactUri = ContactUtils.getUriForContactId(phoneCall.contactId).toString();
			call.name = phoneCall.name;
		}

		call.callTime = phoneCall.date;
		call.callId = phoneCall.id;

		call.eventTitle = "";
		call.setStartTime(0);
		call.eventUri = "";
		call.phone = phoneCall.number;
		call.eventName = "Missed Call";
		if(call!=null)
		{
			insertMiss(mContext,8,call.name,call.eventName,null,call.callTime,call.toJSON());
		}
	}
	/**
	 * A null type returns 0 without a query. type goes straight into the SQL text, so it must be a
	 * numeric string. Only rows whose DEL_RECORD is not 1 are removed. Errors are printed and 0 is
	 * returned.
	 */
	public static int delete(Context context, String type)
	{
		String selections = "";

		if(type == null)
		{
			return 0;
		}
		else
		{
			try
			{
				selections = "TYPE" + "=" + type + " and " + "DEL_RECORD" + " IS NOT 1";
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			int deleNum = 0;
			try
			{
				deleNum = context.getContentResolver().delete(Uri.withAppendedPath(WhatsNextContentProvider.CONTENT_URI, "wine"), selections, null);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}

			return deleNum;
		}
	}

	/**
	 * Inserts only when no row of this TYPE exists, whatever its DEL_RECORD. A later event of the
	 * same type never replaces the first row's time or content. All errors are dropped.
	 */
	public static void insertMiss(Context context, int type, String titleStr,String contentStr ,String imageUri, long time,String extra)
	{
		try
		{
			ContentValues insertValues = new ContentValues();
			insertValues.put("TYPE", type);
			insertValues.put("TIME", time);
			insertValues.put("CONTENT", contentStr);
			insertValues.put("TITLE", titleStr);
			insertValues.put("EXTRA_INFO", extra);

			String selections = "TYPE" + "=" + type ;
			Cursor queryCursor = null;
			Uri uri = Uri.withAppendedPath(WhatsNextContentProvider.CONTENT_URI, "wine");

			try {
				queryCursor = context.getContentResolver().query(uri, null, selections, null, null);
				if (queryCursor != null) {

					if (queryCursor.getCount() == 0) {
						context.getContentResolver().insert(Uri.withAppendedPath(WhatsNextContentProvider.CONTENT_URI, "wine"), insertValues);

					}
				}
			}finally {
				if (queryCursor != null)
				queryCursor.close();
			}
		}
		catch (Exception ex)
		{
		}
	}
	private void notifyDatabaseChange() {
		mContext.getContentResolver().notifyChange(
				Uri.withAppendedPath(WhatsNextContentProvider.CONTENT_URI,
						"wine"), null);
	}
	/**
	 * Loaded once and cached. Only message 21 reloads the ids.
	 */
	private Set<Long> getImportantIds() {
		Set<Long> set = null;
		if (mImportantIds == null)
			mImportantIds = ContactUtils.getImportantIds(mContext);
		set = mImportantIds;
		return set;
	}
}
