/*
 * Keeps the What's Next card stack as rows in a content-provider table and turns them into one
 * shared notification. createWhatsNextNotification stores a calendar, celebration or weather event
 * as a row, but only when receiveTime is 0. It then arms a single self-remove alarm and schedules
 * a broadcast one second later carrying the event JSON, type and receive time.
 * postCreateWhatsNextNotification takes those same inputs, builds the collapsed and expanded
 * RemoteViews plus wearable pages, and posts them under one fixed id.
 * createWhatsNextNoficitaionFromStack reads rows back newest first, optionally deletes the top
 * one, and re-enters createWhatsNextNotification with the stored receive time so no row is
 * inserted twice. buildNotificationSelection supplies the row filter shared by the stack walk,
 * getStackCount and hasNotificationContent, while the cached AlarmManager and self-remove
 * PendingIntent are static state reused across calls.
 */
package com.teltario.sitd.tool;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.RemoteInput;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.teltario.amax.acm.calendar.CalendarManager;
import com.teltario.amax.acm.calendar.Event;
import com.teltario.pkgservice.PkgApplication;
import com.teltario.sitd.pkgevent.CalendarEvent;
import com.teltario.sitd.pkgevent.CardType;
import com.teltario.sitd.pkgevent.EventInfo;
import com.teltario.sitd.pkgevent.EventParser;
import com.teltario.sitd.pkgevent.Mod;
import com.teltario.sitd.pkgevent.WeatherEvent;
import com.teltario.sitd.whatsnext.CardDeckActivity;
import com.teltario.sitd.whatsnext.Logger;
import com.teltario.sitd.whatsnext.SKUFinder;
import com.teltario.sitd.whatsnext.contentprovider.ContentProviderUtils;
import com.teltario.sitd.whatsnext.contentprovider.WhatsNextContentProvider;
import com.teltario.sitd.whatsnext.core.PreferencesManager;
import com.teltario.sitd.whatsnext.service.AnalyticsService;
import com.teltario.sitd.whatsnext.card.wearable.WearRemoteInputService;
import com.teltario.sitd.whatsnext.weather.WeatherForecast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so callers never create an instance, and the cached alarm objects below
 * are shared by every caller in the process.
 */
public class UtilityTools {
    private final static String TAG = "UtilityTools";
    /**
     * Filled on first use by createWhatsNextNotification and reused afterwards; being public and
     * non-final, other code may also read or replace it.
     */
    public static AlarmManager notificationAlarm = null;
    /**
     * Built once by getSelfRemovePendingIntent and reused, so every setSelfRemove call schedules
     * the same PendingIntent; AlarmManager.set replaces any earlier alarm for an equal
     * PendingIntent, which leaves at most one self-remove alarm pending, due at the time given by
     * the latest call.
     */
    private static PendingIntent selfRemovePendingIntent = null;
    public static final String EMPTY = new String();

    /**
     * Passing this id to notify replaces whatever What's Next notification is showing, and
     * cancelNotification removes it; it is also the request code for the content, delete and
     * self-remove PendingIntents.
     */
    private final static int WHATSNEXT_NOTIFICATION_ID = 1220; // Id shared by all What's Next notifications.
    /**
     * Monday-first lookup from a 0-based weekday index to java.util.Calendar constants: index 0
     * gives Calendar.MONDAY and index 6 gives Calendar.SUNDAY.
     */
    private static int[] DAY_MAP = new int[]{Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY,
            Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY};

    /**
     * Stores the event in the stack and schedules a broadcast that posts the notification.
     */
    public static void createWhatsNextNotification(final Context context, final IntentAction[] actions, final EventInfo info, final String type, final long receiveTime) {
        // When the feature is disabled nothing is stored, no alarm is set and no broadcast is
        // scheduled; postCreateWhatsNextNotification repeats the same check.
        if (!isWhatsNextEnabled(context)) {
            return;
        }
        CalendarEvent event = null;
        WeatherEvent wEvent = null;
        // Used only for the analytics call after the branches; each branch may overwrite it, and
        // modified events whose state is neither 2 nor 5 keep this default.
        CardType cardType = CardType.EVENT_ORDINARY;
        // receiveTime 0 marks a newly arrived event; replays from the stack pass the row's stored
        // receive time, so the row is not inserted a second time, while the self-remove alarm and
        // the broadcast are still renewed.
        if (type.equals("com.teltario.pkgtest.EVENT_MODIFIED") || type.equals("com.teltario.pkgtest.ALLDAY_EVENT_MODIFIED")) {
            try {
                event = (CalendarEvent) info;
            } catch (Exception e) {
                Logger.w("cant not parse calendar data2");
                return;
            }
            if (event != null && receiveTime == 0) {
                insert(context, event.toJSON(), event.getType());
            }
            // The self-remove alarm goes to the earlier of the time from getDayTimeAfterToday(1)
            // and the event's end, so an event ending before that time drops out of the stack at
            // its end rather than later.
            long triggerTime = TimeFormatUtil.getDayTimeAfterToday(1);
            if (triggerTime < event.getEndTime()) {
                setSelfRemove(context, triggerTime, event.toJSON(), event.getType());
            } else {
                setSelfRemove(context, event.getEndTime(), event.toJSON(), event.getType());
            }
            // State 2 selects the modified card type and state 5 the cancelled one, for analytics
            // only.
            switch (event.getState()) {
                case 2:
                    cardType = CardType.EVENT_MODIFIED;
                    break;
                case 5:
                    cardType = CardType.EVENT_CANCELLED;
                    break;
            }
        } else if (type.equals("com.teltario.sitd.pkg.CELEBRATION")) {
            try {
                event = (CalendarEvent) info;
                if (event == null) {
                    Logger.w("cant not parse calendar data3");
                    return;
                }

                // The stored TYPE for celebrations comes from the state rather than
                // event.getType(): state 6 gives 12, state 7 and every other state give 13.
                // buildNotificationSelection exempts TYPE 12 and 13 from the seven-day
                // restriction, and hasDuplicateCelebration searches by this value.
                int celebrationType = 13;
                if (event.getState() == 7) {
                    celebrationType = 13;
                } else if (event.getState() == 6) {
                    celebrationType = 12;
                }
                if (receiveTime == 0) {
                    // A row with the same celebration TYPE, the same event URI in its JSON and the
                    // same TIME already exists, so the method returns before the alarm, analytics
                    // and broadcast; the existing row stays untouched.
                    if (hasDuplicateCelebration(context, celebrationType, event.getEventUri(), event.getStartTime())) {
                        Logger.w(">>>>> detact duplicate celebration notification, skip it.");
                        return;
                    }
                    insert(context, event.toJSON(), celebrationType);
                }
                long triggerTime = 0;
                // Celebrations ending in under three days, by checkDaysBetweenNow on the event
                // end, are removed at the getDayTimeAfterToday(1) time; later ones, e.g. one
                // ending five days out, stay until getEndTime().
                if (TimeFormatUtil.checkDaysBetweenNow(event.getEventEndTime()) < 3) {
                    triggerTime = TimeFormatUtil.getDayTimeAfterToday(1);
                } else {
                    triggerTime = event.getEndTime();
                }
                setSelfRemove(context, triggerTime, event.toJSON(), celebrationType);
            } catch (Exception e) {
                Logger.w("cant not parse calendar data4");
                return;
            }

            if (event.getState() == 7) {
                cardType = CardType.ANNIVERSARY;
            } else if (event.getState() == 6) {
                cardType = CardType.BIRTHDAY;
            }
        } else if (type.equals("com.teltario.sitd.pkg.EVENT_LOCATION_MISMATCHED")) {
            // Location-mismatched events follow the same store-then-expire steps as modified
            // events and are counted as late cards with a participant.
            try {
                event = (CalendarEvent) info;
                if (receiveTime == 0) {
                    insert(context, event.toJSON(), event.getType());
                }
                long triggerTime = TimeFormatUtil.getDayTimeAfterToday(1);
                if (triggerTime < event.getEndTime()) {
                    setSelfRemove(context, triggerTime, event.toJSON(), event.getType());
                } else {
                    setSelfRemove(context, event.getEndTime(), event.toJSON(), event.getType());
                }
            } catch (Exception e) {
                Logger.w("cant not parse calendar data5");
                return;
            }
            cardType = CardType.EVENT_LATE_WITH_PARTICIPANT;

        } else if (type.equals("com.teltario.pkgtest.DELETED_EVENT_TODAY")
                || type.equals("com.teltario.pkgtest.DELETED_ALLDAY_EVENT")) {
            // A failed cast or JSON conversion here surfaces as a RuntimeException, which is
            // logged and ends the call before anything is scheduled.
            try {
                event = (CalendarEvent) info;
                if (receiveTime == 0) {
                    insert(context, event.toJSON(), event.getType());
                }
                long triggerTime = TimeFormatUtil.getDayTimeAfterToday(1);
                if (triggerTime < event.getEndTime()) {
                    setSelfRemove(context, triggerTime, event.toJSON(), event.getType());
                } else {
                    setSelfRemove(context, event.getEndTime(), event.toJSON(), event.getType());
                }
            } catch (RuntimeException e) {
                Logger.e("error re-creating deleted events!" + e);
                return;
            }
            cardType = CardType.EVENT_CANCELLED;
        } else if (type.equals("com.teltario.sitd.pkg.WEATHER")) {
            try {
                wEvent = (WeatherEvent) info;
                if (receiveTime == 0) {
                    deleteAndInsertAbnormalWeatherNotification(context, wEvent);
                }
                long triggerTime = TimeFormatUtil.getDayTimeAfterToday(1);
                if (triggerTime < wEvent.getEndTime()) {
                    setSelfRemove(context, triggerTime, wEvent.asJSON().toString(), wEvent.getType());
                } else {
                    setSelfRemove(context, wEvent.getEndTime(), wEvent.asJSON().toString(), wEvent.getType());
                }
            } catch (Exception e) {
                Logger.w("cant not parse calendar data6");
                return;
            }
            cardType = CardType.WEATHER_FULL;
        } else if (type.equals("com.teltario.pkgtest.EVENT_ABNORMAL")) {
            try {
                event = (CalendarEvent) info;
            } catch (Exception e) {
                Logger.w("cant not parse calendar data1");
                return;
            }
            if (event != null && receiveTime == 0) {
                insert(context, event.toJSON(), event.getType());
            }
            long triggerTime = TimeFormatUtil.getDayTimeAfterToday(1);
            if (triggerTime < event.getEndTime()) {
                setSelfRemove(context, triggerTime, event.toJSON(), event.getType());
            } else {
                setSelfRemove(context, event.getEndTime(), event.toJSON(), event.getType());
            }
            cardType = CardType.EVENT_EARLY;
        } else {
            // Any other type string is not stored; the call falls back to rebuilding from the
            // stack, whose one-argument form deletes the newest row before posting the next
            // displayable one.
            Logger.w("display notification wrong");
            createWhatsNextNoficitaionFromStack(context);
            return;
        }

        // Analytics are recorded only after a branch accepted the event, so duplicates and parse
        // failures that returned earlier are not counted.
        AnalyticsService.addNotification(cardType, context);

        // The broadcast carries the inputs postCreateWhatsNextNotification takes: the event as a
        // JSON string from whichever of event or wEvent was set, the type string, the receive
        // time, and a flag recording whether the payload came from a CalendarEvent.
        Intent intent = new Intent();
        intent.setAction("com.teltario.sitd.whatsnext.stack_notification_peek");
        intent.putExtra("eventInfo", (event == null ? wEvent.asJSON().toString() : event.toJSON()));
        intent.putExtra("type", type);
        intent.putExtra("receiveTime", receiveTime);
        intent.putExtra("isCalendarEvent", event != null);
        // Request code 1 with FLAG_UPDATE_CURRENT makes every call share one PendingIntent whose
        // extras are overwritten, and AlarmManager.set replaces the pending alarm for it; two
        // events arriving within the same second therefore yield one broadcast carrying the later
        // event.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (notificationAlarm == null) {
            notificationAlarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        }
        // RTC rather than RTC_WAKEUP: the broadcast is due one second from now, but a sleeping
        // device delivers it only when it next wakes.
        notificationAlarm.set(AlarmManager.RTC, System.currentTimeMillis() + 1000L, pendingIntent);
    }

    /**
     * Post real notification
     */
    public static void postCreateWhatsNextNotification(final Context context, final IntentAction[] actions, final EventInfo info, final String type, final long receiveTime) {
        // Each recognised type fills a big and a little RemoteViews layout plus the wear builder,
        // then a shared tail adds the stack badge, sound, intents and posts. Stack rows are not
        // touched except by the unknown-type fallback. An early return inside a branch posts
        // nothing and leaves the currently shown notification as it was.
        if (!isWhatsNextEnabled(context)) {
            return;
        }
        // The notification id doubles as the request code for every PendingIntent created here.
        final int requestCode = WHATSNEXT_NOTIFICATION_ID;
        // Date labels show the abbreviated month with the day and no time of day.
        final int dateRangeFlag = DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE;
        RemoteViews bigRemoteView = null;
        RemoteViews littleRemoteView = null;
        CalendarEvent event = null;
        WeatherEvent wEvent = null;
        String title = "";
        String content = "";
        PendingIntent pendingIntent = null;

        // Collects the wearable pages, background and voice actions chosen by the branches;
        // build() runs once all branches and the sound choice are done.
        WearNotificationsBuilder wearNoticationBuilder = new WearNotificationsBuilder(context);

        // The abnormal, modified, celebration and deleted branches share one header rule: a
        // checkDaysBetweenNow result of 0 sets string 2131165430 with an empty date, a positive
        // count sets string 2131165432 plus the formatted start date, and a negative count returns
        // without posting.
        if (type.equals("com.teltario.pkgtest.EVENT_ABNORMAL")) {
            bigRemoteView = new RemoteViews(context.getPackageName(), 2130968645);
            littleRemoteView = new RemoteViews(context.getPackageName(), 2130968646);
            String strDiff;
            long startTime = 0;
            try {
                event = (CalendarEvent) info;
                if (event == null) {
                    return;
                }
            } catch (Exception e) {
                Logger.w("cant not parse calendar data");
                return;
            }
            startTime = event.getStartTime();
            int days = TimeFormatUtil.checkDaysBetweenNow(startTime);
            if (days == 0) {
                strDiff = context.getString(2131165430);
                bigRemoteView.setTextViewText(2131755167, strDiff);
                bigRemoteView.setViewVisibility(2131755187, View.GONE);
                bigRemoteView.setTextViewText(2131755188, "");
                littleRemoteView.setTextViewText(2131755167, strDiff);
                littleRemoteView.setViewVisibility(2131755187, View.GONE);
                littleRemoteView.setTextViewText(2131755188, "");
            } else if (days > 0) {
                strDiff = context.getString(2131165432);
                bigRemoteView.setTextViewText(2131755167, strDiff);
                bigRemoteView.setViewVisibility(2131755187, View.GONE);
                bigRemoteView.setTextViewText(2131755188, DateUtils.formatDateTime(context,
                        startTime, dateRangeFlag));
                littleRemoteView.setTextViewText(2131755167, strDiff);
                littleRemoteView.setViewVisibility(2131755187, View.GONE);
                littleRemoteView.setTextViewText(2131755188, DateUtils.formatDateTime(context,
                        startTime, dateRangeFlag));
            } else {
                Logger.w("find an old event, it shall be never happened.");
                return;
            }

            // A null or empty title is replaced by string resource 2131165526 in both views and on
            // the wearable page.
            if (event.getTitle() == null || event.getTitle().isEmpty()) {
                title = context.getString(2131165526);
            } else {
                title = event.getTitle();
            }
            bigRemoteView.setTextViewText(2131755119, title);
            littleRemoteView.setTextViewText(2131755119, title);

            content = event.getDateRangeString(context, true, false);
            // The location row is made visible only for a non-empty location.
            if (event.getLocation() != null && event.getLocation().length() > 0) {
                bigRemoteView.setViewVisibility(2131755142, View.VISIBLE);
                littleRemoteView.setViewVisibility(2131755142, View.VISIBLE);
            } else {
                bigRemoteView.setViewVisibility(2131755142, View.GONE);
                littleRemoteView.setViewVisibility(2131755142, View.GONE);
            }
            bigRemoteView.setTextViewText(2131755194, content);
            bigRemoteView.setTextViewText(2131755142, event.getLocation());
            bigRemoteView.setTextViewText(2131755195, context.getString(2131165524));

            littleRemoteView.setTextViewText(2131755194, content);
            littleRemoteView.setTextViewText(2131755195, context.getString(2131165524));

            // RemoteViews applies its actions in order, so the last write per view id decides what
            // shows: the little view's location ends hidden even when the check above made it
            // visible.
            bigRemoteView.setTextViewText(2131755194, content);
            bigRemoteView.setTextViewText(2131755142, event.getLocation());
            littleRemoteView.setTextViewText(2131755194, content);
            littleRemoteView.setViewVisibility(2131755142, View.GONE);

            // The tab always ends up showing today.
            bigRemoteView.setTextViewText(2131755167, context.getString(2131165430));
            bigRemoteView.setViewVisibility(2131755187, View.GONE);
            bigRemoteView.setTextViewText(2131755188, "");
            littleRemoteView.setTextViewText(2131755167, context.getString(2131165430));
            littleRemoteView.setViewVisibility(2131755187, View.GONE);
            littleRemoteView.setTextViewText(2131755188, "");

            // Tapping view 2131755193 in the big layout starts an explicit activity of another
            // package with tab extra 1; only the big layout gets this click target.
            Intent alarmIntent = new Intent();
            alarmIntent.setClassName("com.teltario.deskclock", "com.teltario.deskclock.DeskClock");
            alarmIntent.putExtra("deskclock.select.tab", 1);
            alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            pendingIntent = PendingIntent.getActivity(context, requestCode, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            bigRemoteView.setOnClickPendingIntent(2131755193, pendingIntent);

            // Wear page one has the title, string 2131165632 and an empty bold line; page two has
            // no title and lists the date range and the location on separate lines.
            wearNoticationBuilder.setContent(
                    title,
                    Arrays.asList(context.getString(2131165632)),
                    null,
                    Arrays.asList(content, event.getLocation()),
                    ""
            );
            // Calendar cards decode drawable 2130837609 and celebrations 2130837608, and pass the
            // bitmap to setWearBackground.
            final Bitmap bm = BitmapFactory.decodeResource(context.getResources(), 2130837609);
            wearNoticationBuilder.setWearBackground(bm);

        } else if (type.equals("com.teltario.pkgtest.EVENT_MODIFIED")
                || type.equals("com.teltario.pkgtest.ALLDAY_EVENT_MODIFIED")) {
            // Modified events use the same layout pair as deleted events.
            bigRemoteView = new RemoteViews(context.getPackageName(), 2130968643);
            littleRemoteView = new RemoteViews(context.getPackageName(), 2130968644);
            String strDiff;
            long startTime = 0;
            try {
                event = (CalendarEvent) info;
                if (event == null) {
                    return;
                }
            } catch (Exception e) {
                Logger.w("cant not parse calendar data");
                return;
            }
            startTime = event.getStartTime();
            int days = TimeFormatUtil.checkDaysBetweenNow(startTime);
            if (days == 0) {
                strDiff = context.getString(2131165430);
                bigRemoteView.setTextViewText(2131755167, strDiff);
                bigRemoteView.setViewVisibility(2131755187, View.GONE);
                bigRemoteView.setTextViewText(2131755188, "");
                littleRemoteView.setTextViewText(2131755167, strDiff);
                littleRemoteView.setViewVisibility(2131755187, View.GONE);
                littleRemoteView.setTextViewText(2131755188, "");
            } else if (days > 0) {
                strDiff = context.getString(2131165432);
                bigRemoteView.setTextViewText(2131755167, strDiff);
                bigRemoteView.setViewVisibility(2131755187, View.GONE);
                bigRemoteView.setTextViewText(2131755188, DateUtils.formatDateTime(context,
                        startTime, dateRangeFlag));
                littleRemoteView.setTextViewText(2131755167, strDiff);
                littleRemoteView.setViewVisibility(2131755187, View.GONE);
                littleRemoteView.setTextViewText(2131755188, DateUtils.formatDateTime(context,
                        startTime, dateRangeFlag));
            } else {
                Logger.w("find an old event, it shall be never happened.");
                return;
            }

            if (event.getTitle() == null || event.getTitle().isEmpty()) {
                title = context.getString(2131165526);
            } else {
                title = event.getTitle();
            }
            bigRemoteView.setTextViewText(2131755119, title);
            littleRemoteView.setTextViewText(2131755119, title);

            content = event.getDateRangeString(context, true, false);
            if (event.getLocation() != null && event.getLocation().length() > 0) {
                bigRemoteView.setViewVisibility(2131755142, View.VISIBLE);
                littleRemoteView.setViewVisibility(2131755142, View.VISIBLE);
            } else {
                bigRemoteView.setViewVisibility(2131755142, View.GONE);
                littleRemoteView.setViewVisibility(2131755142, View.GONE);
            }
            bigRemoteView.setTextViewText(2131755194, content);
            bigRemoteView.setTextViewText(2131755142, event.getLocation());

            // If the toJSON output cannot be parsed, the empty object is kept and passed to
            // getEventContent as is.
            JSONObject object = new JSONObject();
            try {
                object = new JSONObject(event.toJSON());
            } catch (JSONException e) {
                Logger.w("cast event to json error.");
            }
            // Default hint for the big view; state 2 may overwrite it with the text from
            // getEventUpdatedText.
            bigRemoteView.setTextViewText(2131755016, getEventContent(context, object, 2131165388));

            littleRemoteView.setTextViewText(2131755194, content);
            littleRemoteView.setTextViewText(2131755142, event.getLocation());

            // Only states 2 and 5 set the state line and the wearable content; other states are
            // posted with the default hint and no wear content.
            switch (event.getState()) {
                case 2: {
                    // A null result means the user organised the event, or this is a first display
                    // with no relevant change, so nothing is posted.
                    EventUpdatedText updatedText = getEventUpdatedText(context, event, receiveTime);
                    if (updatedText == null) {
                        return;
                    }
                    bigRemoteView.setTextViewText(2131755016, updatedText.hint);
                    bigRemoteView.setTextViewText(2131755161, updatedText.updatedState);
                    littleRemoteView.setTextViewText(2131755161, updatedText.updatedState);
                    wearNoticationBuilder.setContent(
                            title,
                            Arrays.asList(""),
                            null,
                            Arrays.asList(content, event.getLocation()),
                            updatedText.updatedStateForWear
                    );
                    final Bitmap bm = BitmapFactory.decodeResource(context.getResources(), 2130837609);
                    wearNoticationBuilder.setWearBackground(bm);
                    break;
                }
                case 5: {
                    // Cancellations of events the user organised are not shown; the row stored by
                    // createWhatsNextNotification stays in the stack.
                    if (event.isOrganizedByMyself(context)) {
                        Log.i(TAG, "event " + event.getEventUri()
                                + " is organized by myself; not notifying for deletion");
                        return;
                    }
                    bigRemoteView.setTextViewText(2131755161, context.getString(2131165390));
                    littleRemoteView.setTextViewText(2131755161, context.getString(2131165390));
                    wearNoticationBuilder.setContent(
                            title,
                            Arrays.asList(""),
                            null,
                            Arrays.asList(content, event.getLocation()),
                            context.getString(2131165390)
                    );
                    final Bitmap bm = BitmapFactory.decodeResource(context.getResources(), 2130837609);
                    wearNoticationBuilder.setWearBackground(bm);
                    break;
                }
                default:
                    break;
            }

        } else if (type.equals("com.teltario.sitd.pkg.CELEBRATION")) {
            bigRemoteView = new RemoteViews(context.getPackageName(), 2130968641);
            littleRemoteView = new RemoteViews(context.getPackageName(), 2130968642);
            String strDiff;
            long startTime = 0;
            try {
                event = (CalendarEvent) info;
                if (event == null) {
                    return;
                }
            } catch (Exception e) {
                return;
            }
            // The day count and date label here use getEventStartTime(), while the celebration
            // hint below is built from getStartTime().
            startTime = event.getEventStartTime();
            int days = TimeFormatUtil.checkDaysBetweenNow(startTime);
            if (days == 0) {
                strDiff = context.getString(2131165430);
                bigRemoteView.setTextViewText(2131755167, strDiff);
                bigRemoteView.setViewVisibility(2131755187, View.GONE);
                bigRemoteView.setTextViewText(2131755188, "");
                littleRemoteView.setTextViewText(2131755167, strDiff);
                littleRemoteView.setViewVisibility(2131755187, View.GONE);
                littleRemoteView.setTextViewText(2131755188, "");
            } else if (days > 0) {
                strDiff = context.getString(2131165432);
                bigRemoteView.setTextViewText(2131755167, strDiff);
                bigRemoteView.setViewVisibility(2131755187, View.GONE);
                bigRemoteView.setTextViewText(2131755188, DateUtils.formatDateTime(context,
                        startTime, dateRangeFlag));
                littleRemoteView.setTextViewText(2131755167, strDiff);
                littleRemoteView.setViewVisibility(2131755187, View.GONE);
                littleRemoteView.setTextViewText(2131755188, DateUtils.formatDateTime(context,
                        startTime, dateRangeFlag));
            } else {
                Logger.w("find an old event, it shall be never happened.");
                return;
            }

            long sTime = event.getStartTime();
            // Same state-to-type mapping as in createWhatsNextNotification: state 6 gives 12,
            // anything else 13; the value selects the hint wording.
            int celebrationType = 13;
            if (event.getState() == 7) {
                celebrationType = 13;
            } else if (event.getState() == 6) {
                celebrationType = 12;
            }

            // A null hint becomes empty; the big view then falls back to string 2131165526, while
            // the little view shows the empty hint.
            String hintTitle = CalendarEvent.getCelebrationHint(context, celebrationType, sTime, event.getTitle(), false);
            if (hintTitle == null) {
                hintTitle = "";
            }

            content = CalendarEvent.getCelebrationHintContent(context, celebrationType, sTime, event.getTitle(), false);

            bigRemoteView.setTextViewText(2131755119, hintTitle.isEmpty() ? context.getString(2131165526) : hintTitle);
            bigRemoteView.setTextViewText(2131755190, content);
            littleRemoteView.setTextViewText(2131755119, hintTitle);
            littleRemoteView.setTextViewText(2131755190, content);

            // Pattern M/d prints month and day numbers without zero padding, separated by a slash,
            // in the default locale and time zone; the text doubles as the wear page-two title.
            SimpleDateFormat sdf = new SimpleDateFormat("M/d", Locale.getDefault());
            String wearTitle = sdf.format(event.getEventStartTime());
            bigRemoteView.setTextViewText(2131755192, wearTitle);

            // withZoneRetainFields keeps the local wall-clock fields but reads them as UTC, so the
            // millis shift by the local offset; at UTC+8 a local-midnight start becomes UTC
            // midnight of the same calendar day, eight hours later as an instant. The calendar
            // time URI built from it is sent with month-view and all-day extras.
            DateTime dateTime = new DateTime(event.getEventStartTime()).withZoneRetainFields(DateTimeZone.UTC);
            StringBuilder uriBuilder = new StringBuilder("content://com.android.calendar/").append("time").
                    append("/").append(dateTime.getMillis());
            Uri contentUri = Uri.parse(uriBuilder.toString());
            Intent celebrationIntent = new Intent(Intent.ACTION_VIEW);
            celebrationIntent.setData(contentUri);
            celebrationIntent.putExtra("VIEW", "MONTH");
            celebrationIntent.putExtra("ISALLDAY", true);
            celebrationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent celebrationPendingIntent = PendingIntent.getActivity(context, requestCode, celebrationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            bigRemoteView.setOnClickPendingIntent(2131755193, celebrationPendingIntent);

            // The raw contact id comes from the calendar event and is -1 when no event matches;
            // the email and phone lookups then receive that -1.
            long id = getRawContactIdForCelebrationEvent(context, event.getEventUri());
            String email = ContactUtils.getFirstEmailAddressForRaw(context, id);
            String phone = ContactUtils.getFirstPhoneNumberForRaw(context, id);

            wearNoticationBuilder.setContent(
                    null,
                    Arrays.asList(hintTitle),
                    wearTitle,
                    Arrays.asList(content),
                    ""
            );
            final Bitmap bm = BitmapFactory.decodeResource(context.getResources(), 2130837608);
            wearNoticationBuilder.setWearBackground(bm);

            // Birthday state 6 uses reply array 2131623966, every other celebration 2131623967.
            final String[] voiceReplyChoices;
            if (event.getState() == 6) { // reply for birthday.
                voiceReplyChoices = context.getResources().getStringArray(2131623966);
            } else {
                voiceReplyChoices = context.getResources().getStringArray(2131623967);
            }

            // The message action needs a phone number and a messaging-capable device; the mail
            // action needs an email address and a non-empty default account name, which is
            // formatted into the subject.
            if (!TextUtils.isEmpty(phone) && SKUFinder.isMessagingCapable(context)) {
                wearNoticationBuilder.addVoiceAction(
                        context,
                        "com.teltario.sitd.whatsnext.ACTION_WEAR_SEND_MESSAGE",
                        phone,
                        voiceReplyChoices,
                        null
                );
            }

            if (!TextUtils.isEmpty(email)) {
                final String gmailAccount = EmailUtils.getDefaultAccoutName(context);
                if (!TextUtils.isEmpty(gmailAccount)) {
                    final String emailSubject = context.getString(2131165628, gmailAccount);
                    wearNoticationBuilder.addVoiceAction(
                            context,
                            "com.teltario.sitd.whatsnext.ACTION_WEAR_SEND_MAIL",
                            email,
                            voiceReplyChoices,
                            emailSubject
                    );
                }
            }

        } else if (type.equals("com.teltario.sitd.pkg.EVENT_LOCATION_MISMATCHED")) {
            // Location-mismatched cards appear only for events that checkDaysBetweenNow places
            // today; any other day count returns.
            bigRemoteView = new RemoteViews(context.getPackageName(), 2130968647);
            littleRemoteView = new RemoteViews(context.getPackageName(), 2130968648);
            long startTime = 0;
            try {
                event = (CalendarEvent) info;
            } catch (Exception e) {
                return;
            }
            startTime = event.getStartTime();
            int days = TimeFormatUtil.checkDaysBetweenNow(startTime);
            if (days != 0) {
                Logger.w("find an old/next event, it shall be never happened.");
                return;
            }
            String strDiff = context.getString(2131165430);
            bigRemoteView.setTextViewText(2131755167, strDiff);
            bigRemoteView.setViewVisibility(2131755187, View.GONE);
            bigRemoteView.setTextViewText(2131755188, "");
            littleRemoteView.setTextViewText(2131755167, strDiff);
            littleRemoteView.setViewVisibility(2131755187, View.GONE);
            littleRemoteView.setTextViewText(2131755188, "");

            event.getStartTime();
            // Attendee contacts must be loaded before they are read; with none, nothing is posted,
            // and only the first attendee is used from here on.
            event.initialContactAttendess(context);
            if (event.getContactAttendess().isEmpty()) {
                Logger.w("can't find contact.");
                return;
            }
            String contact = "";
            // When the first attendee URI's last path segment parses as a long it is looked up as
            // a contact id for the display name; otherwise the segment itself is shown.
            String str = Uri.parse(event.getContactAttendess().get(0)).getLastPathSegment();
            try {
                final long id = Long.parseLong(str);
                contact = ContactUtils.getName(context, id);
            } catch (NumberFormatException e) {
                contact = str;
            }
            if (event.getTitle() == null || event.getTitle().isEmpty()) {
                title = context.getString(2131165526);
            } else {
                title = event.getTitle();
            }
            bigRemoteView.setTextViewText(2131755119, title);
            bigRemoteView.setTextViewText(2131755142, context.getString(2131165380));
            bigRemoteView.setTextViewText(2131755196, event.getLocation());
            // setBitmap calls setImageBitmap on the image view with the first attendee's bitmap.
            bigRemoteView.setBitmap(2131755198, "setImageBitmap", event.getFirstAttendeeBitmap(context, 1));
            bigRemoteView.setTextViewText(2131755199, contact);
            littleRemoteView.setTextViewText(2131755119, event.getTitle());
            littleRemoteView.setTextViewText(2131755142, context.getString(2131165380));
            int contactMethodRId = 2130837512;

            // Set OnClick action: 1000 call, 1001 email, 1002 message.
            int handleType = 1001;
            // Email (1001) stays the default unless the first attendee has a phone entry: then a
            // voice-capable device calls (1000), a messaging-only device sends a message (1002),
            // and a device with neither keeps email. The icon resource changes together with the
            // type.
            if (CalendarEvent.checkPhoneOrEmailById(context, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, event.getContactAttendess().get(0))) {
                if (SKUFinder.isVoiceCapable(context)) {
                    contactMethodRId = 2130837514;
                    handleType = 1000;
                } else if (SKUFinder.isMessagingCapable(context)) {
                    contactMethodRId = 2130837513;
                    handleType = 1002;
                }
            }
            bigRemoteView.setImageViewResource(2131755126, contactMethodRId);
            littleRemoteView.setImageViewResource(2131755126, contactMethodRId);
            Long contactId;
            // A non-numeric attendee segment ends the call here, after the views were filled, so
            // such attendees never get a notification.
            try {
                contactId = Long.parseLong(str);
            } catch (NumberFormatException e) {
                return;
            }
            String email = ContactUtils.getFirstEmailAddress(context, contactId);
            String phone = ContactUtils.getFirstPhoneNumber(context, contactId);
            // The URI scheme follows the chosen type: mailto for email, tel for calling, smsto for
            // messaging. A missing address for that type returns without posting, e.g. a
            // phone-type attendee with no stored number.
            String actionData;
            if (handleType == 1001) {
                if (TextUtils.isEmpty(email)) {
                    return;
                }
                actionData = "mailto:" + email;
            } else {
                if (TextUtils.isEmpty(phone)) {
                    return;
                }
                if (handleType == 1000) {
                    actionData = "tel:" + phone;
                } else {
                    actionData = "smsto:" + phone;
                }
            }
            Intent sendmailIntent = new Intent();
            sendmailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // ACTION_CALL dials at once and needs the CALL_PHONE permission; ACTION_SENDTO opens a
            // composer for the mailto or smsto URI.
            if (handleType == 1000) {
                sendmailIntent.setAction(Intent.ACTION_CALL);
            } else {
                sendmailIntent.setAction(Intent.ACTION_SENDTO);
            }
            sendmailIntent.setData(Uri.parse(actionData));
            pendingIntent = PendingIntent.getActivity(context, requestCode, sendmailIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            bigRemoteView.setOnClickPendingIntent(2131755126, pendingIntent);
            littleRemoteView.setOnClickPendingIntent(2131755126, pendingIntent);

            // Wear page one shows string 2131165625 formatted with the contact name; page two is
            // titled with the event title and lists the location.
            wearNoticationBuilder.setContent(
                    null,
                    Arrays.asList(context.getString(2131165625, contact)),
                    title,
                    Arrays.asList(event.getLocation()),
                    ""
            );
            final Bitmap bm = BitmapFactory.decodeResource(context.getResources(), 2130837609);
            wearNoticationBuilder.setWearBackground(bm);

            // Both wear reply actions use array 2131623965; the mail subject here is the event
            // title rather than a formatted string.
            final String[] voiceReplyChoices = context.getResources().getStringArray(2131623965);
            if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(EmailUtils.getDefaultAccoutName(context))) {
                wearNoticationBuilder.addVoiceAction(
                        context,
                        "com.teltario.sitd.whatsnext.ACTION_WEAR_SEND_MAIL",
                        email,
                        voiceReplyChoices,
                        title
                );
            }
            if (!TextUtils.isEmpty(phone) && SKUFinder.isMessagingCapable(context)) {
                wearNoticationBuilder.addVoiceAction(
                        context,
                        "com.teltario.sitd.whatsnext.ACTION_WEAR_SEND_MESSAGE",
                        phone,
                        voiceReplyChoices,
                        null
                );
            }

        } else if (type.equals("com.teltario.pkgtest.DELETED_EVENT_TODAY")
                || type.equals("com.teltario.pkgtest.DELETED_ALLDAY_EVENT")) {
            // Deleted events use the modified-event layouts and, like cancelled modified events,
            // are suppressed when the user organised them.
            bigRemoteView = new RemoteViews(context.getPackageName(), 2130968643);
            littleRemoteView = new RemoteViews(context.getPackageName(), 2130968644);
            String strDiff;
            long startTime = 0;
            try {
                event = (CalendarEvent) info;
            } catch (RuntimeException e) {
                Log.e(TAG, "error re-creating deleted events!", e);
                return;
            }
            if (event.isOrganizedByMyself(context)) {
                Log.i(TAG, "event " + event.getEventUri()
                        + " is organized by myself; not notifying for deletion");
                return;
            }

            startTime = event.getEventStartTime();
            int days = TimeFormatUtil.checkDaysBetweenNow(startTime);
            if (days == 0) {
                strDiff = context.getString(2131165430);
                bigRemoteView.setTextViewText(2131755167, strDiff);
                bigRemoteView.setViewVisibility(2131755187, View.GONE);
                bigRemoteView.setTextViewText(2131755188, "");
                littleRemoteView.setTextViewText(2131755167, strDiff);
                littleRemoteView.setViewVisibility(2131755187, View.GONE);
                littleRemoteView.setTextViewText(2131755188, "");
            } else if (days > 0) {
                strDiff = context.getString(2131165432);
                bigRemoteView.setTextViewText(2131755167, strDiff);
                bigRemoteView.setViewVisibility(2131755187, View.GONE);
                bigRemoteView.setTextViewText(2131755188, DateUtils.formatDateTime(context,
                        startTime, dateRangeFlag));
                littleRemoteView.setTextViewText(2131755167, strDiff);
                littleRemoteView.setViewVisibility(2131755187, View.GONE);
                littleRemoteView.setTextViewText(2131755188, DateUtils.formatDateTime(context,
                        startTime, dateRangeFlag));
            } else {
                Logger.w("find an old event, it shall be never happened.");
                return;
            }

            if (event.getTitle() == null || event.getTitle().isEmpty()) {
                title = context.getString(2131165526);
            } else {
                title = event.getTitle();
            }
            bigRemoteView.setTextViewText(2131755119, title);
            littleRemoteView.setTextViewText(2131755119, title);

            content = event.getDateRangeString(context, true, false);
            // Unlike the other branches, the location is trimmed first, so a whitespace-only
            // location hides the row.
            if (event.getLocation() != null && !event.getLocation().trim().isEmpty()) {
                bigRemoteView.setViewVisibility(2131755142, View.VISIBLE);
                littleRemoteView.setViewVisibility(2131755142, View.VISIBLE);
            } else {
                bigRemoteView.setViewVisibility(2131755142, View.GONE);
                littleRemoteView.setViewVisibility(2131755142, View.GONE);
            }
            bigRemoteView.setTextViewText(2131755194, content);
            bigRemoteView.setTextViewText(2131755142, event.getLocation());

            JSONObject object = new JSONObject();
            try {
                object = new JSONObject(event.toJSON());
            } catch (JSONException e) {
                Logger.w("cast event to json error.");
            }
            bigRemoteView.setTextViewText(2131755016, getEventContent(context, object, 2131165388));

            littleRemoteView.setTextViewText(2131755194, content);
            littleRemoteView.setTextViewText(2131755142, event.getLocation());

            // Only state 5 fills the state line and the wear content; state 3 rows, which the
            // stack walk also maps to this type, are posted without them.
            if (event.getState() == 5) {
                bigRemoteView.setTextViewText(2131755161, context.getString(2131165390));
                littleRemoteView.setTextViewText(2131755161, context.getString(2131165390));

                wearNoticationBuilder.setContent(
                        title,
                        Arrays.asList(""),
                        null,
                        Arrays.asList(content, event.getLocation()),
                        context.getString(2131165390)
                );
                final Bitmap bm = BitmapFactory.decodeResource(context.getResources(), 2130837609);
                wearNoticationBuilder.setWearBackground(bm);
            }

        } else if (type.equals("com.teltario.sitd.pkg.WEATHER")) {
            // Weather never returns on the day count: a positive count shows string 2131165432
            // with the date, while zero or a negative count shows string 2131165430 with an empty
            // date.
            bigRemoteView = new RemoteViews(context.getPackageName(), 2130968649);
            littleRemoteView = new RemoteViews(context.getPackageName(), 2130968650);
            String hint = "";
            long startTime = 0;
            try {
                wEvent = (WeatherEvent) info;
            } catch (Exception e) {
                return;
            }
            startTime = wEvent.getStartTime();
            int days = TimeFormatUtil.checkDaysBetweenNow(startTime);
            if (days > 0) {
                hint = context.getString(2131165432);
                bigRemoteView.setTextViewText(2131755167, hint);
                bigRemoteView.setViewVisibility(2131755187, View.GONE);
                bigRemoteView.setTextViewText(2131755188, DateUtils.formatDateTime(context,
                        startTime, dateRangeFlag));
                littleRemoteView.setTextViewText(2131755167, hint);
                littleRemoteView.setViewVisibility(2131755187, View.GONE);
                littleRemoteView.setTextViewText(2131755188, DateUtils.formatDateTime(context,
                        startTime, dateRangeFlag));
            } else {
                hint = context.getString(2131165430);
                bigRemoteView.setTextViewText(2131755167, hint);
                bigRemoteView.setViewVisibility(2131755187, View.GONE);
                bigRemoteView.setTextViewText(2131755188, "");
                littleRemoteView.setTextViewText(2131755167, hint);
                littleRemoteView.setViewVisibility(2131755187, View.GONE);
                littleRemoteView.setTextViewText(2131755188, "");
            }

            startTime = wEvent.getStartTime();
            title = wEvent.getEventTitle();
            bigRemoteView.setTextViewText(2131755119, title);
            content = wEvent.getHint();
            bigRemoteView.setTextViewText(2131755142, content);
            bigRemoteView.setTextViewText(2131755201, wEvent.getCity());
            bigRemoteView.setTextViewText(2131755137, wEvent.getTemperature());
            bigRemoteView.setTextViewText(2131755138, context.getString(2131165377) + " " + wEvent.getRealFeel());
            // Icon variant 0 feeds the big layout and variant 1 the little one, both for the
            // NOTIFICATION holder type.
            int bigWeatherIcon = WeatherForecast.getIconDrawable(wEvent.getIconIndex(), WeatherForecast.CardHolderType.NOTIFICATION, 0);
            bigRemoteView.setImageViewResource(2131755135, bigWeatherIcon);
            // The little title replaces the literal text 's weather with a comma, e.g. "Today's
            // weather" becomes "Today,"; titles without that text stay unchanged.
            littleRemoteView.setTextViewText(2131755119, wEvent.getEventTitle().replace("'s weather", ","));
            littleRemoteView.setTextViewText(2131755142, wEvent.getHint());
            littleRemoteView.setTextViewText(2131755201, wEvent.getCity());
            littleRemoteView.setTextViewText(2131755137, wEvent.getTemperature());
            int smallWeatherIcon = WeatherForecast.getIconDrawable(wEvent.getIconIndex(), WeatherForecast.CardHolderType.NOTIFICATION, 1);
            littleRemoteView.setImageViewResource(2131755135, smallWeatherIcon);

            // Views 2131755203 and 2131755156 show only when precipitation text exists, and that
            // text is prefixed with string 2131165378.
            if (wEvent.getPrecip().isEmpty()) {
                bigRemoteView.setInt(2131755203, "setVisibility", View.GONE);
                bigRemoteView.setInt(2131755156, "setVisibility", View.GONE);
            } else {
                bigRemoteView.setInt(2131755203, "setVisibility", View.VISIBLE);
                bigRemoteView.setInt(2131755156, "setVisibility", View.VISIBLE);
                bigRemoteView.setTextViewText(2131755156, context.getString(2131165378) + " " + wEvent.getPrecip());
            }

            // An empty second hint leaves the page-two list null, and with no page-two title
            // setContent then builds no second page.
            List<String> weatherRemind = null;
            if (!TextUtils.isEmpty(wEvent.getHint2())) {
                weatherRemind = Arrays.asList(wEvent.getHint2());
            }
            wearNoticationBuilder.setContent(
                    wEvent.getEventTitle(),
                    Arrays.asList(
                            wEvent.getHint(),
                            wEvent.getTemperature(),
                            wEvent.getCity()
                    ),
                    null,
                    weatherRemind,
                    ""
            );
            // The wear background uses the WEAR_NOTIFICATION variant of the same icon index.
            int bigWeatherIconForWear = WeatherForecast.getIconDrawable(wEvent.getIconIndex(), WeatherForecast.CardHolderType.WEAR_NOTIFICATION, 0);
            final Bitmap bm = BitmapFactory.decodeResource(context.getResources(), bigWeatherIconForWear);
            wearNoticationBuilder.setWearBackground(bm);

        } else {
            // Same fallback as in createWhatsNextNotification: an unrecognised type rebuilds from
            // the stack, deleting the newest row first.
            Logger.w("display notification wrong");
            createWhatsNextNoficitaionFromStack(context);
            return;
        }

        // The badge counts rows displayable by the same rules as the stack walk and caps the shown
        // number at 99, so 150 rows show 99; with zero rows view 2131755086 replaces the counter.
        int calendarCount = getStackCount(context);
        RemoteViews stackRemoteViews = new RemoteViews(context.getPackageName(), 2130968640);
        if (calendarCount == 0) {
            stackRemoteViews.setInt(2131755086, "setVisibility", View.VISIBLE);
            stackRemoteViews.setInt(2131755183, "setVisibility", View.GONE);
        } else {
            if (calendarCount > 99) {
                calendarCount = 99;
            }
            stackRemoteViews.setTextViewText(2131755185, "" + calendarCount);
            stackRemoteViews.setInt(2131755086, "setVisibility", View.GONE);
            stackRemoteViews.setInt(2131755183, "setVisibility", View.VISIBLE);
        }
        // removeAllViews before addView keeps exactly one badge child in container 2131755089 of
        // each layout.
        bigRemoteView.removeAllViews(2131755089);
        bigRemoteView.addView(2131755089, stackRemoteViews);
        littleRemoteView.removeAllViews(2131755089);
        littleRemoteView.addView(2131755089, stackRemoteViews);

        // Sound and vibration apply only when receiveTime is 0, so replays from the stack post
        // silently; an exception while setting the sound is printed and the sound skipped.
        final String soundUri = PreferencesManager.getNotificationSound(context);
        Log.d(TAG, "settings preference soundUri=" + soundUri);
        if (receiveTime == 0) { //only first display.
            if (soundUri != null && !soundUri.equals(EMPTY) ) {
                try {
                    wearNoticationBuilder.setSound(Uri.parse(soundUri));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // The custom views are assigned after build(), replacing the builder's standard collapsed
        // and expanded layouts, and priority is forced to the maximum.
        wearNoticationBuilder.setSmallIcon(2130837732);
        Notification notif = wearNoticationBuilder.build();
        notif.contentView = littleRemoteView;
        notif.bigContentView = bigRemoteView;
        notif.priority = Notification.PRIORITY_MAX;

        final boolean enableVibrate = PreferencesManager.getNotificationVibrate(context);
        Log.d(TAG, "settings preference enableVibrate=" + enableVibrate);
        if (receiveTime == 0) {
            if (enableVibrate) {
                notif.defaults |= Notification.DEFAULT_VIBRATE;
            }
        }

        // Tapping opens CardDeckActivity with index 1 and the notification launch source; calendar
        // events also pass their event id, and any exception from getEventId() is swallowed so the
        // tap intent is still set.
        Intent intent = new Intent();
        intent.setClass(context, CardDeckActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("com.teltario.sitd.whatsnextwidget.NOTI_INDEX", 1);
        intent.putExtra("launch_source", AnalyticsService.LaunchSource.Notification.name());
        if (info instanceof CalendarEvent) { 
            try{
                intent.putExtra("event_id", ((CalendarEvent) info).getEventId());
            } catch(Exception e){
                // ignore.
            }
        }
        pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notif.contentIntent = pendingIntent;
        // Dismissing the notification broadcasts the pop action with index 1; activity and
        // broadcast PendingIntents sharing a request code remain distinct.
        final Intent deleteIntent = new Intent();
        deleteIntent.setAction("com.teltario.sitd.whatsnext.stack_notification_pop");
        deleteIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        deleteIntent.putExtra("com.teltario.sitd.whatsnextwidget.NOTI_INDEX", 1);
        pendingIntent = PendingIntent.getBroadcast(context, requestCode, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notif.deleteIntent = pendingIntent;

        // Dispatch happens only when the preference allows it; rows already stored by
        // createWhatsNextNotification stay in the stack either way.
        NotificationManagerCompat notifyMgr = NotificationManagerCompat.from(context);
        try {
            boolean enableNotifications = PreferencesManager.getNotificationEnable(context);
            Logger.d("settings preference enableNotifications=" + enableNotifications);
            if (enableNotifications) {
                Logger.w("dispatch notification, t1=" + type + ", t2=" + receiveTime + ", " + notif.toString());
                notifyMgr.notify(WHATSNEXT_NOTIFICATION_ID, notif);
            }
        } catch (Exception e) {
            Logger.e(e.toString());
        }
    }

    /**
     * Default form deletes the newest matching row before showing the next displayable one.
     */
    public static void createWhatsNextNoficitaionFromStack(final Context context) {
        createWhatsNextNoficitaionFromStack(context, true);
    }

    /**
     * Walks rows matching buildNotificationSelection, newest _ID first, and hands the first
     * displayable one to createWhatsNextNotification with its stored receive time. Weather rows
     * are posted at once; calendar rows qualify when all-day, a celebration (state 6 or 7) or
     * accepted by isTriggerNotification, the same test getStackCount applies. When no row remains
     * the notification is cancelled.
     */
    public static void createWhatsNextNoficitaionFromStack(final Context context, boolean deleteFirstItem) {
        Logger.w("prepare update notification from stack, delete first item is " + deleteFirstItem);
        Uri uri = Uri.withAppendedPath(WhatsNextContentProvider.CONTENT_URI, "coffee");
        String noticationSelection = buildNotificationSelection(context);

        // ContentProviderUtils.totalEventRestrict is appended to the sort clause, so it follows
        // the _ID ordering in the query.
        String order = "_ID DESC" + ContentProviderUtils.totalEventRestrict;
        Cursor cursor = context.getContentResolver().query(uri, null, noticationSelection, null, order);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // Deletes the row under the cursor by _ID; the cursor still holds it, so
                    // moveToNext steps to the following row, and with none left the notification
                    // is cancelled.
                    if (deleteFirstItem) {
                        int id = cursor.getInt(cursor.getColumnIndex("_ID"));
                        context.getContentResolver().delete(uri, "_ID=" + id, null);
                        if (!cursor.moveToNext()) {
                            cancelNotification(context);
                            return;
                        }
                    }
                    do {
                        // CONTENT holds the receive time insert wrote as a millisecond string;
                        // passing this non-zero value stops createWhatsNextNotification from
                        // inserting the row again. A non-numeric value throws
                        // NumberFormatException out of this method.
                        final long receiveTime = Long.parseLong(cursor.getString(cursor.getColumnIndex("CONTENT")));
                        final String eventInfo = cursor.getString(cursor.getColumnIndex("EXTRA_INFO"));
                        int type = cursor.getInt(cursor.getColumnIndex("TYPE"));
                        // TYPE 0 and 16 are weather rows; the first one met is posted and the walk
                        // ends.
                        if (type == 0 || type == 16) {
                            createWhatsNextNotification(context, null, WeatherEvent.toEvent(eventInfo), "com.teltario.sitd.pkg.WEATHER", receiveTime);
                            cursor.close();
                            return;
                        }
                        CalendarEvent event = CalendarEvent.toEvent(eventInfo, context);
                        if (event.isAllDay() ||
                                ((event.getState() == 7 || event.getState() == 6)
                                        || UtilityTools.isTriggerNotification(context, event.getTimeZone(), event.getEventStartTime()))) {
                            String eventType = null;
                            // Maps the stored state to the type string createWhatsNextNotification
                            // branches on: states 3 and 5 both become the deleted-event type, 6
                            // and 7 the celebration type, and state 0 maps to a string that
                            // createWhatsNextNotification routes to its fallback branch.
                            switch (event.getState()) {
                                case 0:
                                    eventType = "com.teltario.pkgtest.NEW_EVENT_TODAY";
                                    break;
                                case 2:
                                    eventType = "com.teltario.pkgtest.EVENT_MODIFIED";
                                    break;
                                case 3:
                                    eventType = "com.teltario.pkgtest.DELETED_EVENT_TODAY";
                                    break;
                                case 4: {
                                    // State 4 is kept only as a composite late card with at least
                                    // one attendee contact; without contacts, continue in this
                                    // do-while jumps to moveToNext and tries the next row.
                                    if (event.getCardType(false) == CardType.EVENT_LATE_WITH_PARTICIPANT.ordinal()) {// composite late card
                                        event.initialContactAttendess(context);
                                        if (!event.getContactAttendess().isEmpty()) {
                                            eventType = "com.teltario.sitd.pkg.EVENT_LOCATION_MISMATCHED";
                                            break;
                                        } else {
                                            continue;
                                        }
                                    } else {
                                        // Any other state-4 row is deleted by its own _ID and the
                                        // walk restarts without deleting the top row; if the
                                        // delete removed nothing the method just returns.
                                        int deleteResult = context.getContentResolver().delete(uri, "_ID=?",
                                                new String[] {
                                                        String.valueOf(cursor.getInt(cursor.getColumnIndex("_ID")))
                                                });
                                        if (deleteResult > 0) {
                                            createWhatsNextNoficitaionFromStack(context, false);
                                        }
                                        return;
                                    }
                                }
                                case 5:
                                    eventType = "com.teltario.pkgtest.DELETED_EVENT_TODAY";
                                    break;
                                case 6:
                                case 7:
                                    eventType = "com.teltario.sitd.pkg.CELEBRATION";
                                    break;
                                case 8:
                                    eventType = "com.teltario.pkgtest.EVENT_ABNORMAL";
                                    break;
                                // An unknown state ends the walk without posting or cancelling.
                                default: {
                                    Logger.w("can't not parse event state.");
                                    cursor.close();
                                    return;
                                }
                            }
                            // Only the first displayable row is posted; break leaves the loop.
                            createWhatsNextNotification(context, null, event, eventType, receiveTime);
                            break;
                        } else {// must skip it for pkg
                            // Rows failing the display test, such as a timed event in another
                            // offset while reminders are limited to the current zone, are logged
                            // and skipped.
                            Logger.e("skip event:" + event.toJSON().toString());
                        }
                    } while (cursor.moveToNext());
                } else {
                    // No matching rows, so the notification is cancelled.
                    cancelNotification(context);
                }
            } finally {
                cursor.close();
            }
        } else {
            cancelNotification(context);
        }
    }

    /**
     * Counts the rows the stack walk would accept: weather rows always, calendar rows when
     * all-day, a celebration or accepted by isTriggerNotification. Every calendar row's JSON is
     * parsed into a CalendarEvent to decide, and the ordering does not affect the result.
     */
    private static int getStackCount(final Context context) {
        Uri uri = Uri.withAppendedPath(WhatsNextContentProvider.CONTENT_URI, "coffee");
        String noticationSelection = buildNotificationSelection(context);
        String order = "TIME DESC" + ContentProviderUtils.totalEventRestrict;

        Cursor cursor = context.getContentResolver().query(uri, null, noticationSelection, null, order);
        int counter = 0;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int type = cursor.getInt(cursor.getColumnIndex("TYPE"));
                if (type == 0 || type == 16) {
                    counter++;
                    continue;
                }
                final String eventInfo = cursor.getString(cursor.getColumnIndex("EXTRA_INFO"));
                CalendarEvent event = CalendarEvent.toEvent(eventInfo, context);
                if (event.isAllDay() || (event.getState() == 7 || event.getState() == 6)) {
                    counter++;
                } else if (UtilityTools.isTriggerNotification(context, event.getTimeZone(), event.getEventStartTime())) {
                    counter++;
                }
            }
            cursor.close();
        }
        return counter;
    }

    /**
     * Cancels by id through the system NotificationManager; failures are logged instead of thrown.
     */
    private static void cancelNotification(Context context, int id) {
        NotificationManager notifyMgr = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            Logger.w("cancel What's Next notification, " + notifyMgr.toString());
            notifyMgr.cancel(id);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
        }
    }

    public static void cancelNotification(Context context) {
        cancelNotification(context, WHATSNEXT_NOTIFICATION_ID);
    }

    /**
     * Writes one stack row from an event's JSON: TIME takes startTime, END_TIME takes endTime
     * (missing keys give 0), CONTENT the current millis as receive time, and EXTRA_INFO the JSON
     * itself. Unparseable JSON stores nothing.
     */
    private static void insert(Context context, String info, int type) {
        Uri uri = Uri.withAppendedPath(WhatsNextContentProvider.CONTENT_URI, "coffee");

        JSONObject j;
        long startTime = 0;
        long endTime = 0;
        try {
            j = new JSONObject(info);
        } catch (JSONException e) {
            Logger.w("parse json erro");
            return;
        }
        startTime = j.optLong("startTime");
        endTime = j.optLong("endTime");

        boolean needUpdate = false;
        final CalendarEvent event = CalendarEvent.toEvent(info, context);
        if (event != null && event.getType() == 8) {
            String eventID = j.optString("eventUri").replaceAll("/", "\\\\/");
            String selection = "EXTRA_INFO like '%\"" + eventID + "\"%'";
            Cursor cursor = context.getContentResolver().query(uri, null, selection, null, null);
            if (cursor != null) {
                // Any match at all means update, and every matching row then receives the new
                // values.
                needUpdate = cursor.getCount() > 0;
                cursor.close();
            }
        }

        ContentValues values = new ContentValues();
        values.put("TYPE", type);
        values.put("TIME", startTime);
        // State-8 rows expire at the next local midnight: END_TIME and the JSON endTime are both
        // set to today's midnight plus one day so the stored info agrees with the column; if
        // rewriting the JSON fails, the column is still set.
        if (j.optInt("state") == 8) {
            long timeAfterToday = DateTime.now().withMillisOfDay(0).plusDays(1).getMillis();
            values.put("END_TIME", timeAfterToday);
            try {
                j.put("endTime", timeAfterToday);
                info = j.toString();
            } catch (JSONException e) {
                Logger.e("modify abnormal endTime error");
            }
        } else {
            values.put("END_TIME", endTime);
        }
        values.put("TITLE", "");// unused
        // Receive time as a decimal string of the current millis, read back by the stack walk with
        // Long.parseLong.
        values.put("CONTENT", Calendar.getInstance().getTimeInMillis() + ""); // for receive time.
        values.put("EXTRA_INFO", info);
        if (needUpdate) {
            String eventID = j.optString("eventUri").replaceAll("/", "\\\\/");
            String selection = "EXTRA_INFO like '%\"" + eventID + "\"%'";
            context.getContentResolver().update(uri, values, selection, null);
        } else {
            context.getContentResolver().insert(uri, values);
        }
        // After each write, row 1 under the milk path is flagged with 1 when notifications are
        // enabled.
        if (PreferencesManager.getNotificationEnable(context)) {
            setTransCover(context, 1);
        }
    }

    /**
     * True when a row has the same TYPE, an EXTRA_INFO containing the quoted, slash-escaped event
     * URI, and TIME equal to the start time; insert stores the JSON startTime in TIME, so a
     * repeated celebration with an unchanged start matches.
     */
    private static boolean hasDuplicateCelebration(Context context, int type, String eventUri, long eventStartTime) {
        boolean result = false;
        Uri uri = Uri.withAppendedPath(WhatsNextContentProvider.CONTENT_URI, "coffee");
        String selection = "TYPE=" + type
                + " AND EXTRA_INFO like '%\"" + eventUri.replaceAll("/", "\\\\/") + "\"%'"
                + " AND TIME=" + eventStartTime;
        Cursor cursor = context.getContentResolver().query(uri, null, selection, null, null);
        if (cursor != null) {
            try {
                result = cursor.getCount() > 0;
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Stores the flag in EXTRA_INFO of the row with _ID 1 under the milk path.
     */
    public static void setTransCover(final Context context, int enable) {
        String whereStatement = "_ID=?";
        String[] whereArgs = new String[] {
                "1"
        };
        ContentValues values = new ContentValues();
        values.put("EXTRA_INFO", enable);
        Uri uri = Uri.withAppendedPath(WhatsNextContentProvider.CONTENT_URI, "milk");
        context.getContentResolver().update(uri, values, whereStatement, whereArgs);
    }

    /**
     * Only the time is used for the alarm. Because every call schedules the same cached
     * PendingIntent, each call replaces the earlier self-remove alarm rather than adding another,
     * and the RTC alarm waits for the next wake on a sleeping device.
     */
    private static void setSelfRemove(final Context context, long time, String info, int type) {
        final AlarmManager notificationAlarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        notificationAlarm.set(AlarmManager.RTC, time, getSelfRemovePendingIntent(context));
    }

    /**
     * Created on the first call with the notification id as request code, then cached for the
     * process, so FLAG_UPDATE_CURRENT only matters at that first creation.
     */
    public static PendingIntent getSelfRemovePendingIntent(final Context context) {
        if (selfRemovePendingIntent == null) {
            Intent intent = new Intent();
            intent.setAction("com.teltario.sitd.whatsnext.stack_notification_delete");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            selfRemovePendingIntent = PendingIntent.getBroadcast(context, WHATSNEXT_NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return selfRemovePendingIntent;
    }

    /**
     * Deletes every stack row regardless of type or time and returns the number deleted; the
     * posted notification is not cancelled here.
     */
    public static int deleteAllNotifications(final Context context) {
        Uri uri = Uri.withAppendedPath(WhatsNextContentProvider.CONTENT_URI, "coffee");
        int result = context.getContentResolver().delete(uri, null, null);
        return result;
    }

    /**
     * Removes all rows of the weather event's TYPE and then inserts the new one, keeping one row
     * per weather type.
     */
    private static void deleteAndInsertAbnormalWeatherNotification(Context context, WeatherEvent event) {
        Uri uri = Uri.withAppendedPath(WhatsNextContentProvider.CONTENT_URI, "coffee");
        context.getContentResolver().delete(uri,
                "TYPE=" + event.getType(), null);
        insert(context, event.asJSON().toString(), event.getType());
    }

    /**
     * Gate checked by both notification entry points; delegates to PkgApplication.isEnable.
     */
    public static boolean isWhatsNextEnabled(Context ctx) {
        return PkgApplication.isEnable(ctx);
    }

    /**
     * True when at least one row passes buildNotificationSelection; unlike getStackCount it
     * neither parses rows nor applies the time-zone test.
     */
    public static boolean hasNotificationContent(Context context) {
        boolean ret = false;
        Uri coffeeUri = Uri.withAppendedPath(WhatsNextContentProvider.CONTENT_URI, "coffee");

        String selection = UtilityTools.buildNotificationSelection(context);
        String sortOrder = "TIME DESC"
                + ContentProviderUtils.totalEventRestrict;
        Cursor c = context.getContentResolver().query(coffeeUri, null, selection,
                null, sortOrder);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    ret = true;
                }
            } finally {
                c.close();
            }
        }
        return ret;
    }

    /**
     * Constant names double as alarm-provider column names through toString(), which returns the
     * enum name.
     */
    private enum ClockAlarmField {
        hour,
        minutes,
        daysofweek,
        alarmtime,
        enabled,
        repeaton
    }

    /**
     * Returns the earliest enabled alarm as milliseconds since midnight, not an absolute time, or
     * -1 when there is none or it exceeds range. A 7:30 alarm gives 27,000,000; with range
     * 28,800,000 that value is returned, with range 3,600,000 the result is -1.
     */
    public static long getSystemEarliestAlarmsInMillis(Context context, long range) {
        List<Long> list = getSystemtAlarmsInMillis(context, 1);
        return (list.isEmpty()
                || list.get(0) > range) ? -1 : list.get(0);
    }

    /**
     * Lists enabled alarms as milliseconds after midnight, sorted by hour then minute; a positive
     * count appends LIMIT to the sort clause, zero or less returns all. Day-of-week data is not
     * read, so ordering is by time of day only. A SecurityException or a null cursor yields an
     * empty list.
     */
    public static List<Long> getSystemtAlarmsInMillis(final Context context, int count) {
        String selectStatement = ClockAlarmField.enabled + "=?";
        String[] selectArgs = {
                "1"
        };
        String sortStatement = ClockAlarmField.hour + ", " + ClockAlarmField.minutes + " ASC"
                + (count > 0
                ? " LIMIT " + count
                : EMPTY);
        List<Long> alarmsInMillis = new ArrayList<>();

        try {
            Cursor cursor = context.getContentResolver().query(
                    Uri.parse("content://com.teltario.deskclock/alarm"),
                    null,
                    selectStatement,
                    selectArgs,
                    sortStatement
            );
            if (cursor != null) {
                int id = 0;
                try {
                    while (cursor.moveToNext()) {
                        int h = cursor.getInt(cursor.getColumnIndex(ClockAlarmField.hour.toString()));
                        int m = cursor.getInt(cursor.getColumnIndex(ClockAlarmField.minutes.toString()));
                        // Hours and minutes become milliseconds after midnight: 23:59 gives
                        // 82,800,000 + 3,540,000 = 86,340,000.
                        alarmsInMillis.add(h * 60 * 60 * 1000L + m * 60 * 1000L);
                        Log.d(TAG, id + ". " + h + ":" + m);
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (SecurityException e) {
            Log.d(TAG, ">> This device's AlarmProvider is not supported!");
        }

        return alarmsInMillis;
    }

    /**
     * Texts produced by getEventUpdatedText: hint feeds view 2131755016 of the big layout and
     * updatedState the state line of both layouts.
     */
    public static class EventUpdatedText {
        public String hint;
        public String updatedState;
        public String updatedStateForWear; // Bold line of the wear notification.

        public EventUpdatedText(String hint, String updatedState, String updatedStateForWear) {
            this.hint = hint;
            this.updatedState = updatedState;
            this.updatedStateForWear = updatedStateForWear;
        }
    }

    /**
     * Returns null for events the user organised, and for a first display (receiveTime 0) where
     * neither start date, start time nor location changed, in which case the caller posts nothing.
     * Only the first recorded start-date and start-time changes count, and only when their type is
     * MODIFIED; any non-null location change list counts.
     */
    public static EventUpdatedText getEventUpdatedText(Context context, CalendarEvent event, long receiveTime){
        if (event.isOrganizedByMyself(context)) {
            Log.i(TAG, "event " + event.getEventUri()
                    + " is organized by myself; not notifying for modification");
            return null;
        }

        Mod<LocalDate> startDateMod = null;
        List<Mod<LocalDate>> mods = event.getMods(Mod.Field.START_DATE);
        if (mods != null && mods.get(0).type == Mod.Type.MODIFIED) {
            startDateMod = mods.get(0);
        }

        Mod<Long> startTimeMod = null;
        List<Mod<Long>> tmods = event.getMods(Mod.Field.START_TIME);
        if (tmods != null && tmods.get(0).type == Mod.Type.MODIFIED) {
            startTimeMod = tmods.get(0);
        }

        List<Mod<String>> locationMods = event.getMods(Mod.Field.LOCATION);
        boolean dateChanged = startDateMod != null;
        boolean timeChanged = startTimeMod != null;
        boolean locationChanged = locationMods != null;

        // A replay from the stack (non-zero receiveTime) always gets texts, even when no change is
        // recorded.
        if (receiveTime != 0 || locationChanged || timeChanged || dateChanged) {
            int rId = 2131165397;
            int resourceId = 2131165388;

            // When both the time and the location changed, the default texts are kept.
            if (!(dateChanged || timeChanged) || !locationChanged) {
                // Defaults are rId 2131165397 and resourceId 2131165388. A date change picks
                // 2131165391 when the old date is after the new one, otherwise 2131165392; a time
                // change on a timed event compares millis the same way; a location-only change
                // sets resourceId 2131165395. E.g. a start moved from 10:00 to 9:00 with the same
                // location gives 2131165391.
                if (dateChanged) {
                    if (startDateMod.oldValue != null && startDateMod.newValue != null) {
                        if (startDateMod.oldValue.isAfter(startDateMod.newValue)) {
                            rId = 2131165391;
                        } else {
                            rId = 2131165392;
                        }
                    }
                } else if (timeChanged && !event.isAllDay()) {
                    if (startTimeMod.oldValue != null && startTimeMod.newValue != null) {
                        if (startTimeMod.oldValue > startTimeMod.newValue) {
                            rId = 2131165391;
                        } else {
                            rId = 2131165392;
                        }
                    }
                } else if (locationChanged) {
                    resourceId = 2131165395;
                }
            }
            // The wear bold line uses the rId text, except that a location-only change uses string
            // 2131165633.
            String contentForWear = context.getString(rId);
            if (resourceId == 2131165395){
                contentForWear = context.getString(2131165633);
            }

            // If the JSON cannot be parsed, object stays null and is passed to getEventContent as
            // is.
            JSONObject object = null;
            try {
                object = new JSONObject(event.toJSON());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return new EventUpdatedText(
                    getEventContent(context, object, resourceId),
                    context.getString(rId),
                    contentForWear
            );
        }

        return null;
    }

    /**
     * Builds a WHERE clause with current time N: "(TYPE!=13 AND TYPE!=12 AND END_TIME>=N<seven-day
     * restriction>) OR ((TYPE=13 OR TYPE=12) AND END_TIME>=N)". Celebration rows escape the
     * seven-day restriction but still expire at END_TIME; N is read twice, so the halves may
     * differ by a few milliseconds.
     */
    public static String buildNotificationSelection(final Context context) {
        String selection = "(TYPE!=13 AND TYPE!=12";
        selection += " AND END_TIME>=" + Calendar.getInstance().getTimeInMillis();
        selection += ContentProviderUtils.sevenDaysRestrict(context) + ")";
        selection += " OR ((TYPE=13 OR TYPE=12)";
        selection += " AND END_TIME>=" + Calendar.getInstance().getTimeInMillis() + ")";
        return selection;
    }

    /**
     * Looks the event up through CalendarManager and returns its raw contact id, or -1 when no
     * event matches.
     */
    static long getRawContactIdForCelebrationEvent(Context context, String eventUri) {
        CalendarManager cm = CalendarManager.getInstance(context);
        Event event = cm.findEvent(eventUri);
        return event != null ? event.rawContactId : -1;
    }

    /**
     * With the preference to remind in every time zone set, every event qualifies; otherwise only
     * events whose zone has the device zone's current offset.
     */
    public static boolean isTriggerNotification(Context context, String evtTimeZone, long evtStartTime) {
        boolean isTrigger = true;
        boolean travelingRemindAllTimeZone = PreferencesManager.isTravelingRemindAllTimeZone(context);
        if (!travelingRemindAllTimeZone) {
            isTrigger = isSameTimeZoneAsDefault(evtTimeZone);
        }
        return isTrigger;
    }

    /**
     * Compares the offsets both zones have at this moment, not their ids: an event zone at +01:00
     * matches a different device zone also at +01:00 now, though the pair may diverge after a
     * daylight-saving switch. Null or empty ids give false; DateTimeZone.forID throws
     * IllegalArgumentException for an unknown id.
     */
    public static boolean isSameTimeZoneAsDefault(String evtTimeZone) {
        boolean isSame = false;
        if (evtTimeZone != null && !evtTimeZone.isEmpty()) {
            long defaultZone = DateTimeZone.getDefault().getOffset(DateTime.now());
            long zone = DateTimeZone.forID(evtTimeZone).getOffset(DateTime.now());
            Logger.d(UtilityTools.class, ">> event timezone: " + zone + ", now timezone: " + defaultZone);
            isSame = defaultZone == zone;
        } else {
            Logger.w("Cannot get time zone");
        }
        return isSame;
    }

    /**
     * Skips a null manager and logs, rather than propagates, a RuntimeException from
     * updateAppWidget, so a dead widget host does not stop the caller.
     */
    public static void safelyUpdateAppWidget(AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews views) {
        if (appWidgetManager != null) {
            try {
                appWidgetManager.updateAppWidget(appWidgetId, views);
            } catch (RuntimeException e) {
                Logger.w(UtilityTools.class, "Widget host might alaready been dead due to other exception, catch exception to avoid WhatsNext crashed");
            }
        }
    }

    /**
     * Reads an integer system setting with default 1; only the value 1 counts as enabled, so an
     * absent setting counts as enabled.
     */
    public static boolean isLockScreenEnabled(final Context context) {
        return Settings.System.getInt(context.getContentResolver(), "asus_lockscreen_whatsnext", 1) == 1;
    }

    /**
     * Returns the recurring variant (2131165389 or 2131165396) when EventParser finds a recurrent
     * event id, otherwise the plain string of the same id; any other type value gives an empty
     * string.
     */
    private static String getEventContent(Context context, JSONObject event, int type) {
        String contents = "";
        switch (type) {
            case 2131165388: {
                if (EventParser.getRecurrentEventId(event) != null) {
                    contents = context.getString(2131165389);
                } else {
                    contents = context.getString(2131165388);
                }
                break;
            }
            case 2131165395: {
                if (EventParser.getRecurrentEventId(event) != null) {
                    contents = context.getString(2131165396);
                } else {
                    contents = context.getString(2131165395);
                }
                break;
            }
        }
        return contents;
    }

    /**
     * Filters weather cards out of allEventCards in place and returns that same list; null or
     * empty input is returned untouched and null category lists count as empty. AQI cards push out
     * weather-change cards, any warning pushes out normal cards, then the display preference may
     * drop more. E.g. one AQI card, two change cards and one normal card leave only the AQI card.
     */
    public static List<EventInfo> prioritizeWeatherCards(Context context, List<EventInfo> allEventCards, List<EventInfo> aqiCards, List<EventInfo> weatherChangeCards, List<EventInfo> normalWeatherCards) {
        if (allEventCards == null
                || allEventCards.size() == 0) {
            return allEventCards;
        }
        List<EventInfo> emptyList = new ArrayList<EventInfo>();
        if (aqiCards == null) aqiCards = emptyList;
        if (weatherChangeCards == null) weatherChangeCards = emptyList;
        if (normalWeatherCards == null) normalWeatherCards = emptyList;
        // Between weather warning AQI & weather change cards, AQI first.
        if (aqiCards.size() > 0) {
            allEventCards.removeAll(weatherChangeCards);
            // Reassigning to the empty list makes the later checks treat this category as absent.
            weatherChangeCards = emptyList;
        }
        // Between normal weather cards & weather warning cards.
        // Warning cards (including AQI and weather change) first
        if (aqiCards.size() > 0
                || weatherChangeCards.size() > 0) {
            allEventCards.removeAll(normalWeatherCards);
            normalWeatherCards = emptyList;
        }
        // Apply the user's weather display setting.
        String showWeatherValue = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(2131165365), context.getString(2131165366));
        // The preference under key 2131165365 defaults to string 2131165366; a value equal to
        // 2131165368 drops remaining normal cards, one equal to 2131165369 drops every weather
        // category, and any other value keeps what survived.
        if (showWeatherValue.equals(context.getString(2131165368))) {
            if (normalWeatherCards.size() > 0) {
                allEventCards.removeAll(normalWeatherCards);
            }
        } else if (showWeatherValue.equals(context.getString(2131165369))) {
            allEventCards.removeAll(aqiCards);
            if (weatherChangeCards.size() > 0) {
                allEventCards.removeAll(weatherChangeCards);
            }
            if (normalWeatherCards.size() > 0) {
                allEventCards.removeAll(normalWeatherCards);
            }
        }

        return allEventCards;
    }

    /**
     * Returns a delay in milliseconds until the next refresh, not an absolute time. A start
     * already past gives Long.MAX_VALUE; within an hour, one minute; on a later day, the time
     * until the next local midnight. Otherwise the remainder of the distance modulo one hour is
     * cut back to reach 46 or 16 minutes, with a one-minute floor.
     */
    public static long getNextTimeTick(long startTime, DateTime now) {
        final long millisInOneHour = 60 * 60 * 1000;
        final long millisInOneMinute = 60 * 1000;
        final long lateMark = 46 * millisInOneMinute;
        final long earlyMark = 16 * millisInOneMinute;
        long triggerTime = 0;
        if (startTime < now.getMillis()) {
            triggerTime = Long.MAX_VALUE;
        } else {
            long millis = startTime - now.getMillis();
            if (millis <= millisInOneHour) {
                triggerTime = millisInOneMinute;
            } else {
                DateTime startDate = new DateTime(startTime).withMillisOfDay(0);
                if (Days.daysBetween(now.withMillisOfDay(0), startDate).getDays() > 0) {
                    triggerTime = now.withMillisOfDay(0).plusDays(1).getMillis() - now.getMillis();
                } else {
                    // A start 3h50m away has remainder 50 min and gives 4 min, leaving 3h46m at
                    // the next tick; 2h20m gives 4 min; 2h10m keeps 10 min; exactly 2h46m gives 0,
                    // raised to 1 min.
                    long interval = millis % millisInOneHour;// The interval to a hour.
                    triggerTime = interval;
                    if (interval >= lateMark) {
                        triggerTime = interval - lateMark;
                        triggerTime = Math.max(triggerTime, millisInOneMinute);
                    } else if (interval >= earlyMark) {
                        triggerTime = interval - earlyMark;
                        triggerTime = Math.max(triggerTime, millisInOneMinute);
                    }
                }
            }
        }
        return triggerTime;
    }

    /**
     * Wraps a NotificationCompat.Builder for wearable output: setContent fills page one and may
     * prepare a page-two notification, addVoiceAction and setWearBackground create the
     * WearableExtender lazily, and build() decides whether a second page is attached.
     */
    static class WearNotificationsBuilder {
        private final Context context;
        private final NotificationCompat.Builder wearNotificationBuilder;
        /**
         * Set by setContent only when a page-two title or contents exist; build() checks it to
         * choose between one and two pages.
         */
        Notification secondPageNotification;
        NotificationCompat.WearableExtender wearableExtender;

        private WearNotificationsBuilder(Context context) {
            this.wearNotificationBuilder = new NotificationCompat.Builder(context);
            this.context = context;
        }

        /**
         * Adds a wearable action that starts WearRemoteInputService with the action string,
         * contact data and subject as extras. Mail and message actions carry a labelled
         * RemoteInput under key wear_extra_voice_reply with optional preset choices, the call
         * action has none, and any other action string adds nothing.
         */
        private void addVoiceAction(final Context context, final String action, String contactInfo, final String[] choices, String emailSubject) {
            RemoteInput remoteInput = null;
            final RemoteInput.Builder remoteInputBuilder = new RemoteInput.Builder("wear_extra_voice_reply");
            if (choices != null && choices.length > 0) {
                remoteInputBuilder.setChoices(choices);
            }

            final int actionIcon;
            final String actionTitle;
            if (action.equals("com.teltario.sitd.whatsnext.ACTION_WEAR_CALL")) {
                actionIcon = 2130837590;
                actionTitle = context.getString(2131165631);
            } else if (action.equals("com.teltario.sitd.whatsnext.ACTION_WEAR_SEND_MAIL")) {
                actionIcon = 2130837588;
                actionTitle = context.getString(2131165630);
                remoteInputBuilder.setLabel(actionTitle);
                remoteInput = remoteInputBuilder.setLabel(actionTitle).build();
            } else if (action.equals("com.teltario.sitd.whatsnext.ACTION_WEAR_SEND_MESSAGE")) {
                actionIcon = 2130837589;
                actionTitle = context.getString(2131165629);
                remoteInput = remoteInputBuilder.setLabel(actionTitle).build();
            } else {
                return;
            }

            final Intent intent = new Intent(context, WearRemoteInputService.class);
            intent.setAction(action);
            intent.putExtra("wear_extra_contact_data", contactInfo);
            intent.putExtra("wear_extra_subject", emailSubject);
            // Request code 0 with FLAG_CANCEL_CURRENT: PendingIntents compare by action and
            // component, not extras, so adding the same action twice cancels the first, while mail
            // and message actions stay separate.
            PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

            NotificationCompat.Action.Builder wearActionBuilder = new NotificationCompat.Action.Builder(actionIcon, actionTitle, pendingIntent);
            if (remoteInput != null) {
                wearActionBuilder.addRemoteInput(remoteInput);
            }
            NotificationCompat.Action wearAction = wearActionBuilder.build();
            if (wearableExtender == null) {
                wearableExtender = new NotificationCompat.WearableExtender();
            }
            wearableExtender.addAction(wearAction);
        }

        /**
         * extend copies the extender's current state into the builder; build() extends again only
         * when a second page exists.
         */
        private void setWearBackground(Bitmap bitmap) {
            if (wearableExtender == null) {
                wearableExtender = new NotificationCompat.WearableExtender();
            }
            wearNotificationBuilder.extend(wearableExtender);
        }

        /**
         * Page one takes the title when non-null and, when contents exist, one HTML text of the
         * lines joined by <br/> with the bold line appended in <b>; e.g. [a, b] with bold c
         * renders a<br/>b <b>c</b>. Page two is a BigTextStyle notification built only when it has
         * a title or contents.
         */
        void setContent(String pageOneTitle, List<String> pageOneContents, String pageTwoTitle, List<String> pageTwoContents, final String boldLine) {
            // First page, only title and contents, the style is the same with
            // Asus Notification Contents.
            if (pageOneTitle != null) {
                wearNotificationBuilder.setContentTitle(pageOneTitle);
            }
            if (pageOneContents != null && pageOneContents.size() > 0) {
                final StringBuilder pageOneBreakLines = buildBreakLineHtml(pageOneContents);
                wearNotificationBuilder.setContentText(Html.fromHtml(pageOneBreakLines + " <b>" + boldLine + "</b>"));
            }
            if (pageTwoTitle != null || (pageTwoContents != null && pageTwoContents.size() > 0)) {
                final NotificationCompat.BigTextStyle secondPageStyle = new NotificationCompat.BigTextStyle();
                if (pageTwoTitle != null) {
                    secondPageStyle.setBigContentTitle(pageTwoTitle);
                }
                if (pageTwoContents != null && pageTwoContents.size() > 0) {
                    final StringBuilder pageTwoBreakLines = buildBreakLineHtml(pageTwoContents);
                    secondPageStyle.bigText(Html.fromHtml(pageTwoBreakLines.toString()));
                }
                secondPageNotification = new NotificationCompat.Builder(context).setStyle(secondPageStyle).build();
            }
        }

        /**
         * Without a second page the builder is built as is; with one, the extender receives the
         * page and is applied before building.
         */
        Notification build() {
            if (wearableExtender == null) {
                wearableExtender = new NotificationCompat.WearableExtender();
            }
            // Only when the second page is null that mean there is exact one page.
            if (secondPageNotification == null) {
                return wearNotificationBuilder.build();
            }
            return wearableExtender.addPage(secondPageNotification).extend(wearNotificationBuilder).build();
        }

        void setSmallIcon(int resourceId) {
            wearNotificationBuilder.setSmallIcon(resourceId);
        }

        void setSound(Uri uri) {
            wearNotificationBuilder.setSound(uri);
        }

        /**
         * Joins the strings with <br/> between them and none after the last: [x, y, z] gives
         * x<br/>y<br/>z; null or empty input gives an empty builder, and a null element appends
         * the text null.
         */
        StringBuilder buildBreakLineHtml(List<String> contents) {
            StringBuilder breakLine = new StringBuilder();
            if (contents != null && contents.size() > 0) {
                for (int i = 0; i < contents.size() - 1; i++) {
                    breakLine.append(contents.get(i)).append("<br/>");
                }
                breakLine.append(contents.get(contents.size() - 1));
            }
            return breakLine;
        }
    }
}
