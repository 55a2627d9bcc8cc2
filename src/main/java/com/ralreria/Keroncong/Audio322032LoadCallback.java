package com.ralreria.Keroncong;

/**
 * Passes completed metadata to the owner and keeps the page text from some failures in
 * lastBadHtml.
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
	public final void onError(String trackHtml, int errorType) {
        // Keep the HTML only for error types -3 and -1
        switch (errorType) {
        	case -3:
        	case -1:
        		owner.lastBadHtml = trackHtml;
        		break;
        	// Other error types leave lastBadHtml unchanged.
        	default:
        		break;
        }
	}
}
