package com.teltario.sitd.whatsnext.card;

import android.content.Context;

import java.util.List;

/**
 * Makes the cards of one source.
 */
public interface CardFetcher {

    void onStart(Context context);

    void onDestroy(Context context);

    List<Card> fetchCards(Context context);
}
