package com.teltario.sitd.whatsnext.gcm;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

/**
 * Reports what became of a push message (received, dismissed) with its payload and id. The push
 * server's status endpoint is not part of the app, so the report is logged.
 */
public class MessageStatusTask extends AsyncTask<String, Void, Void> {
    private final Context context;

    public MessageStatusTask(Context context) {
        this.context = context;
    }

    /** payload, status, message id */
    @Override
    protected Void doInBackground(String... report) {
        Log.i("MessageStatusTask", context.getPackageName() + " message " + report[2] + ": " + report[1] + " " + report[0]);
        return null;
    }
}
