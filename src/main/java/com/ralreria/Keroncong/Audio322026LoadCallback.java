/*
 * Sends a metadata fetch result back to the Audio322026 object: loaded metadata goes to
 * Audio322026.showTrackInfo with the stored item, and two error codes record the failing URL.
 */
package com.ralreria.Keroncong;

import com.ralreria.Keroncong.MetadataFetchTask.LoadCallback;

final class Audio322026LoadCallback implements LoadCallback 
{
	final Audio322026 audio;
	final AudioItem item;
	
	Audio322026LoadCallback (Audio322026 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(TrackMetadata metadata)
	{
		Audio322026.showTrackInfo(audio, item, metadata);
	}
	
	@Override
	public final void onError(String url, int status)
	{
		// Any other status leaves lastBadUrl unchanged.
		switch (status)
		{
			case MetadataFetchTask.ERROR_BAD_URL:
			case MetadataFetchTask.ERROR_NO_STATS:
				audio.lastBadUrl = url;
				break;
				
			default:
				break;
		}
	}
}
