/*
 * Checks the small helpers the playback screens rely on, each driven through Robolectric: the main
 * looper's clock for the timer, the shadow connectivity manager for network state, and default
 * shared preferences for the player type. No real device or network is involved, so each value the
 * helpers read is set directly before it is checked.
 */
package com.ralreria.Keroncong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class PlaybackHelpersTest {

	@Test
	public void formatsTimes() {
		// Negative and sub-second values give 0:00; from an hour on an hours field is added, as
		// 36123000 ms = 10 h 2 min 3 s gives 10:02:03.
		assertEquals("0:00", TimeFormatter.format(-1));
		assertEquals("0:00", TimeFormatter.format(999));
		assertEquals("1:05", TimeFormatter.format(65000));
		assertEquals("59:59", TimeFormatter.format(3599999));
		assertEquals("1:00:00", TimeFormatter.format(3600000));
		assertEquals("10:02:03", TimeFormatter.format(36123000));
	}

	@Test
	public void blinkTimerTicksOnTheMainLooperUntilStopped() {
		AtomicInteger ticks = new AtomicInteger();
		BlinkTimer timer = new BlinkTimer(ticks::incrementAndGet);
		// A second start must not schedule a second tick chain; the count of three within 1600 ms
		// of looper time holds only if it adds none.
		timer.start();
		timer.start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
		assertEquals(3, ticks.get());
		// Stopping twice is harmless, and five more seconds of looper time produce no further
		// tick.
		timer.stop();
		timer.stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(3, ticks.get());
	}

	@Test
	public void networkStateFollowsTheActiveNetwork() {
		Application app = RuntimeEnvironment.getApplication();
		// init comes before any query; the assertions after each change show the queries follow
		// the active network without any broadcast.
		NetworkState.init(app);
		ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(NetworkState.isConnected());
		assertTrue(NetworkState.isWifi());
		// Wi-Fi counts as unmetered, mobile as metered.
		assertFalse(NetworkState.isMetered());
		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		assertFalse(NetworkState.isWifi());
		assertTrue(NetworkState.isMetered());
		// With no active network the state is neither connected nor Wi-Fi.
		shadowOf(manager).setActiveNetworkInfo(null);
		assertFalse(NetworkState.isConnected());
		assertFalse(NetworkState.isWifi());
	}

	@Test
	public void playerTypeDefaultsToStream() {
		Application app = RuntimeEnvironment.getApplication();
		assertEquals(PlayerType.STREAM, PodcastPreferences.getPlayerType(app));
		// An explicit VIDEO value still reads back as STREAM.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("playerType", "VIDEO").commit();
		assertEquals(PlayerType.STREAM, PodcastPreferences.getPlayerType(app));
	}
}
