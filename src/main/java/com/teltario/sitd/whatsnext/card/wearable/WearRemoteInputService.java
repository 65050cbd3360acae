/*
 * Carries out actions chosen on a wearable notification, each of which arrives through a
 * PendingIntent built by createSendPendingIntent. The intent's action is mapped to a
 * ContactMethod, the destination comes from an extra, and a spoken reply comes from the
 * RemoteInput results. SMS sends that reply as a text message, PHONE places a call, and MAIL hands
 * the reply to an external email service. Whether that email service exists is checked once and
 * cached in a static field shared by all instances.
 */
package com.teltario.sitd.whatsnext.card.wearable;

import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.RemoteInput;
import android.telephony.SmsManager;
import android.text.TextUtils;

import com.teltario.sitd.whatsnext.NullProofIntentService;
import com.teltario.sitd.whatsnext.Logger;
import com.teltario.sitd.whatsnext.R;
import com.teltario.sitd.whatsnext.card.ContactMethod;

public class WearRemoteInputService extends NullProofIntentService {
    private final String emailPackage = "com.teltario.email";
    /**
     * Null means the check has not run yet; after the first check it holds the result for the life
     * of the process.
     */
    private static Boolean emailServiceAvailable = null;

    public WearRemoteInputService() {
        super("WearRemoteInputService");
    }

    @Override
    protected void handleNonNullIntent(Intent intent) {
        String action = intent.getAction();
        // A missing action, an empty destination or an unknown action all end handling quietly,
        // without any result.
        if (action == null) return;

        String destination = intent.getStringExtra("wear_extra_contact_data");
        if (TextUtils.isEmpty(destination)) return;

        ContactMethod contactMethod = ContactMethod.fromWearableAction(action);
        if (contactMethod == null) return;

        switch (contactMethod) {
            case SMS:
                String sms = getVoiceReply(intent);
                if (!TextUtils.isEmpty(sms)) {
                    Logger.d(this, "sending to " + destination + " with content " + sms);
                    SmsManager smsManager = SmsManager.getDefault();
                    // Both delivery PendingIntents are null, so the outcome of the send is never
                    // reported back.
                    smsManager.sendTextMessage(destination, null, sms, null, null);
                }
                break;
            case PHONE:
                Intent dialIntent = new Intent();
                // NEW_TASK is needed because the activity is started from a service context, not
                // from an activity.
                dialIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // ACTION_CALL starts the call at once instead of showing the dialer.
                dialIntent.setAction(Intent.ACTION_CALL);
                dialIntent.setData(Uri.parse("tel:" + destination));
                try {
                    startActivity(dialIntent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                break;
            case MAIL:
                String body = getVoiceReply(intent);
                // An empty reply or a missing email service drops the mail without notice.
                if (!TextUtils.isEmpty(body) && isEmailAppInstalled()) {
                    try {
                        String subj = intent.getStringExtra("wear_extra_subject");
                        Logger.d(this, "sending " + subj + " to " + destination + " with content " + body);
                        Intent i = buildEmailIntent(destination, intent.getStringExtra("wear_extra_subject"), body);
                        // The email intent names a service component in another package, so it
                        // goes through startService.
                        startService(i);
                    } catch (Exception e) {
                        Logger.error("Failed to send email by VendorMail APP.");
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    private String getVoiceReply(Intent intent) {
        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
        // Returns null when the intent carries no RemoteInput results.
        return (remoteInput != null) ? remoteInput.getCharSequence("wear_extra_voice_reply").toString() : null;
    }

    private boolean isEmailAppInstalled() {
        if (emailServiceAvailable == null) {
            // Resolution depends only on the action and the explicit component, so placeholder
            // address, subject and body are enough for the probe.
            Intent i = buildEmailIntent("test@mail.example", "test", "test");
            if (getPackageManager().queryIntentServices(i, PackageManager.GET_SERVICES).size() > 0) {
                emailServiceAvailable = true;
            } else {
                emailServiceAvailable = false;
            }
        }

        return emailServiceAvailable;
    }

    private Intent buildEmailIntent(String destination, String subject, String body) {
        Intent i = new Intent();
        i.setAction("com.teltario.voiceagent.SEND_MAIL");
        i.setClassName(emailPackage,
                "com.android.email.EmailEchoService");
        i.putExtra(Intent.EXTRA_EMAIL, new String[] {destination});
        i.putExtra(Intent.EXTRA_SUBJECT, subject);
        // The body gets a footer from string resources, with the second string inserted into the
        // first.
        i.putExtra(Intent.EXTRA_TEXT, body + "\n\n" + getString(R.string.wear_sent_form_my_device, getString(R.string.zen_watch)));

        return i;
    }

    public static PendingIntent createSendPendingIntent(ContactMethod contactMethod, String destination, String subject, Context context) {
        Intent intent = new Intent(context, WearRemoteInputService.class);
        intent.setAction(contactMethod.wearableAction);
        intent.putExtra("wear_extra_contact_data", destination);
        intent.putExtra("wear_extra_subject", subject);
        // The request code is the ordinal, so each contact method has one PendingIntent slot.
        // Extras do not count when PendingIntents are matched, so a new destination alone would
        // not make a new one. The old one is cancelled first, which invalidates copies already
        // handed out, and then it is rebuilt with the current extras.
        PendingIntent pi = PendingIntent.getService(context, contactMethod.ordinal(), intent, PendingIntent.FLAG_NO_CREATE);
        if (pi != null) pi.cancel();
        pi = PendingIntent.getService(context, contactMethod.ordinal(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pi;
    }
}
