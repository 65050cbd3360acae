/*
 * Gives the app one process-wide watcher that holds the latest VIPInfo and accepts update
 * requests. getWatcher makes its choice once: the service-backed watcher from VIPUpdateService, or
 * a no-op watcher when the launcher package is missing or its versionCode is below the required
 * one. The result is cached in sWatcher and never re-checked.
 */
package com.teltario.sitd.whatsnext.vipinfo;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.teltario.sitd.whatsnext.Logger;

public abstract class VIPInfoWatcher {
	private static VIPInfoWatcher sWatcher = null;
	/**
	 * VIPUpdateService replaces this whole object when a new snapshot differs. It starts as an
	 * empty VIPInfo whose counts all read 0.
	 */
	protected VIPInfo mVIPInfoCount;

	public static synchronized VIPInfoWatcher getWatcher(Context context) {
		if (sWatcher == null) {
			if (isLauncherVersionEligible(context)) {
				sWatcher = VIPUpdateService.getWatcher(context);
			} else {
				Logger.w(VIPInfoWatcher.class,
						"Launcher version not eligible to support VIP badge, return a mock VIPInfoWatcher");
				sWatcher = new InvalidVIPInfoWatcher();
			}
		}

		return sWatcher;
	}

	public VIPInfo getVInfo() {
	      return mVIPInfoCount;
	   }
	public VIPInfoWatcher() {
		mVIPInfoCount = new VIPInfo();
	}
	
	private static boolean isLauncherVersionEligible(Context context) {
		boolean eligible = true;
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(
					"com.teltario.launcher", PackageManager.GET_ACTIVITIES);
			if (info.versionCode < 1101406250) {
				eligible = false;
			}
		} catch (PackageManager.NameNotFoundException e) {
			Logger.w(VIPInfoWatcher.class, "Asus Launcher not installed?");
			eligible = false;
		}
		return eligible;
	}

	public abstract void updateVIPCount(VIPBadgeSource source, int newValue);
	public abstract void initVIPCount();

	/**
	 * Returned when the launcher is not eligible; its updates are ignored, so getVInfo keeps
	 * returning the empty initial VIPInfo with a sum of 0.
	 */
	private static class InvalidVIPInfoWatcher extends VIPInfoWatcher {
		@Override
		public void updateVIPCount(VIPBadgeSource source, int newValue) {
			// Do nothing
		}
		@Override
		public void initVIPCount() {
			// Do nothing
		}
	}
}
