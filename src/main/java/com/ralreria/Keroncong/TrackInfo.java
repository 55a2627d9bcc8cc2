package com.ralreria.Keroncong;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Tags of an asset or file track; "" where a tag is absent. */
final class TrackInfo {
	final String title, artist, album, year, genre;

	TrackInfo(String title, String artist, String album, String year, String genre) {
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.year = year;
		this.genre = genre;
	}

	/** Reads the tags from a retriever whose data source is set. */
	static TrackInfo read(MediaMetadataRetriever retriever) {
		String artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
		if (artist.length() == 0)
			artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
		String year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
		if (year.length() == 0) {
			// A date such as "20080101T000000.000Z" gives its year.
			String date = tag(retriever, MediaMetadataRetriever.METADATA_KEY_DATE);
			if (date.matches("\\d{4}.*"))
				year = date.substring(0, 4);
		}
		return new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE), artist,
				tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM), year,
				tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE));
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		return value == null ? "" : value;
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
