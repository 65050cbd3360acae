/*
 * Base for screens that share a colored status-bar fill and a common way of being closed.
 * refreshLayout applies the orientation from resources and sizes the colored view, and it runs
 * again on every configuration change. Between onResume and onPause, a receiver listens for the
 * finish broadcast that ObsoletionReceiver sends. When that broadcast arrives, the receiver
 * finishes this activity and the ones below it that share its affinity.
 */
package com.teltario.sitd.whatsnext;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.view.View;
import android.widget.TextView;

public abstract class BaseActivity extends Activity {

	/**
	 * Registered only between onResume and onPause, so a paused activity is not closed by the
	 * broadcast here; it is closed later, by the isObsolete check in onResume.
	 */
	private final BroadcastReceiver finishAffinityReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			finishAffinity();
		}
	};

	protected static void applyColorfulStatusBar(Activity activity, boolean needShadow) {
		// Color fill
		TextView textView = (TextView) activity.findViewById(R.id.textViewColorful);
		// The useColorfulStatusBar resource decides the visibility. The height and color below are
		// set even when the view is hidden. The layout must contain textViewColorful, or
		// setVisibility throws NullPointerException.
		textView.setVisibility((activity.getResources().getBoolean(R.bool.useColorfulStatusBar) ? View.VISIBLE
				: View.GONE));
		// For example, a status bar of 24 with an action bar of 56 gives 80 when needShadow is
		// true, and 24 when it is false.
		textView.setHeight(ColorfulActionBarUtility.getStatusBarHeight(activity)
				+ (needShadow ? ColorfulActionBarUtility.getActionBarHeight(activity) : 0));
		textView.setBackgroundColor(activity.getResources
				().getColor(R.color.action_bar_color));
	}
	
	protected void refreshLayout(){
		applyOrientationAndStatusBar(this);
	}

	protected static void applyOrientationAndStatusBar(Activity activity) {
		activity.setRequestedOrientation(activity.getResources().
				getInteger(R.integer.screenOrientation));
		applyColorfulStatusBar(activity, true);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		refreshLayout();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// finishAffinity does not return early, so the receiver is still registered below and the
		// unregister in onPause stays balanced.
		if (new WhatsNextSettings(this).isObsolete()) finishAffinity();
		registerReceiver(finishAffinityReceiver, new IntentFilter("com.teltario.stid.whatsnext.FINISH_WHATSNEXT_ACTIVITY"));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// This must pair with the register in onResume, because unregistering a receiver that is
		// not registered throws IllegalArgumentException.
		unregisterReceiver(finishAffinityReceiver);
	}
}
