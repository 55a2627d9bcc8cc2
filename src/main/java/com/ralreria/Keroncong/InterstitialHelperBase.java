/*
 * Base for interstitial ad helpers. It holds one pending action and runs it once, at the point
 * chosen by the subclass's RunTiming. Every point that runs the action also calls
 * AdManager.reload, and onClosed and onAdFailed reload even when the timing does not match. A
 * single static receiver listens for the audio service's state-changed broadcast. When playback
 * pauses while awaitingItem is set, it stores the broadcast's current item in pendingItem, which
 * all helpers share.
 */
package com.ralreria.Keroncong;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

	protected void onPrepare() {}

	protected abstract void load();

	protected abstract boolean isReady();

	protected abstract boolean canShow(Activity parent);

	protected abstract RunTiming getRunTiming();

	protected abstract boolean showInternal(Activity parent);

	static boolean loaded = false;
	boolean enabled = true;

	static Context appContext;

	/**
	 * awaitingItem is a one-shot flag: the receiver clears it after taking the first Paused item.
	 */
	static boolean awaitingItem;
	static AudioItem pendingItem;

	private static AudioServiceReceiver receiver;

	/**
	 * The null check means repeated calls register the receiver only once.
	 */
	static void registerReceiver(Context appContext) {
		if (receiver == null) {
			IntentFilter filter = new IntentFilter("com.ralreria.Keroncong.broadcast.STATE_CHANGED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			receiver = new AudioServiceReceiver();
			appContext.registerReceiver(receiver, filter);
		}
	}

	static void unregisterReceiver(Context appContext) {
		if (receiver != null) {
			try {
				// Android throws IllegalArgumentException for a receiver that is not registered.
				// The field is still cleared so a later registerReceiver works.
				appContext.unregisterReceiver(receiver);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			receiver = null;
		}
	}

	private Runnable pendingAction;

	protected final void onClosed() {
		if (getRunTiming() == RunTiming.RUN_ON_CLOSED || getRunTiming() == RunTiming.RUN_ON_CLOSED_OR_FAILED)
			runPendingAction();
		AdManager.reload();
	}

	protected final void onAdFailed() {
		if (getRunTiming() == RunTiming.RUN_ON_CLOSED_OR_FAILED)
			runPendingAction();
		AdManager.reload();
	}

	/**
	 * The action is cleared after it runs, so it runs at most once per show call.
	 */
	private void runPendingAction() {
		if (pendingAction != null) {
			pendingAction.run();
			pendingAction = null;
		}
	}

	public static class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && "com.ralreria.Keroncong.broadcast.STATE_CHANGED".equals(intent.getAction())) {
				String stateName = intent.getStringExtra("com.ralreria.Keroncong.extra.STATE");
				AudioService.PlaybackState state;
				try {
					state = AudioService.PlaybackState.valueOf(stateName);
				} catch (NullPointerException | IllegalArgumentException e) {
					// No state, or one that is not a PlaybackState name
					return;
				}
				// Only Paused has an effect. Other states, and Paused while awaitingItem is false,
				// change nothing.
				switch (state) {
					case Paused:
						if (awaitingItem) {
							pendingItem = intent.getParcelableExtra("com.ralreria.Keroncong.extra.CURRENT_ITEM");
							awaitingItem = false;
						}
					default:
						break;
				}
			}
		}
	}

	/**
	 * A new call overwrites any action a previous show left pending.
	 */
	public final boolean show(Activity parent, Runnable action) {
		pendingAction = action;

		if (getRunTiming() == RunTiming.RUN_BEFORE_SHOWING) {
			runPendingAction();
			AdManager.reload();
		}

		boolean result = showInternal(parent);

		// A failed showInternal runs the action at once, whatever the timing, so the caller's
		// action is not lost when no ad appears.
		if (!result || getRunTiming() == RunTiming.RUN_AFTER_SHOWING) {
			runPendingAction();
			AdManager.reload();
		}
		return result;
	}
}
