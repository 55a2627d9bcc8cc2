/*
 * Checks when an interstitial helper runs the action it was handed relative to showing the ad, and
 * that the state broadcast receiver ignores intents without a recognised state. Every call appends
 * to the shared log, and assertLog compares and then clears it, so each check sees only the calls
 * made since the one before. Helper is a minimal subclass whose ad is always ready and showable,
 * so each case only chooses the run timing and whether the show succeeds.
 */
package com.ralreria.Keroncong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InterstitialHelperTest {
	private final List<String> log = new ArrayList<String>();

	/**
	 * Records each run; a second "run" entry in one check would show the action executed twice.
	 */
	private final Runnable action = new Runnable() {
		@Override
		public void run() {
			log.add("run");
		}
	};

	/** An ad that shows (or fails to) and is then closed or fails, per the test. */
	private class Helper extends InterstitialHelperBase {
		final RunTiming timing;
		final boolean shows;

		Helper(RunTiming timing, boolean shows) {
			this.timing = timing;
			this.shows = shows;
		}

		@Override
		protected void load() {
		}

		@Override
		protected boolean isReady() {
			return true;
		}

		@Override
		protected boolean canShow(Activity parent) {
			return true;
		}

		@Override
		protected RunTiming getRunTiming() {
			return timing;
		}

		@Override
		protected boolean showInternal(Activity parent) {
			log.add("show");
			return shows;
		}
	}

	private void assertLog(String... expected) {
		assertEquals(Arrays.asList(expected), log);
		log.clear();
	}

	@Test
	public void pendingActionRunsPerRunTiming() {
		// The stand-in has no ad: the action runs at once.
		assertFalse(AdManager.getInterstitialHelper().show(null, action));
		assertLog("run");

		new Helper(RunTiming.RUN_BEFORE_SHOWING, true).show(null, action);
		assertLog("run", "show");
		new Helper(RunTiming.RUN_AFTER_SHOWING, true).show(null, action);
		assertLog("show", "run");
		// An ad that cannot show never loses the action.
		new Helper(RunTiming.RUN_ON_CLOSED, false).show(null, action);
		assertLog("show", "run");

		Helper onClosed = new Helper(RunTiming.RUN_ON_CLOSED, true);
		onClosed.show(null, action);
		// Under RUN_ON_CLOSED the failure is ignored, and the second close adds nothing, so the
		// action runs once, on the first close.
		onClosed.onAdFailed();
		assertLog("show");
		onClosed.onClosed();
		onClosed.onClosed();
		assertLog("run");

		Helper onClosedOrFailed = new Helper(RunTiming.RUN_ON_CLOSED_OR_FAILED, true);
		onClosedOrFailed.show(null, action);
		// Here the failure alone runs the action; the close that follows must not run it again.
		onClosedOrFailed.onAdFailed();
		onClosedOrFailed.onClosed();
		assertLog("show", "run");
	}

	@Test
	public void stateBroadcastWithoutAKnownStateIsIgnored() {
		Application app = RuntimeEnvironment.getApplication();
		InterstitialHelperBase.registerReceiver(app);
		// Set beforehand, so the assertion passes only if neither broadcast, one with no state
		// extra and one with an unrecognised name, changes it.
		InterstitialHelperBase.awaitingItem = true;
		for (String state : new String[] { null, "Unknown" })
			app.sendBroadcast(new Intent("com.ralreria.Keroncong.broadcast.STATE_CHANGED").putExtra("com.ralreria.Keroncong.extra.STATE", state));
		// Broadcasts are delivered on the main looper, so it must be idled before the flag is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(InterstitialHelperBase.awaitingItem);
		InterstitialHelperBase.unregisterReceiver(app);
	}
}
