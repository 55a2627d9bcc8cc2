package com.ralreria.Keroncong;

/**
 * One entry of the audio cache; its fields are read directly.
 */
public class CacheItem {

	/** Sent in broadcasts by name. */
	public enum CacheStatus {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public String uri = "";
	public String path = "";
	public CacheStatus status = CacheStatus.NONE;
	public boolean downloaded;
	public int progress;
	public int code;

	public static CacheItem empty() {
		return (new CacheItem());
	}
}
