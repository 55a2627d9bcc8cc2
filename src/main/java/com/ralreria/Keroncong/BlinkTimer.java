/*
 * Each run of loop calls the tick and then reposts itself, so ticks repeat until stop removes the
 * pending post. The first tick comes one interval after start.
 */
package com.ralreria.Keroncong;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick every half second on the main looper, until stopped.
 */
public class BlinkTimer {
	private static final long INTERVAL = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private final Runnable loop = new Runnable() {
		public void run() {
			tick.run();
			handler.postDelayed(this, INTERVAL);
		}
	};

	public BlinkTimer(Runnable tick) {
		this.tick = tick;
	}

	public void start() {
		// This clears any pending post, so calling start twice does not run two loops that would
		// each tick every interval.
		handler.removeCallbacks(loop);
		handler.postDelayed(loop, INTERVAL);
	}

	public void stop() {
		handler.removeCallbacks(loop);
	}
}
