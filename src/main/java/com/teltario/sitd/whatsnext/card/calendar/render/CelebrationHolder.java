/*
 * Looks up a celebration card's countdown, title, date and description views once, in the
 * constructor, so binding code can reuse them. The click target is the card root itself.
 */
package com.teltario.sitd.whatsnext.card.calendar.render;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.teltario.sitd.whatsnext.R;
import com.teltario.sitd.whatsnext.card.CardType;
import com.teltario.sitd.whatsnext.view.CountDownView;

/**
 * The views of an inflated celebration card, looked up once. The countdown is null in layouts
 * without one.
 */
public class CelebrationHolder {
    public final CountDownView chronometer;
    public final TextView titleView;
    public final TextView dateView;
    public final TextView descriptionView;
    public final View clickTarget;

    public CelebrationHolder(View card, CardType type, Context context, boolean isWarningMode) {
        // findViewById returns null when the layout lacks the id, which is how the countdown ends
        // up null.
        chronometer = (CountDownView) card.findViewById(R.id.countdown_component);
        titleView = (TextView) card.findViewById(R.id.text_title);
        dateView = (TextView) card.findViewById(R.id.date);
        descriptionView = (TextView) card.findViewById(R.id.content);
        clickTarget = card;
    }
}
