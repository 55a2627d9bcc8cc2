package com.ralreria.Keroncong;

import android.app.Activity;

/**
 * Stand-in for the ad network's interstitial (no ad network in this build): it never has an ad,
 * so show(parent, action) runs the action at once.
 */
class NoAdInterstitialHelper extends InterstitialHelperBase {

	@Override
	protected void load() {
	}

	@Override
	protected boolean isReady() {
		return false;
	}

	@Override
	protected boolean canShow(Activity parent) {
		return false;
	}

	@Override
	protected RunTiming getRunTiming() {
		return RunTiming.RUN_AFTER_SHOWING;
	}

	@Override
	protected boolean showInternal(Activity parent) {
		return false;
	}
}
