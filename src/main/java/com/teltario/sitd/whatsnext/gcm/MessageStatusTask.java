package com.teltario.sitd.whatsnext.gcm;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Reports what became of a push message (received, dismissed) with its payload and id, as an
 * upstream message to the push sender.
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
        Bundle data = new Bundle();
        data.putString("payload", report[0]);
        data.putString("status", report[1]);
        data.putString("EmbeddedMessageId", report[2]);
        try {
            GoogleCloudMessaging.getInstance(context).send("YOUR_GCM_SENDER_ID@gcm.googleapis.com",
                    report[2] + "/" + report[1], data);
        } catch (IOException e) {
            Log.w("MessageStatusTask", "status not sent", e);
        }
        return null;
    }
}
