/*
 * Passes a metadata fetch result back to the Audio322028 object: loaded metadata goes to
 * Audio322028.showTrackInfo with the item kept since construction, while some errors record the
 * URL.
 */
package com.ralreria.Keroncong;

import com.ralreria.Keroncong.MetadataFetchTask.LoadCallback;

final class Audio322028LoadCallback implements LoadCallback 
{
	final Audio322028 audio;
	final AudioItem item;
	
	Audio322028LoadCallback (Audio322028 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(TrackMetadata metadata)
	{
		Audio322028.showTrackInfo(audio, item, metadata);
	}
	
	@Override
	public final void onError(String url, int status)
	{
		// Only ERROR_BAD_URL and ERROR_NO_STATS store the URL in lastBadUrl. Other errors are ignored.
		switch (status)
		{
			case MetadataFetchTask.ERROR_BAD_URL:
			case MetadataFetchTask.ERROR_NO_STATS:
				// A later bad URL overwrites the one stored before.
				audio.lastBadUrl = url;
				break;
				
			default:
				break;
		}
	}
}
