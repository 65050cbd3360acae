package com.teltario.sitd.whatsnext.card;

import android.content.Context;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Fetches the cards of one source on a worker thread.
 */
public class CardFetchTask implements Callable<List<Card>> {
    private final CardSource source;
    private final Context context;

    public CardFetchTask(CardSource source, Context context) {
        this.source = source;
        this.context = context;
    }

    @Override
    public List<Card> call() {
        return source.fetchCards(context);
    }
}
