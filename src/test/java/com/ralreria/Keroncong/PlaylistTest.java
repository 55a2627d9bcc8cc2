/*
 * Checks the Playlist rules the screens and other tests depend on: how two playlists compare, how
 * lookups treat bounds and foreign items, how the cursor moves under each repeat and shuffle mode,
 * how track types are read, and how items survive parcelling. build makes a playlist from an id
 * and file names alone, with no titles, descriptions or types.
 */
package com.ralreria.Keroncong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import com.ralreria.Keroncong.Playlist.AdvanceReason;
import com.ralreria.Keroncong.Playlist.RepeatMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** Playlist rules the screens and the playback service rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private static Playlist build(String id, String... files) {
		// Titles and descriptions are null and the type array is empty, so every row takes the
		// defaults.
		return new Playlist.PlaylistExpander(id, null).expand(files, null, null, new String[0]).build();
	}

	@Test
	public void identityLookupAndCursorRules() {
		Playlist a = build("A/p", "x", "y");
		Playlist b = build("A/p", "x", "y");
		Playlist shorter = build("A/p", "x");
		Playlist other = build("B/p", "x", "y");
		// isSamePlaylist compares ids only; isEqualTo also compares rows and cursor;
		// isSameInstance is identity.
		assertTrue(a.isSamePlaylist(b) && a.isEqualTo(b) && a.isSameInstance(a));
		assertFalse(a.isSameInstance(b));
		assertTrue(a.isSamePlaylist(shorter));
		assertFalse(a.isEqualTo(shorter) || a.isSamePlaylist(other) || a.isEqualTo(other));
		assertFalse(a.isSamePlaylist(null) || a.isEqualTo(null));
		b.setCurrentIndex(1);
		assertFalse(a.isEqualTo(b));
		b.setCurrentIndex(-1);

		// A new playlist has no current row, and out-of-range indexes give null rather than
		// throwing.
		assertEquals(-1, a.getCurrentIndex());
		assertNull(a.getCurrentItem());
		assertNull(a.getItem(-1));
		assertNull(a.getItem(2));
		assertEquals("A", a.folder);
		// indexOf matches by content, so b's row is found at the same place in a.
		assertEquals(1, a.indexOf(b.getItem(1)));
		assertEquals(-1, a.indexOf(AudioItem.empty()));
		assertEquals(-1, a.indexOf(null));
		assertEquals(1, a.indexOfUrl("y"));
		assertEquals(-1, a.indexOfUrl("z"));
	}

	@Test
	public void advanceAndPreviousFollowRepeatAndShuffle() {
		Playlist p = build("A/p", "a", "b", "c");
		// From no current row the first advance lands on row 0; without repeat, previous from row
		// 0 fails.
		assertTrue(p.advance(AdvanceReason.MANUAL));
		assertEquals(0, p.getCurrentIndex());
		assertFalse(p.previous());
		p.setCurrentIndex(2);
		// Without repeat, completion at the last row does not advance and the cursor stays put.
		assertFalse(p.advance(AdvanceReason.COMPLETED));
		assertEquals(2, p.getCurrentIndex());

		p.repeatMode = RepeatMode.ONE_TRACK;
		// ONE_TRACK replays the row on completion, yet previous and a manual advance still move.
		assertTrue(p.advance(AdvanceReason.COMPLETED));
		assertEquals(2, p.getCurrentIndex());
		assertTrue(p.previous());
		assertEquals(1, p.getCurrentIndex());
		assertTrue(p.advance(AdvanceReason.MANUAL));
		assertEquals(2, p.getCurrentIndex());

		p.repeatMode = RepeatMode.ALL_TRACKS;
		// ALL_TRACKS wraps both ways, 2 to 0 forward and 0 to 2 back.
		assertTrue(p.advance(AdvanceReason.COMPLETED));
		assertEquals(0, p.getCurrentIndex());
		assertTrue(p.previous());
		assertEquals(2, p.getCurrentIndex());

		// shuffled: rows stay in place, one pass plays every row once, then stops or wraps
		String[] files = {"a", "b", "c", "d", "e", "f"};
		Playlist s = build("A/p", files);
		s.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		s.shuffle();
		List<Integer> played = new ArrayList<>();
		for (int i = 0; i < files.length; i++) {
			assertEquals(files[i], s.getUrl(i));
			assertTrue(s.advance(AdvanceReason.MANUAL));
			played.add(s.getCurrentIndex());
		}
		// Six advances from no current row visit six distinct rows, one full pass.
		assertEquals(files.length, new HashSet<>(played).size());
		// Completion at the end of the pass stops without repeat.
		assertFalse(s.advance(AdvanceReason.COMPLETED));
		assertTrue(s.previous());
		// previous steps back along the shuffled order, to the fifth row played.
		assertEquals(played.get(4), (Integer) s.getCurrentIndex());
		s.setCurrentIndex(played.get(5));
		s.repeatMode = RepeatMode.ALL_TRACKS;
		// With ALL_TRACKS the pass wraps to its first row, and previous from there returns to its
		// last.
		assertTrue(s.advance(AdvanceReason.COMPLETED));
		assertEquals(played.get(0), (Integer) s.getCurrentIndex());
		assertTrue(s.previous());
		assertEquals(played.get(5), (Integer) s.getCurrentIndex());
	}

	@Test
	public void trackTypesExpandabilityAndParcelling() {
		Application app = RuntimeEnvironment.getApplication();
		// Audio322026's rows include an expandable one, Audio322028's do not, and resource ids of
		// 0 count as not expandable.
		assertTrue(Playlist.isExpandable(app, R.array.Audio322026_track_types, R.array.Audio322026_track_files));
		assertFalse(Playlist.isExpandable(app, R.array.Audio322028_track_types, R.array.Audio322028_track_files));
		assertFalse(Playlist.isExpandable(app, 0, 0));

		// Types are trimmed and compared without case, so " URL " gives URL and "stream" STREAM;
		// an empty type on an http file gives URL and an unknown type on c.wav gives ASSET. Only
		// the first row has a title.
		Playlist p = new Playlist.PlaylistExpander("A/p", null).expand(
				new String[] {"http://h/a.mp3", "http://h:8000/", "http://h/b.mp3", "c.wav"}, new String[] {"A"}, null,
				new String[] {" URL ", "stream", "", "bogus"}).build();
		List<AudioItem.Source> sources = new ArrayList<>();
		for (int i = 0; i < p.size(); i++) {
			sources.add(p.getItem(i).source);
		}
		assertEquals(Arrays.asList(AudioItem.Source.URL, AudioItem.Source.STREAM, AudioItem.Source.URL, AudioItem.Source.ASSET), sources);

		AudioItem item = p.getItem(0);
		item.artist = "artist";
		item.album = "album";
		item.year = "1999";
		Parcel parcel = Parcel.obtain();
		item.writeToParcel(parcel, 0);
		// The parcel must be rewound to 0 before reading back what was written.
		parcel.setDataPosition(0);
		AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
		// A row without a description comes back with an empty string.
		assertEquals(Arrays.asList("http://h/a.mp3", "A", "", "artist", "album", "1999", AudioItem.Source.URL),
				Arrays.asList(copy.url, copy.title, copy.description, copy.artist, copy.album, copy.year, copy.source));
		assertTrue(AudioItem.isSame(item, copy));
	}
}
