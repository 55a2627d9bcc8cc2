/*
 * Runnable that removes dialog 3, stops the refresh animation and redraws the playlist view. It
 * then sets the track info fields from the item and shows dialog 2.
 */
package com.ralreria.Keroncong;

final class Audio322028ShowTrackInfoTask implements Runnable 
{
	final Audio322028 audio;
	final AudioItem item;
	
	Audio322028ShowTrackInfoTask(Audio322028 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Audio322028.stopRefreshAnimation(audio);

		// Show or hide the refresh icon in case it's changed
		Audio322028.refreshPlaylistView(audio);		

		audio.trackInfoTitle = item.title;
		// Fields the item cannot supply are blanked, so nothing from a previous track remains.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		Audio322028.updateTrackInfoFields(audio);
		
		audio.showingTrackInfo =  true;

		audio.showDialog(2);
	}
}
