/*
 * Shows track info for one item once its TrackInfo arrives: dialog 3 is removed, the refresh
 * animation stopped, fields filled from the item and result, then dialog 2 shown.
 */
package com.ralreria.Keroncong;

final class Audio322028TrackInfoCallback implements TrackInfoCallback 
{
	final Audio322028 audio;
	final AudioItem item;
	
	Audio322028TrackInfoCallback (Audio322028 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		audio.removeDialog(3);
		Audio322028.stopRefreshAnimation(audio);

		audio.trackInfoTitle = item.title;
		// With a null trackInfo, artist, album and year become empty strings and the dialog still
		// opens.
		if (trackInfo != null)
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		Audio322028.updateTrackInfoFields(audio);
		
		audio.showingTrackInfo =  true;
		
		// Show or hide the refresh icon in case it's changed
		Audio322028.refreshPlaylistView(audio);		

		audio.showDialog(2);
	}
}
