/*
 * doInBackground chooses a data source by URL prefix and reads the tags through TrackInfo.read. It
 * releases the retriever whether reading succeeded or not. onPostExecute hands the result, or
 * null, to the callback on the main thread.
 */
package com.ralreria.Keroncong;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;

/** Reads the tags of a file path, file:// or http(s) URL; content:// URLs give null. */
final class FileInfoTask extends TrackInfoTask<String, TrackInfo> {
	private final TrackInfoCallback callback;

	FileInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... params) {
		String url = params[0];
		if (url.startsWith("content://"))
			return null;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (url.startsWith("http://") || url.startsWith("https://"))
				retriever.setDataSource(url, new HashMap<String, String>());
			else if (url.startsWith("file://"))
				retriever.setDataSource(Uri.parse(url).getPath());
			else
				retriever.setDataSource(url);
			return TrackInfo.read(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			TrackInfo.release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		callback.onTrackInfo(trackInfo);
	}
}
