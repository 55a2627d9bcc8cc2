/*
 * Runnable that closes the DIALOG_METADATA dialog and stops the refresh animation. It then fills
 * the track info fields from the item alone and shows DIALOG_TRACK_INFO.
 */
package com.ralreria.Keroncong;

final class Audio322026ShowTrackInfoTask implements Runnable 
{
	final Audio322026 audio;
	final AudioItem item;
	
	Audio322026ShowTrackInfoTask(Audio322026 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(Audio322026.DIALOG_METADATA);
		Audio322026.stopRefreshAnimation(audio);

		// Show or hide the refresh icon in case it's changed
		Audio322026.refreshPlaylistView(audio);		

		audio.trackInfoTitle = item.title;
		// Artist, album, year and shoutcast are cleared so that nothing from an earlier track
		// stays in these shared fields.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		Audio322026.updateTrackInfoFields(audio);
		
		audio.showingTrackInfo =  true;

		audio.showDialog(Audio322026.DIALOG_TRACK_INFO);
	}
}
