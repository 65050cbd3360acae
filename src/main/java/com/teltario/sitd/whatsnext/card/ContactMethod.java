/*
 * Lists three ways to reach a contact. Each one bundles drawables for the notification, widget and
 * wear, a wear title resource, a wear action string and a platform intent action. createIntent
 * turns a contact into a startable intent with a tel:, smsto: or mailto: URI. isAvailable checks
 * both the contact's data and what the device can do. fromWearableAction maps a wear action string
 * back to its constant.
 */
package com.teltario.sitd.whatsnext.card;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.teltario.sitd.tool.ToolHelper;
import com.teltario.sitd.whatsnext.R;
import com.teltario.sitd.whatsnext.SKUFinder;

public enum ContactMethod {
    PHONE(
            R.drawable.asus_btn_notify_phone_p,
            R.drawable.widget_asus_btn_phone_n,
            R.drawable.asus_ic_wear_phone,
            R.string.action_call,
            "com.teltario.sitd.whatsnext.ACTION_WEAR_CALL",
            Intent.ACTION_CALL),

    SMS(
            R.drawable.asus_btn_notify_message_p,
            R.drawable.widget_asus_btn_message_n,
            R.drawable.asus_ic_wear_msg,
            R.string.send_message_action,
            "com.teltario.sitd.whatsnext.ACTION_WEAR_SEND_MESSAGE",
            Intent.ACTION_SENDTO),

    MAIL(
            R.drawable.asus_btn_notify_mail_p,
            R.drawable.widget_asus_btn_mail_n,
            R.drawable.asus_ic_wear_mail,
            R.string.send_mail_action,
            "com.teltario.sitd.whatsnext.ACTION_WEAR_SEND_MAIL",
            Intent.ACTION_SENDTO);

    public final int drawableForNotification;
    public final int drawableForWidget;
    public final int drawableForWear;
    public final String wearableAction;
    public final String intentAction;
    private final int wearableTitle;

    /**
     * The parameters are ordered drawables, title, wear action, intent action. The field
     * declarations above follow a different order, so match arguments to fields by the assignments
     * below.
     */
    private ContactMethod(
            int drawforN,
            int drawforW,
            int drawforWe,
            int wearableTitle,
            String wearableAction,
            String action) {
        this.drawableForNotification = drawforN;
        this.drawableForWidget = drawforW;
        this.drawableForWear = drawforWe;
        this.wearableTitle = wearableTitle;
        this.wearableAction = wearableAction;
        this.intentAction = action;
    }


    /**
     * FLAG_ACTIVITY_NEW_TASK lets the intent be started from a context that is not an activity.
     * The phone number or email address is appended to the scheme as it is before Uri.parse reads
     * it.
     */
    public Intent createIntent(Contact contact) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(this.intentAction);

        String uri;
        switch (this) {
            case PHONE:
                uri = "tel:" + contact.getPhone();
                break;

            case SMS:
                uri = "smsto:" + contact.getPhone();
                break;

            case MAIL:
                uri = "mailto:" + contact.getEmail();
                break;

            default:
                throw new RuntimeException("unknown contact method: " + this);
        }

        intent.setData(Uri.parse(uri));
        return intent;
    }

    /**
     * PHONE and SMS both need a phone number, plus voice or messaging capability respectively.
     * MAIL needs an email address and a non-empty mail-app package name.
     */
    public boolean isAvailable(Contact contact, Context context) {
        boolean available;
        switch(this) {
            case MAIL:
                available = contact.hasEmail() && !TextUtils.isEmpty(ToolHelper.getMailAppPackage(context));
                break;
            case PHONE:
                available = contact.hasPhone() && SKUFinder.isVoiceCapable(context);
                break;

            case SMS:
                available = contact.hasPhone() && SKUFinder.isMessagingCapable(context);
                break;

            default:
                throw new RuntimeException("unknown contact method: " + this);
        }

        return available;
    }

    public String getTitle(Context context) {
        return context.getString(this.wearableTitle);
    }

    /**
     * A linear scan over the constants. It returns null when no constant matches, including when
     * the action is null, because equals is called on the constant's own string.
     */
    public static ContactMethod fromWearableAction(String action) {
        ContactMethod[] values = ContactMethod.values();
        int length = values.length;
        for(int i = 0; i < length; i++) {
            if (values[i].wearableAction.equals(action))
                return values[i];
        }

        return null;
    }
}
