/*
 * Shows one event participant as a row with a contact badge, a name and call, message and mail
 * buttons. A caller passes a contact URI to setContactUri, which loads the photo, gets the
 * contact's name, phone and email through lookupContact, and stores the result in the contact
 * field. Buttons whose data is missing are hidden, and the rightmost visible one is pinned to the
 * row's right edge. onClick reads the stored contact, so setContactUri must run before any button
 * is pressed.
 */
package com.teltario.sitd.whatsnext.view;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.QuickContactBadge;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.sitd.whatsnext.R;
import com.teltario.sitd.whatsnext.SKUFinder;

import java.io.IOException;
import java.io.InputStream;

public class EventParticipantRow extends RelativeLayout implements
        View.OnClickListener {

    public EventParticipantRow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public EventParticipantRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EventParticipantRow(Context context) {
        super(context);
        init(context);
    }

    /**
     * Inflates the row layout into this view itself, so the findViewById calls below only succeed
     * after that inflate. All three buttons share this object as their click listener, and onClick
     * tells them apart by id.
     */
    private void init(Context context) {
        // Inflate the layout resource that contains quick contact badge
        // and all the button.
        // Initialize all view references.
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.event_participant_row, this);
        contactBadge = (QuickContactBadge) findViewById(R.id.qcb_participant_photo);
        firstName = (TextView) findViewById(R.id.tv_participant_name);
        callAction = (ImageButton) findViewById(R.id.btn_call_action);
        messageAction = (ImageButton) findViewById(R.id.btn_message_action);
        mailAction = (ImageButton) findViewById(R.id.btn_mail_action);

        callAction.setOnClickListener(this);
        messageAction.setOnClickListener(this);
        mailAction.setOnClickListener(this);
    }

    /**
     * The URI's last path segment is either a numeric contact id or, if it does not parse as an
     * integer, an email address. A segment of 42 gives contactId 42, and the contact is taken from
     * the lookup result or created empty under that id. A non-numeric segment jumps to the catch
     * block after the badge URI and photo have already been set.
     */
    public void setContactUri(String uri) {
        // Parse the given contact uri and prepare
        // the quick contact badge for lookup.
        Uri contactUri = Uri.parse(uri);
        String contactIdOrEmail = contactUri.getLastPathSegment();
        int contactId;

        try {
            contactBadge.assignContactUri(contactUri);

            // Runs before the id is parsed, so on the email path any image set here is replaced by
            // the default picture in the catch block.
            InputStream is = ContactsContract.Contacts.openContactPhotoInputStream(
                    this.getContext().getContentResolver(), contactUri);

            if (is != null) {
                try {
                    Bitmap bitmap = BitmapFactory.decodeStream(is);
                    contactBadge.setImageBitmap(bitmap);
                } finally {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                contactBadge.setImageResource(R.drawable.ic_contact_picture);
            }
            // The raw segment is passed as the query argument before it is known to be numeric;
            // the email path discards this result.
            SparseArray<Contact> contacts = lookupContact(this.getContext(),
                    contactIdOrEmail);
            // try to parse contact id; a non-numeric last segment
            // throws NumberFormatException
            contactId = Integer.valueOf(contactIdOrEmail);
            contact = contacts.get(contactId);
            // No matching data rows still yields a Contact with this id, and its null phone and
            // email hide all three buttons below.
            if (contact == null) {
                contact = new Contact(contactId);
            }
        } catch (NumberFormatException e) {
            // .. is it an e-mail?
            contactBadge.assignContactFromEmail(contactIdOrEmail, true);
            contactBadge.setImageResource(R.drawable.ic_contact_picture);
            // Id -1 marks a contact known only by email. The address doubles as the shown name,
            // and only the mail button can become visible because phone stays null.
            contact = new Contact(-1);
            contact.displayName = contactIdOrEmail;
            contact.email = contactIdOrEmail;
        }

        firstName.setText(contact.displayName);

        // Disable any unused control
        callAction
                .setVisibility((contact.phone != null && SKUFinder
                        .isVoiceCapable(getContext())) ? View.VISIBLE
                        : View.GONE);
        messageAction.setVisibility((contact.phone != null && SKUFinder
                .isMessagingCapable(getContext())) ? View.VISIBLE : View.GONE);
        mailAction.setVisibility((contact.email != null) ? View.VISIBLE
                : View.GONE);
        // Must follow the visibility updates, because the alignment loop decides by which buttons
        // are visible.
        setLayoutParamsForActionVies(new View[] {
                callAction, messageAction, mailAction
        });
        invalidate();
    }

    /**
     * Force the rule so the right most visible view aligns to the parent's right.
     * 
     * @param viewToRight:
     *            view appears in right most as possible. All the view passed
     *            in, even it's invisible.
     *            The last occurrence of visible ui will be right-most.
     */
    private void setLayoutParamsForActionVies(View[] viewToRight) {
        // Walks the array from its end, so the last visible view gets ALIGN_PARENT_RIGHT and every
        // other view loses it. With mail gone and message visible, message is pinned while call
        // and mail are cleared; if none is visible, no view keeps the rule.
        boolean rightMostViewGravitySet = false;
        for (int i = viewToRight.length - 1; i >= 0; --i) {
            View view = viewToRight[i];
            LayoutParams params = (LayoutParams) view.getLayoutParams();
            if (view.getVisibility() == View.VISIBLE
                    && !rightMostViewGravitySet) {
                rightMostViewGravitySet = true;
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            } else {
                params.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }
            // Reassigning the params makes the changed rules apply at the next layout.
            view.setLayoutParams(params);
        }
    }

    /**
     * Queries data rows for one contact id, limited to photo, phone and email rows, and folds them
     * into Contact objects keyed by id. Each row overwrites displayName, and email or phone rows
     * store their DATA1 value, so with several numbers or addresses the last row returned wins.
     * Photo rows only contribute the name. A null cursor gives an empty array.
     */
    private SparseArray<Contact> lookupContact(Context ctx, String contactId) {
        ContentResolver cr = ctx.getContentResolver();
        SparseArray<Contact> contact = new SparseArray<Contact>();

        // Build up selection strings
        final String where = Data.CONTACT_ID + "=? AND ("
                + Data.MIMETYPE + "='" + Photo.CONTENT_ITEM_TYPE + "' OR "
                + Data.MIMETYPE + "='" + Phone.CONTENT_ITEM_TYPE + "' OR "
                + Data.MIMETYPE + "='" + Email.CONTENT_ITEM_TYPE + "')";
        final String[] selection = new String[] {
                contactId
        };

        // Run query
        Uri uri = ContactsContract.Data.CONTENT_URI;
        String[] projection = new String[] {
                Data.CONTACT_ID,
                Data.DISPLAY_NAME,
                Data.MIMETYPE,
                Data.DATA1,
                Data.DATA15,
                Data.DATA1,
                Data.DATA2,
                Data.DATA3
        };
        Cursor cursor = cr.query(uri, projection, where, selection, null);

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    int cId = cursor.getInt(cursor.getColumnIndex(Data.CONTACT_ID));
                    Contact c = contact.get(cId);

                    if (c == null) {
                        c = new Contact(cId);
                    }

                    c.displayName = cursor.getString(cursor.getColumnIndex(Data.DISPLAY_NAME));
                    String mimetype = cursor.getString(cursor
                            .getColumnIndex(Data.MIMETYPE));
                    String data = cursor.getString(cursor.getColumnIndex(Data.DATA1));

                    if (mimetype.equals(Email.CONTENT_ITEM_TYPE)) {
                        c.email = data;
                    } else if (mimetype.equals(Phone.CONTENT_ITEM_TYPE)) {
                        c.phone = data;
                    }
                    // Stores the same object again under its id, so later rows for that id keep
                    // updating one Contact.
                    contact.append(cId, c);
                }
            } finally {
                cursor.close();
            }
        }

        return contact;
    }

    /**
     * Set by setContactUri and read by onClick; null until setContactUri first runs.
     */
    Contact contact;

    /**
     * Holds the name, email and phone gathered for one contact. Equality and hash depend only on
     * id, so id 42 always hashes to 31 + 42 = 73 whatever the other fields hold.
     */
    private static class Contact {
        int id;
        String displayName;
        String email = null;
        String phone = null;

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + id;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            Contact other = (Contact) obj;
            if (id != other.id)
                return false;
            return true;
        }

        private Contact(int id) {
            this.id = id;
        }
    }

    /**
     * Builds a call, SMS or mail intent from the stored contact's phone or email, chosen by the
     * clicked button's id.
     */
    @Override
    public void onClick(View v) {
        Intent i = new Intent();
        switch (v.getId()) {
            case R.id.btn_call_action:
                i.setAction(Intent.ACTION_CALL);
                i.setData(Uri.parse("tel:" + contact.phone));
                break;
            case R.id.btn_message_action:
                i.setAction(Intent.ACTION_SENDTO);
                i.setData(Uri.parse("smsto:" + contact.phone));
                break;
            case R.id.btn_mail_action:
                i.setAction(Intent.ACTION_SENDTO);
                i.setData(Uri.parse("mailto:" + contact.email));
                break;
            default:
                break;
        }
        // NEW_TASK lets the activity start even when the view's context is not an Activity.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(i);
    }

    /**
     * View references filled in by init after the layout is inflated.
     */
    QuickContactBadge contactBadge;
    TextView firstName;
    ImageButton callAction;
    ImageButton messageAction;
    ImageButton mailAction;
}
