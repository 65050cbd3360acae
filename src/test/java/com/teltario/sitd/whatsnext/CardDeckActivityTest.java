/*
 * Launches CardDeckActivity as the launcher would and checks where it goes: to the tutorial on
 * first run, to a dialog or SetupActivity when the app is disabled, and otherwise to a deck of
 * cards grouped by day. Cards are made by inserting calendar events and passing them through
 * CalendarEvent and EventParser into the provider. Because the deck's card loader needs real time,
 * screen text is read only after repeated looper idles and short sleeps. Card titles are read from
 * fresh group views built by the list's adapter, and a swipe is driven with raw touch events and
 * checked in the "juice" table.
 */
package com.teltario.sitd.whatsnext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.teltario.pkgservice.KnowledgeBase;
import com.teltario.pkgservice.PkgApplication;
import com.teltario.sitd.pkgevent.CalendarEvent;
import com.teltario.sitd.pkgevent.EventParser;
import com.teltario.sitd.whatsnext.contentprovider.WhatsNextContentProvider;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CardDeckActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    private final Uri juice = Uri.withAppendedPath(WhatsNextContentProvider.CONTENT_URI, "juice");

    @Before
    public void setUp() {
        KnowledgeBase.calendar();
    }

    private void tutorialSeen() {
        // The "tutorial" flag in the "Juice" preferences is set false before launch; commit writes
        // it synchronously, so the activity reads the new value.
        app.getSharedPreferences("Juice", 0).edit().putBoolean("tutorial", false).commit();
    }

    /** An event in the calendar, carried into the deck's cards as the knowledge base's feed would. */
    private void card(String title, DateTime start) throws Exception {
        // The event lasts one hour from its start; the feed JSON repeats its URI, title and times
        // for CalendarEvent.create to read.
        Uri event = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI,
                KnowledgeBase.event(title, null, start.getMillis(), start.plusHours(1).getMillis(), false));
        JSONObject feed = new JSONObject().put("event", event.toString()).put("title", title)
                .put("start", start.getMillis()).put("end", start.plusHours(1).getMillis());
        // The card is stored with EventParser.insert, and the deck shows it only once its loader
        // picks it up.
        EventParser.insert(app, 15, CalendarEvent.create(app, feed).toJSON());
    }

    private ActivityController<CardDeckActivity> launch() {
        // Using the package's launch intent gives the activity the same intent a home-screen tap
        // would.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(CardDeckActivity.class, intent).setup();
    }

    /** Lets the deck's card loader finish, and returns the texts the screen shows. */
    private static String shown(CardDeckActivity activity) throws InterruptedException {
        String texts = "";
        // 40 passes of 50 ms give the loader at least two seconds; each pass idles the main looper
        // so posted results are applied, and only the last pass's text is returned.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            texts = texts(activity.getWindow().getDecorView());
        }
        return texts;
    }

    private static String texts(View view) {
        // An invisible view contributes nothing, and neither do its children, so text inside a
        // hidden container is left out.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        StringBuilder texts = new StringBuilder();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Each non-empty text ends with '|', so "A|B|" means A came before B in tree order.
            texts.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }

    /** The titles of the deck's cards, day headers left out, as the list renders them. */
    private static String cards(ExpandableListView list) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
            // A fresh view is built for each group with no convertView; day headers have no
            // text_title view and are skipped, so the result lists card titles only.
            View card = list.getExpandableListAdapter().getGroupView(i, false, null, list);
            TextView title = (TextView) card.findViewById(R.id.text_title);
            if (title != null) {
                titles.append(title.getText()).append('|');
            }
        }
        return titles.toString();
    }

    @Test
    public void firstRunOpensTheTutorialThenTheEmptyDeckWithItsMenu() throws Exception {
        CardDeckActivity first = launch().get();
        assertEquals(TutorialActivity.class.getName(),
                shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        // On first run the deck starts TutorialActivity and finishes itself.
        assertTrue(first.isFinishing());

        tutorialSeen();
        CardDeckActivity deck = launch().get();
        // The assertion message is the screen's text, so a failure shows what was shown instead;
        // each call to shown waits at least two seconds.
        assertTrue(shown(deck), shown(deck).contains(app.getString(R.string.empty_card_title)));
        RoboMenu menu = new RoboMenu(deck);
        deck.onCreateOptionsMenu(menu);
        assertEquals(5, menu.size());
    }

    @Test
    public void disabledAppAsksToBeEnabledOrOpensSetup() throws Exception {
        tutorialSeen();
        // With the app disabled, a launch shows a dialog.
        PkgApplication.saveEnable(app, false);
        launch();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // With this system property set to "1", a disabled launch starts SetupActivity instead of
        // showing the dialog.
        org.robolectric.shadows.ShadowSystemProperties.override("persist.sys.cta.security", "1");
        CardDeckActivity deck = launch().get();
        assertEquals(SetupActivity.class.getName(),
                shadowOf(deck).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deckShowsCardsByDayAndASwipeDismissesOne() throws Exception {
        tutorialSeen();
        DateTime now = DateTime.now();
        // Standup is 30 minutes away and Planning is tomorrow at 10:00, so the list has Standup,
        // tomorrow's header and Planning.
        card("Standup", now.plusMinutes(30));
        card("Planning", now.plusDays(1).withTime(10, 0, 0, 0));
        CardDeckActivity deck = launch().get();
        shown(deck);
        assertEquals("Standup|Planning|", cards(deck.mList));
        assertEquals("today's card, tomorrow's header, tomorrow's card", 3, deck.mList.getExpandableListAdapter().getGroupCount());

        ExpandableListView list = deck.mList;
        // The swipe runs along y = 100 from x = 10 through x = 200 to the list's full width within
        // 100 ms, which dismisses the row at that height, here Standup.
        float y = 100;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 200, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, list.getWidth(), y, 0));
        shown(deck);
        assertEquals("Planning|", cards(deck.mList));
        // Dismissing does not delete the row: it stays in the "juice" table with DEL_RECORD set to
        // 1.
        Cursor dismissed = resolver.query(juice, new String[] {"DEL_RECORD"}, "TITLE=?", new String[] {"Standup"}, null);
        assertTrue(dismissed.moveToFirst());
        assertEquals(1, dismissed.getInt(0));
    }
}
