package com.teltario.sitd.whatsnext.card;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The deck refreshers of the kinds of change: everything fetched again, time passing (cards that
 * are over leave), and one source fetched again.
 */
public class DeckRefreshers {

    public static final DeckRefresher FULL_FETCH = new DeckRefresher() {
        @Override
        public CardData refresh(CardData current, Bundle additional, Context context) {
            return new CardData(CardSource.fetchAllCards(context));
        }
    };

    public static final DeckRefresher TIME_PASSED = new DeckRefresher() {
        @Override
        public CardData refresh(CardData current, Bundle additional, Context context) {
            if (current == null) {
                return FULL_FETCH.refresh(null, additional, context);
            }
            List<Card> cards = new ArrayList<Card>();
            for (Card card : current.cards) {
                if (card.getReminder().isShowable()) {
                    cards.add(card);
                }
            }
            return new CardData(cards);
        }
    };

    /** A new clock time or time zone moves every card, so all are fetched again. */
    public static final DeckRefresher TIME_SET = FULL_FETCH;

    public static final DeckRefresher ZONE = FULL_FETCH;

    /** The cards of the source are fetched again; the others stay. */
    public static DeckRefresher forSource(final CardSource source) {
        return new DeckRefresher() {
            @Override
            public CardData refresh(CardData current, Bundle additional, Context context) {
                if (current == null) {
                    return FULL_FETCH.refresh(null, additional, context);
                }
                List<Card> cards = new ArrayList<Card>();
                for (Card card : current.cards) {
                    if (card.getId().getCategory() != source) {
                        cards.add(card);
                    }
                }
                cards.addAll(source.fetchCards(context));
                Collections.sort(cards, CardSource.comparator);
                return new CardData(cards);
            }
        };
    }

    /**
     * forSource for a fetcher's own source, looked up when the refresh runs, since a fetcher's
     * refreshers are made while its source is still being created.
     */
    public static DeckRefresher forFetcher(final CardFetcher fetcher) {
        return new DeckRefresher() {
            @Override
            public CardData refresh(CardData current, Bundle additional, Context context) {
                for (CardSource source : CardSource.values()) {
                    if (source.fetcher == fetcher) {
                        return forSource(source).refresh(current, additional, context);
                    }
                }
                return current;
            }
        };
    }
}
