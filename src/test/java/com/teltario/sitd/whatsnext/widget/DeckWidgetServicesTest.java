/*
 * Drives HomeScreenUpdateService and LockScreenUpdateService through their KEY_FUNCTION codes
 * against widgets placed by WidgetHost, over a deck built from calendar events. Setup moves the
 * default time zone so the current hour is near noon, enables the feature and adds two meetings.
 * It then runs a full card fetch and records a missed VIP call. Function 0 draws a list of widget
 * ids and 1 redraws one id, while the home service's 2 to 5 forward an embedded intent or dismiss
 * a card.
 */
package com.teltario.sitd.whatsnext.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.TextView;

import com.teltario.pkgservice.KnowledgeBase;
import com.teltario.sitd.whatsnext.CardDeckActivity;
import com.teltario.sitd.whatsnext.R;
import com.teltario.sitd.whatsnext.card.Card;
import com.teltario.sitd.whatsnext.card.CardUpdater;
import com.teltario.sitd.whatsnext.card.UpdateType;
import com.teltario.sitd.whatsnext.service.WhatsNextService;

import java.util.List;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeckWidgetServicesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    private final AppWidgetManager awm = AppWidgetManager.getInstance(app);
    private TimeZone defaultZone;
    private DateTimeZone defaultJodaZone;

    @Before
    public void deckOfTwoMeetings() throws Exception {
        // a zone in which now is about noon keeps the next hours' cards on today whenever the test runs
        defaultZone = TimeZone.getDefault();
        defaultJodaZone = DateTimeZone.getDefault();
        // Hours to add to UTC to reach noon, rounded: at 15:00 UTC it is (43200000 − 54000000) /
        // 3600000 = −3. Etc/GMT names invert the sign, so −3 becomes Etc/GMT+3, three hours behind
        // UTC, where it is 12:00; results range from −12 to 12.
        int hours = Math.round((12 * 3600000f - new DateTime(DateTimeZone.UTC).getMillisOfDay()) / 3600000f);
        TimeZone.setDefault(TimeZone.getTimeZone(hours == 0 ? "UTC" : "Etc/GMT" + (hours > 0 ? "-" : "+") + Math.abs(hours)));
        KnowledgeBase.calendar();
        enable(true);
        long now = System.currentTimeMillis();
        // The extra 50 s and 60 s leave slack, so the time left still reads 10 min and 2 hr when
        // the lock-screen rows are drawn.
        event("Standup", now + 10 * 60000 + 50000);
        event("Review", now + 2 * 3600000 + 60000);
        // The fetch's started services run at once, so every test begins with both meetings in the
        // deck.
        CardUpdater.requestUpdate(UpdateType.FULL_FETCH, app, CardUpdater.Target.APP);
        WidgetHost.runStartedServices();
        WidgetHost.missedVipCall();
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(defaultZone);
        DateTimeZone.setDefault(defaultJodaZone);
    }

    private void enable(boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.settings_enable_key), enabled).commit();
    }

    private void event(String title, long start) {
        event(title, start, false);
    }

    private void event(String title, long start, boolean birthday) {
        ContentValues c = new ContentValues();
        c.put(CalendarContract.Calendars.ACCOUNT_NAME, "me@mail.example");
        ContentValues v = new ContentValues();
        // Each event gets a new calendar row of its own with an account name, and that row's id
        // becomes the event's calendar_id.
        v.put("calendar_id", ContentUris.parseId(resolver.insert(CalendarContract.Calendars.CONTENT_URI, c)));
        v.put("title", title);
        v.put("dtstart", start);
        // Birthdays are all-day and span 24 hours; other events last one hour.
        v.put("dtend", start + (birthday ? 24 : 1) * 3600000);
        v.put("allDay", birthday ? 1 : 0);
        v.put("eventTimezone", "UTC");
        long id = ContentUris.parseId(resolver.insert(CalendarContract.Events.CONTENT_URI, v));
        if (birthday) {
            KnowledgeBase.birthday(id);
        }
    }

    private void call(Class<?> service, int function, Intent extras) {
        WidgetHost.start(new Intent(app, service).putExtra("KEY_FUNCTION", function).putExtras(extras));
    }

    private Intent click(int widgetId, int viewId) {
        // Clicks the view inside the widget's rendered view and returns the activity the click
        // started, or null if none.
        shadowOf(awm).getViewFor(widgetId).findViewById(viewId).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void homeScreenServiceDrawsTheDeckAndRunsTheRowActions() throws Exception {
        int home = WidgetHost.place(WhatsNextWidgetProvider.class, R.layout.widget_mosaico, AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN, 400);
        // Services and list reloads caused by placing the widget are cleared first, so only
        // function 0's effects are asserted.
        shadowOf(app).clearStartedServices();
        WidgetHost.recordListReloads();

        call(HomeScreenUpdateService.class, 0, new Intent().putExtra("APP_WIDGET_IDS", new int[] {home}));
        View widget = shadowOf(awm).getViewFor(home);
        assertEquals("VIP", ((TextView) widget.findViewById(R.id.widget_vip_header)).getText().toString());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.text_miss_call).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.text_miss_sms).getVisibility());
        assertEquals(Intent.ACTION_DIAL, click(home, R.id.text_miss_call).getAction());
        assertEquals(CardDeckActivity.class.getName(), click(home, R.id.empty_view).getComponent().getClassName());
        assertEquals(List.of(home + ":" + R.id.weather_list), WidgetHost.reloaded);

        // With the feature disabled, redrawing the widget shows an account button that opens the
        // deck.
        enable(false);
        call(HomeScreenUpdateService.class, 1, new Intent().putExtra("APP_WIDGET_ID", home));
        assertEquals(CardDeckActivity.class.getName(), click(home, R.id.set_account).getComponent().getClassName());
        enable(true);

        Intent calendar = new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.android.calendar/time/0"));
        // Functions 2, 3 and 4 pass the embedded intent on as an activity start, a service start
        // and a broadcast, in that order.
        call(HomeScreenUpdateService.class, 2, new Intent().putExtra("embedded_intent", calendar));
        assertEquals(calendar.getData(), shadowOf(app).getNextStartedActivity().getData());
        call(HomeScreenUpdateService.class, 3, new Intent().putExtra("embedded_intent", new Intent(app, WhatsNextService.class)));
        assertEquals(WhatsNextService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        List<Intent> broadcasts = KnowledgeBase.listen("com.teltario.sitd.whatsnext.test.EMBEDDED");
        call(HomeScreenUpdateService.class, 4, new Intent().putExtra("embedded_intent", new Intent("com.teltario.sitd.whatsnext.test.EMBEDDED")));
        assertEquals(1, broadcasts.size());

        Card standup = CardUpdater.getCardDeck().widgetCards.get(0);
        // Function 5 dismisses the card with this id; after the started services run, Review leads
        // the widget cards and Standup is gone from the whole deck.
        call(HomeScreenUpdateService.class, 5, new Intent().putExtra("whatsnext_card_id", standup.getId()));
        WidgetHost.runStartedServices();
        assertEquals("Review", CardUpdater.getCardDeck().widgetCards.get(0).getTitle());
        assertFalse(CardUpdater.getCardDeck().cards.toString().contains("Standup"));
    }

    @Test
    public void lockScreenServiceDrawsTheDeckTimeline() throws Exception {
        // An all-day birthday at midnight UTC three days ahead adds a card after the two meetings,
        // and the deck is fetched again to include it.
        event("Ann", new DateTime().plusDays(3).toLocalDate().toDateTimeAtStartOfDay(DateTimeZone.UTC).getMillis(), true);
        CardUpdater.requestUpdate(UpdateType.FULL_FETCH, app, CardUpdater.Target.APP);
        WidgetHost.runStartedServices();
        int lock = WidgetHost.place(LockScreenWidgetProvider.class, R.layout.whatsnext_lockscreen_widget_layout,
                AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD, 400);
        // The cover widget is placed with category 3 instead of the keyguard category and gets a
        // title view of its own.
        int cover = WidgetHost.place(LockScreenWidgetProvider.class, R.layout.whatsnext_lockscreen_widget_layout, 3, 400);
        shadowOf(app).clearStartedServices();

        call(LockScreenUpdateService.class, 0, new Intent().putExtra("APP_WIDGET_IDS", new int[] {lock, cover}));
        List<String> rows = WidgetHost.rows(lock, R.id.weather_list);
        // A lock widget 400 high lists the VIP row, Now and both meetings before the birthday row.
        assertEquals(List.of("New from your VIPs", "Now", "10 min Standup", "2 hr Review"), rows.subList(0, 4));
        assertTrue(rows.get(4).endsWith("Ann's birthday"));
        TextView coverTitle = shadowOf(awm).getViewFor(cover).findViewById(R.id.text_transcover_title);
        assertTrue(coverTitle.getText().toString().contains("Ann's birthday"));

        int small = WidgetHost.place(LockScreenWidgetProvider.class, R.layout.whatsnext_lockscreen_widget_layout,
                AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD, 150);
        call(LockScreenUpdateService.class, 1, new Intent().putExtra("APP_WIDGET_ID", small));
        // At height 150 the same deck yields only the VIP row and Now.
        assertEquals(List.of("New from your VIPs", "Now"), WidgetHost.rows(small, R.id.weather_list));
    }
}
