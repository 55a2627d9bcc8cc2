/*
 * Keeps the application context in a static field so later checks can reach ConnectivityManager.
 * Before init, manager() returns null and each check falls back: isConnected reports true, isWifi
 * false and isMetered true.
 */
package com.ralreria.Keroncong;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity queries for code that has no Context of its own; the application context is
 * stored once by the activities and the services.
 */
public final class NetworkState {
	private static Context appContext;

	private NetworkState() {}

	public static void init(Context context) {
		// The application context is stored rather than the caller, so an activity is not held
		// after it ends.
		appContext = context.getApplicationContext();
	}

	static Context context() {
		return appContext;
	}

	private static ConnectivityManager manager() {
		return appContext == null ? null
				: (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public static boolean isConnected() {
		ConnectivityManager manager = manager();
		if (manager == null)
			return true;
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isWifi() {
		ConnectivityManager manager = manager();
		if (manager == null)
			return false;
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static boolean isMetered() {
		ConnectivityManager manager = manager();
		// With no manager the network counts as metered, so CacheConditions.isDownloadAllowed
		// refuses downloads until init has run.
		return manager == null || manager.isActiveNetworkMetered();
	}
}
