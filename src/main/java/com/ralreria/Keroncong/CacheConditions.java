package com.ralreria.Keroncong;

import java.io.File;

/**
 * Gates of the screens' cache sync: whether cached files can be kept and queued downloads started.
 */
public final class CacheConditions {

	private CacheConditions() {}

	/** The storage of the cache directory is there: the directory exists or can be made. */
	public static boolean isStorageAvailable() {
		final File dir = AudioCacheMap.resolveCacheDir();
		return (dir != null && (dir.isDirectory() || dir.mkdirs()));
	}

	public static boolean isDownloadAllowed() {
		return (NetworkState.isConnected() && !NetworkState.isMetered());
	}
}
