/*
 * Checks SetRingtoneService end to end under Robolectric: set() builds the same extras the screens
 * send, runs the intent on the test thread and reads back the broadcast, and assertStored()
 * follows RingtoneManager's default URI to its media store row. One playlist built from the
 * bundled resource tracks plus a downloaded file is used three times, for a ringtone, an alarm and
 * a rejected type. Calls share the application's broadcast list and toasts, so each check reads
 * the newest entry.
 */
package com.ralreria.Keroncong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.ralreria.Keroncong.Playlist.PlaylistExpander;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * Prefix shared by the extra names and the broadcast actions; set() strips it so results
	 * compare as short names like RINGTONE_SET or ERROR.
	 */
	private static final String KEY = "com.ralreria.Keroncong.SetRingtoneService.";
	private final Application app = RuntimeEnvironment.getApplication();

	/** Starts the service as the screens do and returns the broadcast's action. */
	private String set(Playlist playlist, int index, int type) {
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra(KEY + "AUDIO_ITEM", playlist.getItem(index));
		intent.putExtra(KEY + "AUDIO_FOLDER", playlist.folder);
		intent.putExtra(KEY + "RINGTONE_TYPE", type);
		// handleIntent runs the service's work synchronously here, so the copy and broadcast are
		// done before the next line.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
		// Drains whatever the service posted to the main thread, such as the toast, before it is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Broadcasts from earlier calls stay in the list, so the last one belongs to this call.
		return sent.get(sent.size() - 1).getAction().replace(KEY, "");
	}

	/** The default sound of the type is a media store row of that kind, whose file holds the track. */
	private void assertStored(int type, String directory, String title, byte[] bytes) throws Exception {
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
		// Any type other than ringtone is checked against the alarm flag; only ringtone and alarm
		// reach here.
		String kind = type == RingtoneManager.TYPE_RINGTONE ? MediaStore.Audio.AudioColumns.IS_RINGTONE
				: MediaStore.Audio.AudioColumns.IS_ALARM;
		try (Cursor row = app.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA,
				MediaStore.MediaColumns.TITLE, kind }, null, null, null)) {
			assertTrue(row.moveToFirst());
			File file = new File(row.getString(0));
			// The copy must sit directly inside the public folder for its kind, e.g. Ringtones for
			// TYPE_RINGTONE.
			assertEquals(new File(Environment.getExternalStorageDirectory(), directory), file.getParentFile());
			assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
			assertEquals(title, row.getString(1));
			// The kind column must read 1 for the type just set.
			assertEquals(1, row.getInt(2));
		}
	}

	@Test
	public void copiesTheTrackAndMakesItTheDefaultSound() throws Exception {
		PlaylistExpander expander = new PlaylistExpander(app);
		expander.playlistId = "Audio322034/playlist_803546_633959_322034";
		expander.withResources(app, R.array.Audio322034_track_files, R.array.Audio322034_track_titles,
				R.array.Audio322034_track_descriptions, R.array.Audio322034_track_types);
		byte[] asset;
		// These bytes are the expected content for both tracks, since the downloaded file is
		// written from them too.
		try (InputStream in = app.getAssets().open("Audio322034/track_01.wav")) {
			asset = in.readAllBytes();
		}
		File download = new File(app.getCacheDir(), "song.wav");
		Files.write(download.toPath(), asset);
		// The downloaded file becomes a url-typed item titled Song placed after the resource
		// tracks, which is why it is reached at index 3.
		Playlist playlist = expander.expand(new String[] { download.toURI().toString() }, new String[] { "Song" },
				null, new String[] { "url" }).build();

		assertEquals("RINGTONE_SET", set(playlist, 0, RingtoneManager.TYPE_RINGTONE));
		assertEquals("Track 1 set as ringtone", ShadowToast.getTextOfLatestToast());
		assertStored(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "Track 1", asset);
		assertEquals("RINGTONE_SET", set(playlist, 3, RingtoneManager.TYPE_ALARM));
		assertEquals("Song set as alarm sound", ShadowToast.getTextOfLatestToast());
		assertStored(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "Song", asset);

		// A type the service does not accept yields an ERROR broadcast and a toast naming the
		// track.
		assertEquals("ERROR", set(playlist, 1, 3));
		assertEquals("Unable to set Track 2", ShadowToast.getTextOfLatestToast());
	}
}
