package com.ralreria.Keroncong;

/** Receives the tags read by AssetInfoTask or FileInfoTask, on the main thread. */
interface TrackInfoCallback {
	/** trackInfo is null when no tags could be read. */
	void onTrackInfo(TrackInfo trackInfo);
}
