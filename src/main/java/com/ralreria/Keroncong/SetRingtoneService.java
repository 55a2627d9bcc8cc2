/*
 * Each intent is handled on the IntentService worker thread, one at a time. onHandleIntent checks
 * the sound type through typeName, then store opens the source through open (an asset or a URL
 * download) and streams it with copy into a new public file and media store row. The returned row
 * URI is set as the system default for that type. Success or failure goes out as a broadcast
 * limited to this package and carrying the type, followed by a toast posted to the main thread.
 */
package com.ralreria.Keroncong;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, adds it to the media
 * store and makes it the default sound of its kind. No screen acts on the result broadcasts, so
 * the outcome is also shown as a toast.
 */
public class SetRingtoneService extends IntentService {
	public static final String EXTRA_AUDIO_ITEM = "com.ralreria.Keroncong.SetRingtoneService.AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER = "com.ralreria.Keroncong.SetRingtoneService.AUDIO_FOLDER";
	public static final String EXTRA_RINGTONE_TYPE = "com.ralreria.Keroncong.SetRingtoneService.RINGTONE_TYPE";
	public static final String ACTION_RINGTONE_SET = "com.ralreria.Keroncong.SetRingtoneService.RINGTONE_SET";
	public static final String ACTION_ERROR = "com.ralreria.Keroncong.SetRingtoneService.ERROR";
	private static final String EXTRA_ERROR_MESSAGE = "com.ralreria.Keroncong.extra.ERROR_MESSAGE";
	/**
	 * Milliseconds, applied separately to connecting and to each read of a download.
	 */
	private static final int TIMEOUT = 15000;

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type reads as 0, which matches none of the cases in typeName, so it ends in
		// the error branch.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);
		String typeName = typeName(type);
		Intent result;
		String message;
		try {
			// The type is checked before anything is copied, so an unknown type writes no file.
			if (typeName == null)
				throw new IOException("Unknown sound type " + type);
			Uri uri = store(item, folder, type);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			result = new Intent(ACTION_RINGTONE_SET);
			message = getString(R.string.sound_set, item.title, typeName);
		} catch (IOException | RuntimeException e) {
			// also a refused settings write (SecurityException) or media store row (IllegalArgumentException)
			result = new Intent(ACTION_ERROR).putExtra(EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage()));
			// The message names the sound type when it is known, and otherwise falls back to the
			// track title.
			message = getString(R.string.unable_to_set_sound, typeName != null ? typeName : item.title);
		}
		result.putExtra(EXTRA_RINGTONE_TYPE, type);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// Delivery is limited to this app's receivers; because of the added category, a receiver's
		// filter must also list CATEGORY_DEFAULT to match.
		result.setPackage(getPackageName());
		sendBroadcast(result);
		// Sent after the broadcast; toast posts to the main looper because this method runs on the
		// worker thread.
		toast(message);
	}

	/**
	 * Returns null for any value other than the three RingtoneManager types, and onHandleIntent
	 * treats that null as an error.
	 */
	private String typeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				return null;
		}
	}

	/**
	 * Writes the track's bytes into the public folder of its type and adds its media store row. From
	 * Android 10 on the media store makes the file; before, the file is written and then added.
	 */
	private Uri store(AudioItem item, String folder, int type) throws IOException {
		// The type has already been checked, so reaching the last branch means TYPE_ALARM.
		String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS;
		String name = Uri.parse(item.url).getLastPathSegment();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		// Exactly one of the three flags is true, matching the type.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		ContentResolver resolver = getContentResolver();

		// The input is closed on every path, including when insert or copy throws.
		try (InputStream in = open(item, folder)) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				// From Android 10 the media store creates both the row and the empty file under
				// RELATIVE_PATH, and the bytes are then written through the row's URI.
				Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				copy(in, resolver.openOutputStream(uri));
				return uri;
			}
			File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
			// The result of mkdirs is ignored; a folder that still cannot be created makes
			// FileOutputStream throw an IOException.
			file.getParentFile().mkdirs();
			copy(in, new FileOutputStream(file));
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			// The DATA path ties the new row to the file just written, and getContentUriForPath
			// chooses the media table from that path.
			return resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
		}
	}

	/** The asset at folder/url, or the download of the URL. */
	private InputStream open(AudioItem item, String folder) throws IOException {
		if (item.isAsset())
			return getAssets().open(folder == null || folder.length() == 0 ? item.url : folder + "/" + item.url);
		URLConnection connection = new URL(item.url).openConnection();
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		// Connecting happens here, so an unreachable host or a timeout throws an IOException that
		// onHandleIntent reports as an error.
		return connection.getInputStream();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		// copy closes the output stream it is given but leaves the input to the caller.
		try (OutputStream output = out) {
			byte[] buffer = new byte[8192];
			// read returns -1 at the end and may fill less than the buffer, so only the n bytes
			// read are written.
			for (int n; (n = in.read(buffer)) != -1; )
				output.write(buffer, 0, n);
		}
	}

	private void toast(final String message) {
		// Posted to the main looper because the worker thread ends once the intent has been
		// handled.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
			}
		});
	}
}
