/*
 * Assigns a contact URI to a QuickContactBadge and sets its image from the contact's photo stream,
 * falling back to a placeholder drawable.
 */
package com.teltario.sitd.whatsnext.card.calendar.render;

import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.QuickContactBadge;

import com.teltario.sitd.whatsnext.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * Points a badge at a contact and shows the contact's photo, or the placeholder picture.
 */
public class ContactBadgeLoader {

    public static void loadBadge(QuickContactBadge badge, String uri) {
        Uri contactUri = Uri.parse(uri);
        badge.assignContactUri(contactUri);
        InputStream photo = ContactsContract.Contacts.openContactPhotoInputStream(
                badge.getContext().getContentResolver(), contactUri);
        // The contacts provider returns a null stream when the contact has no photo.
        if (photo == null) {
            badge.setImageResource(R.drawable.ic_contact_picture);
            return;
        }
        try {
            badge.setImageBitmap(BitmapFactory.decodeStream(photo));
        } finally {
            // The stream is closed whether or not decoding throws; a failure to close is only
            // printed.
            try {
                photo.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
