/*
 * Each start command that is not a cancel increments pending and queues download on a single
 * worker thread, so transfers run one after another in arrival order. When a transfer ends, a post
 * to the main handler decrements pending and stops the service once none remain. A cancel command
 * records its URI, and also stops the service if nothing is pending. The running copy loop
 * compares its source with that URI between reads.
 */
package com.ralreria.Keroncong;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Started service that downloads one URL at a time, in the order asked, into the given path; the
 * file is written to path + ".part" and renamed when complete. Results go out as broadcasts.
 */
public class FileDownloader extends Service {

	private static final String EXTRA = "com.ralreria.Keroncong.extra.";

	private final ExecutorService worker = Executors.newSingleThreadExecutor();

	/**
	 * pending is changed only through this main-thread handler and in onStartCommand, so the
	 * counter needs no lock.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	/** Requests not yet finished and the last start id; both used on the main thread only. */
	private int pending;
	private int lastStartId;

	/** URI whose running transfer is to stop; cleared when a transfer starts. */
	private volatile String cancelUri;

	@Override
	public IBinder onBind(Intent intent) {
		return (null);
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		lastStartId = startId;
		if ("com.ralreria.Keroncong.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			cancelUri = intent.getStringExtra(EXTRA + "FROM_URI");
			if (pending == 0) {
				stopSelf(startId);
			}
		} else {
			pending++;
			worker.execute(new Runnable() {
				@Override
				public void run() {
					download(intent);
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (--pending == 0) {
								// The newest start id, including those of cancel commands, is
								// passed because stopSelf(int) stops the service only when given
								// the most recent id.
								stopSelf(lastStartId);
							}
						}
					});
				}
			});
		}
		// If the process is killed, queued requests are not redelivered, and callers must ask
		// again.
		return (START_NOT_STICKY);
	}

	@Override
	public void onDestroy() {
		// This drops downloads still in the queue and interrupts the worker. The decrements for
		// dropped downloads are never posted.
		worker.shutdownNow();
	}

	private void download(Intent intent) {
		final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
		final String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
		final boolean autoPlay = intent.getBooleanExtra(EXTRA + "AUTOPLAY", false);
		// Clearing here means a cancel that arrived before this transfer started does not stop it.
		// Only a cancel that arrives during the copy loop does.
		cancelUri = null;
		if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
			sendBroadcast(reply("ERROR", fromUri).putExtra(EXTRA + "ERROR_MESSAGE", "No URI or path to download"));
			return;
		}
		final File file = new File(toPath);
		// Without OVERWRITE, an existing file counts as done and is reported DOWNLOADED at once,
		// with AUTOPLAY passed through.
		if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && file.exists()) {
			sendBroadcast(reply("DOWNLOADED", fromUri).putExtra(EXTRA + "TO_PATH", toPath).putExtra(EXTRA + "AUTOPLAY", autoPlay));
			return;
		}
		sendBroadcast(reply("DOWNLOADING", fromUri).putExtra(EXTRA + "TO_PATH", toPath));
		final File temp = new File(toPath + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			final String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			final int code = connection.getResponseCode();
			// Any status outside 2xx is an error. For example, a 404 is sent with the message
			// "HTTP 404".
			if (code < 200 || code > 299) {
				sendBroadcast(reply("ERROR", fromUri).putExtra(EXTRA + "ERROR_MESSAGE", "HTTP " + code));
				return;
			}
			final String type = connection.getContentType();
			final ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			// The type is compared without parameters and in lower case, so "Text/HTML;
			// charset=utf-8" is checked as "text/html".
			if (type != null && unacceptable != null
			&&	unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
				sendBroadcast(reply("ERROR", fromUri).putExtra(EXTRA + "ERROR_MESSAGE", type));
				return;
			}
			boolean cancelled = false;
			final InputStream in = connection.getInputStream();
			final OutputStream out = new FileOutputStream(temp);
			try {
				final byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					// The check runs after each read of up to 8192 bytes, so a cancel takes effect
					// at the next chunk. The chunk just read is not written.
					if (fromUri.equals(cancelUri)) {
						cancelled = true;
						break;
					}
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
				in.close();
			}
			if (cancelled) {
				temp.delete();
				sendBroadcast(reply("CANCELLED", fromUri));
				return;
			}
			// The target only ever appears complete, so the exists check above never takes a
			// half-written file for a finished one.
			if (!temp.renameTo(file)) {
				throw new IOException("Unable to rename " + temp);
			}
			sendBroadcast(reply("DOWNLOADED", fromUri).putExtra(EXTRA + "TO_PATH", toPath).putExtra(EXTRA + "AUTOPLAY", autoPlay));
		} catch (IOException e) {
			// This also removes a .part file left by a failed read, write or rename.
			temp.delete();
			sendBroadcast(reply("ERROR", fromUri).putExtra(EXTRA + "ERROR_MESSAGE", String.valueOf(e.getMessage())));
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static Intent reply(String broadcast, String fromUri) {
		final Intent intent = new Intent("com.ralreria.Keroncong.FileDownloader.broadcast." + broadcast);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA + "FROM_URI", fromUri);
		return (intent);
	}
}
