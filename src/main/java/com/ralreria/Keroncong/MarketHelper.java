package com.ralreria.Keroncong;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/**
 * Store links: which store the device has, and opening a link with a fallback address.
 */
public final class MarketHelper {
	private MarketHelper() {}

	static boolean isAmazon() {
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}

	/** This build names no store besides Google Play and Amazon. */
	static boolean hasAlternateStore() {
		return false;
	}

	/** Amazon path for a Play sub-link, "" when there is none. */
	static String lookupAmazonId(String subLink) {
		if (subLink.startsWith("details?id="))
			return "android?p=" + subLink.substring("details?id=".length());
		if (subLink.startsWith("developer?id="))
			return "android?s=" + subLink.substring("developer?id=".length());
		if (subLink.startsWith("dev?id="))
			return "android?s=" + subLink.substring("dev?id=".length());
		return "";
	}

	/** No alternate store, so no link. */
	static String resolveStoreLink(Context context, String subLink) {
		return null;
	}

	static void openLink(Context context, String uri, String backupUrl) {
		try {
			view(context, uri);
		} catch (ActivityNotFoundException e) {
			try {
				view(context, backupUrl);
			} catch (ActivityNotFoundException e2) {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		}
	}

	private static void view(Context context, String uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
