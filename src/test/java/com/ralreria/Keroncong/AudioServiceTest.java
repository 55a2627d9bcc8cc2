/*
 * Checks AudioService without a screen, feeding it action intents through its ServiceController
 * and reading its progress from the broadcasts it sends. Setup builds a three-track playlist from
 * the Audio322034 resource arrays, creates and binds the service, and hands it that playlist.
 * Every media player reports a 10 s length and a 100 ms preparation, so idle(100) moves a track
 * from Preparing to Playing. events() turns the broadcasts since its last call into short strings,
 * which tests compare as sequences.
 */
package com.ralreria.Keroncong;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import com.ralreria.Keroncong.AudioService.PlaybackState;
import com.ralreria.Keroncong.Playlist.PlaylistExpander;
import com.ralreria.Keroncong.Playlist.RepeatMode;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Prefix of the extra keys in both command intents and broadcasts.
	 */
	private static final String EXTRA = "com.ralreria.Keroncong.extra.";
	/**
	 * Marks a command sent with no track index extra; -1 is a real value, used to resume.
	 */
	private static final int NONE = -2;

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<MediaPlayer> players = new ArrayList<>();
	private ServiceController<AudioService> controller;
	private AudioService service;
	private Playlist playlist;
	private int startId;

	@Before
	public void setUp() {
		// every data source is a 10 s track that takes 100 ms to prepare
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 100));
		// Records players in creation order, so the newest belongs to the current track.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		PlaylistExpander expander = new PlaylistExpander(app);
		// The playlist is built from four parallel resource arrays: files, titles, descriptions
		// and types.
		expander.playlistId = "Audio322034/playlist_803546_633959_322034";
		playlist = expander.withResources(app, R.array.Audio322034_track_files, R.array.Audio322034_track_titles,
				R.array.Audio322034_track_descriptions, R.array.Audio322034_track_types).build();
		Intent bind = new Intent("com.ralreria.Keroncong.audio.action.START", null, app, AudioService.class);
		// The service starts from a START intent with player type 0, is bound, and then receives
		// the playlist.
		controller = Robolectric.buildService(AudioService.class, bind.putExtra(EXTRA + "PLAYER_TYPE", 0)).create().bind();
		service = controller.get();
		service.setPlaylist(playlist);
	}

	private void command(String action, int trackIndex) {
		Intent intent = new Intent(action, null, app, AudioService.class);
		if (trackIndex != NONE)
			intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
		controller.withIntent(intent).startCommand(0, ++startId);
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private void complete() {
		// Completes the newest player, which is the current track's, as if it had reached its end.
		shadowOf(players.get(players.size() - 1)).invokeCompletionListener();
	}

	/** Broadcasts since the last call: #index, now-playing text, state, @position, error message. */
	private List<String> events() {
		List<String> events = new ArrayList<>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			// TRACK_CHANGED gives "#index", STATE_CHANGED the state name, POSITION_CHANGED "@ms",
			// and any other action is read as an error.
			String action = intent.getAction().replace("com.ralreria.Keroncong.broadcast.", "");
			events.add(action.equals("TRACK_CHANGED") ? "#" + intent.getIntExtra(EXTRA + "TRACK_INDEX", -1)
					: action.equals("NOW_PLAYING_TEXT_CHANGED") ? intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT")
					: action.equals("STATE_CHANGED") ? intent.getStringExtra(EXTRA + "STATE")
					: action.equals("POSITION_CHANGED") ? "@" + intent.getIntExtra(EXTRA + "SEEK_POSITION", -1)
					: intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
		}
		// Cleared after reading, so each call returns only the broadcasts sent since the previous
		// one.
		shadowOf(app).clearBroadcastIntents();
		return events;
	}

	@Test
	public void playsPausesResumesSeeksStepsAndStops() {
		command(service.getPlayAction(), 1);
		// Playing index 1 announces the track, its title and Preparing at once; Playing comes only
		// after the 100 ms preparation.
		assertEquals(asList("#1", "Track 2", "Preparing"), events());
		assertEquals(1, playlist.getCurrentIndex());
		assertSame(playlist.getItem(1), service.getCurrentItem());
		idle(100);
		assertEquals(asList("Playing"), events());
		assertEquals(PlaybackState.Playing, playlist.playbackState);
		assertEquals(10000, service.getDuration());
		idle(1000);
		// After 1000 ms of play one position broadcast reports 1000.
		assertEquals(asList("@1000"), events());

		command(service.getPauseAction(), NONE);
		// Three seconds paused bring only the Paused state: no position broadcasts are sent while
		// paused.
		idle(3000);
		assertEquals(asList("Paused"), events());
		// Index -1 resumes the current track at 1000 ms without a track change.
		command(service.getPlayAction(), -1);
		assertEquals(asList("Playing"), events());
		assertEquals(1000, service.getPosition());
		service.seekTo(5000);
		idle(0);
		assertEquals(asList("@5000"), events());

		command(service.getNextAction(), NONE);
		command(service.getPreviousAction(), NONE);
		// Next and previous each load a new track, so each goes back to Preparing.
		assertEquals(asList("#2", "Track 3", "Preparing", "#1", "Track 2", "Preparing"), events());
		command(service.getStopAction(), NONE);
		assertEquals(asList("Stopped"), events());
		// Stop ends the service with stopSelf and clears the track, after which the position reads
		// -1.
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertFalse(service.hasTrack());
		assertEquals(-1, service.getPosition());
	}

	@Test
	public void aCompletedTrackIsFollowedByTheRepeatMode() {
		service.setRepeatMode(RepeatMode.ONE_TRACK);
		assertEquals(RepeatMode.ONE_TRACK, playlist.repeatMode);
		// Index 2 is the last of three tracks: under ONE_TRACK completion replays #2, under
		// ALL_TRACKS it wraps to #0, and under OFF the final completion stops the service.
		command(service.getPlayAction(), 2);
		idle(100);
		complete();
		service.setRepeatMode(RepeatMode.ALL_TRACKS);
		idle(100);
		complete();
		service.setRepeatMode(RepeatMode.OFF);
		command(service.getPlayAction(), 2);
		idle(100);
		complete();
		List<String> tracks = events();
		tracks.removeIf(event -> !event.startsWith("#") && !event.equals("Stopped"));
		assertEquals(asList("#2", "#2", "#0", "#2", "Stopped"), tracks);
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void aRowPlayedUnderShufflePlaysFirstThenEveryOtherRowOnce() {
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.shuffle();
		// A manual advance makes the first track of the shuffled order current; row is the next
		// index wrapping at size, so it differs from that one.
		playlist.advance(Playlist.AdvanceReason.MANUAL);
		int row = (playlist.getCurrentIndex() + 1) % playlist.size(); // not first in the order
		command(service.getPlayAction(), row);
		for (int i = 0; i < playlist.size(); i++) {
			idle(100);
			complete();
		}
		List<String> tracks = events();
		tracks.removeIf(event -> !event.startsWith("#") && !event.equals("Stopped"));
		// Three completions play three tracks, and the fourth event must be Stopped; four distinct
		// events mean three distinct rows plus Stopped.
		assertEquals(asList("#" + row, "Stopped"), asList(tracks.get(0), tracks.get(3)));
		assertEquals(4, new HashSet<>(tracks).size());
	}

	@Test
	public void aFailingTrackStopsWithAnErrorAndGettersOutliveTheService() {
		PlaylistExpander expander = new PlaylistExpander(app);
		expander.playlistId = "Audio322034/web";
		// The second track has an empty title and the stream type, so its now-playing text falls
		// back to its URL and the service reports streaming.
		Playlist web = expander.expand(new String[] { "https://example.invalid/one.mp3", "https://example.invalid/live" },
				new String[] { "One", "" }, null, new String[] { "url", "stream" }).build();
		ShadowMediaPlayer.addException(DataSource.toDataSource("https://example.invalid/one.mp3"), new IOException());
		service.setPlaylist(web);
		command(service.getPlayAction(), 0);
		// The failure to prepare ends in Stopped followed by an error naming the track's title.
		assertEquals(asList("#0", "One", "Preparing", "Stopped", "Unable to play One"), events());
		assertEquals(PlaybackState.Stopped, web.playbackState);

		command(service.getPlayAction(), 1);
		idle(100);
		assertEquals(asList("#1", "https://example.invalid/live", "Preparing", "Playing"), events());
		assertTrue(service.isStreaming());
		controller.unbind();
		// Unbinding does not stop a started service that is playing.
		assertTrue(service.isPlaying());
		controller.destroy();
		// After destroy the getters still answer with stopped-state values: -1 for position and
		// duration and an empty title.
		assertEquals(PlaybackState.Stopped, service.getPlaybackState());
		assertEquals(-1, service.getPosition());
		assertEquals(-1, service.getDuration());
		assertEquals("", service.getTrackTitle());
	}
}
