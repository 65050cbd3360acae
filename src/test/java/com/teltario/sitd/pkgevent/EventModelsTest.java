/*
 * Checks the pkgevent models that are stored as JSON: each is serialized with toJSON, rebuilt with
 * its static toEvent or fromJson, then rendered or compared. Rendered cards are read back through
 * their hint, number and date TextViews by id. Two tests reach beyond the models:
 * EventParser.notificationChecker against a row in the provider's "coffee" table, and
 * TimeCheckManager scheduling an alarm through the shadow AlarmManager.
 */
package com.teltario.sitd.pkgevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.teltario.sitd.tool.TimeCheckManager;
import com.teltario.sitd.whatsnext.R;
import com.teltario.sitd.whatsnext.contentprovider.WhatsNextContentProvider;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class EventModelsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Finds the view by id inside one rendered card and returns its text; a missing id gives a
     * NullPointerException, not an empty string.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void missedInformationRowsSurviveJsonAndRender() {
        CallEvent call = new CallEvent();
        call.name = "Ann";
        call.phone = "0912345678";
        call.callTime = 1000;
        // The call is rebuilt from its own JSON before the missed count is set, so the rendered
        // name and number prove that they survive the round trip.
        CallEvent stored = CallEvent.toEvent(call.toJSON());
        stored.setMissed(2);
        // The application context is enough for the call card, since nothing on it is clicked.
        View callRow = stored.renderAsAppCard(null, app, 0, null, false, 0, null);
        assertEquals("2 missed calls from Ann", text(callRow, R.id.hint));
        assertEquals("0912345678", text(callRow, R.id.number));

        SmsEvent sms = new SmsEvent();
        sms.name = "Bob";
        sms.phone = "0987654321";
        SmsEvent storedSms = SmsEvent.toEvent(sms.toJSON());
        storedSms.setUnreadNumber(3);
        // The message card is rendered in a real Activity because clicking its next_step view
        // starts an activity, and the shadow Activity is where that start is recorded.
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        View smsRow = storedSms.renderAsAppCard(null, list, 0, null, false, 0, null);
        assertEquals("3 unread message from Bob", text(smsRow, R.id.hint));
        smsRow.findViewById(R.id.next_step).performClick();
        Intent reply = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, reply.getAction());
        // The reply targets the stored number as an smsto URI, so the phone field must survive the
        // JSON round trip.
        assertEquals("smsto:0987654321", reply.getDataString());

        MailEvent mail = new MailEvent();
        mail.senderMail = "carol@mail.example";
        // This render uses the six-argument overload; the card's number view shows the sender's
        // address.
        assertEquals("carol@mail.example", text(MailEvent.toEvent(mail.toJSON()).renderAsAppCard(null, app, 0, null, false, 0), R.id.number));

        // The header is built for midnight of the next day, via withMillisOfDay(0), and its date
        // view shows the "tomorrow" string rather than a formatted date.
        View header = DateHeader.newHeaderForDay(DateTime.now().plusDays(1).withMillisOfDay(0).getMillis())
                .renderAsAppCard(null, app, 0, null, false, 0, null);
        assertEquals(app.getString(R.string.tomorrow), text(header, R.id.date));
        // A header's card type is the ordinal of CardType.DATE_HEADER whatever day it holds, here
        // day zero of the epoch.
        assertEquals(CardType.DATE_HEADER.ordinal(), DateHeader.newHeaderForDay(0).getCardType(true));
    }

    @Test
    public void modificationsSurviveJson() {
        // Raw List values let one map hold a String list and a LocalDate list; the casts below
        // rely on each field keeping its value type through Mod.toJson and Mod.fromJson.
        Map<Mod.Field, List> mods = new HashMap<Mod.Field, List>();
        mods.put(Mod.Field.TITLE, Arrays.asList(new Mod<String>(Mod.Field.TITLE, "Review", "Design review")));
        mods.put(Mod.Field.START_DATE, Arrays.asList(new Mod<LocalDate>(Mod.Field.START_DATE, new LocalDate(2026, 1, 2), new LocalDate(2026, 1, 3))));

        Map<Mod.Field, List> back = Mod.fromJson(Mod.toJson(mods));

        Mod<String> title = (Mod<String>) back.get(Mod.Field.TITLE).get(0);
        assertEquals("Design review", title.newValue);
        // The start-date change comes back as a LocalDate equal to the stored one, not as a
        // string.
        assertEquals(new LocalDate(2026, 1, 3), ((Mod<LocalDate>) back.get(Mod.Field.START_DATE).get(0)).newValue);
    }

    @Test
    public void aLateEventClearsItsLocationMismatchNotification() throws Exception {
        // The event starts three days ahead at 15:00 in the default zone; the same JSON is both
        // the row's EXTRA_INFO and the checker's input.
        JSONObject json = new JSONObject().put("eventUri", "content://com.android.calendar/events/5")
                .put("timezone", "UTC").put("startTime", DateTime.now().plusDays(3).withTime(15, 0, 0, 0).getMillis());
        Uri coffee = Uri.withAppendedPath(WhatsNextContentProvider.CONTENT_URI, "coffee");
        ContentValues row = new ContentValues();
        // TIME is now and END_TIME is 3600000 ms, one hour, later.
        row.put("TYPE", 11);
        row.put("TIME", System.currentTimeMillis());
        row.put("END_TIME", System.currentTimeMillis() + 3600000L);
        row.put("EXTRA_INFO", json.toString());
        app.getContentResolver().insert(coffee, row);

        // The checker removes the TYPE 11 row that carries this event, so the query below finds
        // none.
        EventParser.notificationChecker(app, 7, json);

        assertEquals(0, app.getContentResolver().query(coffee, null, "TYPE=11", null, null).getCount());
    }

    @Test
    public void checkPointAlarmGoesOffAtTheNextCheckPoint() throws Exception {
        // The check points are kept for the process; a new process starts with none.
        java.lang.reflect.Field points = TimeCheckManager.class.getDeclaredField("_timeList");
        points.setAccessible(true);
        points.set(null, null);
        DateTime now = DateTime.now().withTime(15, 0, 0, 0);
        // A check point is a millisecond offset within the day: 9 × 3600000 = 32,400,000, which is
        // 09:00.
        long nine = 9 * 3600000L;

        // At 15:00 today's 09:00 point has passed, so the next point is 09:00 on the following
        // day; setAlarm returns that time and schedules an alarm for it.
        long next = new TimeCheckManager(app).setCheckPoint(nine).setAlarm(now.getMillis(), 5, new Intent("check"));

        assertEquals(now.plusDays(1).withTime(9, 0, 0, 0).getMillis(), next);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(next, alarm.triggerAtTime);
        // The alarm fires a broadcast PendingIntent, not an activity or service start.
        assertTrue(shadowOf(alarm.operation).isBroadcastIntent());
    }
}
