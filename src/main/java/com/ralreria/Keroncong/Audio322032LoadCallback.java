package com.ralreria.Keroncong;

/**
 * Passes completed metadata to the owner and keeps the url from some failures in
 * lastBadUrl.
 */
final class Audio322032LoadCallback implements MetadataFetchTask.LoadCallback {
	final Audio322032 owner;
	final AudioItem item;
	
	Audio322032LoadCallback(Audio322032 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackMetadata trackMetadata) {
        Audio322032.showTrackInfo(owner, item, trackMetadata);
	}

	@Override
	public final void onError(String url, int errorCode) {
        // Keep the url only for error codes -3 and -1
        switch (errorCode) {
        	case MetadataFetchTask.ERROR_BAD_URL:
        	case MetadataFetchTask.ERROR_NO_STATS:
        		owner.lastBadUrl = url;
        		break;
        	// Other error codes leave lastBadUrl unchanged.
        	default:
        		break;
        }
	}
}
