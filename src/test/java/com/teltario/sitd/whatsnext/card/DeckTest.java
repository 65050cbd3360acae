/*
 * Checks the decks that CardSource and UpdateType build from calendar events and weather rows:
 * which card types appear, in what order, and how each update type changes a deck it is given.
 * Events go in through KnowledgeBase, and weather goes through a WeatherProvider registered under
 * the weathertime authority in setUp. UpdateType.refresh takes the previous CardData (null for a
 * first full fetch), an optional Bundle and the context, and returns the next deck.
 */
package com.teltario.sitd.whatsnext.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;

import com.android.providers.weather.WeatherProvider;
import com.teltario.pkgservice.KnowledgeBase;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeckTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    @Before
    public void setUp() {
        KnowledgeBase.calendar();
        Robolectric.setupContentProvider(WeatherProvider.class, "com.teltario.weathertime.provider");
    }

    /**
     * All-day events last 24 hours and others one hour; a birthday is marked on the new event by
     * its id, which is returned.
     */
    private long event(String title, DateTime start, boolean allDay, boolean birthday) {
        long id = KnowledgeBase.event(title, null, start.getMillis(), start.plusHours(allDay ? 24 : 1).getMillis(), allDay);
        if (birthday) {
            KnowledgeBase.birthday(id);
        }
        return id;
    }

    /**
     * Empties both weather tables first, so each call leaves exactly one city row and one
     * air-quality row. aqi_value is the level times 50, so level 4 stores 200 and level 1 stores
     * 50.
     */
    private void weather(int aqiLevel) {
        resolver.delete(Uri.parse("content://com.teltario.weathertime.provider/cityweather"), null, null);
        resolver.delete(Uri.parse("content://com.teltario.weathertime.provider/aqiinfo"), null, null);
        ContentValues v = new ContentValues();
        v.put("currentLocation", 0);
        v.put("lastupdate_long", System.currentTimeMillis());
        v.put("cityId", "c1");
        v.put("cityname", "Taipei");
        v.put("weathericon", "1");
        // Fills icon_day0 through icon_day6, seven daily icons.
        for (int day = 0; day <= 6; day++) {
            v.put("icon_day" + day, "2");
        }
        resolver.insert(Uri.parse("content://com.teltario.weathertime.provider/cityweather"), v);
        ContentValues aqi = new ContentValues();
        aqi.put("cityId", "c1");
        aqi.put("aqi_value", aqiLevel * 50);
        aqi.put("aqi_level", aqiLevel);
        resolver.insert(Uri.parse("content://com.teltario.weathertime.provider/aqiinfo"), aqi);
    }

    private static List<CardType> types(List<Card> cards) {
        List<CardType> types = new ArrayList<CardType>();
        for (Card card : cards) {
            types.add(card.getType());
        }
        return types;
    }

    @Test
    public void deckHoldsTheCalendarAndWeatherCardsNearestFirst() {
        DateTime now = DateTime.now();
        event("Standup", now.plusMinutes(30), false, false);
        event("Review", now.plusDays(2).withTime(15, 0, 0, 0), false, false);
        event("Ann", new DateTime(now.plusDays(1).withTimeAtStartOfDay().toLocalDate().toDateTimeAtStartOfDay(org.joda.time.DateTimeZone.UTC)), true, true);
        weather(4);

        List<Card> cards = CardSource.fetchAllCards(app);

        // With level 4 air quality an AQI weather card comes first. The standup in 30 minutes
        // follows as a countdown, ahead of tomorrow's birthday and the review in two days.
        assertEquals(List.of(CardType.WEATHER_AQI, CardType.EVENT_COUNTDOWN, CardType.BIRTHDAY, CardType.EVENT_ORDINARY), types(cards));
        for (Card card : cards) {
            assertNotNull(card.buildNotification(app));
            assertNotNull(card.buildRemoteViews(app));
        }
    }

    @Test
    public void eachUpdateTypeRefreshesItsPartOfTheDeck() {
        DateTime now = DateTime.now();
        long standup = event("Standup", now.plusMinutes(30), false, false);
        weather(4);
        // A null previous deck and no extras build the deck from nothing.
        CardData deck = UpdateType.FULL_FETCH.refresh(null, null, app);
        assertEquals(List.of(CardType.WEATHER_AQI, CardType.EVENT_COUNTDOWN), types(deck.cards));

        Bundle late = new Bundle();
        // LATE reads the event's calendar content URI from the event extra and turns that event's
        // card into a late card.
        late.putString("event", CalendarContract.Events.CONTENT_URI + "/" + standup);
        deck = UpdateType.LATE.refresh(deck, late, app);
        assertTrue(types(deck.cards).contains(CardType.EVENT_LATE_WITH_PARTICIPANT));

        weather(1);
        // After the AQI drops to level 1, a WEATHER refresh swaps in a normal weather card and
        // keeps the late event card as it was.
        deck = UpdateType.WEATHER.refresh(deck, null, app);
        assertEquals(List.of(CardType.WEATHER_NORMAL, CardType.EVENT_LATE_WITH_PARTICIPANT), types(deck.cards));

        // The weather card is dismissed; neither TIME_PASSED nor a later FULL_FETCH brings it
        // back.
        deck.cards.get(0).dismiss(app);
        deck = UpdateType.TIME_PASSED.refresh(deck, null, app);
        assertEquals(List.of(CardType.EVENT_LATE_WITH_PARTICIPANT), types(deck.cards));
        assertFalse(types(UpdateType.FULL_FETCH.refresh(deck, null, app).cards).contains(CardType.WEATHER_NORMAL));
    }
}
