/*
 * Shows the result of a TrackInfo lookup for one item. It closes DIALOG_METADATA and stops the
 * refresh animation, takes title and description from the item and artist, album and year from the
 * result, then shows DIALOG_TRACK_INFO.
 */
package com.ralreria.Keroncong;

final class Audio322026TrackInfoCallback implements TrackInfoCallback 
{
	final Audio322026 audio;
	final AudioItem item;
	
	Audio322026TrackInfoCallback (Audio322026 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		audio.removeDialog(Audio322026.DIALOG_METADATA);
		Audio322026.stopRefreshAnimation(audio);

		audio.trackInfoTitle = item.title;
		// A null trackInfo still opens the dialog, with artist, album and year set to empty
		// strings rather than kept from the previous track.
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
		
		Audio322026.updateTrackInfoFields(audio);
		
		audio.showingTrackInfo =  true;
		
		// Show or hide the refresh icon in case it's changed
		Audio322026.refreshPlaylistView(audio);		

		audio.showDialog(Audio322026.DIALOG_TRACK_INFO);
	}
}
