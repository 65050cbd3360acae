/*
 * Shows a scrolling deck of upcoming cards read from the app's content provider and keeps it
 * current while the screen is visible. onResume first checks that the feature is enabled and shows
 * a prompt dialog if it is not. When it is enabled, onResume starts a background CardLoaderTask
 * and a VIP badge count load, each on its own single-thread executor, and registers a content
 * observer and a broadcast receiver that rerun those loads. The card loader turns cursor rows into
 * EventInfo cards by type, then schedules the next reload through MyInnerHandler for the earliest
 * card expiry or upcoming event start. The list view and the VIP bar are inflated lazily from
 * ViewStubs the first time they are needed. Static fields carry a requested card index or event id
 * from the launching intent to the next finished load.
 */
package com.teltario.sitd.whatsnext;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.teltario.amax.acm.calendar.CalendarManager;
import com.teltario.amax.acm.calendar.Event;
import com.teltario.pkgservice.PkgApplication;
import com.teltario.sitd.pkgevent.CalendarEvent;
import com.teltario.sitd.pkgevent.CardType;
import com.teltario.sitd.pkgevent.EventInfo;
import com.teltario.sitd.pkgevent.EventParser;
import com.teltario.sitd.pkgevent.RenderingStrategy;
import com.teltario.sitd.pkgevent.WeatherEvent;
import com.teltario.sitd.tool.LocationAccessUtils;
import com.teltario.sitd.tool.UtilityTools;
import com.teltario.sitd.whatsnext.card.CardId;
import com.teltario.sitd.whatsnext.card.CardSource;
import com.teltario.sitd.whatsnext.contentprovider.ContentProviderUtils;
import com.teltario.sitd.whatsnext.contentprovider.WhatsNextContentProvider;
import com.teltario.sitd.whatsnext.core.PreferencesManager;
import com.teltario.sitd.whatsnext.service.AnalyticsService;
import com.teltario.sitd.whatsnext.view.DismissCallbackDelegate;
import com.teltario.sitd.whatsnext.view.OnExpandOrCollapseIndicatorClickListener;
import com.teltario.sitd.whatsnext.view.SwipeDismissListViewTouchListener;
import com.teltario.sitd.whatsnext.vipinfo.VIPBadgeSource;
import com.teltario.sitd.whatsnext.vipinfo.VIPInfo;
import com.teltario.sitd.whatsnext.vipinfo.VIPInfoWatcher;
import com.uservoice.uservoicesdk.UserVoice;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.joda.time.DateTime;

public class CardDeckActivity extends Activity implements OnExpandOrCollapseIndicatorClickListener {
	/**
	 * Opens the deck from outside the app; a calendar card opens at its event.
	 */
	public static Intent createIntent(CardId cardId) {
		// FLAG_ACTIVITY_NEW_TASK lets this intent be started from a non-Activity context.
		Intent intent = new Intent().setClassName("com.teltario.sitd.whatsnext", CardDeckActivity.class.getName())
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (cardId.getCategory() == CardSource.CALENDAR) {
			intent.putExtra("event_id", ContentUris.parseId(Uri.parse(cardId.getId().split("-")[0])));
		}
		return intent;
	}

	/**
	 * Group index to scroll to after the next successful load, with -1 meaning none. It is static,
	 * so all instances of this activity share it, and onPostExecute resets it to -1 once applied.
	 */
	private static int cardIndex = -1;
	/**
	 * Calendar event id taken from a launching intent. onPostExecute converts it to cardIndex once
	 * the cards are loaded, then resets it to -1.
	 */
	private static long mEventIdFromNotification = -1;
	private DailyViewAdapter mCardDeckAdapter;
	ExpandableListView mList = null;
	private boolean mIsObserverRegistered = false;
	/**
	 * Each executor has one thread, so reloads queued while a load is running wait for it and
	 * finish in the order they were requested.
	 */
	private static final Executor cardLoaderExecutor = Executors.newSingleThreadExecutor();
	private static final Executor missInfoExecutor = Executors.newSingleThreadExecutor();
	private final ExpandableListView.OnGroupClickListener mOnCardClickListener = new ExpandableListView.OnGroupClickListener() {

		@Override
		public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

			// Marking the launch source as Others makes the next onResume skip launch analytics,
			// so returning from the card's target screen is not counted as a new launch.
			getIntent().putExtra("launch_source", AnalyticsService.LaunchSource.Others.name());

			EventInfo event = (EventInfo) parent.getExpandableListAdapter().getGroup(groupPosition);
			// The card decides the outcome. Returning true tells ExpandableListView the click was
			// handled, so the group is not expanded or collapsed by default.
			return event.onCardClick(v.getContext());
		}

	};

	/**
	 * onChange is posted through a Handler on the main thread.
	 */
	private final WhatsNextDataProviderObserver mCardShelfObserver = new WhatsNextDataProviderObserver(new Handler());
	/**
	 * Set in onPause and onPreExecute. onPostExecute only checks it for non-null to decide whether
	 * to restore mListPosition.
	 */
	private Parcelable mListViewState;
	/**
	 * Static so that LocationAccessDialogFragment, a static nested class, can clear it from its
	 * button handlers.
	 */
	private static DialogFragment mLocationAccessDialog = null;
	/**
	 * Created on the main thread, so messages posted to it from doInBackground are handled on the
	 * main thread.
	 */
	MyInnerHandler myHandler = new MyInnerHandler(this);
	/**
	 * Sum of VIP badge counts from the last MissInfoCountLoader run. It decides whether the VIP
	 * bar is shown after a card load.
	 */
	private int mVIPInfoCount = 0;
	/**
	 * First visible list position, captured in onPreExecute before the adapter data is replaced.
	 */
	private int mListPosition = 0;

	/**
	 * Holds the activity only through a WeakReference. A delayed message that arrives after the
	 * activity has been collected is dropped.
	 */
	static class MyInnerHandler extends Handler {
		private static final int MSG_TIME_TICK = 1;
		private static final int MSG_FETCH_NEXT = 2;
		WeakReference<CardDeckActivity> mApp;

		MyInnerHandler(CardDeckActivity app) {
			mApp = new WeakReference<CardDeckActivity>(app);
		}

		@Override
		public void handleMessage(Message message) {
			CardDeckActivity app = mApp.get();
			if (app != null) {
				switch (message.what) {
					case MSG_TIME_TICK:
						// Reload scheduled by doInBackground for when a card expires or an event
						// is about to start.
						app.new CardLoaderTask().execute();
						break;
					case MSG_FETCH_NEXT:
						// The notification is rebuilt only when NOTI_INDEX is exactly 1. A missing
						// extra reads as 0 and is skipped.
						if(app.getIntent()!=null
						&& app.getIntent().hasExtra("com.teltario.sitd.whatsnextwidget.NOTI_INDEX")
						&&app.getIntent().getIntExtra("com.teltario.sitd.whatsnextwidget.NOTI_INDEX", 0)==1){
							UtilityTools.createWhatsNextNoficitaionFromStack(app);
						}
						EventParser.fetchNextEvents(app);
						break;
				}
			}
		}

	}

	/**
	 * Logs a warning instead of letting ActivityNotFoundException escape when nothing resolves the
	 * intent.
	 */
	private void startActivitySafely(Intent i) {
		try {
			startActivity(i);
		} catch (ActivityNotFoundException e) {
			Logger.w(this, "No activity found to handle this intent " + i);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// OR-ing DISPLAY_SHOW_CUSTOM into the existing options keeps them and adds the custom
		// view, which replaces the cleared title.
		this.getActionBar().setTitle("");
		this.getActionBar().setDisplayOptions(this.getActionBar().getDisplayOptions() | ActionBar.DISPLAY_SHOW_CUSTOM);
		this.getActionBar().setCustomView(R.layout.y_colorful_actionbar_layout);
		// Fragment transactions may be committed again. showDialog checks this flag.
		mStateSaved = false;
		// The orientation comes from an integer resource, so it can differ per resource
		// configuration.
		setRequestedOrientation(getResources().getInteger(R.integer.screen_orientation));
		setContentView(R.layout.y_card_deck_layout);
		// Must follow setContentView, because it looks up a view from that layout.
		updateColorfulTextView();
		// Drops a reference that a previous instance may have left in this static field.
		mLocationAccessDialog = null;

		Configuration config = getResources().getConfiguration();
		if(Build.PRODUCT.equalsIgnoreCase("ATT_PadFone")){
			config.uiMode = Configuration.UI_MODE_TYPE_DESK;
		}else{
			config.uiMode = Configuration.UI_MODE_TYPE_NORMAL;
		}

        WhatsNextApp.initUserVoiceConfig(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		invalidateOptionsMenu();

		mStateSaved = false;

		// The prompt returns true when the feature is disabled. In that case no cards load, no
		// observers are registered and no fetch is scheduled.
		if (!showPromptToEnableWhatsNextDialogIfNeeded()) {
			if(PreferencesManager.getTutorialSetting(this)){
				Intent tutorial = new Intent(getApplicationContext(), TutorialActivity.class);
				startActivity(tutorial);
				this.finish();
			}

			loadCardList();
			loadMissInfoCount();

			// A widget item index takes precedence over an event id. Each extra is removed after
			// being read, so a later resume with the same intent does not scroll again.
			if (getIntent().hasExtra("com.teltario.sitd.whatsnextwidget.ITEM_INDEX")) {
				cardIndex = getIntent().getIntExtra("com.teltario.sitd.whatsnextwidget.ITEM_INDEX", -1);
				Intent newIntent = getIntent();
				// clear the extra since it is not valid anymore
				newIntent.removeExtra("com.teltario.sitd.whatsnextwidget.ITEM_INDEX");
				setIntent(newIntent);
			} else if (getIntent().hasExtra("event_id")) {
				mEventIdFromNotification = getIntent().getLongExtra("event_id", -1);
				Intent newIntent = getIntent();
				// clear the extra since it is not valid anymore
				newIntent.removeExtra("event_id");
				setIntent(newIntent);
			}

			// Paired with unregisterCardObserver in onPause, so the observer and receiver are only
			// active between resume and pause.
			registerCardObserver();
			// Fetches the next events two seconds after resuming. onPause removes only
			// MSG_TIME_TICK messages.
			myHandler.sendEmptyMessageDelayed(MyInnerHandler.MSG_FETCH_NEXT, 2000L);
			// Replaces any location prompt already on screen with a fresh decision.
			dismissShownLocationAccessPromptDialogAndShowAnotherOneIfNeeded();
		}

		String action = getIntent().getAction();
		Logger.d(">> CardDesk Intent: " + action);
		String key = getIntent().getStringExtra("launch_source");
		Logger.d(">> Deliver message: " + key);
		int state = getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY;
		Logger.d(">> Flags: " + state);
		AnalyticsService.LaunchSource ls;

		// Without a launch_source extra the launch is treated as Launcher. valueOf throws
		// IllegalArgumentException for a name that is not an enum constant.
		if (TextUtils.isEmpty(key)) {
			ls = AnalyticsService.LaunchSource.Launcher;
		} else {
			ls = AnalyticsService.LaunchSource.valueOf(key);
		}

		// Example: no extra, action MAIN and no history flag gives Launcher. The history flag is
		// then added to the intent, so a later resume with the same intent reports
		// Recent_APPs_Key.
		if (ls != AnalyticsService.LaunchSource.Others) {
			if (state != 0) {
				ls = AnalyticsService.LaunchSource.Recent_APPs_Key;
			} else {
				if ("android.intent.action.MAIN".equals(action)) {
					ls = AnalyticsService.LaunchSource.Launcher;
				} else if ("com.teltario.sitd.whatsnext.ACTION_SHOW_CARD_DECK".equals(action)) {
					ls = AnalyticsService.LaunchSource.Widget;
				}
				getIntent().addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
			}
			Logger.d(">> LaunchSource: " + ls.name());
			AnalyticsService.addActivityLaunch(this, ls);
		} else {
			// Only the single resume after an in-app action is skipped. Removing the extra lets
			// the following resume be counted again.
			getIntent().removeExtra("launch_source");
		}
	}

	/**
	 * Dismisses any previous location prompt before deciding again, so this path never stacks two
	 * of them.
	 */
	private void dismissShownLocationAccessPromptDialogAndShowAnotherOneIfNeeded() {
		if (mLocationAccessDialog != null) {
			mLocationAccessDialog.dismiss();
			mLocationAccessDialog = null;
		}
		if (needToShowEnableSystemLocationAcceessPromptDialog()) {
			showEnableSystemLocationAcccessPromptDialog();
		}
	}

	/**
	 * Linear scan for the first CalendarEvent whose id matches. If none matches it returns 0,
	 * which scrolls to the top card. For example, id 42 held by group 3 returns 3.
	 */
	private int getCardOffsetForEvent(long event_id) {
		for (int i = 0; i < mCardDeckAdapter.getGroupCount(); i++) {
			EventInfo info = (EventInfo) mCardDeckAdapter.getGroup(i);
			if (info instanceof CalendarEvent) {
				CalendarEvent event = (CalendarEvent) info;
				if (event.getEventId()==event_id) {
					return i;
				}
			}
		}
		return 0;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// dismissAllowingStateLoss avoids the exception a normal dismiss throws once the instance
		// state has been saved.
		if (mDialog != null) {
			mDialog.dismissAllowingStateLoss();
		}

		// Pending timed reloads are cancelled. The next onResume starts a load that schedules a
		// new one.
		myHandler.removeMessages(MyInnerHandler.MSG_TIME_TICK);

		unregisterCardObserver();

		if(mList!=null){
			// A null token to removeCallbacksAndMessages drops every pending callback and message
			// on the handler the list is attached to.
			Handler listviewHandler = mList.getHandler();
			if (listviewHandler != null) {
				listviewHandler.removeCallbacksAndMessages(null);
			}

			mListViewState = mList.onSaveInstanceState();
		}
	}

	@Override
	public void onExpandIndicatorClicked(int groupIndex) {
		mList.expandGroup(groupIndex);
	}

	@Override
	public void onCollapseIndicatorClicked(int groupIndex) {
		mList.collapseGroup(groupIndex);
		// Finds the view tagged with this group index, compared by equals on the boxed Integer,
		// and makes it visible again after the collapse.
		View v = mList.findViewWithTag(groupIndex);
		if (v != null) {
			v.setVisibility(View.VISIBLE);
		}
	}


	@Override
	public void onNewIntent(Intent intent) {
		// Replacing the stored intent lets the onResume that follows read the new intent's extras.
		setIntent(intent);
		super.onNewIntent(intent);
	}

	private void registerCardObserver() {
		// notifyForDescendants is true, so a change to any URI below "juice" also triggers a
		// reload.
		getContentResolver().registerContentObserver(
				Uri.withAppendedPath(WhatsNextContentProvider.CONTENT_URI, "juice"),
				true, mCardShelfObserver);

		// A broadcast on this action reloads the VIP badge counts.
		registerReceiver(mVIPInfoReceiver, new IntentFilter("com.teltario.stid.whatsnext.VIPInfoCountChanged"));
		// The flag keeps unregisterCardObserver balanced. unregisterReceiver throws
		// IllegalArgumentException for a receiver that is not registered.
		mIsObserverRegistered = true;
	}

	private void unregisterCardObserver() {
		if (mIsObserverRegistered) {
			mIsObserverRegistered = false;
			getContentResolver().unregisterContentObserver(mCardShelfObserver);
			unregisterReceiver(mVIPInfoReceiver);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reapplies orientation and bar height, because both are taken from resources that may
		// differ in the new configuration.
		setRequestedOrientation(getResources().getInteger(R.integer.screen_orientation));
		updateColorfulTextView();
	}

	private void updateColorfulTextView() {
		TextView textViewColorful = (TextView) findViewById(R.id.y_colorful_actionbar_layout);
		// Shown only when the boolean resource enables it, otherwise removed from layout.
		textViewColorful.setVisibility(getResources().getBoolean(R.bool.work_around_status_bar_light_style) ? View.VISIBLE : View.GONE);
		// height of the color status bar is the sum of status bar and action bar height
		int statusH = ColorfulActionBarUtility.getStatusBarHeight(this);
		int actionbarH = ColorfulActionBarUtility.getActionBarHeight(this);
		// For example, a 24 px status bar and a 56 px action bar give this view a height of 80 px.
		textViewColorful.setHeight(statusH + actionbarH);
		textViewColorful.setBackgroundColor(getResources().getColor(R.color.btn_primary));
	}

	private class CardLoaderTask extends AsyncTask<Void, Void, List<EventInfo>> {
		@Override
		protected List<EventInfo> doInBackground(Void... params) {

			// Keeps rows that have not ended yet. The restriction fragments are appended with no
			// separator added here, so their text is joined directly to this condition.
			String selection = "END_TIME" + ">=" + Calendar.getInstance().getTimeInMillis()
					+ ContentProviderUtils.deleteRecordRestrict();
			selection = selection + ContentProviderUtils.sevenDaysRestrict(CardDeckActivity.this);

			// Rows come sorted by TIME ascending, so cards start in start-time order before the
			// weather reordering below.
			Cursor cursor = getContentResolver().query(
					Uri.withAppendedPath(WhatsNextContentProvider.CONTENT_URI, "juice"),
					new String[] { "TYPE", "EXTRA_INFO", "END_TIME", "TIME" }, selection, null,
					"TIME" + " ASC");

			List<EventInfo> cards = new ArrayList<EventInfo>();
			List<EventInfo> aqiCards = new ArrayList<EventInfo>();
			List<EventInfo> weatherChangeCards = new ArrayList<EventInfo>();
			List<EventInfo> normalWeatherCards = new ArrayList<EventInfo>();
			// Long.MAX_VALUE stands for no deadline found yet. Each row can only lower these
			// values.
			long nearestCardLifeCycleEnd = Long.MAX_VALUE;
			long nextEventStart = Long.MAX_VALUE;
			boolean hasEarlyEventCard = false;


			if (cursor != null) {
				cursor.getCount();
				while (cursor.moveToNext()) {
					int type = cursor.getInt(cursor.getColumnIndex("TYPE"));
					String extraInfo = cursor.getString(cursor.getColumnIndex("EXTRA_INFO"));
					long cardLifeCycleEnd = cursor.getLong(cursor.getColumnIndex("END_TIME"));
					long eventStart = cursor.getLong(cursor.getColumnIndex("TIME"));
					// The earliest END_TIME is tracked before the empty EXTRA_INFO check, so rows
					// that produce no card still set when the deck next refreshes.
					if (cardLifeCycleEnd < nearestCardLifeCycleEnd) {
						nearestCardLifeCycleEnd = cardLifeCycleEnd;
					}
					long now=DateTime.now().getMillis();
					// Only future starts count, moved one minute earlier when that still lies
					// ahead. With now at 10:00:00, a 10:05:00 start gives a 10:04:00 tick, while a
					// 10:00:30 start stays at 10:00:30.
					if(eventStart>now&&eventStart<nextEventStart){
						if(eventStart-60*1000L>=now){
							eventStart=eventStart-60*1000L;
						}
						nextEventStart=eventStart;
					}

					// Rows without extra info are skipped here but have already shaped the timing
					// values above.
					if (extraInfo == null || extraInfo.isEmpty()) {
						continue;
					}
					switch (type) {
						case 0:
							WeatherEvent card = WeatherEvent.toEvent(extraInfo, type);
							cards.add(card);
							if (card.isAbnormalWeather()) {
								weatherChangeCards.add(card);
							} else {
								normalWeatherCards.add(card);
							}
							break;
						case 2:
						case 3:
						case 5:
						case 7:
						case 15:
							CalendarEvent calEvent = CalendarEvent.toEvent(extraInfo, CardDeckActivity.this);
							cards.add(calEvent);
							// Remembers whether any calendar card is of the EVENT_EARLY type,
							// which adds a refresh at midnight below.
							if (!hasEarlyEventCard && (calEvent.getCardType(false) == CardType.EVENT_EARLY.ordinal())) {
								hasEarlyEventCard = true;
							}
							break;

						// For this type, attendee contacts are loaded first. If there are none, or
						// the rendering strategy asks for an ordinary event, the card's state is
						// set to 0 before it is added.
						case 11:
							CalendarEvent lateEvent = CalendarEvent.toEvent(extraInfo, CardDeckActivity.this);
							lateEvent.initialContactAttendess(CardDeckActivity.this.getApplicationContext());

							if (lateEvent.getContactAttendess().isEmpty()
									|| RenderingStrategy.getStrategy().renderAsOrdinaryEvent(lateEvent)) {
								lateEvent.setState(0);
							}
							cards.add(lateEvent);
							break;
						case 12:
						case 13:
							CalendarEvent event=CalendarEvent.toEvent(extraInfo, CardDeckActivity.this);
							// isEventExist also deletes the stored record when the event is gone,
							// so this query can change the provider's data.
							if(CardDeckActivity.this.isEventExist(event.getEventUri())){
								cards.add(event);
							}
							break;
						case 14:
							CalendarEvent delEvent=CalendarEvent.toEvent(extraInfo,CardDeckActivity.this);
							if(CardDeckActivity.this.isEventExist(delEvent.getEventUri())){
								cards.add(delEvent);
							}
							break;
						case 16:
							WeatherEvent aqiCard = WeatherEvent.toEvent(extraInfo, type);
							cards.add(aqiCard);
							aqiCards.add(aqiCard);
							break;
						case 4:
						case 6:
						case 9:
						case 10:
							// These card types are not shown
							break;
						default:
							// Unknown types are logged and produce no card.
							Logger.e(this, "Unhandeld card type " + type);
							break;
					}

				}
				cursor.close();
			}
			// The sub-lists hold the same card objects as cards, grouped by weather kind, and the
			// utility returns the list in its final order.
			cards = UtilityTools.prioritizeWeatherCards(CardDeckActivity.this, cards, aqiCards,
					weatherChangeCards, normalWeatherCards);

			// The next refresh is the earlier of the first card expiry and the adjusted next event
			// start.
			long nextTimeTick=Math.min(nearestCardLifeCycleEnd, nextEventStart);

			// withMillisOfDay(0).plusDays(1) is the start of tomorrow in the default time zone. A
			// deck with an early-event card therefore also refreshes at midnight.
			if (hasEarlyEventCard) {
				nextTimeTick=Math.min(nextTimeTick,
						DateTime.now().withMillisOfDay(0).plusDays(1).getMillis());
			}
			// Only a positive delay is posted. The extra millisecond makes the tick fall just
			// after END_TIME, so the END_TIME >= now filter drops the expired card.
			long timeToUpdateList = nextTimeTick - System.currentTimeMillis();
			if (timeToUpdateList > 0) {
				myHandler.sendEmptyMessageDelayed(MyInnerHandler.MSG_TIME_TICK, timeToUpdateList + 1);
			}

			return cards;
		}

		@Override
		protected void onPostExecute(List<EventInfo> cards) {
			super.onPostExecute(cards);
			// The list view and adapter are created on the first completed load, not in onCreate.
			if (mList == null) {
				lazyInitListView();
			}
			// With no cards, the adapter gets the empty list and the empty view appears. Swipe
			// dismissal stays disabled, as onPreExecute left it.
			if (cards.isEmpty()) {
				mCardDeckAdapter.notifyDataSetInvalidated();
				mCardDeckAdapter.setEventCards(cards);
				mCardDeckAdapter.notifyDataSetChanged();
			} else {
				// A non-empty deck dismisses the enable prompt dialog if one is showing.
				if (mDialog != null) {
					mDialog.dismissAllowingStateLoss();
					mDialog = null;
				}
				mList.setOnGroupClickListener(mOnCardClickListener);
				mList.setOnTouchListener(mSwipeDismissListViewTouchListener);
				mList.setOnScrollListener(mSwipeDismissListViewTouchListener.makeScrollListener());
				mCardDeckAdapter.notifyDataSetInvalidated();
				mCardDeckAdapter.setEventCards(cards);
				mCardDeckAdapter.notifyDataSetChanged();
				mSwipeDismissListViewTouchListener.setEnabled(true);

				// The scrolling cache is turned on only for more than five cards, and the list is
				// updated only when the setting changes.
				boolean enableScrollingCached = (mCardDeckAdapter.getGroupCount() > 5);
				if (enableScrollingCached != mList.isScrollingCacheEnabled()) {
					mList.setScrollingCacheEnabled(enableScrollingCached);
				}

				// An event id from a notification is turned into a group index here, because only
				// now are the cards available to search.
				if (mEventIdFromNotification != -1) {
					cardIndex = getCardOffsetForEvent(mEventIdFromNotification);
					mEventIdFromNotification = -1;
				}
				// An index in range is converted to a flat list position and consumed. Otherwise
				// the top position captured in onPreExecute is restored.
				if (cardIndex >= 0 && cardIndex < mCardDeckAdapter.getGroupCount()) {
					mList.setSelection(getCardPositionInExpandableList(cardIndex));
					cardIndex = -1;
				} else if (mListViewState != null) {
					mList.setSelectionFromTop(mListPosition, 0);
				}
				// subActionbar is non-null here, because MissInfoCountLoader inflates it before
				// setting a positive count.
				if (mVIPInfoCount > 0) {
					subActionbar.setVisibility(View.VISIBLE);
				}

			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Captures the scroll position before the adapter data changes.
			if (mList != null) {
				mListPosition = mList.getFirstVisiblePosition();
				mListViewState = mList.onSaveInstanceState();
			}
			// Swiping is disabled while the deck reloads and re-enabled in onPostExecute only when
			// cards were found.
			if (mSwipeDismissListViewTouchListener != null) {
				mSwipeDismissListViewTouchListener.setEnabled(false);
			}
		}

	}

	private class MissInfoCountLoader extends AsyncTask<Void, Void, VIPInfo> {
		@Override
		protected VIPInfo doInBackground(Void... params) {
			VIPInfo infoCount = VIPInfoWatcher.getWatcher(getApplicationContext()).getVInfo();
			return infoCount;
		}

		@Override
		protected void onPostExecute(VIPInfo infoCount) {
			mVIPInfoCount = infoCount.getSum();
			// The VIP bar is inflated the first time any badge count is positive.
			if (mVIPInfoCount > 0 && subActionbar == null) {
				inflateVipBar();
			}
			if (subActionbar != null) {
				// Each badge shows the hint text when its own count is non-zero and is hidden when
				// it is zero.
				mMessageCount.setText(infoCount.getCount(VIPBadgeSource.MESSAGE) != 0 ? mVipInfoHint : "");
				mEmailCount.setText(infoCount.getCount(VIPBadgeSource.EMAIL) != 0 ? mVipInfoHint : "");
				mMissCallCount.setText(infoCount.getCount(VIPBadgeSource.PHONE) !=0 ? mVipInfoHint : "");
				mMessageCount.setVisibility(infoCount.getCount(VIPBadgeSource.MESSAGE) == 0 ? View.GONE : View.VISIBLE);
				mEmailCount.setVisibility(infoCount.getCount(VIPBadgeSource.EMAIL) == 0 ? View.GONE : View.VISIBLE);
				mMissCallCount.setVisibility(infoCount.getCount(VIPBadgeSource.PHONE) == 0 ? View.GONE : View.VISIBLE);
				// While the enable prompt dialog is showing, the bar keeps the hidden state that
				// showDialog gave it.
				if (mDialog != null) {
					return;
				}

				if (mVIPInfoCount != 0) {
					subActionbar.setVisibility(View.VISIBLE);
				} else {
					subActionbar.setVisibility(View.GONE);
				}
			}

			super.onPostExecute(infoCount);
		}
	}

	class VIPInfoReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every VIP count broadcast reruns the count load on missInfoExecutor.
			loadMissInfoCount();
		}

	}

	private int getCardPositionInExpandableList(int cardIndex) {
		int offset = 0;
		// The flat position is the group index plus the children of every expanded group before
		// it. For example, index 3 with group 1 expanded showing 2 children gives 5. An index out
		// of range gives 0.
		if (cardIndex >= 0 && cardIndex < mCardDeckAdapter.getGroupCount()) {
			offset = cardIndex;
			for (int i = 0; i < cardIndex; i++) {
				if (mList.isGroupExpanded(i)) {
					offset += mCardDeckAdapter.getChildrenCount(i);
				}
			}
		}
		return offset;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_favorites:
			// A platform-specific action is tried first, then the starred contacts list. Catching
			// Exception also covers ActivityNotFoundException.
			try {
			Intent ifavor = new Intent("android.intent.action.ASUS_ENTER_FAVORITE");
			startActivity(ifavor);
			} catch (Exception e) {
				Logger.w("WhatsNext Menu android.intent.action.ASUS_ENTER_FAVORITE NG");
				try {
					Intent ifavor = new Intent("com.android.contacts.action.LIST_STARRED");
					startActivity(ifavor);
				} catch (Exception e1) {
					Logger.w("WhatsNext Menu com.android.contacts.action.LIST_STARRED NG");
				}
			}
			break;

		case R.id.action_vip_group:
			try {
				Intent ivip = new Intent("android.intent.action.ASUS_ENTER_VIP_GROUP");
				startActivity(ivip);
			} catch (Exception e) {
				Logger.w("WhatsNext Menu android.intent.action.ASUS_ENTER_VIP_GROUP NG");
				try {
					Intent ivip = new Intent("com.android.contacts.action.LIST_STARRED");
					startActivity(ivip);
				} catch (Exception e1) {
					Logger.w("WhatsNext Menu com.android.contacts.action.LIST_STARRED NG");
				}
			}
			break;

		case R.id.action_settings:
			Intent intentSettings = new Intent();
			intentSettings.setClass(CardDeckActivity.this, SettingActivity.class);
			CardDeckActivity.this.startActivity(intentSettings);
			AnalyticsService.recordMenuItemClick(this,AnalyticsService.MenuOption.Setting);
			break;
		case R.id.action_tutorial:
				Intent tutorialIntent = new Intent(getApplicationContext(), TutorialActivity.class);
				startActivity(tutorialIntent);
				AnalyticsService.recordMenuItemClick(this, AnalyticsService.MenuOption.Tutorial);
				break;
		case R.id.action_uservoice:
			UserVoice.launchUserVoice(this, getResources().getColor(R.color.btn_primary));
			AnalyticsService.recordMenuItemClick(this, AnalyticsService.MenuOption.UserVoice);
			break;
		default:
			break;
		}
		// Every menu choice marks the launch source as Others, so coming back from the opened
		// screen is not logged as a launch.
		getIntent().putExtra("launch_source", AnalyticsService.LaunchSource.Others.name());
		return super.onMenuItemSelected(featureId, item);
	}
	private void loadCardList() {
		// Runs on cardLoaderExecutor, so overlapping reload requests run one after another.
		new CardLoaderTask().executeOnExecutor(cardLoaderExecutor);
	}

	private void loadMissInfoCount() {
		new MissInfoCountLoader().executeOnExecutor(missInfoExecutor);
	}

	private boolean isEventExist(String eventUri){
		CalendarManager mgr = CalendarManager.getInstance(getApplicationContext());
		Event result = mgr.findEvent(eventUri);
		// A missing event, or one whose account is not visible, has its stored record deleted and
		// yields false. This runs on the loader's background thread.
		if(result==null||!result.account.isVisible){
			EventParser.delete(getApplicationContext(), eventUri);
			return false;
		}
		else{
			return true;
		}
	}
	private void showEnableSystemLocationAcccessPromptDialog() {
		mLocationAccessDialog = LocationAccessDialogFragment.newInstance();
		// Shown without a tag. It is tracked only through the static mLocationAccessDialog field.
		mLocationAccessDialog.show(getFragmentManager(), null);
	}

	private boolean needToShowEnableSystemLocationAcceessPromptDialog() {
		// All three must hold: the preference still asks, location access is off, and the
		// package-level location check is on.
		return PreferencesManager.getNeedAskLocationAccess(this) && !LocationAccessUtils.isLocationAccessEnabled(this)
				&& PkgApplication.isLocationEnable(this);
	}

	/**
	 * The enable prompt fragment, or null when none is showing.
	 */
	DialogFragment mDialog;
	/**
	 * True from onStop until the next onStart, onCreate or onResume. Committing a fragment
	 * transaction after state is saved throws IllegalStateException, so showDialog checks this
	 * first.
	 */
	protected boolean mStateSaved;


	private enum DIALOG_TYPE{
		PROMPT_TO_ENABLE;
	}
	/**
	 * Returns true while the feature is disabled. It then either opens the setup activity and
	 * finishes every activity in the affinity, or shows the enable prompt. When the feature is
	 * enabled it dismisses any prompt and returns false.
	 */
	private boolean showPromptToEnableWhatsNextDialogIfNeeded() {
		boolean shouldPrompt = true;
		if (!UtilityTools.isWhatsNextEnabled(this)) {
			if(SKUFinder.isEULADialogRequried()){
				Intent intent = new Intent(this, SetupActivity.class);
				startActivity(intent);
				this.finishAffinity();
			}else{
				showDialog(DIALOG_TYPE.PROMPT_TO_ENABLE);
			}

		} else {
			if (mDialog != null) {
				mDialog.dismissAllowingStateLoss();
				mDialog = null;
			}
			shouldPrompt = false;
		}

		return shouldPrompt;

	}

	/**
	 * Replaces any enable or location dialog already shown, so at most one of them is tracked at a
	 * time.
	 */
	private void showDialog(DIALOG_TYPE dialogType) {
        if (mDialog != null) {
            mDialog.dismissAllowingStateLoss();
            mDialog = null;
        }
        if (mLocationAccessDialog != null) {
            mLocationAccessDialog.dismissAllowingStateLoss();
            mLocationAccessDialog = null;
        }
        // The bar is inflated if needed, so that it can be hidden while the prompt is up.
        if(subActionbar==null){
        	inflateVipBar();
        }

		subActionbar.setVisibility(View.GONE);
        // When state is already saved, no dialog is added and mDialog stays null.
        if (!mStateSaved) {
            mDialog = EnableWhatsNextDialog.getInstance(dialogType);
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.add(mDialog, "PromptToEnableWhatsNext").commit();
        }
	}

	@Override
	protected void onStart() {
		super.onStart();
		mStateSaved = false;
		AnalyticsService.addScreenPage(this, AnalyticsService.ScreenPage.HOME_SCREEN);
	}

	@Override
	protected void onStop() {
		super.onStop();
		mStateSaved = true;
	}

	public static class EnableWhatsNextDialog extends DialogFragment {

        @Override
        public void onStart() {
            super.onStart();
            // The window flag is looked up by reflection. If the field does not exist, both
            // exceptions are ignored and the dialog is left unchanged.
            try {
                if (getDialog() != null) {
                    getDialog().getWindow().clearFlags(WindowManager.LayoutParams.class.getField("FLAG_NEEDS_MENU_KEY").
                            getInt(null));
                }
            } catch (NoSuchFieldException e) {
            } catch (IllegalAccessException e) {
            }
        }


        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

        	// The argument holds the enum ordinal, written by getInstance under the enum's simple
        	// name and mapped back through values().
        	int type= getArguments().getInt(DIALOG_TYPE.class.getSimpleName());

        	DIALOG_TYPE dialogType = DIALOG_TYPE.values()[type];
            Dialog dialog = null;
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
            switch (dialogType) {
                case PROMPT_TO_ENABLE:
                    // Both buttons end with finishAffinity. Settings opens SettingActivity first,
                    // while Exit only closes the affinity's activities.
                    dialog = dialogBuilder.setTitle(R.string.enable_whats_next_title).setMessage(R.string.enable_whats_next_message)
                            .setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Intent intent = new Intent(getActivity(), SettingActivity.class);
                                    getActivity().startActivity(intent);
                                    getActivity().finishAffinity();
                                }
                            }).setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                	getActivity().finishAffinity();
                                }
                            }).create();
                    // Touching outside does not close it. Back is handled by the key listener
                    // below.
                    dialog.setCanceledOnTouchOutside(false);
                    // Back dismisses the dialog and finishes the affinity. Returning false lets
                    // the normal key handling continue.
                    dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                            	dialog.dismiss();
                            	getActivity().finishAffinity();
                            }
                            return false; // Pass on to be processed as normal
                        }
                    });
                    break;
            }

            return dialog;
        }
        public static final DialogFragment getInstance(DIALOG_TYPE type) {
            DialogFragment dialog = new EnableWhatsNextDialog();
            Bundle args = new Bundle();
            args.putInt(DIALOG_TYPE.class.getSimpleName(), type.ordinal());
            dialog.setArguments(args);
            // The dialog can be cancelled, but only through the key listener and the buttons does
            // the activity close.
            dialog.setCancelable(true);

            return dialog;
        }
    }

	public static class LocationAccessDialogFragment extends DialogFragment {
		@Override
		public void onStart() {
			super.onStart();
			try {
					if (getDialog() != null) {
						getDialog().getWindow().clearFlags(WindowManager.LayoutParams.class.getField("FLAG_NEEDS_MENU_KEY").
                            getInt(null));
					}

			} catch(NoSuchFieldException e) {
			} catch(IllegalAccessException e) {
			}
		}

		public static final DialogFragment newInstance() {
			DialogFragment dialog = new LocationAccessDialogFragment();
			dialog.setCancelable(true);
			return dialog;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			super.onCreateDialog(savedInstanceState);
			// Retaining the instance keeps this fragment across configuration changes.
			setRetainInstance(true);

			// The checkbox is built in code and used as the dialog's only custom view.
			final CheckBox doNotAskCheckBox = new CheckBox(getActivity());
			doNotAskCheckBox.setText(getString(R.string.do_not_ask_again));

			return new AlertDialog.Builder(getActivity())
					.setTitle(R.string.enable_location_access_dialog_title)
					.setPositiveButton(R.string.go_to_setup_dialog_title, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							startActivity(intent);
							// Both buttons store the inverse of the checkbox and clear the static
							// dialog reference. Only the positive button also opens the system
							// location settings.
							boolean askAgain = !doNotAskCheckBox.isChecked();
							PreferencesManager.saveNeedAskLocationAccess(getActivity(), askAgain);
							mLocationAccessDialog = null;
						}
					}).setNegativeButton(getString(R.string.abort_dialog_title),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									boolean askAgain = !doNotAskCheckBox.isChecked();
									PreferencesManager.saveNeedAskLocationAccess(getActivity(), askAgain);
									mLocationAccessDialog = null;
								}
					}).setMessage(getResources().getString(R.string.enable_location_access_dialog_message))
					.setView(doNotAskCheckBox).create();
		}
	}

	private SwipeDismissListViewTouchListener mSwipeDismissListViewTouchListener;



	private void lazyInitListView() {
		// The adapter gets a weak reference to this activity as its context, and the activity
		// itself as the indicator click listener.
		mCardDeckAdapter = new DailyViewAdapter(new WeakReference<Context>(this),this);

		ViewStub stubCardDeck = (ViewStub) findViewById(R.id.stub_card_deck_list);
		// A ViewStub can be inflated only once. onPostExecute calls this only while mList is null.
		mList = (ExpandableListView) stubCardDeck.inflate();

		mList.setAdapter(mCardDeckAdapter);
		mList.setGroupIndicator(null);
		mList.setDivider(null);
		mList.setOnGroupClickListener(mOnCardClickListener);
		mList.setCacheColorHint(this.getResources().getColor(R.color.y_background_color_light_transparent));

		// The empty view is added above the content, with its top padding equal to the status bar
		// plus action bar height so it starts below the colored bar.
		View empty = getLayoutInflater().inflate(R.layout.y_card_deck_empty_layout, null, false);
		int statusH = ColorfulActionBarUtility.getStatusBarHeight(this);
		int actionbarH = ColorfulActionBarUtility.getActionBarHeight(this);
		empty.setPadding(
				empty.getPaddingLeft(),
				statusH + actionbarH,
				empty.getPaddingRight(),
				empty.getPaddingBottom());
		this.addContentView(empty, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mList.setEmptyView(empty);

		// One listener handles both swipe touches and scroll events, through the scroll listener
		// it creates.
		mSwipeDismissListViewTouchListener = new SwipeDismissListViewTouchListener(mList, new DismissCallbackDelegate());


		mList.setOnTouchListener(mSwipeDismissListViewTouchListener);

		mList.setOnScrollListener(mSwipeDismissListViewTouchListener.makeScrollListener());

	}

	View.OnClickListener mMissInfoBtnOnClickListener;
	VIPInfoReceiver mVIPInfoReceiver=new VIPInfoReceiver();

	private View subActionbar;
	private TextView mMissCallCount;
	private TextView mMessageCount;
	private TextView mEmailCount;
	private String mVipInfoHint;

	private void inflateVipBar(){
	    ViewStub vip_bar_stub = (ViewStub) findViewById(R.id.stub_vip_bar);
	    // Inflated at most once, since both callers check that subActionbar is null.
	    subActionbar = vip_bar_stub.inflate();

		mMissCallCount = (TextView) findViewById(R.id.sub_actionbar_missCall_text);
		mMessageCount = (TextView) findViewById(R.id.sub_actionbar_message_text);
		mEmailCount = (TextView) findViewById(R.id.sub_actionbar_email_text);

		// One listener serves all three badges. It maps the clicked view's id to its badge
		// source's intent and ignores any other id.
		mMissInfoBtnOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = null;
				if (v.getId() == R.id.sub_actionbar_missCall_text) {
					intent = VIPBadgeSource.PHONE.getIntent(CardDeckActivity.this);
				} else if (v.getId() == R.id.sub_actionbar_message_text) {
					intent = VIPBadgeSource.MESSAGE.getIntent(CardDeckActivity.this);
				} else if (v.getId() == R.id.sub_actionbar_email_text) {
					intent = VIPBadgeSource.EMAIL.getIntent(CardDeckActivity.this);
				}
				if (intent != null) {
					startActivitySafely(intent);
				}
			}
		};
		mMissCallCount.setOnClickListener(mMissInfoBtnOnClickListener);
		mMessageCount.setOnClickListener(mMissInfoBtnOnClickListener);
		mEmailCount.setOnClickListener(mMissInfoBtnOnClickListener);
		mVipInfoHint = getString(R.string.has_vip_info_hint);
	}
	public enum Callback {
		Tutorial, EULA
	}

	class WhatsNextDataProviderObserver extends ContentObserver{
		public WhatsNextDataProviderObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			// Any change under the observed URI reloads the deck on cardLoaderExecutor.
			loadCardList();
		}
	}

}
