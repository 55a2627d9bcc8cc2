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
	public final void onError(String html, int status)
	{
		// Only statuses -3 and -1 store the HTML in lastBadHtml. Every other error is ignored.
		switch (status)
		{
			case -3:
			case -1:
				audio.lastBadHtml = html;
				break;
				
			default:
				break;
		}
	}
}
