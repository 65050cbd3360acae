package com.teltario.sitd.whatsnext;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.sitd.pkgevent.CallEvent;
import com.teltario.sitd.pkgevent.EventInfo;
import com.teltario.sitd.pkgevent.MailEvent;
import com.teltario.sitd.pkgevent.SmsEvent;
import com.teltario.sitd.whatsnext.contentprovider.ContentProviderUtils;
import com.teltario.sitd.whatsnext.contentprovider.WhatsNextContentProvider;
import com.teltario.sitd.whatsnext.core.PreferencesManager;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class MissInfoActivity extends Activity{
	private List<EventInfo> _events = null;
	private EventCardAdapter mCardAdapter = new EventCardAdapter();
    private ListView mList = null;

	WhatsNextDataProviderObserver whatsNextDataProviderObserver;
	class WhatsNextDataProviderObserver extends ContentObserver {
		public WhatsNextDataProviderObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			Logger.v(this, "Content Provider change");
			loadData();
			refreshList();
		}
	}

	public void loadData() {
		if (_events == null) {
			_events = new ArrayList<EventInfo>();
		} else {
			_events.clear();
		}

		Uri uri = Uri.withAppendedPath(
				WhatsNextContentProvider.CONTENT_URI,
				"wine");

		String selection = "DEL_RECORD IS NOT 1";

		Cursor cursor = getContentResolver().query(uri,  null, selection, null, "TIME DESC");

		TreeSet<String> userId = new TreeSet<String>();
		TreeSet<String> callUris = new TreeSet<String>();
		TreeSet<String> msgUris = new TreeSet<String>();
		TreeSet<String> mailUris = new TreeSet<String>();
		if (cursor != null) {
			while(cursor.moveToNext()) {
				int type = cursor.getInt(cursor.getColumnIndex("TYPE"));
				long time = cursor.getLong(cursor.getColumnIndex("TIME"));
				String title = cursor.getString(cursor.getColumnIndex("TITLE"));
				String content = cursor.getString(cursor.getColumnIndex("CONTENT"));
				String extraInfo = cursor.getString(cursor.getColumnIndex("EXTRA_INFO"));
				boolean isFind = false;
				boolean isAlready=false;

				// Stored row types 8/9/10 map to event types 0/1/2 (call, sms, mail)
				switch (type) {
				case 8:
					CallEvent missedCall = CallEvent.toEvent(extraInfo);
					String callUri = missedCall.getContactUri()+"_"+missedCall.getCallTime();
					isAlready = callUris.add(callUri);

					missedCall.setMissed(1);
					for (EventInfo event : _events) {
						if (event.getType() != 0) {
							continue;
						}

						CallEvent call = ((CallEvent)event);
						if (!call.getPhone().equals(missedCall.getPhone())) {
							continue;
						}

						if(isAlready)call.setMissed(call.getMissed() + 1);
						isFind = true;
						break;
					}

					if (!isFind) {
						userId.add(missedCall.getPhone());
						_events.add(missedCall);
					}
					break;
				case 9:
					SmsEvent sms = SmsEvent.toEvent(extraInfo);
					isAlready = msgUris.add(sms.getMessageUri());

					sms.setUnreadNumber(1);
					for (EventInfo event : _events) {
						if (event.getType() != 1) {
							continue;
						}

						SmsEvent message = ((SmsEvent)event);
						if (!message.getPhone().equals(sms.getPhone())) continue;

						if(isAlready)message.setUnreadNumber(message.getUnreadNumber() + 1);
						isFind = true;
						break;
					}

					if (!isFind) {
						userId.add(sms.getPhone());
						_events.add(sms);
					}
					break;
				case 10:
					MailEvent mail = MailEvent.toEvent(extraInfo);
					isAlready = mailUris.add(mail.getMailUri());

					mail.setUnreadNumber(1);
					for (EventInfo event : _events) {
						if (event.getType() != 2) {
							continue;
						}

						MailEvent foundMail = ((MailEvent)event);
						if (!foundMail.getContactUri().equals(mail.getContactUri())) {
							continue;
						}
						if(isAlready) foundMail.setUnreadNumber(foundMail.getUnreadNumber() + 1);
						isFind = true;
						break;
					}

					if (!isFind && mail.getContactUri() != null) {
						userId.add(mail.getContactUri());
						_events.add(mail);
					}
					break;
				default:
					break;
				}
			}
			cursor.close();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setRequestedOrientation(getResources().getInteger(R.integer.config_screen_orientation));
		setContentView(R.layout.service_miss_info_activity);
		updateColorfulTextView();
		mList = (ListView) findViewById(R.id.sitdv2_list);
		mList.setAdapter(mCardAdapter);
		whatsNextDataProviderObserver = new WhatsNextDataProviderObserver(new Handler());
	}



	@Override
	protected void onResume() {
		super.onResume();
		launchTutorialIfNeeded();
		if (isFinishing()) {
			return;
		}
		getContentResolver().registerContentObserver(Uri.withAppendedPath(WhatsNextContentProvider.CONTENT_URI, "wine"), true, whatsNextDataProviderObserver);
		loadData();
		refreshList();
	}

	private void launchTutorialIfNeeded() {
		final boolean tos = PreferencesManager.getDeclarationAssent(this);
		if (tos == false) {
			final Intent intent = new Intent(getApplicationContext(), TutorialActivity.class);
			startActivity(intent);
			this.finish();
		}
	}

	private void launchMainActivity() {
		Intent actionIntent = new Intent();
		actionIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		actionIntent.setClass(this, CardDeckActivity.class);
		startActivity(actionIntent);
		finish();
	}

	private void refreshList() {
		if (_events.isEmpty()) {
			launchMainActivity();
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Logger.v(this,"***** Event size: " + _events.size() + " *****");
					mCardAdapter.notifyDataSetInvalidated();
					mCardAdapter.mEventCards.clear();
					if (!_events.isEmpty()) {
						mCardAdapter.mEventCards.addAll(_events);
					}
					mCardAdapter.notifyDataSetChanged();
				}
			});     
		}
	}

	View.OnClickListener _btnBackListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			launchMainActivity();
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		getContentResolver().unregisterContentObserver(whatsNextDataProviderObserver);
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setRequestedOrientation(getResources().getInteger(R.integer.config_screen_orientation));
        updateColorfulTextView();
    }

    private void updateColorfulTextView() {
        TextView textViewColorful = (TextView) findViewById(R.id.top_space);
        boolean isColorful = getResources().getBoolean(R.bool.colorful);
        textViewColorful.setVisibility(isColorful ? View.VISIBLE : View.GONE);
        int statusH = ColorfulActionBarUtility.getStatusBarHeight(this);
        int actionbarH = ColorfulActionBarUtility.getActionBarHeight(this);
        textViewColorful.setHeight(statusH + actionbarH);
        textViewColorful.setBackgroundColor( getResources().getColor(R.color.holo_blue) );
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.miss_info_menu, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			final Intent homeIntent = new Intent();
			homeIntent.setClass(this, CardDeckActivity.class);
			startActivity(homeIntent);
			this.finish();
			break;
		case R.id.option_settings:
			final Intent intentSettings = new Intent();
			intentSettings.setClass(this, SettingActivity.class);
			startActivity(intentSettings);
			break;
		case R.id.option_vincents_favorites:
			try {
				Intent ifavor = new Intent("android.intent.action.ASUS_ENTER_FAVORITE");
				startActivity(ifavor);
			} catch (Exception e) {
				Logger.w(this, "WhatsNext Menu android.intent.action.ASUS_ENTER_FAVORITE NG");
				try {
					Intent ifavor = new Intent("com.android.contacts.action.LIST_STARRED");
					startActivity(ifavor);
				} catch (Exception ee) {
					Logger.w(this, "WhatsNext Menu com.android.contacts.action.LIST_STARRED NG");
				}
			}
			break;
		case R.id.option_vincents_vip_group:
			try {
				Intent ivip = new Intent("android.intent.action.ASUS_ENTER_VIP_GROUP");
				startActivity(ivip);
			} catch (Exception e) {
				Logger.w(this, "WhatsNext Menu android.intent.action.ASUS_ENTER_VIP_GROUP NG");
				try {
					Intent ivip = new Intent("com.android.contacts.action.LIST_STARRED");
					startActivity(ivip);
				} catch (Exception ee) {
					Logger.w(this, "WhatsNext Menu com.android.contacts.action.LIST_STARRED NG");
				}
			}
			break;
		case R.id.option_clear_all:
			ContentProviderUtils.clearTable(this, "wine", true);
			launchMainActivity();
			break;
		case R.id.option_tutorial:
			final Intent tutorialIntent = new Intent(getApplicationContext(), TutorialActivity.class);
			startActivity(tutorialIntent);
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	private class EventCardAdapter extends BaseAdapter {
		public int getViewTypeCount() {
			return 3;
		}

		public int getItemViewType(int position) {
			EventInfo eventInfo = (EventInfo) getItem(position);        
			return eventInfo.getType();
		}

		List<EventInfo> mEventCards = new ArrayList<EventInfo>();

		@Override
		public int getCount() {
			return mEventCards.size();
		}

		@Override
		public Object getItem(int pos) {
			return mEventCards.get(pos);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			EventInfo eventInfo = (EventInfo) getItem(position);
			View card = eventInfo.renderAsAppCard(convertView, MissInfoActivity.this, 0, null, false, 0);

			if (position % 2 == 0) {
				card.setBackgroundResource(R.drawable.service_miss_callcard_bg1);
			} else {
				card.setBackgroundResource(R.drawable.service_miss_callcard_bg2);
			}

			return card;
		}

	}
}
