/*
 * Describes each kind of card: where it may appear (app and widget, notification, lock screen) and
 * which layout and drawable resources it uses, with -1 meaning none. inflateView builds a view
 * from the main layout and tags it with a type number. matchesView checks that tag, so a view is
 * reused only for the same type and mode.
 */
package com.teltario.sitd.whatsnext.card;

import android.content.Context;
import android.view.View;

import com.teltario.sitd.whatsnext.R;

public enum CardType {
	/**
	 * Arguments follow the constructor's order, not the field order: three flags (app and widget,
	 * notification, lock screen), then the main layout, sub-layout, big and small notification
	 * layouts, lock-screen image, wearable background and timeline icon.
	 */
	NOTHING_TO_REMIND(
			true, false, false, R.layout.app_setting_card_mold,
            -1, -1, -1,
			R.drawable.asus_lockscreen_appointment,
			-1,
			R.drawable.asus_whatsnext_ic_calendar
			),
	/**
	 * These reminder types share the setting-card layout, have no sub-layout, notification layout
	 * or wearable background, and are marked only for the app and widget.
	 */
	VIP_REMINDER(
			true, false, false, R.layout.app_setting_card_mold, 
            -1, -1, -1,
			R.drawable.asus_lockscreen_appointment,
			-1,
			R.drawable.asus_whatsnext_ic_calendar
			),
	ACCOUNT_REMINDER(
			true, false, false, R.layout.app_setting_card_mold, 
            -1, -1, -1,
			R.drawable.asus_lockscreen_appointment,
			-1,
			R.drawable.asus_whatsnext_ic_calendar
			),
	/**
	 * The only weather type marked for all three places. WEATHER_CHANGE leaves out the lock
	 * screen, and WEATHER_NORMAL leaves out notifications while keeping a small notification
	 * layout.
	 */
	WEATHER_AQI(
			true, true, true, R.layout.app_weather_aqi, 
            -1, R.layout.notification_layout_card_weather_aqi, R.layout.notification_layout_card_weather_small,
			R.drawable.asus_lockscreen_lifeattention,
			-1,
			R.drawable.asus_whatsnext_ic_weather
			),
	WEATHER_CHANGE(
			true, true, false, R.layout.app_weather_change, 
            -1, R.layout.notification_layout_card_weather_change, R.layout.notification_layout_card_weather_small,
			R.drawable.asus_lockscreen_lifeattention,
			-1,
			R.drawable.asus_whatsnext_ic_weather
			),
	WEATHER_NORMAL(
			true, false, true, R.layout.app_weather_normal, 
            -1, -1, R.layout.notification_layout_card_weather_small,
			R.drawable.asus_lockscreen_lifeattention,
			-1,
			R.drawable.asus_whatsnext_ic_weather
			),
	/**
	 * Event types fill the sub-layout slot with a second layout, where the reminder and weather
	 * types pass -1.
	 */
	EVENT_CANCELLED(
			true, true, false, R.layout.layout_card_event, R.layout.layout_event_cancel, R.layout.notification_layout_card_cancel, R.layout.notification_layout_card_cancel_small,
			R.drawable.asus_lockscreen_lifeattention,
			R.drawable.asus_robin_eventchange,
			R.drawable.asus_whatsnext_ic_remind
			),
	EVENT_LATE_WITH_PARTICIPANT(
			true, true, true, R.layout.layout_late_event, R.layout.layout_event_contact, R.layout.notification_layout_card_event, R.layout.notification_layout_card_event_small,
			R.drawable.asus_lockscreen_now,
			R.drawable.asus_robin_eventchange,
			R.drawable.asus_whatsnext_ic_friends
			),
	EVENT_NOT_DEPARTED_FOR(
			true, true, true, R.layout.layout_card_event, R.layout.layout_card_early_event, R.layout.notification_layout_card_early_event, R.layout.notification_layout_card_early_event_small,
            R.drawable.asus_lockscreen_appointment,
            R.drawable.asus_robin_eventchange,
            R.drawable.asus_whatsnext_ic_remind
			),
	EVENT_EARLY(
			true, true, true, R.layout.layout_card_event, R.layout.layout_card_early_event, R.layout.notification_layout_card_early_event, R.layout.notification_layout_card_early_event_small,
			R.drawable.asus_lockscreen_appointment,
			R.drawable.asus_robin_eventchange,
			R.drawable.asus_whatsnext_ic_remind
			),
	EVENT_MODIFIED(
			true, true, true, R.layout.layout_card_event, R.layout.layout_event_interval, R.layout.notification_layout_card_cancel, R.layout.notification_layout_card_cancel_small,
			R.drawable.asus_lockscreen_lifeattention,
			R.drawable.asus_robin_eventchange,
			R.drawable.asus_whatsnext_ic_remind
			),
	/**
	 * The anniversary type and both birthday types share the same notification layouts and differ
	 * only in the main layout or the lock-screen image.
	 */
	ANNIVERSARY(
			true, true, true, R.layout.layout_card_birthday, 
            -1, R.layout.notification_layout_card_anniversary, R.layout.notification_layout_card_anniversary_small,
			R.drawable.asus_lockscreen_friendship,
			R.drawable.asus_robin_anniversary,
			R.drawable.asus_whatsnext_ic_birthday
			),
	BIRTHDAY(
			true, true, true, R.layout.layout_card_birthday, 
            -1, R.layout.notification_layout_card_anniversary, R.layout.notification_layout_card_anniversary_small,
			R.drawable.asus_lockscreen_gift,
			R.drawable.asus_robin_anniversary,
			R.drawable.asus_whatsnext_ic_birthday
			),
	BIRTHDAY_TODAY(
			true, true, true, R.layout.layout_card_today_birthday, 
            -1, R.layout.notification_layout_card_anniversary, R.layout.notification_layout_card_anniversary_small,
			R.drawable.asus_lockscreen_gift,
			R.drawable.asus_robin_anniversary,
			R.drawable.asus_whatsnext_ic_birthday
			),	
	/**
	 * Countdown and ordinary events have notification layouts, but their notification flag is
	 * false.
	 */
	EVENT_COUNTDOWN(
			true, false, true, R.layout.layout_card_event_countdown, R.layout.layout_event_countdown, R.layout.notification_layout_card_event, R.layout.notification_layout_card_event_small,
			R.drawable.asus_lockscreen_appointment,
			R.drawable.asus_robin_eventchange,
            R.drawable.asus_whatsnext_ic_calendar
			),
	EVENT_ORDINARY(
			true, false, true, R.layout.layout_card_event, R.layout.layout_event_interval, R.layout.notification_layout_card_event, R.layout.notification_layout_card_event_small,
			R.drawable.asus_lockscreen_appointment,
			R.drawable.asus_robin_eventchange,
            R.drawable.asus_whatsnext_ic_calendar
            ),
	/**
	 * All three flags are false, so this type is marked for no place even though its resources are
	 * set.
	 */
	DUMMY(
			false, false, false, R.layout.layout_card_event, R.layout.layout_event_interval, R.layout.notification_layout_card_event, R.layout.notification_layout_card_event_small,
			R.drawable.asus_lockscreen_appointment,
			R.drawable.asus_robin_eventchange,
            R.drawable.asus_whatsnext_ic_calendar
			),
	/**
	 * Built by the no-argument constructor, so its layouts, wearable background and timeline icon
	 * are all -1.
	 */
	DAILY_SUMMARY,
	/**
	 * Has notification layouts and a timeline icon, but all three of its flags are false.
	 */
	DO_IT_LATER_TASK(
			false, false, false, R.layout.app_do_it_later, 
            -1, R.layout.notification_layout_card_event, R.layout.notification_layout_card_event_small,
			R.drawable.asus_lockscreen_appointment,
			-1,
			R.drawable.asus_whatsnext_ic_contact
			)
	;

	/**
	 * Private and read only by inflateView.
	 */
	private final int layout;
	public final int subLayout;
	public final int bigNotificationLayout;
	public final int smallNotificationLayout;
	public final int lockScreenImage;
	public final int wearableBackground;
	public final boolean isGoodForAppAndWidget;
	public final boolean isGoodForNotification; //isGoodForNotification implies isGoodForAppAndWidget
	public final boolean isGoodLockScreen;
	public final int timeLineIcon;

	private CardType(boolean isGoodForAppAndWidget, boolean isGoodForNotification, boolean isGoodLockScreen, int layout, int subLayout, int bigNotificationLayout, int smallNotificationLayout, int lockScreenImage, int wearableBackground, int timelineIcon) {
		this.isGoodForAppAndWidget = isGoodForAppAndWidget;
		this.isGoodForNotification = isGoodForNotification;
		this.isGoodLockScreen = isGoodLockScreen;
		this.layout = layout;
		this.subLayout = subLayout;
		this.bigNotificationLayout = bigNotificationLayout;
		this.smallNotificationLayout = smallNotificationLayout;
		this.lockScreenImage = lockScreenImage;
		this.wearableBackground = wearableBackground;
		this.timeLineIcon = timelineIcon;
	}
	/**
	 * Allows the app, widget and lock screen but not notifications, and sets every resource slot
	 * to -1 except the lock-screen image.
	 */
	private CardType() { 
		this(true, false, true, -1,-1,-1,-1, 1 ,-1 ,-1); 
	} 

	/**
	 * Compares the view's integer tag with base plus this ordinal. With 19 constants, WEATHER_AQI
	 * (ordinal 3) matches tag 3 in normal mode and 22 in warning mode, so one type never shares a
	 * view across the two modes. A null view never matches, and the view is expected to carry the
	 * tag that inflateView sets.
	 */
	public boolean matchesView(View view, boolean isWarningMode) {
		if (view == null) {
			return false;
		}
		Integer viewType = (Integer) view.getTag(R.string.viewtype);
		int base = isWarningMode ? values().length : 0;
		return viewType == base + ordinal();
	}

	/**
	 * Inflates without a parent and writes the same tag number that matchesView checks, so the two
	 * methods must compute it the same way.
	 */
	public View inflateView(Context context, boolean isWarningMode) {
		View view = View.inflate(context, layout, null);
		int base = isWarningMode ? values().length : 0;
		view.setTag(R.string.viewtype, base + ordinal());
		return view;
	}
  
	
}
