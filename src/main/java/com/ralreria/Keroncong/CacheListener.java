package com.ralreria.Keroncong;

public interface CacheListener {

	/** May run on a worker thread. */
	void onStatusChanged(String fromUri, CacheItem.CacheStatus status);
}
