/*
 * Lists the card providers, each wrapping a CardFetcher, and fans a fetch out to all of them in
 * parallel. fetchAllCards merges the results and sorts them by distance, while onStart and
 * onDestroy pass lifecycle hooks on to every fetcher. INTERNAL contributes no cards.
 */
package com.teltario.sitd.whatsnext.card;

import android.content.Context;

import com.teltario.sitd.whatsnext.Logger;
import com.teltario.sitd.whatsnext.card.calendar.CalendarCardFetcher;
import com.teltario.sitd.whatsnext.card.doitlater.DoItLaterCardFetcher;
import com.teltario.sitd.whatsnext.card.weather.WeatherCardFetcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public enum CardSource {
	CALENDAR(new CalendarCardFetcher()),
	WEATHER(new WeatherCardFetcher()),
	DOITLATER(new DoItLaterCardFetcher()),
   INTERNAL(createInternalFetcher()),
	;

	public final CardFetcher fetcher;
	CardSource(CardFetcher fetcher) {
		this.fetcher = fetcher;
	}
	public List<Card> fetchCards(Context context) {
		return fetcher.fetchCards(context);
	}
	
	/**
	 * A single cached pool serves all fetches; threads are created on demand and reused.
	 */
	private static ExecutorService executor = Executors.newCachedThreadPool();

	/**
	 * invokeAll blocks until every source's task has finished, and results are merged in constant
	 * order. If a task failed, get throws at its future and the loop stops, so cards from earlier
	 * sources are kept and later ones are dropped. After an interruption, the cards collected so
	 * far are still sorted and returned.
	 */
	public static List<Card> fetchAllCards(Context context) {
		List<Callable<List<Card>>> tasks = new ArrayList<Callable<List<Card>>>();
		for (CardSource obj : CardSource.values()) {
			tasks.add(new CardFetchTask(obj, context));
		}
		List<Card> cards = new ArrayList<Card>();
		try {
			List<Future<List<Card>>> results = executor.invokeAll(tasks);
			for (Future<List<Card>> f : results) {
				cards.addAll(f.get());
			}
		} catch (InterruptedException e) {
			Logger.error(CardSource.class, "failed to fetch cards", e);
		} catch (ExecutionException e) {
            Logger.warn(e, "failed to fetch cards");
        }
		// Collections.sort is stable, so cards at equal distance keep their source order.
		Collections.sort(cards, comparator);
		Logger.status("all cards fetched");
		return cards;
	}
	
	public static void onDestroy(Context context) {
		for (CardSource cardSource : values()) {
			cardSource.fetcher.onDestroy(context);
		}
	}
	
	public static void onStart(Context context) {
		for (CardSource cardSource : values()) {
			cardSource.fetcher.onStart(context);
		}
	}
	
	private static CardFetcher createInternalFetcher() {
		return new CardFetcher() {
			
			@Override
			public void onStart(Context context) {
				
			}
			
			@Override
			public void onDestroy(Context context) {
				
			}
			
			@Override
			public List<Card> fetchCards(Context context) {
				return Collections.emptyList();
			}
		};
	}
	
	/**
	 * Sorts ascending by getDistance compared as a Double; for example, distances 5.0 and 1.5 come
	 * out as 1.5, then 5.0.
	 */
	public static final Comparator<Card> comparator = new Comparator(){

		@Override
		public int compare(Object lhs, Object rhs) {
			return compareByDistance((Card) lhs, (Card) rhs);
		}
		
		@SuppressWarnings("boxing")
		public int compareByDistance(Card lhs, Card rhs) {
		       return Double.valueOf(lhs.getDistance()).compareTo(rhs.getDistance());
		}
		
	};
}
