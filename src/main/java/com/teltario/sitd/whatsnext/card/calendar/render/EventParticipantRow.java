/*
 * Shows one event participant as a row with a contact badge, the display name and call, message
 * and mail buttons, each shown only when the contact supports that method. The row inflates its
 * layout into itself and looks up its children once. bindContact sets the contact, the button
 * visibility and the button alignment. onClick later starts the chosen ContactMethod's intent for
 * the last bound contact.
 */
package com.teltario.sitd.whatsnext.card.calendar.render;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.QuickContactBadge;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.sitd.whatsnext.R;
import com.teltario.sitd.whatsnext.card.Contact;
import com.teltario.sitd.whatsnext.card.ContactMethod;

public class EventParticipantRow extends RelativeLayout implements View.OnClickListener {
	private QuickContactBadge badge;
	private TextView firstNameView;
	private ImageButton callButton;
	private ImageButton messageButton;
	private ImageButton mailButton;
	private Contact contact;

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
	 * Every constructor runs this. Inflating with this as root attaches the layout's children
	 * directly to the row, so findViewById finds them.
	 */
	private void init(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.app_event_participant_row, this);

		badge = (QuickContactBadge) findViewById(R.id.participant_badge);
		firstNameView = (TextView) findViewById(R.id.participant_firstname);
		callButton = (ImageButton) findViewById(R.id.participant_call_action);
		messageButton = (ImageButton) findViewById(R.id.participant_message_action);
		mailButton = (ImageButton) findViewById(R.id.participant_mail_action);
		callButton.setOnClickListener(this);
		messageButton.setOnClickListener(this);
		mailButton.setOnClickListener(this);

	}

	public void bindContact(Contact contact) {
		// Without a contact URI the badge is tied to the email with a lazy lookup and shows the
		// default picture.
		if (contact.uri != null) {
			ContactBadgeLoader.loadBadge(badge, contact.uri);
		} else {
			badge.assignContactFromEmail(contact.getEmail(), true);
			badge.setImageResource(R.drawable.asus_people_default);
		}
		this.contact = contact;
		firstNameView.setText(contact.getDisplayName() != null ? contact.getDisplayName() : "");

		callButton.setVisibility(ContactMethod.PHONE.isAvailable(contact, getContext()) ? View.VISIBLE : View.GONE);
		messageButton.setVisibility(ContactMethod.SMS.isAvailable(contact, getContext()) ? View.VISIBLE : View.GONE);
		// Mail visibility checks only for a non-null email, not MAIL.isAvailable.
		mailButton.setVisibility(contact.getEmail() != null ? View.VISIBLE : View.GONE);
		layoutActionButtons(new View[]{callButton, messageButton, mailButton});
		invalidate();
	}

	/**
	 * Walks the buttons from last to first, anchors the first visible one to the parent's right
	 * edge and clears that rule on all the others. For example, with mail hidden and message
	 * shown, message gets the rule and call loses any it had.
	 */
	private void layoutActionButtons(View[] views) {
		boolean placed = false;
		for (int x = views.length - 1; x >= 0; x--) {
			View button = views[x];
			LayoutParams params = (LayoutParams) button.getLayoutParams();
			if (button.getVisibility() == View.VISIBLE && !placed) {
				placed = true;
				params.addRule(ALIGN_PARENT_RIGHT);
			} else {
				params.removeRule(ALIGN_PARENT_RIGHT);
			}
			// Setting the params back makes the changed rules take effect on the next layout.
			button.setLayoutParams(params);
		}

	}

	@Override
	public void onClick(View v) {
		ContactMethod method;
		switch (v.getId()) {
		case R.id.participant_call_action:
			method = ContactMethod.PHONE;
			break;
		case R.id.participant_message_action:
			method = ContactMethod.SMS;
			break;
		case R.id.participant_mail_action:
			method = ContactMethod.MAIL;
			break;
		default:
			// Ids other than the three buttons throw, since only those buttons register this
			// listener.
			throw new IllegalArgumentException("unidentified communication type: " + v.getId());
		}
		try {
			// If no app can handle the intent, the exception is caught and its stack trace printed
			// instead of crashing.
			getContext().startActivity(method.createIntent(contact));
		} catch (ActivityNotFoundException ex) {
			ex.printStackTrace();
		}
	}

}
