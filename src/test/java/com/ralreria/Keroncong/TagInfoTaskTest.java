/*
 * Tests the tag-reading tasks under Robolectric, with metadata faked per data source through
 * ShadowMediaMetadataRetriever. Each task runs in the background, its callback reaches the shared
 * results list after the main looper is drained, and exactly one TrackInfo, possibly null, must
 * arrive. The registered source must match what the task hands the retriever: a descriptor with
 * offset and length for assets, a decoded path for file URLs. Checks cover artist and year
 * fallbacks, closing the asset descriptor, and null for other schemes or retriever failures.
 */
package com.ralreria.Keroncong;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_DATE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_GENRE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addException;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TagInfoTaskTest {
	private final List<TrackInfo> results = new ArrayList<>();
	/**
	 * Collects every delivered result; run() clears it first so each call sees only its own.
	 */
	private final TrackInfoCallback callback = results::add;

	@SafeVarargs
	private final <P> TrackInfo run(TrackInfoTask<P, TrackInfo> task, P... params) throws Exception {
		results.clear();
		// Waits up to ten seconds for the background work; delivery to the callback is posted to
		// the main thread, hence the idle below.
		task.execute(params).get(10, SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, results.size());
		return results.get(0);
	}

	private static List<String> tags(TrackInfo info) {
		return Arrays.asList(info.title, info.artist, info.album, info.year, info.genre);
	}

	@Test
	public void assetTagsAreReadWithFallbacksAndTheDescriptorClosed() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "track.mp3");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[64]);
		}
		ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		boolean[] closed = {false};
		// Offset 16 and length 48 fit inside the 64-byte file; the overridden close only records
		// the call, letting the test see the task closed it.
		AssetFileDescriptor afd = new AssetFileDescriptor(pfd, 16, 48) {
			@Override
			public void close() {
				closed[0] = true;
			}
		};
		// Must match the descriptor, offset and length the task passes to the retriever, or no
		// metadata would be found.
		DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 16, 48);
		addMetadata(source, METADATA_KEY_TITLE, "Song");
		// No artist key is registered, so the expected artist Band comes from the album artist.
		addMetadata(source, METADATA_KEY_ALBUMARTIST, "Band");
		addMetadata(source, METADATA_KEY_ALBUM, "Album");
		// No year key either; the expected year 1999 is taken from this date string.
		addMetadata(source, METADATA_KEY_DATE, "19991231T000000.000Z");
		addMetadata(source, METADATA_KEY_GENRE, "Keroncong");
		TrackInfo info = run(new AssetInfoTask(callback), afd);
		assertEquals(Arrays.asList("Song", "Band", "Album", "1999", "Keroncong"), tags(info));
		assertTrue(closed[0]);
	}

	@Test
	public void fileUrlsAreReadByPathAndUnreadableOnesGiveNull() throws Exception {
		// Registered under the decoded path: the URL's file scheme is dropped and %20 becomes a
		// space.
		DataSource source = DataSource.toDataSource("/sdcard/Music/a b.mp3");
		addMetadata(source, METADATA_KEY_TITLE, "Song");
		addMetadata(source, METADATA_KEY_ARTIST, "Band");
		// With both keys present the expected artist is Band, so the artist key wins over album
		// artist.
		addMetadata(source, METADATA_KEY_ALBUMARTIST, "Other");
		addMetadata(source, METADATA_KEY_ALBUM, "Album");
		addMetadata(source, METADATA_KEY_YEAR, "2001");
		addMetadata(source, METADATA_KEY_GENRE, "Keroncong");
		TrackInfo info = run(new FileInfoTask(callback), "file:///sdcard/Music/a%20b.mp3");
		assertEquals(Arrays.asList("Song", "Band", "Album", "2001", "Keroncong"), tags(info));

		// A content URL is not read by path and yields a null result.
		assertNull(run(new FileInfoTask(callback), "content://media/external/audio/media/1"));
		// The retriever throws for this plain path, and that failure also yields null.
		addException(DataSource.toDataSource("/sdcard/bad.mp3"), new IllegalArgumentException());
		assertNull(run(new FileInfoTask(callback), "/sdcard/bad.mp3"));
	}
}
