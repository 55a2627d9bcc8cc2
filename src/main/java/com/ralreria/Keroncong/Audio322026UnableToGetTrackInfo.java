/*
 * Runnable that closes the DIALOG_METADATA dialog and shows the unable_to_get_track_info string as
 * a long toast.
 */
package com.ralreria.Keroncong;

import android.widget.Toast;

final class Audio322026UnableToGetTrackInfo implements Runnable 
{
	final Audio322026 audio;
	Audio322026UnableToGetTrackInfo(Audio322026 audio)
	{
		this.audio = audio;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(Audio322026.DIALOG_METADATA);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
