/*
 * Receives fetched track info, closes the waiting dialog, fills the owner's track-info fields from
 * the result and the item, then refreshes the playlist view and shows the track-info dialog.
 */
package com.ralreria.Keroncong;

final class Audio322032TrackInfoCallback implements TrackInfoCallback {
	final Audio322032 owner;
	final AudioItem item;
	
	Audio322032TrackInfoCallback(Audio322032 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		
		owner.removeDialog(Audio322032.DIALOG_GETTING_TRACK_INFO);
		Audio322032.stopRefreshAnimation(owner);
		
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		owner.trackInfoShoutcast = "";
		
		owner.trackInfoDescription = item.description;
		
		Audio322032.updateTrackInfoFields(owner);
		owner.showingTrackInfo = true;
		Audio322032.refreshPlaylistView(owner);
		owner.showDialog(Audio322032.DIALOG_TRACK_INFO);
	}
}
