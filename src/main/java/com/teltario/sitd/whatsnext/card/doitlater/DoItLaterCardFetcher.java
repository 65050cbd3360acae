package com.teltario.sitd.whatsnext.card.doitlater;

import android.content.Context;

import com.teltario.sitd.whatsnext.card.Card;
import com.teltario.sitd.whatsnext.card.CardFetcher;

import java.util.Collections;
import java.util.List;

/**
 * The do-it-later source. The app has no store of do-it-later tasks, so it reads nothing and
 * yields no cards.
 */
public class DoItLaterCardFetcher implements CardFetcher {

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
}
