/*
 * Hands the widget host a new RemoteCardDeckFactory for each request, built on the application
 * context rather than the service.
 */
package com.teltario.sitd.whatsnext.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

import com.teltario.sitd.whatsnext.Logger;

public class WhatsNextWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        Logger.d("WhatsNextWidgetService.onGetViewFactory");
        return new RemoteCardDeckFactory(getApplicationContext(), intent);
    }
}
