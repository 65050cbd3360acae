package com.teltario.sitd.pkgevent;

import android.content.Context;

/**
 * Be notified when a card is dismissed.
 *
 */
public interface Dismissable {

    /**
     * Called with a Context when the card is dismissed. Nothing is returned.
     */
    public void onDismissed(Context context);
}
