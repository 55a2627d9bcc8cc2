package com.ralreria.Keroncong;

import android.app.IntentService;
import android.content.Intent;
import android.util.AtomicFile;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache map from a private file; replies LOADED with the map (empty when there is no
 * file yet) or ERROR, with the file name.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String fileName = intent.getStringExtra("com.ralreria.Keroncong.extra.FILENAME");
		AudioCacheMap cache = new AudioCacheMap();
		String result = "LOADED";
		try {
			final FileInputStream in = new AtomicFile(getFileStreamPath(fileName)).openRead();
			try {
				cache = AudioCacheMap.readFrom(new DataInputStream(new BufferedInputStream(in)));
			} finally {
				in.close();
			}
		} catch (FileNotFoundException e) {
			// Nothing saved yet: the empty map is loaded
		} catch (IOException e) {
			result = "ERROR";
		}
		final Intent broadcast = new Intent("com.ralreria.Keroncong.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.ralreria.Keroncong.extra.FILENAME", fileName);
		if ("LOADED".equals(result)) {
			broadcast.putExtra("com.ralreria.Keroncong.extra.AUDIO_CACHE", cache);
		}
		sendBroadcast(broadcast);
	}
}
