/*
 * Sends analytics calls from app code to an IntentService, whose background worker hands them to a
 * swappable Tracker. The static helpers put one or more Function names in a "function"
 * string-array extra, add any per-call argument as an enum name, and start the service.
 * handleNonNullIntent replays those names in order against the current tracker, bracketed by begin
 * and end. setState chooses the tracker (an all-empty one, or a ConfiguredTracker built from debug
 * or official resources) and schedules or cancels a daily repeating alarm near 21:00 that sends a
 * four-function batch; anything handled before setState runs goes to the empty tracker.
 */
package com.teltario.amax.analytics;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.teltario.sitd.whatsnext.NullProofIntentService;
import com.teltario.sitd.whatsnext.Logger;
import com.teltario.sitd.whatsnext.R;
import com.teltario.sitd.whatsnext.card.CardType;

import org.joda.time.DateTime;

public class AnalyticsService extends NullProofIntentService {

	static final String EMPTY_STRING = new String();
	/**
	 * Every method is empty, so while analytics is OFF (or before setState) each recorded event is
	 * accepted and dropped without callers needing null checks.
	 */
	private static Tracker noOpTracker = new Tracker() {

		@Override
		public void addNotification(CardType cardType, Context context) {
		}

		@Override
		public void addActivityLaunch(Context context, LaunchSource source) {
		}

		@Override
		public void dumpReport(Context context, boolean forcibly) {
		}

		@Override
		public void setVipExistence(Context context) {
		}

		@Override
		public void recordAccountType(Context context) {
		}

		@Override
		public void recordEventLocation(Context context) {
		}

		@Override
		public void recordLaunchMenuItem(Context context, MenuOption option) {
		}

		@Override
		public void adjustWidgetTransparency(Context context, int transparency) {
		}

		@Override
		public void markSettingItem(Context context, SettingAction action) {
		}

		@Override
		public void analyseCelebrationsContactInfo(Context context) {
		}

		@Override
		public void analyseEventData(Context context) {
		}

		@Override
		public void recordScreenPage(Context context, ScreenPage page) {
		}

		@Override
		public void recordSwipeCount(Context context) {
		}

		@Override
		public void recordWidgetVisibility(Context context) {
		}

		@Override
		public void begin(Context context) {
		}

		@Override
		public void end(Context context) {
		}

	};

	/**
	 * Starts as the empty tracker and is reassigned only in setState; the handler reads whatever
	 * instance is current when each intent is processed.
	 */
	private static Tracker tracker = noOpTracker;

	static public enum State {
		OFF, ON_WITH_OFFICIAL_ID, ON_WITH_DEBUG_ID
	}

	static enum Function {
		ADD_NOTIFICATION, ADD_ACTIVITY_LAUNCH, SET_VIP_EXISTENCE, DUMP_REPORT, DUMP_REPORT_FORCIBLY,

		RECORD_ACCOUNT_TYPE, RECORD_LAUNCH_MENU_ITEM, ADJUST_WIDGET_TRANSPARENCY, MARK_SETTING_ITEM,

		RECORD_EVENT_LOCATION,

		ANALYSE_CELEBRATIONS_CONTACT_INFO, ANALYSE_EVENT_DATA,

		RECORD_SCREEN_PAGE, RECORD_SWIPE_COUNT, RECORD_WIDGET_VISIBILITY;

		/**
		 * Intent extras carry strings, so constants travel as name() and come back through
		 * Function.valueOf; renaming a constant makes already-scheduled alarms carry a name that
		 * valueOf rejects.
		 */
		public static String[] namesOf(Function[] functions) {
			String[] names = new String[functions.length];
			for (int i = 0; i < functions.length; i++) {
				names[i] = functions[i].name();
			}
			return names;
		}
	}

	/**
	 * The card type crosses the intent as its name in "type" and is rebuilt with CardType.valueOf
	 * in the handler; a null cardType throws here, on the caller's thread.
	 */
	public static void addNotification(Context context, CardType cardType) {
		Intent intent = buildIntent(context, Function.ADD_NOTIFICATION);
		intent.putExtra("type", cardType.name());
		context.startService(intent);
	}

	public static void addActivityLaunch(Context context, LaunchSource source) {
		Intent intent = buildIntent(context, Function.ADD_ACTIVITY_LAUNCH);
		intent.putExtra("source", source.name());
		context.startService(intent);
	}

	/**
	 * Needs no argument, so the intent carries only the function name.
	 */
	public static void setVipExistence(Context context) {
		context.startService(buildIntent(context, Function.SET_VIP_EXISTENCE));
	}

	public static void recordLaunchMenuItem(Context context, MenuOption option) {
		Intent intent = buildIntent(context, Function.RECORD_LAUNCH_MENU_ITEM);
		intent.putExtra("menu_item", option.name());
		context.startService(intent);
	}

	public static void markSettingItem(Context context, SettingAction action) {
		Intent intent = buildIntent(context, Function.MARK_SETTING_ITEM);
		intent.putExtra("setting_action", action.name());
		context.startService(intent);
	}

	public static void recordScreenPage(Context context, ScreenPage page) {
		Intent intent = buildIntent(context, Function.RECORD_SCREEN_PAGE);
		intent.putExtra("page", page.name());
		context.startService(intent);
	}

	public static void recordSwipeCount(Context context) {
		context.startService(buildIntent(context, Function.RECORD_SWIPE_COUNT));
	}

	public static void recordWidgetVisibility(Context context) {
		context.startService(buildIntent(context, Function.RECORD_WIDGET_VISIBILITY));
	}

	/**
	 * Starts an ordinary non-forced report; DUMP_REPORT_FORCIBLY is only reached through an intent
	 * that names it.
	 */
	public static void dumpReport(Context context) {
		context.startService(buildIntent(context, Function.DUMP_REPORT));
	}

	/**
	 * OFF, and the default branch, restore the shared empty tracker, while each ON state builds a
	 * new ConfiguredTracker from its own resource pair on every call.
	 */
	public static void setState(Context context, State state) {
		switch (state) {
		case ON_WITH_DEBUG_ID:
			tracker = new ConfiguredTracker(context, R.xml.tracker_debug_id, R.string.flurry_debug_key);
			break;
		case ON_WITH_OFFICIAL_ID:
			tracker = new ConfiguredTracker(context, R.xml.tracker_official_id, R.string.flurry_release_key);
			break;
		default:
			tracker = noOpTracker;
			break;
		}

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// PendingIntent matching ignores extras, so this lookup finds any earlier service
		// PendingIntent with the same action, component and request code 0, whatever functions it
		// carries.
		Intent intent = buildIntent(context, Function.SET_VIP_EXISTENCE, Function.RECORD_ACCOUNT_TYPE,
				Function.RECORD_EVENT_LOCATION, Function.DUMP_REPORT);
		// FLAG_NO_CREATE returns null instead of creating, which tells whether an alarm sender
		// already exists.
		PendingIntent sender = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_NO_CREATE);

		// Cancelling the PendingIntent as well as the alarm makes the next FLAG_NO_CREATE lookup
		// return null; OFF with no existing sender does nothing.
		if (state == State.OFF && sender != null) {
			alarmManager.cancel(sender);
			sender.cancel();
			Logger.d(AnalyticsService.class, "turning off alarm for analytics");
		} else if (state != State.OFF) {

			if (sender == null) {
				// FLAG_UPDATE_CURRENT creates the sender with this intent's four-function extra.
				sender = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			}
			
			// Clears any earlier schedule so each call re-arms from the freshly computed start
			// time.
			alarmManager.cancel(sender);

			// Set the alarm
			DateTime now = DateTime.now();
			// Only hour and minute change; seconds and millis stay from now. At 08:00:15 the first
			// run is 21:00:15 today; at 22:30, or at 21:00:10 where the target equals now, it
			// moves to 21:00 tomorrow.
			DateTime dateTime = now.withHourOfDay(21).withMinuteOfHour(0);
			if (!now.isBefore(dateTime)) {
				dateTime = dateTime.plusDays(1);
			}

			Logger.d(AnalyticsService.class, "set alarm for analytics at " + dateTime);

			// RTC does not wake the device, and inexact repeating lets the system shift each daily
			// delivery.
			alarmManager.setInexactRepeating(AlarmManager.RTC, dateTime.getMillis(), AlarmManager.INTERVAL_DAY, sender);
		}
	}

	/**
	 * The function array keeps the caller's order, which is the order the handler runs them in.
	 */
	private static Intent buildIntent(Context context, Function... functions) {
		Intent intent;
		intent = new Intent(context, AnalyticsService.class);
		intent.setAction("com.teltario.sitd.whatsnext.ACTION_ANALYTICS");
		intent.putExtra("function", Function.namesOf(functions));
		return intent;
	}

	public AnalyticsService() {
		super("analytics service");
	}

	@Override
	protected void handleNonNullIntent(Intent intent) {
		// begin precedes every function in the batch and end follows them all, so one intent is
		// one tracker session.
		tracker.begin(this);
		// An intent without the "function" extra makes this loop throw a NullPointerException.
		for (String functionName : intent.getStringArrayExtra("function")) {
			// An unknown name throws IllegalArgumentException from valueOf, ending the batch
			// before end is called.
			switch (Function.valueOf(functionName)) {
			case ADD_NOTIFICATION: {
				// A missing "type" extra reaches valueOf as null and throws a
				// NullPointerException.
				CardType type = CardType.valueOf(intent.getStringExtra("type"));
				tracker.addNotification(type, this);
			}
				break;

			case DUMP_REPORT:
				tracker.dumpReport(this, false);
				break;

			case DUMP_REPORT_FORCIBLY:
				tracker.dumpReport(this, true);
				break;

			case SET_VIP_EXISTENCE:
				tracker.setVipExistence(this);
				break;

			case RECORD_ACCOUNT_TYPE:
				tracker.recordAccountType(this);
				break;

			case ADD_ACTIVITY_LAUNCH: {
				LaunchSource source = LaunchSource.valueOf(intent.getStringExtra("source"));
				tracker.addActivityLaunch(this, source);
			}
				break;

			case RECORD_LAUNCH_MENU_ITEM: {
				MenuOption opt = MenuOption.valueOf(intent.getStringExtra("menu_item"));
				tracker.recordLaunchMenuItem(this, opt);
			}
				break;

			case ADJUST_WIDGET_TRANSPARENCY: {
				// Without a "transparency" extra the tracker receives 0.
				int transparency = intent.getIntExtra("transparency", 0);
				tracker.adjustWidgetTransparency(this, transparency);
			}
				break;

			case MARK_SETTING_ITEM: {
				String action = intent.getStringExtra("setting_action");
				tracker.markSettingItem(this, SettingAction.valueOf(action));
			}
				break;

			case RECORD_EVENT_LOCATION:
				tracker.recordEventLocation(this);
				break;

			case ANALYSE_CELEBRATIONS_CONTACT_INFO:
				tracker.analyseCelebrationsContactInfo(this);
				break;
			case ANALYSE_EVENT_DATA:
				tracker.analyseEventData(this);
				break;

			case RECORD_SCREEN_PAGE: {
				String screenPage = intent.getStringExtra("page");
				tracker.recordScreenPage(this, ScreenPage.valueOf(screenPage));
			}
				break;
			case RECORD_SWIPE_COUNT:
				tracker.recordSwipeCount(this);
				break;
			case RECORD_WIDGET_VISIBILITY:
				tracker.recordWidgetVisibility(this);
				break;
			// All fifteen Function constants have a case, so this is reached only by a constant
			// added without one.
			default:
				break;
			}
		}
		tracker.end(this);
	}

	/**
	 * Sent through the "source" extra by name and rebuilt with valueOf, so names must match
	 * between sender and handler.
	 */
	public static enum LaunchSource {
		LAUNCHER, NOTIFICATION, WIDGET, RECENT_APPS_KEY, OTHERS
	}

	static enum EventLocation {
		EMPTY_LOCATION,
		NOT_EMPTY_LOCATION,
		EMPTY_LOCATION_WITH_SUPPORTED_ONLY,
		NOT_EMPTY_LOCATION_WITH_SUPPORTED_ONLY,
		ADDRESS_WITH_SUPPORTED_ONLY,
		NOT_ADDRESS_WITH_SUPPORTED_ONLY,
	}

	static enum Existence {
		EXIST, NOT_EXIST;

		/**
		 * Turns a boolean into an enum constant: true gives EXIST, false gives NOT_EXIST.
		 */
		public static Existence existenceOf(boolean exist) {
			return exist ? EXIST : NOT_EXIST;
		}
	}

	static enum SwitchState {
		ENABLE, DISABLE;

		public static SwitchState switchStateOf(boolean enabled) {
			return enabled ? ENABLE : DISABLE;
		}
	}

	static enum TimeZoneOption {
		CURRENT_TIMEZONE_ONLY, ALL_EVENTS;

		/**
		 * true selects ALL_EVENTS; false selects CURRENT_TIMEZONE_ONLY.
		 */
		public static TimeZoneOption timeZoneOf(boolean all) {
			return all ? ALL_EVENTS : CURRENT_TIMEZONE_ONLY;
		}
	}

	static enum WeatherOption {
		ALWAYS, ONLY_WEATHER_CHANGES, NEVER;

		/**
		 * Maps 1 to ONLY_WEATHER_CHANGES and 2 to NEVER; any other value, such as 0, -1 or 5,
		 * stays ALWAYS.
		 */
		public static WeatherOption weatherOptionOf(int value) {
			WeatherOption option = ALWAYS;
			switch (value) {
			case 1:
				option = ONLY_WEATHER_CHANGES;
				break;
			case 2:
				option = NEVER;
				break;
			}
			return option;
		}
	}

	static enum Category {
		APP, EVENT, NOTIFICATION, WIDGET, MENU, SETTING, CONTACTS
	}

	static enum Action {
		ACTIVITY, LEVEL, QUANTITY,

		TYPE, TYPE_RANK, CLICK, EDIT, TRANSPARENCY, RESIZE,

		LOCATION_ALL_LANGUAGE, LOCATION_SUPPORTED_LANGUAGE, ADDRESS_SUPPORTED_LANGUAGE,

		CONTAIN_CONTACT_INFO,

		ASSORT_BY_CATEGORY, ASSORT_BY_TYPE,

		SWIPE, VISIBILITY,

		VIP,
	}

	public enum ContactInfo {
		NONE,
		PHONE_ONLY,
		EMAIL_ONLY,
		PHONE_AND_EMAIL,
	}

	static enum Transparency {
		FULL_TRANSPARENT, DEEP_TRANSPARENT, MEDIAN_TRANSPARENT, LIGHT_TRANSPARENT, SLIGHT_TRANSPARENT, OPAQUE,
	}

	/**
	 * Sent by name in the "menu_item" extra and rebuilt with MenuOption.valueOf in the handler.
	 */
	public static enum MenuOption {
		SETTING, TUTORIAL, USER_VOICE,
	}

	/**
	 * Sent by name in the "page" extra and rebuilt with ScreenPage.valueOf in the handler.
	 */
	public static enum ScreenPage {
		HOME_SCREEN, SETTINGS_SCREEN, FEEDBACK_SCREEN, TUTORIAL_1_SCREEN, TUTORIAL_2_SCREEN,
		TUTORIAL_3_SCREEN, ABOUT_SCREEN, WIDGET_SETUP_SCREEN,
	}

	/**
	 * Sent by name in the "setting_action" extra; the constants are matched by their exact
	 * spelling through valueOf.
	 */
	public static enum SettingAction {
		APP_SERVICE,
		LOCK_SCREEN_WIDGET,
		NOTIFICATIONS,
		RINGTIONE,
		VIBRATE,
		LOCATION_REMINDER,
		TRAVELING_REMINDER,
		CELEBRATION_REMINDER,
		ABOUT,
		WEATHER,
	}
}
