package com.ralreria.Keroncong;

import android.app.IntentService;
import android.content.Intent;
import android.util.AtomicFile;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map it is given to a private file, replacing the old file only when the
 * write is complete; replies SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String fileName = intent.getStringExtra("com.ralreria.Keroncong.extra.FILENAME");
		final AudioCacheMap cache = intent.getParcelableExtra("com.ralreria.Keroncong.extra.AUDIO_CACHE");
		String result = "ERROR";
		if (cache != null) {
			final AtomicFile file = new AtomicFile(getFileStreamPath(fileName));
			FileOutputStream out = null;
			try {
				out = file.startWrite();
				final DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
				cache.writeTo(data);
				data.flush();
				file.finishWrite(out);
				result = "SAVED";
			} catch (IOException e) {
				if (out != null) {
					file.failWrite(out);
				}
			}
		}
		final Intent broadcast = new Intent("com.ralreria.Keroncong.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.ralreria.Keroncong.extra.FILENAME", fileName);
		sendBroadcast(broadcast);
	}
}
