package com.teltario.sitd.pkgevent;

import android.view.View;

import com.teltario.sitd.whatsnext.view.CountDownView;

/**
 * Card holder used in Android UI and Android AppWidget.
 *
 */
public class CardHolder {
    /**
     * Plain field bag with no behaviour. Callers fill the views directly.
     */
    public boolean showTimeStamp = false;
    public View timelineTopConnector;
    public View timelineIndicator;
    public CountDownView countDown;
}
