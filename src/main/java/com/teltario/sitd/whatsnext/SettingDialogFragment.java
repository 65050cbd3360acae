/*
 * Builds one of five dialogs, chosen by the DIALOG_TYPE ordinal that newDialog stores in the
 * fragment arguments and onCreateDialog reads back. The host activity must implement
 * DialogEventListener: onAttach casts it and fails at once otherwise. The two confirm dialogs
 * report their OK button to the listener, and every dismissal is reported through
 * onDialogDismissed. NOTICE and EULA show scrollable HTML text whose height is set from
 * getDisplayHeight. LOCATION_ACCESS offers a button that opens the system location settings.
 */
package com.teltario.sitd.whatsnext;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class SettingDialogFragment extends DialogFragment {

    /**
     * Only the ordinal of a constant is saved in the arguments, so reordering these constants
     * changes which dialog a restored fragment rebuilds.
     */
    public static enum DIALOG_TYPE {
        CONFIRM_DISABLE_LOCATION_TRACKING,
        CONFIRM_DISABLE_ALL,
        LOCATION_ACCESS,
        NOTICE,
        EULA
    }

    /**
     * Callbacks the host activity must provide; they are reached through mListener.
     */
    public interface DialogEventListener {
        void onConfirmDisableLocation();
        void onConfirmDisableAll();
        void onDialogDismissed();
    }

    /**
     * Set to the host activity in onAttach; each use checks it for null first.
     */
    DialogEventListener mListener;

    /**
     * Looks up FLAG_NEEDS_MENU_KEY by reflection and clears it from the dialog window; where the
     * platform lacks the field, the exception is swallowed and the window is left unchanged.
     */
    public void onStart() {
        super.onStart();
        try {
            if(getDialog() != null) {
                getDialog().getWindow().clearFlags(WindowManager.LayoutParams.class.getField(
                    "FLAG_NEEDS_MENU_KEY").getInt(null));
            }
        } catch (NoSuchFieldException | IllegalAccessException e) {
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs however the dialog closed (OK, Cancel, Exit, back or outside touch), so the
        // listener hears of every close, after any button callback.
        if(mListener != null) {
            mListener.onDialogDismissed();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Casting at attach time makes a host without the interface fail immediately, not on
            // the first button press.
            mListener = (DialogEventListener) activity;
        } catch (ClassCastException e){
            throw new ClassCastException(activity.toString() +
                " must implement DialogEventListener");
        }
    }

    /**
     * Stores only the type ordinal under the key "DIALOG_TYPE", the enum's simple name; for
     * example EULA is stored as 4.
     */
    public static SettingDialogFragment newDialog(DIALOG_TYPE type) {
        SettingDialogFragment frag = new SettingDialogFragment();

        Bundle args = new Bundle();
        args.putInt(DIALOG_TYPE.class.getSimpleName(), type.ordinal());
        frag.setArguments(args);

        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle args = getArguments();
        int typeIndex = args.getInt(DIALOG_TYPE.class.getSimpleName());
        // An ordinal outside values() would throw ArrayIndexOutOfBoundsException, so the arguments
        // must come from newDialog.
        DIALOG_TYPE type = DIALOG_TYPE.values()[typeIndex];

        Dialog dialog;
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

        switch(type) {
            case NOTICE:
            case EULA:
                String msg;
                String title;
                if(type == DIALOG_TYPE.NOTICE) {
                    msg = getString(R.string.notice_content);
                    title = getString(R.string.title_legal_and_notice);
                } else {
                    msg = getString(R.string.eula_content);
                    title = getString(R.string.title_legal_information);
                }
                // Drops the first run from an opening h3 tag to a closing h3 tag on one line; the
                // title is shown by the dialog instead, and a heading that spans lines is kept.
                msg = msg.replaceFirst("(<h3>)(.)*(</h3>)", "");

                final TextView webview = new TextView(getActivity());
                // Converts 12 dp to pixels with the system density; at density 2.0 this gives 24
                // px of padding on each side.
                int padding = (int) (12 * Resources.getSystem().getDisplayMetrics().density);
                webview.setPadding(padding, padding, padding, padding);
                webview.setText(Html.fromHtml(msg));
                // LinkMovementMethod makes the links in the parsed HTML react to taps.
                webview.setMovementMethod(LinkMovementMethod.getInstance());
                webview.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                LinearLayout linearLayout = new LinearLayout(getActivity());
                ScrollView scroller = new ScrollView(getActivity());
                scroller.addView(webview);
                linearLayout.addView(scroller);
                int height = getDisplayHeight(getActivity());
                // addView gave the text view layout params, so they are not null here; its height
                // is fixed at 60% of the screen, for example 1152 px on a 1920 px display.
                webview.getLayoutParams().height = height;

                // OK has no listener and only closes the dialog.
                dialog = dialogBuilder.setTitle(title)
                        .setPositiveButton(android.R.string.ok, null)
                        .setView(linearLayout)
                        .create();

                TypedValue tv = new TypedValue();
                // Resolves the theme's windowBackground to a resource id and paints the text view
                // with that color, despite the variable's name.
                dialog.getContext().getTheme().resolveAttribute(                        android.R.attr.windowBackground, tv , true);
                int textColor = getResources().getColor(tv.resourceId);
                webview.setBackgroundColor(textColor);
            break;
            case CONFIRM_DISABLE_LOCATION_TRACKING:

                // OK calls onConfirmDisableLocation before the dialog closes; Cancel only closes
                // it, and both then reach onDismiss.
                dialog = dialogBuilder.setTitle(R.string.disable_location_tracking_confirm_title)
                                .setPositiveButton(android.R.string.ok,
                                           new DialogInterface.OnClickListener() {
                                               public void onClick(DialogInterface dialog,
                                                                   int which) {
                                                   if (mListener != null) {
                                                       mListener.onConfirmDisableLocation();
                                                   }
                                                   }
                                           }
                        )
                        .setNegativeButton(android.R.string.cancel, null)
                        .setMessage(getResources().getString(R.string.disable_location_tracking_confirm_content))
                        .create();
            break;
            case CONFIRM_DISABLE_ALL:
                // Same pattern as above: OK calls onConfirmDisableAll, and Cancel only dismisses.
                dialog = dialogBuilder.setTitle(R.string.disable_all_confirm_title)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        if (mListener != null) {
                                            mListener.onConfirmDisableAll();
                                        }
                                    }
                                }
                        )
                        .setNegativeButton(android.R.string.cancel, null)
                        .setMessage(getResources().getString(R.string.disable_all_confirm_content))
                        .create();
            break;
            case LOCATION_ACCESS:
                // The positive button starts the system location settings screen; the Exit button
                // only dismisses the dialog.
                dialog = dialogBuilder.setTitle(R.string.setting_location_service_title)
                        .setPositiveButton(R.string.change_setting,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                        startActivity(intent);
                                    }
                                }
                        )
                        .setNegativeButton(getString(R.string.exit),null)
                        .setMessage(getResources().getString(R.string.setting_location_service_message))
                        .create();
            break;
            default:
                // No current constant reaches this branch; it would return an empty alert dialog.
                dialog = dialogBuilder.create();
        }
        return dialog;
    }

    // Method to get display height of screen
    public static int getDisplayHeight(Context context) {
        // Reads the default display's height in pixels and returns 60% of it, truncated; 1280 px
        // gives 768.
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(displaymetrics);
        int height = displaymetrics.heightPixels;

        return (int)(height * 0.6);
    }

}
