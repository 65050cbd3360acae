/*
 * Runs a setup flow whose only screen is a EULA dialog fragment, shown when the activity is first
 * created. Ticking the agree box enables the address fields and location buttons and fills them
 * from a content provider. OK saves the assent, enables packages, writes the addresses back and
 * opens CardDeckActivity; Cancel and BACK finish the activity. A location button shows a spinner,
 * starts JuiceLocationService with startCode 1 and waits for a broadcast. _locReceiver, registered
 * only while the activity is resumed, takes that broadcast and hands the coordinates to
 * DecodeCoordinate, which reverse-geocodes them off the UI thread. The fragment, receiver and task
 * share the dialog views, the spinner and the pending field through static fields of the activity.
 */
package com.teltario.sitd.whatsnext;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.sitd.juice.location.service.JuiceLocationService;
import com.teltario.sitd.tool.UtilityTools;
import com.teltario.sitd.whatsnext.core.PreferencesManager;

import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class SetupActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Lock orientation
		this.setRequestedOrientation(getResources().getInteger(R.integer.activity_orientation));
		// Only on first creation; after a recreation the FragmentManager restores the dialog
		// fragment by itself.
		if (savedInstanceState == null) {
			showEulaDialog();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Lock orientation
		super.onConfigurationChanged(newConfig);
		// Applies the resource orientation again after each configuration change the activity
		// handles itself.
		this.setRequestedOrientation(getResources().getInteger(R.integer.activity_orientation));
	}

	DialogFragment mDialog = null;

	private void showEulaDialog() {
		// Dismisses any dialog already held before showing a new one, so two EULA dialogs never
		// stack.
		if (mDialog != null) {
			mDialog.dismissAllowingStateLoss();
			mDialog = null;
		}

		mDialog = EulaDialogFragment.getInstance();
		mDialog.show(getFragmentManager(), "sitd");
	}

	public static class EulaDialogFragment extends DialogFragment {
		private List<String> _type = null;
		private List<String> _address = null;

		private int _processId = 0;

		public static final DialogFragment getInstance() {
			DialogFragment dialog = new EulaDialogFragment();
			// Cancelable, so back or cancel ends the dialog; the key listener below also finishes
			// the activity on BACK.
			dialog.setCancelable(true);
			return dialog;
		}

		@Override
		public void onStart() {
			super.onStart();
			// Same reflective clearing of FLAG_NEEDS_MENU_KEY as in SettingDialogFragment; a
			// missing field is ignored.
			try {
				if (getDialog() != null) {
					getDialog().getWindow().clearFlags(WindowManager.LayoutParams.class.getField(
							"FLAG_NEEDS_MENU_KEY").getInt(null));
				}
			} catch (NoSuchFieldException | IllegalAccessException e) {
			}
		}

		DialogInterface.OnClickListener _btnSaveListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// OK is reachable only while the agree box is ticked, because onShow ties the
				// button's enabled state to it.
				launchWhatsNext(getActivity());

				getActivity().finish();
			}
		};

		DialogInterface.OnClickListener _btnCancelListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancel leaves the stored assent and addresses unchanged.
				getActivity().finish();
			}
		};

		private void launchWhatsNext(Context ctx) {
			// Assent is saved, packages are enabled and the addresses entered are stored before
			// the card deck starts.
			PreferencesManager.saveDeclarationAssent(ctx, true);
			SettingActivity.updatePkgEnableAll(ctx, true);
			// Reads the shared static EditTexts; saveAddressToPKG skips empty fields, so a blank
			// field keeps the stored address.
			saveAddressToPKG(ctx, AddressType.HOME, mTextHomeAddress);
			saveAddressToPKG(ctx, AddressType.OFFICE, mTextOfficeAddress);

			Intent intent = new Intent(ctx, CardDeckActivity.class);
			// REORDER_TO_FRONT brings an existing CardDeckActivity forward instead of starting a
			// second instance.
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			ctx.startActivity(intent);
			UtilityTools.createWhatsNextNoficitaionFromStack(ctx, false);
		}

		View.OnClickListener _btnLocationListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Records in _handleType which field the coming reply fills; any other view id
				// keeps the previous value.
				switch (v.getId()) {
					case R.id.btn_home_location:
						_handleType = AddressType.HOME;
						break;
					case R.id.btn_office_location:
						_handleType = AddressType.OFFICE;
						break;
				}

				// A bare spinner dialog; requestFeature is called before setContentView, as the
				// window API requires.
				mDlgProgress = new Dialog(getActivity());
				mDlgProgress.setCancelable(true);
				mDlgProgress.setCanceledOnTouchOutside(false);
				mDlgProgress.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
				mDlgProgress.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				ProgressBar progress = new ProgressBar(getActivity());
				progress.setLayoutParams(new WindowManager.LayoutParams(
						WindowManager.LayoutParams.WRAP_CONTENT,
						WindowManager.LayoutParams.WRAP_CONTENT));
				mDlgProgress.setContentView(progress);
				mDlgProgress.show();

				Timer timer = new Timer();
				// Cancels the spinner after 35 s if no reply has closed it; DecodeCoordinate fills
				// a field only while the spinner is showing, so a later reply is dropped.
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						if (mDlgProgress != null && mDlgProgress.isShowing())
							mDlgProgress.cancel();
					}
				}, 35 * 1000);

				// Asks the location service for a fix with startCode 1. The reply comes back as a
				// broadcast handled by _locReceiver.
				Intent intent = new Intent(getActivity(), JuiceLocationService.class);
				intent.putExtra("startCode", 1);
				getActivity().startService(intent);
			}
		};

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Builds the view and stores its widgets in the activity's static fields, which the
			// listeners and the receiver use.
			final View eulaView = View.inflate(getActivity(), R.layout.eula_layer, null);

			mCheckAgree = (CheckBox) eulaView.findViewById(R.id.check_agree);
			mCheckAgree.setFocusable(true);
			// The stored assent is applied after this posted run, so the enabled states set below
			// follow the checkbox's layout default until then.
			mCheckAgree.post(new Runnable() {
				@Override
				public void run() {
					if (getActivity() != null) {
						mCheckAgree.setChecked(PreferencesManager.getDeclarationAssent(
								getActivity()));
					}
				}
			});

			mTextHomeAddress = (EditText) eulaView.findViewById(R.id.text_home);
			mTextHomeAddress.setTag(AddressType.HOME);
			mTextHomeAddress.setEnabled(mCheckAgree.isChecked());

			mTextOfficeAddress = (EditText) eulaView.findViewById(R.id.text_office);
			mTextOfficeAddress.setTag(AddressType.OFFICE);
			mTextOfficeAddress.setEnabled(mCheckAgree.isChecked());

			mBtnHomeLocation = (ImageButton) eulaView.findViewById(R.id.btn_home_location);
			mBtnHomeLocation.setEnabled(mCheckAgree.isChecked());
			mBtnHomeLocation.setOnClickListener(_btnLocationListener);

			mBtnOfficeLocation = (ImageButton) eulaView.findViewById(R.id.btn_office_location);
			mBtnOfficeLocation.setEnabled(mCheckAgree.isChecked());
			mBtnOfficeLocation.setOnClickListener(_btnLocationListener);

			String notice = getString(R.string.notice);
			String eula = getString(R.string.eula);
			String privacy = getString(R.string.privacy);
			String information = getString(R.string.information_collection);
			String content = getString(R.string.eula_message);
			TextView textEula = (TextView) eulaView.findViewById(R.id.text_eula);
			// The four strings fill eula_message's format placeholders in this order before the
			// HTML is parsed.
			textEula.setText(Html.fromHtml(
					String.format(content, notice, eula, privacy, information)));

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setView(eulaView);
			builder.setPositiveButton(android.R.string.ok, _btnSaveListener);
			builder.setNegativeButton(android.R.string.cancel, _btnCancelListener);

			dialog = builder.create();

			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setCanceledOnTouchOutside(false);
			// Buttons can be fetched only once the dialog is shown, so the OK button's state and
			// the checkbox listener are wired here.
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {

				@Override
				public void onShow(DialogInterface dialogInterface) {
					final Button btnSave = ((AlertDialog) dialogInterface).getButton(
							AlertDialog.BUTTON_POSITIVE);
					btnSave.setEnabled(mCheckAgree.isChecked());

					CompoundButton.OnCheckedChangeListener checkAgreeListener =
							new CompoundButton.OnCheckedChangeListener() {
								@Override
								public void onCheckedChanged(CompoundButton buttonView,
								                             boolean isChecked) {
									btnSave.setEnabled(isChecked);
									mTextHomeAddress.setEnabled(isChecked);
									mTextOfficeAddress.setEnabled(isChecked);
									mBtnHomeLocation.setEnabled(isChecked);
									mBtnOfficeLocation.setEnabled(isChecked);
									// Ticking loads the stored home and office addresses;
									// unticking clears both fields, and the OK button follows the
									// box.
									if (isChecked) {
										mTextHomeAddress.setText(
												getAddressFromPKG(AddressType.HOME,
										                  Accuracy.ADDRESS));
										mTextOfficeAddress.setText(
												getAddressFromPKG(AddressType.OFFICE,
										                  Accuracy.ADDRESS));
									} else {
										mTextHomeAddress.setText(null);
										mTextOfficeAddress.setText(null);
									}
								}
							};
					mCheckAgree.setOnCheckedChangeListener(checkAgreeListener);
				}
			});

			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// BACK closes the dialog and finishes the activity
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						dialog.dismiss();
						getActivity().finish();
					}
					// Returning false lets the dialog still handle the key normally.
					return false;
				}
			});
			return dialog;
		}

		/**
		 * Get address from PKG.
		 */
		String getAddressFromPKG(AddressType type, Accuracy accuracy) {
			String address = "";
			Cursor cursor = getActivity().getContentResolver().query(ENTRY,
					new String[] { accuracy.name() }, type.name(), null, null);
			try {
				if (cursor != null && cursor.moveToNext()) {
					address = cursor.getString(0);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			Logger.v(this, type + " Address: " + address);
			return address;
		}

		/**
		 * Save address to PKG. An empty field stores nothing.
		 */
		void saveAddressToPKG(Context ctx, AddressType type, EditText text) {
			String address = text.getText().toString();
			if (!address.isEmpty()) {
				ContentValues values = new ContentValues();
				values.put(Accuracy.ADDRESS.name(), address);
				// Updates the ADDRESS column of the row selected by the type name.
				ctx.getContentResolver().update(ENTRY, values, type.name(), null);
			}
		}
	}

	/**
	 * The names are sent as selection strings, so renaming a constant changes the provider query.
	 */
	enum AddressType {
		HOME, OFFICE
	}

	/**
	 * The names are used as provider column names.
	 */
	enum Accuracy {
		COARSE_ADDRESS, ADDRESS
	}

	static final String PROVIDER_AUTHORITY = "com.teltario.pkgservice.locationprovider";
	static final String SINGLE_ENTRY_PATH = "single-entry";
	/**
	 * Builds the content URI from the authority and the single-entry path.
	 */
	static final Uri ENTRY = Uri.parse("content://" + PROVIDER_AUTHORITY + "/" + SINGLE_ENTRY_PATH);
	/**
	 * Static fields are shared by the fragment, the receiver and the task, and are reassigned each
	 * time the dialog is created.
	 */
	static AlertDialog dialog = null;
	static Dialog mDlgProgress = null;
	static CheckBox mCheckAgree = null;

	static EditText mTextHomeAddress = null;
	static EditText mTextOfficeAddress = null;
	static ImageButton mBtnHomeLocation = null;
	static ImageButton mBtnOfficeLocation = null;

	static Handler _handler = new Handler();
	/**
	 * Set by a location button and cleared after each location broadcast, so at most one reply
	 * fills a field per press.
	 */
	static AddressType _handleType = null;

	@Override
	protected void onPause() {
		super.onPause();
		// The receiver is unregistered here, so replies that arrive while the activity is paused
		// are lost.
		unregisterReceiver(_locReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Listens for the service's broadcast action, which uses the service class name.
		registerReceiver(_locReceiver, new IntentFilter("com.teltario.sitd.juice.location.service.JuiceLocationService"));
	}

	BroadcastReceiver _locReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts without an action or extras are ignored and leave _handleType set.
			if ((intent == null) || (intent.getAction() == null) || (intent.getExtras() == null))
				return;
			String action = intent.getAction();
			Bundle bundle = intent.getExtras();

			if (action.equals("com.teltario.sitd.juice.location.service.JuiceLocationService")) {
				// The location arrives as a JSON string in the "getUpdateLocation" extra.
				String data = bundle.getString("getUpdateLocation");
				Log.d("sitd", "Get Location, Bundle= " + data);

				// Data with a pending field starts geocoding; no data with a pending field shows a
				// failure toast; a broadcast with no pending request is ignored.
				if ((data != null) && (_handleType != null)) {
					switch (_handleType) {
						case HOME:
							new DecodeCoordinate(mTextHomeAddress).execute(data);
							break;
						case OFFICE:
							new DecodeCoordinate(mTextOfficeAddress).execute(data);
							break;
					}
				} else if (_handleType != null) {
					Log.d("sitd", "Can't get Location");
					Toast.makeText(getApplicationContext(), R.string.get_location_failure,
							Toast.LENGTH_SHORT).show();
				}
				_handleType = null;
			}
		}
	};

	// //////////////////////////////////////////////////////////////////////////////
	// AsyncTask inner class
	private class DecodeCoordinate extends AsyncTask<String, Integer, String> {
		/**
		 * Parses latitude and longitude from the broadcast JSON, reverse-geocodes them in the
		 * background and writes the first address line into mView.
		 */
		EditText mView = null;

		public DecodeCoordinate(EditText view) {
			mView = view;
		}

		@Override
		protected String doInBackground(String... params) {
			String addr = null;
			// With no argument the task returns null, which onPostExecute treats as a failure.
			if (params.length < 1) {
				return addr;
			}

			try {
				JSONObject jobj = new JSONObject(params[0]);
				// optDouble returns NaN when a key is missing.
				double lat = jobj.optDouble("latitude");
				double lng = jobj.optDouble("longitude");

				Geocoder geocoder = new Geocoder(getApplicationContext());
				// Asks for at most one result; a max line index of -1 means the address has no
				// lines, leaving addr null.
				List<Address> address = geocoder.getFromLocation(lat, lng, 1);
				if ((address != null) && !(address.isEmpty())) {
					if (address.get(0).getMaxAddressLineIndex() != -1)
						addr = address.get(0).getAddressLine(0);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// A JSON or geocoder I/O failure yields null, which leads to the failure toast.
				addr = null;
			} catch (IOException e) {
				e.printStackTrace();
				addr = null;
			}

			return addr;
		}

		protected void onPostExecute(final String result) {
			super.onPostExecute(result);
			// onPostExecute already runs on the UI thread; the text is set only while the spinner
			// is showing, so a timed-out or cancelled request leaves the field unchanged.
			if ((result != null) && (mView != null)) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if ((mDlgProgress != null) && mDlgProgress.isShowing()) {
							mView.setText(result);
							mDlgProgress.dismiss();
						}
					}
				});
			} else {
				// On failure the spinner is closed if still showing, and the toast appears even
				// after the spinner timed out.
				if ((mDlgProgress != null) && mDlgProgress.isShowing()) {
					mDlgProgress.dismiss();
				}
				Toast.makeText(getApplicationContext(), R.string.get_location_failure,
						Toast.LENGTH_SHORT).show();
			}
		}
	}
}
