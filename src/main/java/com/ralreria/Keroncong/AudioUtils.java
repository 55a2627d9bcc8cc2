package com.ralreria.Keroncong;

import android.content.Context;

/**
 * The app's label, shared when a track gives nothing else to share.
 */
public final class AudioUtils {
	private AudioUtils() {}

	/** The application's label resource, 0 if none. */
	static int getAppId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	static String getAppName(Context context, int labelRes) {
		if (labelRes > 0)
			return context.getString(labelRes);
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
