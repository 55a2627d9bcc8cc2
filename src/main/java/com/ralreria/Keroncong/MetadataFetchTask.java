package com.ralreria.Keroncong;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches the listener statistics of a live stream from the SHOUTcast page
 * scheme://host[:port]/7.html. A failure is reported with onError and then onLoaded with
 * TrackMetadata.empty(), so the caller always gets onLoaded.
 */
final class MetadataFetchTask extends TrackInfoTask<String, TrackMetadata> {
	/** The server gives no usable statistics (permanent for the URL). */
	static final int ERROR_NO_STATS = -1;
	/** The page could not be fetched (transient). */
	static final int ERROR_NETWORK = -2;
	/** The stream URL cannot be used (permanent for the URL). */
	static final int ERROR_BAD_URL = -3;

	// SHOUTcast servers send the stream itself instead of the page to clients that are not browsers.
	private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";
	private static final int TIMEOUT_MILLIS = 10000;
	private static final int MAX_BYTES = 4096;

	interface LoadCallback {
		void onLoaded(TrackMetadata metadata);

		/** url is the stream URL exactly as given to execute. */
		void onError(String url, int errorCode);
	}

	private final LoadCallback callback;
	private String url;
	private int errorCode;

	MetadataFetchTask(LoadCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackMetadata doInBackground(String... params) {
		url = params[0];
		String statsUrl = statsUrl(url);
		if (statsUrl == null) {
			errorCode = ERROR_BAD_URL;
			return null;
		}
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(statsUrl).openConnection();
			try {
				connection.setRequestProperty("User-Agent", USER_AGENT);
				connection.setConnectTimeout(TIMEOUT_MILLIS);
				connection.setReadTimeout(TIMEOUT_MILLIS);
				TrackMetadata metadata = null;
				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
					metadata = parse(read(connection.getInputStream()));
				if (metadata == null)
					errorCode = ERROR_NO_STATS;
				return metadata;
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			errorCode = ERROR_NETWORK;
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		if (metadata == null) {
			callback.onError(url, errorCode);
			metadata = TrackMetadata.empty();
		}
		callback.onLoaded(metadata);
	}

	private static String read(InputStream in) throws IOException {
		try {
			byte[] buffer = new byte[MAX_BYTES];
			int length = 0;
			int count;
			while (length < MAX_BYTES && (count = in.read(buffer, length, MAX_BYTES - length)) != -1)
				length += count;
			return new String(buffer, 0, length, StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}

	/** The statistics page of an http(s) stream URL, or null when the URL cannot be used. */
	static String statsUrl(String streamUrl) {
		try {
			URL stream = new URL(streamUrl);
			String scheme = stream.getProtocol();
			if (!"http".equals(scheme) && !"https".equals(scheme) || stream.getHost().length() == 0)
				return null;
			return scheme + "://" + stream.getHost() + (stream.getPort() == -1 ? "" : ":" + stream.getPort())
					+ "/7.html";
		} catch (MalformedURLException e) {
			return null;
		}
	}

	/**
	 * Parses the page's one line CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
	 * UNIQUELISTENERS,BITRATE,SONGTITLE (the title may hold commas); null when it is not there.
	 */
	static TrackMetadata parse(String page) {
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7)
			return null;
		try {
			return new TrackMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
					Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
					Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
