/*
 * Runs MetadataFetchTask against a local HTTP server and records its callbacks in call order. The
 * server's only context is /7.html, which returns the current page text and remembers the
 * request's User-Agent, so the data the tests expect can only come from a request to that path on
 * the given host. Results are posted to the main looper, which run idles after waiting for the
 * background part. The hold flag and the two latches let one test pause the server mid-request so
 * the task can be cancelled while in flight.
 */
package com.ralreria.Keroncong;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class MetadataFetchTaskTest {
	private HttpServer server;
	private String base;
	private volatile String page = "";
	private volatile String userAgent;
	private volatile boolean hold;
	private final CountDownLatch requested = new CountDownLatch(1);
	private final CountDownLatch release = new CountDownLatch(1);
	private final List<String> calls = new ArrayList<>();
	private final List<TrackMetadata> loaded = new ArrayList<>();

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system choose any free port; base is built afterwards from the port
		// actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
			// While hold is set, the handler signals that the request has arrived, then blocks
			// until release, at most ten seconds, leaving the task waiting on its response.
			if (hold) {
				requested.countDown();
				try {
					release.await(10, SECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			// A positive length fixes Content-Length; an empty page, length 0, would be sent
			// chunked instead.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		// Frees any handler still blocked in the hold before the server is stopped.
		release.countDown();
		server.stop(0);
	}

	private MetadataFetchTask fetch(String url) {
		MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.LoadCallback() {
			@Override
			public void onLoaded(TrackMetadata metadata) {
				calls.add("loaded");
				loaded.add(metadata);
			}

			@Override
			public void onError(String url, int errorCode) {
				calls.add(url + " " + errorCode);
			}
		});
		task.execute(url);
		return task;
	}

	private void run(String url) throws Exception {
		// get waits up to 15 seconds for the background part; the callbacks are posted to the main
		// looper and run only when it is idled.
		fetch(url).get(15, SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void readsStatisticsOfTheStreamServer() throws Exception {
		page = "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
				+ "<body>12,1,30,100,9,128,Band - Song, live</body></html>";
		run(base + "/stream;");
		assertEquals(Arrays.asList("loaded"), calls);
		// The six leading comma-separated numbers map in order to the fields below, 12 to
		// currentListeners through 128 to bitrate, and the rest of the body, commas included, is
		// the title.
		TrackMetadata md = loaded.get(0);
		assertEquals(Arrays.asList(12, 1, 30, 100, 9, 128), Arrays.asList(md.currentListeners, md.online,
				md.peakListeners, md.maxListeners, md.uniqueListeners, md.bitrate));
		assertEquals("Band - Song, live", md.getTitle());
		assertTrue(userAgent, userAgent.startsWith("Mozilla/"));
	}

	@Test
	public void failuresReportTheUrlAndCodeThenEmptyMetadata() throws Exception {
		page = "<html><body>Server is down</body></html>";
		String noStats = base + "/live", badUrl = "rtsp://127.0.0.1/live", unreachable = base + "/radio";
		run(noStats);
		run(badUrl);
		// Stopping the server makes the third URL unreachable.
		server.stop(0);
		run(unreachable);
		// Each failure first reports its URL and its own code, -1 for a page without statistics,
		// -3 for a non-HTTP URL, -2 for a server that no longer answers, and is then followed by a
		// load of the shared empty metadata.
		assertEquals(Arrays.asList(noStats + " -1", "loaded", badUrl + " -3", "loaded", unreachable + " -2", "loaded"),
				calls);
		for (TrackMetadata md : loaded)
			assertSame(TrackMetadata.empty(), md);
	}

	@Test
	public void cancelledFetchCallsNothingBack() throws Exception {
		// A valid statistics line, so any callback at all would mean the cancel was not honoured.
		page = "1,1,1,1,1,128,Song";
		hold = true;
		MetadataFetchTask task = fetch(base + "/");
		// Cancels only once the request has reached the server, so the task is inside its
		// background work.
		assertTrue(requested.await(10, SECONDS));
		task.cancel(true);
		release.countDown();
		// FINISHED is reached only after the cancelled result is handled on the main looper, so
		// the loop keeps idling it, giving up after ten seconds.
		long deadline = System.currentTimeMillis() + 10000;
		while (task.getStatus() != AsyncTask.Status.FINISHED && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
		assertTrue(calls.toString(), calls.isEmpty());
	}
}
