package com.ralreria.Keroncong;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Stored player preferences.
 */
public final class PodcastPreferences {
	private static final String KEY_PLAYER_TYPE = "playerType";

	private PodcastPreferences() {}

	/**
	 * The stored player type, STREAM when none or an unknown one is stored.
	 */
	public static PlayerType getPlayerType(Context context) {
		try {
			return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
					.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
		} catch (RuntimeException e) {
			return PlayerType.STREAM;
		}
	}
}
