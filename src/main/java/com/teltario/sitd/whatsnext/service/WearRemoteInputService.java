/*
 * Turns actions relayed from a wearable into a phone call, an email or an SMS to the contact named
 * in the intent's contact-data extra. onHandleIntent first checks the action and the contact. For
 * mail and message it then reads the spoken reply from the RemoteInput results. Mail goes out
 * through an explicit intent to a preset mail service, and only when a static lookup, computed
 * once, finds that service installed.
 */
package com.teltario.sitd.whatsnext.service;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.RemoteInput;
import android.telephony.SmsManager;
import android.text.TextUtils;

import com.teltario.pkgservice.photoclustering.BounedIntentService;
import com.teltario.sitd.whatsnext.Logger;
import com.teltario.sitd.whatsnext.R;

import java.util.List;

// Intent service that handles the call, mail and message actions sent from wear.
public class WearRemoteInputService extends BounedIntentService {

  final String MAIL_PKG_NAME = "com.teltario.email";
  final String MAIL_CLS_NAME = "com.android.email.EmailEchoService";
  final String MAIL_SEND_ACTION = "com.teltario.voiceagent.SEND_MAIL";
  final String MAIL_SUBJECT = "android.intent.extra.SUBJECT";
  final String MAIL_TEXT = "android.intent.extra.TEXT";
  final String MAIL_TO = "android.intent.extra.EMAIL";
  /**
   * Three states: null means the lookup has not run yet. The value is shared by all instances for
   * the life of the process.
   */
  private static Boolean ASUSEMAIL_IS_AVALIABLE = null;

  public WearRemoteInputService() {
    super("WearRemoteInputService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }
    String action = intent.getAction();

    if (action == null) {
      return;
    }

    String contactData = intent.getStringExtra("wear_extra_contact_data");
    // Every branch needs a target, so a missing or empty contact ends the request before the
    // action is matched.
    if (TextUtils.isEmpty(contactData)) {
      return;
    }

    if (action.equals("com.teltario.sitd.whatsnext.ACTION_WEAR_CALL")) {
      Intent newIntent = new Intent();
      // A service has no activity task of its own, so starting the dialer from here needs a new
      // task.
      newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      newIntent.setAction(Intent.ACTION_CALL);
      newIntent.setData(Uri.parse("tel:" + contactData));
      startActivity(newIntent);

    } else if (action.equals("com.teltario.sitd.whatsnext.ACTION_WEAR_SEND_MAIL")) {
      String text = getVoiceMessageText(intent);
      if (TextUtils.isEmpty(text)) {
        return;
      }
      // When the lookup finds no such service, the mail request ends here and nothing is sent.
      if (isAsusEmailAvaliable()) {
        // using Asus email app
        try {
          String subject = intent.getStringExtra("wear_extra_subject");
          Intent newIntent = buildAsusEmailIntent(contactData, subject, text);
          startService(newIntent);
        } catch (Exception e) {
          Logger.i("Failed to send email by AsusAmail APP.");
          e.printStackTrace();
        }
      }

    } else if (action.equals("com.teltario.sitd.whatsnext.ACTION_WEAR_SEND_MESSAGE")) {
      String message = getVoiceMessageText(intent);
      if (TextUtils.isEmpty(message)) {
        return;
      }
      final SmsManager smsManager = SmsManager.getDefault();
      // contactData is the destination number. The null sent and delivery intents mean no status
      // is reported back.
      smsManager.sendTextMessage(contactData, null, message, null, null);
    }

  }

  private String getVoiceMessageText(Intent intent) {
    // Returns null when the intent carries no RemoteInput results. Both callers treat that as
    // empty text and stop.
    Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
    if (remoteInput != null) {
      return remoteInput.getCharSequence("wear_extra_voice_reply").toString();
    }
    return null;
  }

  /**
   * Identify if Asus Email App can be used to handle the command.
   * @return true if a service resolves the Asus email intent; the result is cached
   */
  private boolean isAsusEmailAvaliable() {
    if (ASUSEMAIL_IS_AVALIABLE == null) {
      // Any placeholder address works here, because only whether the built intent resolves to a
      // service matters.
      Intent testIntent = buildAsusEmailIntent("test@mail.example", "test", "test");
      List<ResolveInfo> resInfoList = getPackageManager().queryIntentServices(testIntent,
              PackageManager.GET_SERVICES
      );
      if (resInfoList.size() > 0) {
        ASUSEMAIL_IS_AVALIABLE = true;
      } else {
        ASUSEMAIL_IS_AVALIABLE = false;
      }
    }

    return ASUSEMAIL_IS_AVALIABLE;
  }

  private Intent buildAsusEmailIntent(String emailAddress, String subject, String content) {
    Intent intent = new Intent();
    intent.setAction(MAIL_SEND_ACTION);
    intent.setClassName(MAIL_PKG_NAME, MAIL_CLS_NAME);
    // The recipient extra is a string array, so the single address is wrapped in a one-element
    // array.
    intent.putExtra(MAIL_TO, new String[]{emailAddress});
    intent.putExtra(MAIL_SUBJECT, subject);
    // The spoken text is followed by a blank line and a localized signature line built from two
    // string resources.
    intent.putExtra(MAIL_TEXT, content + "\n\n"
            + getString(R.string.reply_from, getString(R.string.commandfwkv3_google_now)));
    return intent;
  }

}
