/*
 * Renders birthday and anniversary calendar events onto the surfaces a card can appear on: an
 * in-app card view, a home screen RemoteViews widget, a big and small notification pair with a
 * wearable extension, a cover screen view and a plain title string. Each surface derives its texts
 * from the event start time through CelebrationTiming, which sorts the start into today, tomorrow
 * or later. buildTitle and buildDescription then pick string resources by that timing and by
 * whether the card type is a birthday one. Tap targets open the calendar app at the event's day
 * through createCalendarIntent.
 */
package com.teltario.sitd.whatsnext.card.calendar.render;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.teltario.amax.acm.calendar.CalendarEvent;
import com.teltario.amax.acm.calendar.extend.CelebrationType;
import com.teltario.sitd.tool.TimeFormatUtil;
import com.teltario.sitd.tool.EmailUtils;
import com.teltario.sitd.whatsnext.Logger;
import com.teltario.sitd.whatsnext.R;
import com.teltario.sitd.whatsnext.card.CardNotification;
import com.teltario.sitd.whatsnext.card.CardType;
import com.teltario.sitd.whatsnext.card.CardUpdater;
import com.teltario.sitd.whatsnext.card.Contact;
import com.teltario.sitd.whatsnext.card.ContactMethod;
import com.teltario.sitd.whatsnext.card.TimestampType;
import com.teltario.sitd.whatsnext.card.calendar.CalendarCardData;
import com.teltario.sitd.whatsnext.card.wearable.WearableMessage;
import com.teltario.sitd.whatsnext.card.wearable.WearableNotification;
import com.teltario.sitd.whatsnext.view.CardLayout;
import com.teltario.sitd.whatsnext.widget.HomeScreenUpdateService;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;

/**
 * Holds no fields, so one instance can serve any number of cards; the only time-dependent input
 * read besides the arguments is today's start from CardUpdater.
 */
public class CelebrationRenderer implements CardRenderer {

    /**
     * Reuses the passed view only if the card type says it matches the layout variant; the variant
     * flag is true for TODAY and AFTER_TODAY_DAILY_SUMMARY output. A new view gets its
     * CelebrationHolder tag at inflation, so a reused view relies on the holder attached when it
     * was first inflated.
     */
    @Override
    public View inflateCard(CardType type, CalendarCardData data, View existing, Context context, int position, CardLayout cardLayout, boolean isStartCardAnim, final int now, TimestampType output) {
        // determine if we can reuse the existing inflated view
        if (!type.matchesView(existing, output == TimestampType.TODAY || output == TimestampType.AFTER_TODAY_DAILY_SUMMARY)) {
            // if not, then create a new view
            existing = type.inflateView(context, output == TimestampType.TODAY || output == TimestampType.AFTER_TODAY_DAILY_SUMMARY);
            // build a temp holder so we don't have to search every time we want to use a field
            existing.setTag(new CelebrationHolder(existing, type, context, output == TimestampType.TODAY || output == TimestampType.AFTER_TODAY_DAILY_SUMMARY));

        }
        final CalendarEvent event = data.event;
        final CelebrationHolder holder = (CelebrationHolder) existing.getTag();
        // now bind the card
        bindCelebration(holder, event, type, context);

        TextView whosBirthday = (TextView) existing.findViewById(R.id.whos_birthday);
        // Only CardType.BIRTHDAY gets the birthday wording; any other type, BIRTHDAY_TODAY
        // included, gets the anniversary string, formatted with the raw event title.
        whosBirthday.setText(String.format(context.getString(type == CardType.BIRTHDAY ? R.string.someones_birthday : R.string.someones_anniversary), event.title));


        TextView birthdayTextView = (TextView) existing.findViewById(R.id.birthday);
        // Shows the start date as formatted by TimeFormatUtil, separate from the time range bound
        // into the holder's date view.
        birthdayTextView.setText(TimeFormatUtil.formatDate(event.span.getStartMillis()));

        return existing;
    }


    /**
     * Fills the holder from the event: an optional chronometer based at the start, a hidden time
     * range, a click that opens the calendar, and title and description texts computed from the
     * start time and the title with its unknown-contact fallback.
     */
    protected void bindCelebration(CelebrationHolder holder, CalendarEvent event, CardType type, final Context context) {
        long startMillis = event.span.getStartMillis();
        final long endMillis = event.span.getEndMillis();

        // Not every holder layout has a chronometer, so it may be null.
        if (holder.chronometer != null) {
            holder.chronometer.setBase(startMillis);
        }
        holder.titleView.setText(TextUtils.isEmpty(event.title) ?
                context.getResources().getString(R.string.unknown_contact_title) : event.title);
        String timeRange = DateUtils.formatDateRange(context, startMillis, endMillis, DateUtils.FORMAT_SHOW_TIME);
        holder.dateView.setText(timeRange);
        // The formatted time range is bound, but the date view stays hidden on celebration cards.
        holder.dateView.setVisibility(View.GONE);
        holder.clickTarget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v != null && v.getContext() != null) {
                    // Starts the activity from the clicked view's context rather than the one
                    // captured by the method.
                    final Context context = v.getContext();
                    try {
                        // ActivityNotFoundException is caught, so a device with no handler for the
                        // calendar URI prints the stack trace instead of crashing.
                        context.startActivity(createCalendarIntent(startMillis, Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET));
                    } catch (android.content.ActivityNotFoundException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });

        String title = TextUtils.isEmpty(event.title) ? context.getResources().getString(R.string.unknown_contact_title) : event.title;
        // This title from buildTitle replaces the plain title set earlier in this method.
        holder.titleView.setText(buildTitle(context, type, startMillis, title, false));
        holder.descriptionView.setText(buildDescription(context, type,
                startMillis, title));
    }

    /**
     * Picks a title resource by timing and card type. TODAY and TOMORROW use a resource taking the
     * day label and the title; later dates use one taking only the title. BIRTHDAY and
     * BIRTHDAY_TODAY count as birthdays; any other type is an anniversary. Each call shown here
     * passes currentYear false, so the tomorrow and left variants are the ones used.
     */
    protected String buildTitle(Context context, CardType type, long startMillis, String title, boolean currentYear) {
        CelebrationTiming timing = CelebrationTiming.timingFor(startMillis);
        String string;
        switch (timing) {
            case TODAY:
            case TOMORROW:
                string = context.getString(type == CardType.BIRTHDAY || type == CardType.BIRTHDAY_TODAY ?
                        (currentYear ? R.string.celebration_birthday : R.string.celebration_tomorrow_birthday) :
                        (currentYear ? R.string.celebration_anniversary : R.string.celebration_tomorrow_anniversary),
                        getTimingLabel(timing, context),
                        title);
                break;
            default:
                string = context.getString(type == CardType.BIRTHDAY || type == CardType.BIRTHDAY_TODAY ?
                        (currentYear ? R.string.celebration_birthday_coming : R.string.celebration_left_birthday) :
                        (currentYear ? R.string.celebration_anniversary_coming : R.string.celebration_left_anniversary),
                        title);
                break;
        }
        return string;
    }

    /**
     * Mirrors buildTitle's branching without a currentYear switch: for TODAY or TOMORROW the
     * content resource gets the day label and the name, for later dates only the name. contactName
     * is passed straight through, so callers that hand in the raw event title format it even when
     * empty.
     */
    protected String buildDescription(Context context, CardType type, long startMillis, String contactName) {
        CelebrationTiming event = CelebrationTiming.timingFor(startMillis);
        String string;
        switch (event) {
            case TODAY:
            case TOMORROW:
                string = context.getString(type == CardType.BIRTHDAY || type == CardType.BIRTHDAY_TODAY ?
                        R.string.celebration_tomorrow_birthday_content : R.string.celebration_tomorrow_anniversary_content,
                        getTimingLabel(event, context),
                        contactName);
                break;
            default:
                string = context.getString(type == CardType.BIRTHDAY || type == CardType.BIRTHDAY_TODAY ?
                        R.string.celebration_left_birthday_content : R.string.celebration_left_anniversary_content, contactName);
                break;
        }
        return string;
    }

    /**
     * Returns the tomorrow label for TOMORROW and the today label for anything else; callers only
     * reach it for TODAY or TOMORROW.
     */
    private String getTimingLabel(CelebrationTiming event, Context context) {
        String string;
        switch (event) {
            case TOMORROW:
                string = context.getString(R.string.tomorrow_whatsnext);
                break;
            default:
                string = context.getString(R.string.today_whatsnext);
                break;
        }
        return string;
    }

    /**
     * Builds the home screen widget view with description, formatted date, title and a button that
     * opens the calendar. Only the title falls back to the unknown-contact string when the event
     * title is empty.
     */
    @Override
    public RemoteViews createRemoteViews(CardType type, CalendarCardData data, Context context, int position, boolean readMessageNotification) {
        CalendarEvent event = data.event;
        long startMillis = event.span.getStartMillis();
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.layout_asus_card_event_anniversary_m);
        views.setTextViewText(R.id.anniversary_content, buildDescription(context, type, startMillis, event.title));
        views.setTextViewText(R.id.text_anniversary_date, TimeFormatUtil.formatDate(startMillis));
        views.setTextViewText(R.id.text_title, buildTitle(context, type, startMillis, TextUtils.isEmpty(event.title) ?
                context.getResources().getString(R.string.unknown_contact_title) : event.title, false));
        setAnniversaryButton(views, startMillis);

        return views;
    }

    /**
     * NEW_TASK is needed because the intent is started from outside an activity; SINGLE_TOP keeps
     * a calendar activity already on top from being stacked again.
     */
    private void setAnniversaryButton(RemoteViews views, long startMillis) {
        HomeScreenUpdateService.setEmbeddedClickIntent(views, R.id.image_anniversary_btn, createCalendarIntent(startMillis,
                Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    public CardNotification createNotification(final CardType cardType, final CalendarCardData data, Context context) {
        final RemoteViews views = new RemoteViews(context.getPackageName(), cardType.bigNotificationLayout);
        final RemoteViews smallViews = new RemoteViews(context.getPackageName(), cardType.smallNotificationLayout);
        final CalendarEvent event = data.event;
        final long startMillis = event.span.getStartMillis();

        // Days from now to the start decide the header. A count of 0 shows the now label with an
        // empty received field. A positive count shows the next label and the abbreviated date. A
        // negative count, meaning a past event, throws a RuntimeException.
        int numDaysAway = TimeFormatUtil.checkDaysBetweenNow(startMillis);
        if (numDaysAway == 0) {
            views.setTextViewText(R.id.text_time, context.getString(R.string.now));
            views.setViewVisibility(R.id.text_unit, View.GONE);
            views.setTextViewText(R.id.text_received, "");
            smallViews.setTextViewText(R.id.text_time, context.getString(R.string.now));
            smallViews.setViewVisibility(R.id.text_unit, View.GONE);
            smallViews.setTextViewText(R.id.text_received, "");
        } else if (numDaysAway > 0) {
            views.setTextViewText(R.id.text_time, context.getString(R.string.time_title_next));
            views.setViewVisibility(R.id.text_unit, View.GONE);
            views.setTextViewText(R.id.text_received, DateUtils.formatDateTime(context, startMillis, DateUtils.FORMAT_SHOW_DATE |
                    DateUtils.FORMAT_ABBREV_MONTH));
            smallViews.setTextViewText(R.id.text_time, context.getString(R.string.time_title_next));
            smallViews.setViewVisibility(R.id.text_unit, View.GONE);
            smallViews.setTextViewText(R.id.text_received, DateUtils.formatDateTime(context, startMillis, DateUtils.FORMAT_SHOW_DATE |
                    DateUtils.FORMAT_ABBREV_MONTH));
        } else {
            throw new RuntimeException("should never happen!");
        }

        // The title uses the unknown-contact fallback, while the description formats the raw event
        // title.
        String title = buildTitle(context, cardType, startMillis, TextUtils.isEmpty(event.title) ? context.getResources().getString(R.string.unknown_contact_title) : event.title, false);
        String description = buildDescription(context, cardType, startMillis, event.title);

        views.setTextViewText(R.id.text_title, title);
        views.setTextViewText(R.id.anniversary_hint, description);
        smallViews.setTextViewText(R.id.text_title, title);
        smallViews.setTextViewText(R.id.anniversary_hint, description);
        // With a fixed request code and FLAG_UPDATE_CURRENT, a PendingIntent for an equal intent
        // (same action and data URI) is reused and its extras replaced. Different event days give
        // different URIs and so separate PendingIntents.
        views.setOnClickPendingIntent(R.id.button_navigation, PendingIntent.getActivity(context, 1225, createCalendarIntent(startMillis,
                Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT));
        // Only the big view shows the date, placed in its address field.
        String date = TimeFormatUtil.formatDate(startMillis);
        views.setTextViewText(R.id.text_address, date);


        WearableNotification wearable = buildWearable(cardType, title, description, date, data, context);
        return new CardNotification(views, smallViews).setWearable(wearable);
    }


    /**
     * Builds a wearable notification with a header message holding the title and a second message
     * holding the date and description. Reply actions are added only when the card has a contact:
     * SMS to its phone and mail to its address, each only if ContactMethod reports it available.
     * Both share canned replies chosen by whether the event is an anniversary. Without a contact
     * no actions are added and an error is logged.
     */
    private WearableNotification buildWearable(CardType type, String title, String content, String date,
                                               CalendarCardData data, Context context) {
        WearableNotification notification = new WearableNotification(new WearableMessage(null, new String[]{title})).addMessage(new WearableMessage(date, new String[]{content}))
                .setBackground(type.wearableBackground);
        // create action buttons
        Contact contact = data.contact;
        if (data.contact != null) {
            CalendarEvent event = data.event;
            String[] replies = context.getResources().getStringArray(event.celebrationType == CelebrationType.Anniversary ? R.array.wear_voice_choices_for_anniversary_event :
                    R.array.wear_voice_choices_for_birthday_event);
            if (ContactMethod.SMS.isAvailable(contact, context)) {
                notification = notification.addAction(ContactMethod.SMS, contact.getPhone(), replies, null);
            }
            if (ContactMethod.MAIL.isAvailable(contact, context)) {
                // The mail subject is formatted with the default account name.
                String subject = context.getString(R.string.wear_voice_subject, EmailUtils.getDefaultAccoutName(context));
                notification = notification.addAction(ContactMethod.MAIL, contact.getEmail(), replies, subject);
            }
        } else {
            Logger.error("failed to find celebration contact for " + data.event.title);
        }
        return notification;
    }

    /**
     * A start zero or fewer days away is shown as now here, so a past event gets the now header
     * instead of an exception.
     */
    @Override
    public RemoteViews createTranscoverView(CardType type, CalendarCardData data, Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.transcover_layout_celebration);

        CalendarEvent event = data.event;
        long startMillis = event.span.getStartMillis();
        String nowOrNext;
        if (TimeFormatUtil.checkDaysBetweenNow(startMillis) <= 0) {
            nowOrNext = context.getString(R.string.now);
        } else {
            nowOrNext = context.getString(R.string.time_title_next);
        }
        String title = buildTitle(context, type, startMillis, event.title, false);
        String description = buildDescription(context, type, startMillis, event.title);
        String date = DateUtils.formatDateTime(context, startMillis, DateUtils.FORMAT_SHOW_DATE |
                DateUtils.FORMAT_ABBREV_MONTH);
        views.setTextViewText(R.id.text_transcover_now_next, nowOrNext);
        views.setTextViewText(R.id.text_transcover_title, title);
        views.setTextViewText(R.id.text_transcover_date, date);
        views.setTextViewText(R.id.text_transcover_description, description);
        // Hides the date when the header says now, by comparing the chosen text back to the now
        // string.
        if (nowOrNext.equals(context.getString(R.string.now))) {
            views.setViewVisibility(R.id.text_transcover_date, View.GONE);
        } else {
            views.setViewVisibility(R.id.text_transcover_date, View.VISIBLE);
        }
        // Only BIRTHDAY and ANNIVERSARY set an image; other types keep whatever the layout
        // declares.
        if (type == CardType.BIRTHDAY) {
            views.setImageViewResource(R.id.image_transcover_celebration, R.drawable.asus_transcover_cake01);
        } else if (type == CardType.ANNIVERSARY) {
            views.setImageViewResource(R.id.image_transcover_celebration, R.drawable.asus_transcover_anniversary01);
        }
        return views;
    }

    @Override
    public String getCardTitle(CardType type, CalendarCardData data, Context context) {
        int resourceId;
        // ANNIVERSARY gets the anniversary wording; every other type gets the birthday wording.
        switch (type) {
            case ANNIVERSARY:
                resourceId =  R.string.someones_anniversary;
                break;
            default:
                resourceId =  R.string.someones_birthday;
                break;
        }
        return String.format(context.getString(resourceId), data.event.title);
    }

    /**
     * Builds a VIEW intent on the calendar provider's time URI for the given day, with the
     * caller's launch flags.
     */
    final Intent createCalendarIntent(long dateInMillis, int flag) {
        Intent view = new Intent(Intent.ACTION_VIEW);
        view.setFlags(flag);

        // withZoneRetainFields keeps the local wall-clock fields and reinterprets them in UTC. For
        // example, local midnight in a UTC+8 zone becomes that day's UTC midnight, eight hours
        // later in millis, matching the UTC-midnight convention of all-day calendar events.
        long millis = new DateTime(dateInMillis).withZoneRetainFields(DateTimeZone.UTC).getMillis();
        view.setData(Uri.parse("content://com.android.calendar/time/" + millis));
        // The VIEW and ISALLDAY extras are handed to whichever calendar app receives the intent.
        view.putExtra("VIEW", "MONTH");
        view.putExtra("ISALLDAY", true);
        return view;
    }


    /**
     * Buckets a start time by whole days counted from today's start.
     */
    enum CelebrationTiming {
        TODAY,
        TOMORROW,
        NEAR_FUTURE;

        static CelebrationTiming timingFor(long startMillis) {
            DateTime dateTime = new DateTime(startMillis);
            CelebrationTiming timing = TODAY;
            DateTime now = CardUpdater.getTodayStart();
            // The event is truncated to its own midnight before counting, so an event at 18:00 on
            // the next day counts as one day and becomes TOMORROW. Zero and negative counts stay
            // TODAY, and two or more become NEAR_FUTURE.
            Days days = Days.daysBetween(now, dateTime.withMillisOfDay(0));
            if (days.getDays() == 1) {
                timing = TOMORROW;
            } else if (days.getDays() > 1) {
                timing = NEAR_FUTURE;
            }
            return timing;
        }

    }
}
