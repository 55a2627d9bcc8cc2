package com.ralreria.Keroncong;

/**
 * Queries and updates of the audio download cache, keyed by the source URI.
 */
public interface AudioCacheControl {

	/** The entry, or a fresh empty item when the URI is not in the cache. */
	CacheItem getItem(String fromUri);

	/** Absolute path of the audio download directory. */
	String getCacheDirPath();

	/** A null listener clears it. */
	void setListener(CacheListener listener);

	/** Stored playback position. */
	void setProgress(String fromUri, int progress);

	void setStatusAndCode(String fromUri, int code, CacheItem.CacheStatus status);

	void setStatus(String fromUri, CacheItem.CacheStatus status);

	void setPath(String fromUri, String path);

	void setDownloaded(String fromUri, boolean downloaded);

	boolean contains(String fromUri);

	/** True when the entry exists and its file was downloaded. */
	boolean isCached(String fromUri);

	/** NONE when the URI is not in the cache. */
	CacheItem.CacheStatus getStatus(String fromUri);

	/** Empty when the URI is not in the cache. */
	String getPath(String fromUri);

	/** The path the download is written to before it is complete. */
	String getDownloadPath(String fromUri);

	/** A new path in the cache directory for the URI; the file is not created. */
	String createPath(String fromUri);
}
