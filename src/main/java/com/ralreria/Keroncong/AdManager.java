package com.ralreria.Keroncong;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Ads without an ad network: the content-ad slot is hidden and the interstitial helper is the
 * stand-in, which has no ad and so runs every action at once.
 */
public final class AdManager {
	private static InterstitialHelperBase interstitialHelper;

	private AdManager() {}

	static void attachTo(Activity activity, ViewGroup container) {
		if (container != null)
			container.setVisibility(View.GONE);
	}

	static InterstitialHelperBase getInterstitialHelper() {
		if (interstitialHelper == null) {
			interstitialHelper = new NoAdInterstitialHelper();
			interstitialHelper.load();
		}
		return interstitialHelper;
	}

	static void reload() {
		if (interstitialHelper != null)
			interstitialHelper.load();
	}
}
