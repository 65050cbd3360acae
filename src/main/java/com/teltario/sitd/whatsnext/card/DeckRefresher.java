package com.teltario.sitd.whatsnext.card;

import android.content.Context;
import android.os.Bundle;

/**
 * Makes the next deck from the current one (null before the first) for one kind of change.
 */
public interface DeckRefresher {
    CardData refresh(CardData current, Bundle additional, Context context);
}
