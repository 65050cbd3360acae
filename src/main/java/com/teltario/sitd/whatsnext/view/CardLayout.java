package com.teltario.sitd.whatsnext.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The frame a card is drawn in.
 */
public class CardLayout extends FrameLayout {

    public CardLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
