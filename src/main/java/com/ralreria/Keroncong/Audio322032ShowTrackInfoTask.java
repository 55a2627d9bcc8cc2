/*
 * Runnable that ends the owner's track-info wait and shows the track-info dialog using only the
 * item's title and description, leaving artist, album, year and shoutcast blank.
 */
package com.ralreria.Keroncong;

final class Audio322032ShowTrackInfoTask implements Runnable {
	final Audio322032 owner;
	final AudioItem item;
	
	Audio322032ShowTrackInfoTask(Audio322032 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void run() {
		owner.removeDialog(Audio322032.DIALOG_GETTING_TRACK_INFO);
		Audio322032.stopRefreshAnimation(owner);
		Audio322032.refreshPlaylistView(owner);
		
		// Blank strings replace any values left from an earlier track, so stale details never
		// carry over.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		Audio322032.updateTrackInfoFields(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(Audio322032.DIALOG_TRACK_INFO);
	}}
