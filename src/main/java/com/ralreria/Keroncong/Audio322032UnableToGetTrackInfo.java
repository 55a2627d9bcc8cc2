/*
 * Runnable that closes the owner's getting-track-info dialog and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.ralreria.Keroncong;

import android.widget.Toast;

final class Audio322032UnableToGetTrackInfo implements Runnable {
	final Audio322032 owner;
	
	Audio322032UnableToGetTrackInfo(Audio322032 owner) {
		this.owner = owner;
	}
	@Override
	public final void run() {
		owner.removeDialog(Audio322032.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
