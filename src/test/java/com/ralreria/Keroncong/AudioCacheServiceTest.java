/*
 * Drives AudioCacheService with Robolectric by calling onStartCommand directly, against a local
 * HTTP server whose paths act out the test cases. /missing.mp3 returns 404, /page.mp3 is sent as
 * HTML, and /slow.mp3 holds back the rest of its body until the release latch opens. A receiver
 * records every cache broadcast into received. relay idles the main looper and hands each service
 * start the cache requests to the target service, parcelled first, and waitFor repeats this until
 * a condition holds. send clears received, so each await only sees broadcasts from the latest
 * command.
 */
package com.ralreria.Keroncong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** AudioCacheService driven by its intents; the intents it starts other services with are passed on as the system would. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Common prefix of the actions and extras that the service uses.
	 */
	private static final String X = "com.ralreria.Keroncong.";
	private static final byte[] BODY = "audio bytes".getBytes();

	/**
	 * Holds the /slow.mp3 response in the middle of its body; it is counted down in cancelDownload
	 * and again in tearDown so the handler does not wait out its 5 seconds.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private final List<Intent> received = new ArrayList<>();
	/**
	 * One instance per service class, created on first use and destroyed in tearDown.
	 */
	private final Map<Class<?>, Service> services = new HashMap<>();
	private Application app;
	private HttpServer server;
	private AudioCacheService acs;
	private int startId;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		NetworkState.init(app);
		// Port 0 takes any free port, and url reads the chosen port back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			final String path = exchange.getRequestURI().getPath();
			exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
			// A length of 0 makes the server send the body chunked, with no declared size.
			exchange.sendResponseHeaders(path.equals("/missing.mp3") ? 404 : 200, 0);
			final OutputStream out = exchange.getResponseBody();
			out.write(BODY);
			out.flush();
			try {
				// After 5 seconds without a release, await returns false and the body ends after
				// its first chunk.
				if (path.equals("/slow.mp3") && release.await(5, TimeUnit.SECONDS))
					out.write(BODY);
			} catch (InterruptedException e) {
			}
			out.close();
		});
		server.start();
		final IntentFilter filter = new IntentFilter();
		for (String name : new String[] { "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED" })
			filter.addAction(X + "AudioCache.broadcast." + name);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
		acs = service(AudioCacheService.class);
	}

	@After
	public void tearDown() {
		release.countDown();
		for (Service service : services.values())
			service.onDestroy();
		server.stop(0);
	}

	private <S extends Service> S service(Class<S> type) {
		if (!services.containsKey(type))
			services.put(type, Robolectric.buildService(type).create().get());
		return type.cast(services.get(type));
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private void send(String action, String extra, String value) {
		received.clear();
		// startId grows with every command, so each start the service sees is distinct.
		acs.onStartCommand(new Intent(X + "AudioCache.action." + action).putExtra(X + "extra." + extra, value), 0, ++startId);
	}

	/** Runs the main looper and hands each started service its intent, parcelled as by the system. */
	private void relay() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// A round trip through a Parcel makes every extra survive parcelling as it would on a
			// real start; the class loader lets the app's Parcelable types be read back.
			final Parcel parcel = Parcel.obtain();
			intent.writeToParcel(parcel, 0);
			parcel.setDataPosition(0);
			final Intent copy = Intent.CREATOR.createFromParcel(parcel);
			parcel.recycle();
			copy.setExtrasClassLoader(getClass().getClassLoader());
			service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class)).onStartCommand(copy, 0, ++startId);
		}
	}

	private void waitFor(BooleanSupplier done) throws Exception {
		// At most 500 rounds of about 10 ms, roughly 5 seconds, before the test fails.
		for (int i = 0; i < 500; i++) {
			relay();
			if (done.getAsBoolean())
				return;
			Thread.sleep(10);
		}
		fail();
	}

	private Intent await(String name) throws Exception {
		final Intent[] found = new Intent[1];
		waitFor(() -> {
			for (Intent intent : received)
				if (intent.getAction().equals(X + "AudioCache.broadcast." + name))
					return (found[0] = intent) != null;
			return false;
		});
		return found[0];
	}

	private String download(String url) throws Exception {
		send("DOWNLOAD", "FROM_URI", url);
		final Intent done = await("DOWNLOADED");
		assertEquals(url, done.getStringExtra(X + "extra.FROM_URI"));
		return done.getStringExtra(X + "extra.TO_PATH");
	}

	@Test
	public void download() throws Exception {
		final String url = url("/a.mp3");
		final String path = download(url);
		// received still holds DOWNLOADING from the same send, and it must name the same path as
		// DOWNLOADED.
		assertEquals(path, await("DOWNLOADING").getStringExtra(X + "extra.TO_PATH"));
		assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
		// No .part file is left behind after a finished download.
		assertFalse(new File(path + ".part").exists());
		assertTrue(acs.isCached(url));
		assertEquals(path, acs.getPath(url));
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, acs.getStatus(url));

		for (String bad : new String[] { "/missing.mp3", "/page.mp3" }) {
			send("DOWNLOAD", "FROM_URI", url(bad));
			final String message = await("ERROR").getStringExtra(X + "extra.ERROR_MESSAGE");
			// The 404 is reported as "HTTP 404", and the HTML page is rejected by its content
			// type.
			assertTrue(message, message.equals("HTTP 404") || message.startsWith("text/html"));
			assertEquals(CacheItem.CacheStatus.ERROR, acs.getStatus(url(bad)));
			assertFalse(new File(acs.getPath(url(bad))).exists());
			assertFalse(new File(acs.getDownloadPath(url(bad))).exists());
		}

		// Offline, a cached file is still served, and a new download is refused with nothing queued
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		send("DOWNLOAD", "FROM_URI", url);
		assertEquals(path, await("ALREADY_IN_CACHE").getStringExtra(X + "extra.TO_PATH"));
		assertEquals(CacheItem.CacheStatus.READY, acs.getStatus(url));
		send("DOWNLOAD", "FROM_URI", url("/b.mp3"));
		// After the looper is idle, a refused download must have added no entry and started no
		// service.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(acs.contains(url("/b.mp3")));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void cancelDownload() throws Exception {
		final String url = url("/slow.mp3");
		send("DOWNLOAD", "FROM_URI", url);
		final String path = await("DOWNLOADING").getStringExtra(X + "extra.TO_PATH");
		acs.cancelDownload(url); // the screens' call: the service has no cancel intent
		// Forwards any service start that the cancel caused.
		relay();
		// Lets the held response continue, so the download can end and leave CANCELLED.
		release.countDown();
		waitFor(() -> acs.getStatus(url) == CacheItem.CacheStatus.CANCELLED);
		assertFalse(new File(path).exists());
		assertFalse(new File(path + ".part").exists());
	}

	@Test
	public void delete() throws Exception {
		final String url = url("/a.mp3");
		String path = download(url);
		send("DELETE", "FROM_URI", url);
		assertEquals(path, await("DELETED").getStringExtra(X + "extra.TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(acs.isCached(url));
		assertEquals(CacheItem.CacheStatus.READY, acs.getStatus(url));

		// Deleted as the service is destroyed
		path = download(url);
		send("DELETE", "FROM_URI", url);
		// The service is destroyed straight after DELETE, and the DELETED broadcast must still
		// arrive.
		services.remove(AudioCacheService.class).onDestroy();
		assertEquals(path, await("DELETED").getStringExtra(X + "extra.TO_PATH"));
		acs = service(AudioCacheService.class);

		// Downloaded again, then a file that cannot be deleted (a non-empty directory)
		path = download(url);
		// The file is replaced by a non-empty directory, which File.delete cannot remove.
		assertTrue(new File(path).delete() && new File(path, "x").mkdirs());
		send("DELETE", "FROM_URI", url);
		final Intent error = await("ERROR");
		assertEquals(url, error.getStringExtra(X + "extra.FILE"));
		assertTrue(error.getStringExtra(X + "extra.ERROR_MESSAGE").contains(path));
	}

	@Test
	public void saveAndLoad() throws Exception {
		final String url = url("/a.mp3");
		final String path = download(url);
		send("SAVE_CACHE", "FILENAME", "t.dat");
		assertEquals("t.dat", await("SAVED").getStringExtra(X + "extra.FILENAME"));

		services.remove(AudioCacheService.class).onDestroy();
		// A new instance starts with an empty cache until LOAD_CACHE.
		acs = service(AudioCacheService.class);
		assertFalse(acs.contains(url));
		send("LOAD_CACHE", "FILENAME", "t.dat");
		await("LOADED");
		assertTrue(acs.isCached(url));
		assertEquals(path, acs.getPath(url));
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, acs.getStatus(url));

		// Loading a file that does not exist still broadcasts LOADED and leaves the cache empty.
		send("LOAD_CACHE", "FILENAME", "none.dat");
		await("LOADED");
		assertFalse(acs.contains(url));
	}
}
