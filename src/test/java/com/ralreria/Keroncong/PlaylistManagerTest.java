/*
 * Drives each screen's playlist manager service through its intents with Robolectric's
 * IntentService controller, then checks the broadcasts it sent, the status it stored and the
 * playlist left in its static slot. Actions and broadcasts are named after the first eleven
 * characters of the manager's class name, so the same helpers serve every manager. run completes a
 * whole job synchronously, and broadcasts reads and clears the recorded intents, so each assertion
 * sees only the broadcasts of the jobs since the previous call. Saved files live in the app's
 * files directory, which some tests read back or edit directly.
 */
package com.ralreria.Keroncong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** The playlist managers' jobs, through intents to the manifest-declared services. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Prefix of every extra key the managers read and of the STATUS extra they broadcast.
	 */
	private static final String X = "com.ralreria.Keroncong.PlaylistManager.extra.";
	private final Application app = RuntimeEnvironment.getApplication();

	/** One manager's statics (026m names its status getter getStatus, the others readStatus). */
	private static class Manager {
		final Class<? extends IntentService> type;
		final Consumer<Playlist> set;
		final Supplier<Playlist> get;
		final Function<ContextWrapper, PlaylistStatus> status;

		Manager(Class<? extends IntentService> type, Consumer<Playlist> set, Supplier<Playlist> get,
				Function<ContextWrapper, PlaylistStatus> status) {
			this.type = type;
			this.set = set;
			this.get = get;
			this.status = status;
		}
	}

	private Intent intent(Class<?> manager, String action) {
		// The screen prefix, e.g. Audio322026 from Audio322026_PlaylistManager.
		String screen = manager.getSimpleName().substring(0, 11);
		return new Intent("com.ralreria.Keroncong." + screen + ".PlaylistManager.action." + action, null, app, manager);
	}

	private <T extends IntentService> T run(Class<T> manager, Intent intent) {
		// create then handleIntent runs the job on this thread, so the job and its broadcasts are
		// complete when this returns.
		return Robolectric.buildIntentService(manager, intent).create().handleIntent().get();
	}

	private int array(String name) {
		// Looks an array resource up by name; the result is 0 if the app has no such array.
		return app.getResources().getIdentifier(name, "array", app.getPackageName());
	}

	private Intent expandIntent(Class<?> manager, String screen) {
		// Points the expansion at the screen's four parallel arrays of files, titles, descriptions
		// and track types.
		return intent(manager, "EXPAND").putExtra(X + "FILES_RES_ID", array(screen + "_track_files"))
				.putExtra(X + "TITLES_RES_ID", array(screen + "_track_titles"))
				.putExtra(X + "DESCRIPTIONS_RES_ID", array(screen + "_track_descriptions"))
				.putExtra(X + "TRACK_TYPES_RES_ID", array(screen + "_track_types"));
	}

	private Playlist skeleton(String id) {
		// A playlist with only an id and no rows, the starting point the managers expand or save.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.playlistId = id;
		return expander.build();
	}

	/** The broadcasts sent since the last call, as "AudioNNNNNN.ACTION [STATUS]". */
	private List<String> broadcasts() {
		List<String> sent = new ArrayList<>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			String status = intent.getStringExtra(X + "STATUS");
			// E.g.
			// com.ralreria.Keroncong.Audio322026.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED
			// with status STALE becomes "Audio322026.PLAYLIST_NOT_LOADED STALE".
			sent.add(intent.getAction().replace("com.ralreria.Keroncong.", "").replace(".PlaylistManager.broadcast", "")
					+ (status == null ? "" : " " + status));
		}
		// Clearing makes the next call return only later broadcasts.
		shadowOf(app).clearBroadcastIntents();
		return sent;
	}

	@Test
	public void eachManagerExpandsSavesAndLoadsItsPlaylist() throws Exception {
		List<Manager> managers = Arrays.asList(
				new Manager(Audio322026_PlaylistManager.class, Audio322026_PlaylistManager::setCurrentPlaylist,
						Audio322026_PlaylistManager::getCurrentPlaylist, Audio322026_PlaylistManager::getStatus),
				new Manager(Audio322028_PlaylistManager.class, Audio322028_PlaylistManager::setCurrentPlaylist,
						Audio322028_PlaylistManager::getCurrentPlaylist, Audio322028_PlaylistManager::readStatus),
				new Manager(Audio322032_PlaylistManager.class, Audio322032_PlaylistManager::setCurrentPlaylist,
						Audio322032_PlaylistManager::getCurrentPlaylist, Audio322032_PlaylistManager::readStatus),
				new Manager(Audio322033_PlaylistManager.class, Audio322033_PlaylistManager::setCurrentPlaylist,
						Audio322033_PlaylistManager::getCurrentPlaylist, Audio322033_PlaylistManager::readStatus),
				new Manager(Audio322034_PlaylistManager.class, Audio322034_PlaylistManager::setCurrentPlaylist,
						Audio322034_PlaylistManager::getCurrentPlaylist, Audio322034_PlaylistManager::readStatus));
		for (Manager m : managers) {
			String screen = m.type.getSimpleName().substring(0, 11);
			// resolveService is non-null only when the manifest declares a service matching the
			// LOAD intent.
			assertNotNull(app.getPackageManager().resolveService(intent(m.type, "LOAD"), 0));

			// The manager expands the playlist in its static slot, so a bare skeleton is set
			// first.
			m.set.accept(skeleton(screen + "/playlist"));
			// With SAVE_AFTER_EXPANDING the file is written in the same job, giving the two
			// broadcasts in order.
			run(m.type, expandIntent(m.type, screen).putExtra(X + "FILENAME", screen + ".json")
					.putExtra(X + "SAVE_AFTER_EXPANDING", true));
			assertEquals(Arrays.asList(screen + ".PLAYLIST_EXPANDED", screen + ".PLAYLIST_SAVED"), broadcasts());
			assertEquals(PlaylistStatus.SAVED, m.status.apply(app));
			Playlist expanded = m.get.get();
			// Only Audio322026 ends with five rows; each other screen's arrays give three.
			assertEquals(screen.equals("Audio322026") ? 5 : 3, expanded.size());

			// Emptying the slot ensures the playlist checked next comes from the file.
			m.set.accept(null);
			run(m.type, intent(m.type, "LOAD").putExtra(X + "FILENAME", screen + ".json"));
			assertEquals(Arrays.asList(screen + ".PLAYLIST_LOADED"), broadcasts());
			// A load leaves the status FRESH, not SAVED.
			assertEquals(PlaylistStatus.FRESH, m.status.apply(app));
			assertTrue(m.get.get().isEqualTo(expanded));
			// The folder is the part of the id before the slash, here the screen name.
			assertEquals(screen, m.get.get().folder);

			// a file that is not a saved playlist
			Files.write(new File(app.getFilesDir(), "bad.json").toPath(), "{".getBytes("UTF-8"));
			// A lone brace fails to parse as JSON, reported as ERROR_LOADING both in the broadcast
			// and in the stored status.
			run(m.type, intent(m.type, "LOAD").putExtra(X + "FILENAME", "bad.json"));
			assertEquals(Arrays.asList(screen + ".PLAYLIST_NOT_LOADED ERROR_LOADING"), broadcasts());
			assertEquals(PlaylistStatus.ERROR_LOADING, m.status.apply(app));
		}
		// 026's playlist row expands into the tracks of the bundled more.m3u
		Playlist expanded = Audio322026_PlaylistManager.getCurrentPlaylist();
		// Row 4 is the last; it keeps its own title and description and is an asset.
		AudioItem last = expanded.getItem(4);
		assertEquals(Arrays.asList("track_03.wav", "track_04.wav", "Track 5", "Expands into two more tracks", true),
				Arrays.asList(expanded.getUrl(2), expanded.getUrl(3), last.title, last.description, last.isAsset()));
	}

	/**
	 * Rewrites the savedMillis field of a saved file so the file's age can be set without waiting.
	 */
	private void setSavedMillis(String fileName, long millis) throws Exception {
		File file = new File(app.getFilesDir(), fileName);
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		Files.write(file.toPath(), json.put("savedMillis", millis).toString().getBytes("UTF-8"));
	}

	/**
	 * Loads through Audio322026's manager with a maximum age and returns the broadcasts that load
	 * caused.
	 */
	private List<String> load(String fileName, long maxAge) {
		run(Audio322026_PlaylistManager.class, intent(Audio322026_PlaylistManager.class, "LOAD")
				.putExtra(X + "FILENAME", fileName).putExtra(X + "MAX_AGE_MILLISECS", maxAge));
		return broadcasts();
	}

	@Test
	public void loadJudgesTheSavedAgeAndReportsMissingFiles() throws Exception {
		// Saved directly through PlaylistFile rather than a manager job; the first load's single
		// broadcast shows this save sent none.
		new Playlist.PlaylistFile(skeleton("Audio322026/playlist")).save(app, "p.json");
		long day = 86400000L;
		// Two days old against a one-day limit is stale.
		setSavedMillis("p.json", System.currentTimeMillis() - 2 * day);
		assertEquals(Arrays.asList("Audio322026.PLAYLIST_NOT_LOADED STALE"), load("p.json", day));
		// A maximum age of 0 accepts the same file, so 0 means no age limit.
		assertEquals(Arrays.asList("Audio322026.PLAYLIST_LOADED"), load("p.json", 0));
		// A save time an hour in the future is also judged stale.
		setSavedMillis("p.json", System.currentTimeMillis() + 3600000L);
		assertEquals(Arrays.asList("Audio322026.PLAYLIST_NOT_LOADED STALE"), load("p.json", day));
		// A missing file is NOT_LOADED with NOT_FOUND.
		assertEquals(Arrays.asList("Audio322026.PLAYLIST_NOT_LOADED NOT_FOUND"), load("none.json", day));
		// An empty file name is a plain ERROR with ERROR_LOADING instead.
		assertEquals(Arrays.asList("Audio322026.ERROR ERROR_LOADING"), load("", day));
	}

	@Test
	public void saveRoundTripKeepsEveryPersistedField() {
		// Built from Audio322028's arrays with every field that fields compares set to a
		// non-default value, so any field lost in saving breaks the final comparison.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app).withResources(app,
				R.array.Audio322028_track_files, R.array.Audio322028_track_titles,
				R.array.Audio322028_track_descriptions, R.array.Audio322028_track_types);
		expander.playlistId = "Audio322028/playlist";
		expander.name = "name";
		expander.description = "description";
		expander.language = "language";
		expander.category = "category";
		expander.iconUrl = "iconUrl";
		expander.ownerClassName = "com.ralreria.Keroncong.Audio322028";
		expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		Playlist saved = expander.build();
		// A moved cursor and per-row metadata must survive the round trip too.
		saved.setCurrentIndex(2);
		AudioItem item = saved.getItem(1);
		item.artist = "artist";
		item.album = "album";
		item.year = "1999";
		Audio322028_PlaylistManager.setCurrentPlaylist(saved);
		run(Audio322028_PlaylistManager.class, intent(Audio322028_PlaylistManager.class, "SAVE").putExtra(X + "FILENAME", "s.json"));
		Audio322028_PlaylistManager.setCurrentPlaylist(null);
		run(Audio322028_PlaylistManager.class, intent(Audio322028_PlaylistManager.class, "LOAD").putExtra(X + "FILENAME", "s.json"));
		assertEquals(Arrays.asList("Audio322028.PLAYLIST_SAVED", "Audio322028.PLAYLIST_LOADED"), broadcasts());
		// Compared field by field, including each row's metadata.
		assertEquals(fields(saved), fields(Audio322028_PlaylistManager.getCurrentPlaylist()));

		// nothing to save
		Audio322028_PlaylistManager.setCurrentPlaylist(null);
		// Saving with an empty slot ends with ERROR and ERROR_SAVING.
		run(Audio322028_PlaylistManager.class, intent(Audio322028_PlaylistManager.class, "SAVE").putExtra(X + "FILENAME", "s.json"));
		assertEquals(Arrays.asList("Audio322028.ERROR ERROR_SAVING"), broadcasts());
	}

	/**
	 * Flattens the playlist fields, cursor and size, then seven fields per row, so two playlists
	 * compare as two flat lists.
	 */
	private static List<Object> fields(Playlist p) {
		List<Object> fields = new ArrayList<>(Arrays.asList(p.id, p.name, p.description, p.language, p.category, p.iconUrl,
				p.folder, p.shuffleMode, p.repeatMode, p.expandMode, p.ownerClassName, p.getCurrentIndex(), p.size()));
		for (int i = 0; i < p.size(); i++) {
			AudioItem item = p.getItem(i);
			fields.addAll(Arrays.asList(item.url, item.title, item.description, item.artist, item.album, item.year, item.source));
		}
		return fields;
	}

	@Test
	public void cancelledOrFailedWorkEndsWithAnError() {
		// A skeleton in the slot, so the EXPAND job has a playlist to work on.
		Audio322034_PlaylistManager.setCurrentPlaylist(skeleton("Audio322034/playlist"));
		// a cancel that comes before the job starts
		for (String action : new String[] {"LOAD", "EXPAND"}) {
			// Created but not yet run, so the job is only queued when CANCEL arrives.
			IntentServiceController<Audio322034_PlaylistManager> manager = Robolectric.buildIntentService(
					Audio322034_PlaylistManager.class, intent(Audio322034_PlaylistManager.class, action)
					.putExtra(X + "FILENAME", "c.json")).create();
			// CANCEL is delivered straight through onStartCommand, with start id 1, before
			// handleIntent runs the queued job.
			manager.get().onStartCommand(intent(Audio322034_PlaylistManager.class, "CANCEL"), 0, 1);
			manager.handleIntent();
			// The error name follows the action, LOAD giving CANCELLED_LOADING and EXPAND
			// CANCELLED_EXPANDING; only the first broadcast is checked.
			assertEquals("Audio322034.ERROR CANCELLED_" + action + "ING", broadcasts().get(0));
		}

		// 026's playlist row names more.m3u, which the folder Audio322028 does not hold
		Audio322026_PlaylistManager.setCurrentPlaylist(skeleton("Audio322028/playlist"));
		run(Audio322026_PlaylistManager.class, expandIntent(Audio322026_PlaylistManager.class, "Audio322026"));
		assertEquals(Arrays.asList("Audio322026.ERROR ERROR_EXPANDING"), broadcasts());
		// An empty slot fails the expansion the same way.
		Audio322026_PlaylistManager.setCurrentPlaylist(null);
		run(Audio322026_PlaylistManager.class, expandIntent(Audio322026_PlaylistManager.class, "Audio322026"));
		assertEquals(Arrays.asList("Audio322026.ERROR ERROR_EXPANDING"), broadcasts());
	}

	@Test
	public void statusQueriesAnswerFromTheStoredStatus() {
		// With nothing stored the status reads as UNKNOWN.
		assertEquals(PlaylistStatus.UNKNOWN, Audio322026_PlaylistManager.getStatus(app));
		// Writes each status name straight into the manager's preferences under key STATUS,
		// showing the queries answer from that value alone.
		SharedPreferences prefs = app.getSharedPreferences("com.ralreria.Keroncong.Audio322026.PlaylistManager", 0);
		for (PlaylistStatus s : PlaylistStatus.values()) {
			prefs.edit().putString("STATUS", s.name()).commit();
			assertEquals(s, Audio322026_PlaylistManager.getStatus(app));
			// EXPANDING counts both as loading-or-expanding and as saving-or-expanding.
			assertEquals(s == PlaylistStatus.EXPANDING, Audio322026_PlaylistManager.isExpanding(app));
			assertEquals(s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING,
					Audio322026_PlaylistManager.isLoadingOrExpanding(app));
			assertEquals(s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING,
					Audio322026_PlaylistManager.isSavingOrExpanding(app));
		}
	}
}
