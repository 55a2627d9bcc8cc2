package com.ralreria.Keroncong;

/**
 * When an interstitial helper runs its pending action (see InterstitialHelperBase).
 */
public enum RunTiming {
	RUN_BEFORE_SHOWING, RUN_AFTER_SHOWING, RUN_ON_CLOSED, RUN_ON_CLOSED_OR_FAILED
}
