package com.ralreria.Keroncong;

/** Listener statistics of a live stream; online != 0 means the stream is up. */
final class TrackMetadata {
	private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

	final int currentListeners, online, peakListeners, maxListeners, uniqueListeners, bitrate;
	private final String title;

	TrackMetadata(int current, int online, int peak, int max, int unique, int bitrate, String title) {
		this.currentListeners = current;
		this.online = online;
		this.peakListeners = peak;
		this.maxListeners = max;
		this.uniqueListeners = unique;
		this.bitrate = bitrate;
		this.title = title == null ? "" : title;
	}

	String getTitle() {
		return title;
	}

	/** The one "no statistics" instance; callers compare with ==. */
	static TrackMetadata empty() {
		return EMPTY;
	}
}
