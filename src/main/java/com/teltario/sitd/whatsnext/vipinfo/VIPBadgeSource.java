/*
 * Maps each badge-bearing app package to an enum constant and builds the Intent that opens that
 * app's VIP view. Callers go from a provider row's package name to a source with fromPackageName,
 * and from a source to a launchable Intent with getIntent. getPackageNames returns the same
 * package names in declaration order, for use as query arguments.
 */
package com.teltario.sitd.whatsnext.vipinfo;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.teltario.sitd.whatsnext.WhatsNextApp;

public enum VIPBadgeSource {
	PHONE("com.teltario.contacts") {
		@Override
		public Intent getIntent(Context context) {
			Intent vipCallLogIntent = new Intent("android.intent.action.ASUS_ENTER_CALL_LOG");
			vipCallLogIntent.putExtra("showVipOnly", true);
			// If WhatsNextApp.isCallable returns false for the VIP call log action, a plain dialer
			// Intent is returned instead, so the caller gets an Intent with FLAG_ACTIVITY_NEW_TASK
			// either way.
			if(WhatsNextApp.isCallable(vipCallLogIntent, context)) {
				vipCallLogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				return vipCallLogIntent;
			} else {
				Intent ret = new Intent(Intent.ACTION_DIAL, null);
				ret.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				return ret;
			}
		}
	},
	MESSAGE("com.teltario.message") {
		@Override
		public Intent getIntent(Context context) {
			Intent vipConversationIntent = new Intent("android.intent.action.ASUS_ENTER_MESSAGE_CONVERSATION");
			vipConversationIntent.putExtra("showVipOnly", true);
			if(WhatsNextApp.isCallable(vipConversationIntent, context)) {
				vipConversationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				return vipConversationIntent;
			} else {
				// When the VIP conversation action is not callable, the fallback is ACTION_VIEW on
				// the bare "sms:" URI, with the same task flags as the VIP path.
				Intent ret = new Intent(Intent.ACTION_VIEW);
				ret.setData(Uri.parse("sms:"));
				ret.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				return ret;
			}
		}
	},
	EMAIL("com.teltario.email") {
		@Override
		public Intent getIntent(Context context)	{
			Uri.Builder b = new Uri.Builder();
			b.scheme("content");
			b.authority("ui.email.android.com");
			b.appendQueryParameter("MAILBOX_ID", "-11");
			b.appendQueryParameter("ACCOUNT_ID", "1152921504606846976");
			Intent ret = new Intent(Intent.ACTION_MAIN,b.build());
			ret.setClassName(EMAIL.pkg, "com.android.email.activity.Welcome");
			ret.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			//EMAIL will handle this intent and enter VIP list
			ret.putExtra("LAUNCH_FROM_OTHER_APPLICATION", true);
			return ret;
		}
	};
	public final String pkg;
	private VIPBadgeSource(String pkg) {
		this.pkg = pkg;
	}
	
	public static VIPBadgeSource fromPackageName(String pkg) {
		for(VIPBadgeSource source : values()) {
			// The match is tested on the constant's pkg, so a null or unknown package name falls
			// through to a null result that callers must check for.
			if(source.pkg.equals(pkg)) {
				return source;
			}
		}
		return null;
	}
	
	public static String[] getPackageNames() {
		String[] ret = new String[values().length];
		for(int i = 0; i < values().length; i++) {
			ret[i] = values()[i].pkg;
		}
		return ret;
	}
	
	public abstract Intent getIntent(Context context);
}
