package com.ralreria.Keroncong;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * A playlist shared between a screen and AudioService. Instances come from PlaylistExpander.build()
 * and PlaylistFile.toPlaylist(). The item list does not change after build; getItem positions are
 * row positions, shuffling only changes the play order.
 */
public class Playlist {

	/** Track-type tokens of the Audio3220NN_track_types arrays. */
	public static final String TYPE_ASSET = "asset";
	public static final String TYPE_URL = "url";
	public static final String TYPE_STREAM = "stream";
	/** Expandable: an M3U file (asset path or http(s) URL), never an item itself. */
	public static final String TYPE_PLAYLIST = "playlist";

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
	public enum ExpandMode { AUTOMATIC }
	public enum AdvanceReason { MANUAL, COMPLETED }

	/** Application context kept from any Context-taking entry point; the manager-side expand opens asset M3U files with it. */
	private static volatile Context appContext;

	public String id;
	public String name, description, language, category, iconUrl;
	/** Asset folder: id up to its first '/'. */
	public String folder;
	public volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public volatile RepeatMode repeatMode = RepeatMode.OFF;
	public volatile AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	public ExpandMode expandMode = ExpandMode.AUTOMATIC;
	public String ownerClassName;

	private final List<AudioItem> items;
	private volatile int currentIndex = -1;
	/** Shuffled play order (positions), made on the first need. */
	private volatile int[] order;

	private Playlist(List<AudioItem> items) {
		this.items = Collections.unmodifiableList(new ArrayList<AudioItem>(items));
	}

	private static void remember(Context context) {
		if (context != null) {
			appContext = context.getApplicationContext();
		}
	}

	/** True iff any token of the track-types array is "playlist". */
	public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
		try {
			remember(context);
			for (String token : context.getResources().getStringArray(trackTypesResId)) {
				if (TYPE_PLAYLIST.equals(typeOf(token, null))) {
					return true;
				}
			}
		} catch (Resources.NotFoundException e) {
			// no such array: nothing to expand
		}
		return false;
	}

	static String typeOf(String token, String file) {
		String type = token == null ? "" : token.trim().toLowerCase(Locale.ROOT);
		if (TYPE_ASSET.equals(type) || TYPE_URL.equals(type) || TYPE_STREAM.equals(type) || TYPE_PLAYLIST.equals(type)) {
			return type;
		}
		return isHttp(file) ? TYPE_URL : TYPE_ASSET;
	}

	private static boolean isHttp(String file) {
		String lower = file == null ? "" : file.toLowerCase(Locale.ROOT);
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	private static String folderOf(String id) {
		int slash = id == null ? -1 : id.indexOf('/');
		return slash < 0 ? "" : id.substring(0, slash);
	}

	public int size() {
		return items.size();
	}

	/** The item at a row position, null for an invalid index. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** The cursor; -1 = none. */
	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrentIndex(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	public String getUrl(int index) {
		AudioItem item = getItem(index);
		return item == null ? null : item.url;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; item != null && i < items.size(); i++) {
			if (AudioItem.isSame(items.get(i), item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUrl(String url) {
		for (int i = 0; url != null && i < items.size(); i++) {
			if (url.equals(items.get(i).url)) {
				return i;
			}
		}
		return -1;
	}

	/** Same identity (id), whatever the instance or version. */
	public boolean isSamePlaylist(Playlist other) {
		return other != null && (id == null ? other.id == null : id.equals(other.id));
	}

	/**
	 * Same instance, or same id, the same item urls in order and the same cursor: nothing is left
	 * to carry over from one to the other.
	 */
	public boolean isEqualTo(Playlist other) {
		if (other == this) {
			return true;
		}
		if (!isSamePlaylist(other) || other.size() != size() || other.getCurrentIndex() != currentIndex) {
			return false;
		}
		for (int i = 0; i < size(); i++) {
			String url = getUrl(i);
			if (url == null ? other.getUrl(i) != null : !url.equals(other.getUrl(i))) {
				return false;
			}
		}
		return true;
	}

	public boolean isSameInstance(Playlist other) {
		return this == other;
	}

	/** New random play order; row positions stay. */
	public void shuffle() {
		int[] shuffled = new int[items.size()];
		Random random = new Random();
		for (int i = 0; i < shuffled.length; i++) {
			int j = random.nextInt(i + 1);
			shuffled[i] = shuffled[j];
			shuffled[j] = i;
		}
		order = shuffled;
	}

	/** Under SHUFFLE, swaps a row to rank 0 of the play order, so that a play started on it reaches every other row. */
	public void playFirst(int index) {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			int[] playOrder = playOrder();
			for (int k = 0; k < playOrder.length; k++) {
				if (playOrder[k] == index) {
					playOrder[k] = playOrder[0];
					playOrder[0] = index;
				}
			}
		}
	}

	/** Rank of the cursor in the play order, -1 when the cursor is on no item. */
	private int rank(int[] playOrder) {
		for (int k = 0; k < playOrder.length; k++) {
			if (playOrder[k] == currentIndex) {
				return k;
			}
		}
		return -1;
	}

	private int[] playOrder() {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			if (order == null || order.length != items.size()) {
				shuffle();
			}
			return order;
		}
		int[] sequence = new int[items.size()];
		for (int i = 0; i < sequence.length; i++) {
			sequence[i] = i;
		}
		return sequence;
	}

	/**
	 * Moves the cursor to the next item in play order. A completed track under ONE_TRACK keeps the
	 * cursor; at the end the cursor wraps under ALL_TRACKS, else stays and false is returned.
	 */
	public boolean advance(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		int[] playOrder = playOrder();
		int k = rank(playOrder);
		if (k < 0) {
			k = 0;
		} else if (k + 1 < playOrder.length) {
			k++;
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			k = 0;
		} else {
			return false;
		}
		currentIndex = playOrder[k];
		return true;
	}

	/** Moves the cursor to the previous item in play order; at the start wraps under ALL_TRACKS, else false. */
	public boolean previous() {
		if (items.isEmpty()) {
			return false;
		}
		int[] playOrder = playOrder();
		int k = rank(playOrder);
		if (k < 0) {
			k = 0;
		} else if (k > 0) {
			k--;
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			k = playOrder.length - 1;
		} else {
			return false;
		}
		currentIndex = playOrder[k];
		return true;
	}

	/**
	 * Builds a playlist from the track arrays (activity side, synchronously) or expands one on the
	 * manager's worker thread; cancel() may come from the main thread.
	 */
	public static class PlaylistExpander {
		public String playlistId;
		public String name, description, language, category, iconUrl;
		public String ownerClassName;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile boolean started, running, cancelled;
		private boolean failed;

		public PlaylistExpander(Context context) {
			remember(context);
		}

		public PlaylistExpander(String playlistId, String name) {
			this.playlistId = playlistId;
			this.name = name;
		}

		/** Adds the entries of the four arrays, as expand does. */
		public PlaylistExpander withResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
			remember(context);
			Resources res = context.getResources();
			return expand(res.getStringArray(filesResId), res.getStringArray(titlesResId),
					res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId));
		}

		/** Adds one item per entry; a "playlist" entry adds the tracks of its M3U file. May block. */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			started = true;
			running = true;
			try {
				String folder = folderOf(playlistId);
				for (int i = 0; i < files.length && !cancelled && !failed; i++) {
					String description = entry(descriptions, i);
					String type = typeOf(entry(trackTypes, i), files[i]);
					if (TYPE_PLAYLIST.equals(type)) {
						failed = !addM3u(folder, files[i], description);
					} else {
						AudioItem.Source source = TYPE_URL.equals(type) ? AudioItem.Source.URL
								: TYPE_STREAM.equals(type) ? AudioItem.Source.STREAM : AudioItem.Source.ASSET;
						items.add(new AudioItem(source, files[i], entry(titles, i), description));
					}
				}
			} finally {
				running = false;
			}
			return this;
		}

		private static String entry(String[] values, int i) {
			return values != null && i < values.length && values[i] != null ? values[i] : "";
		}

		private boolean addM3u(String folder, String file, String description) {
			try {
				InputStream in;
				if (isHttp(file)) {
					URLConnection connection = new URL(file).openConnection();
					connection.setConnectTimeout(15000);
					connection.setReadTimeout(15000);
					in = connection.getInputStream();
				} else {
					in = appContext.getAssets().open(folder.length() == 0 ? file : folder + "/" + file);
				}
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				try {
					String title = null;
					String line;
					while (!cancelled && (line = reader.readLine()) != null) {
						line = line.trim();
						if (line.startsWith("#EXTINF:") && line.indexOf(',') >= 0) {
							title = line.substring(line.indexOf(',') + 1).trim();
						} else if (line.length() > 0 && !line.startsWith("#")) {
							items.add(new AudioItem(isHttp(line) ? AudioItem.Source.URL : AudioItem.Source.ASSET, line,
									title != null ? title : line.substring(line.lastIndexOf('/') + 1), description));
							title = null;
						}
					}
				} finally {
					reader.close();
				}
				return true;
			} catch (IOException e) {
				return false;
			}
		}

		/** The playlist, cursor -1; null only when an expansion failed. */
		public Playlist build() {
			if (failed) {
				return null;
			}
			Playlist playlist = new Playlist(items);
			playlist.id = playlistId;
			playlist.folder = folderOf(playlistId);
			playlist.name = name;
			playlist.description = description;
			playlist.language = language;
			playlist.category = category;
			playlist.iconUrl = iconUrl;
			playlist.ownerClassName = ownerClassName;
			playlist.expandMode = expandMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			return playlist;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isPending() {
			return !started && !cancelled;
		}

		public boolean isRunning() {
			return running;
		}

		public boolean isCancelled() {
			return cancelled;
		}
	}

	/**
	 * Saves a playlist to, or loads one from, a JSON file in the app's private files folder.
	 * CANCELLED is set by the managers from the main thread and is never overwritten here.
	 */
	public static class PlaylistFile {
		public enum TaskState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		public volatile TaskState state = TaskState.PENDING;
		/** Time of the save, read back by load. */
		public long savedMillis;

		private Playlist playlist;

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		private void end(TaskState newState) {
			if (state != TaskState.CANCELLED) {
				state = newState;
			}
		}

		/**
		 * Reads the file: FileNotFoundException when absent, another IOException when unreadable; a
		 * parse error ends FAILED without throwing.
		 */
		public void load(Context context, String fileName) throws IOException {
			remember(context);
			if (state == TaskState.CANCELLED) {
				return;
			}
			state = TaskState.RUNNING;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				InputStream in = context.openFileInput(fileName);
				try {
					byte[] buffer = new byte[8192];
					for (int n; state != TaskState.CANCELLED && (n = in.read(buffer)) > 0; ) {
						bytes.write(buffer, 0, n);
					}
				} finally {
					in.close();
				}
			} catch (IOException e) {
				end(TaskState.FAILED);
				throw e;
			}
			if (state == TaskState.CANCELLED) {
				return;
			}
			try {
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				JSONArray array = json.getJSONArray("items");
				List<AudioItem> items = new ArrayList<AudioItem>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject o = array.getJSONObject(i);
					AudioItem item = new AudioItem(AudioItem.Source.valueOf(o.getString("source")), o.optString("url", null),
							o.optString("title", null), o.optString("description", null));
					item.artist = o.optString("artist", null);
					item.album = o.optString("album", null);
					item.year = o.optString("year", null);
					items.add(item);
				}
				Playlist loaded = new Playlist(items);
				loaded.id = json.optString("id", null);
				loaded.name = json.optString("name", null);
				loaded.description = json.optString("description", null);
				loaded.language = json.optString("language", null);
				loaded.category = json.optString("category", null);
				loaded.iconUrl = json.optString("iconUrl", null);
				loaded.folder = json.optString("folder", null);
				loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				loaded.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
				loaded.ownerClassName = json.optString("ownerClassName", null);
				loaded.setCurrentIndex(json.getInt("currentIndex"));
				savedMillis = json.getLong("savedMillis");
				playlist = loaded;
				end(TaskState.FINISHED);
			} catch (JSONException | RuntimeException e) {
				end(TaskState.FAILED);
			}
		}

		/** Writes the playlist through a temporary file and a rename, whatever the cancel state. */
		public void save(Context context, String fileName) throws IOException {
			remember(context);
			end(TaskState.RUNNING);
			try {
				savedMillis = System.currentTimeMillis();
				JSONArray array = new JSONArray();
				for (int i = 0; i < playlist.size(); i++) {
					AudioItem item = playlist.getItem(i);
					array.put(new JSONObject().put("url", item.url).put("title", item.title)
							.put("description", item.description).put("artist", item.artist).put("album", item.album)
							.put("year", item.year).put("source", item.source.name()));
				}
				JSONObject json = new JSONObject().put("savedMillis", savedMillis).put("id", playlist.id)
						.put("name", playlist.name).put("description", playlist.description)
						.put("language", playlist.language).put("category", playlist.category)
						.put("iconUrl", playlist.iconUrl).put("folder", playlist.folder)
						.put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
						.put("expandMode", playlist.expandMode.name()).put("ownerClassName", playlist.ownerClassName)
						.put("currentIndex", playlist.getCurrentIndex()).put("items", array);
				File target = new File(context.getFilesDir(), fileName);
				File temp = new File(context.getFilesDir(), fileName + ".tmp");
				FileOutputStream out = new FileOutputStream(temp);
				try {
					out.write(json.toString().getBytes("UTF-8"));
					out.getFD().sync();
				} finally {
					out.close();
				}
				if (!temp.renameTo(target)) {
					throw new IOException("Cannot rename " + temp + " to " + target);
				}
				end(TaskState.FINISHED);
			} catch (JSONException e) {
				end(TaskState.FAILED);
				throw new IOException(e);
			} catch (IOException e) {
				end(TaskState.FAILED);
				throw e;
			}
		}

		/** The playlist read by a successful load. */
		public Playlist toPlaylist(Context context) {
			remember(context);
			return playlist;
		}

		public boolean isPending() {
			return state == TaskState.PENDING;
		}

		public boolean isRunning() {
			return state == TaskState.RUNNING;
		}

		public boolean isCancelled() {
			return state == TaskState.CANCELLED;
		}

		public boolean isFailed() {
			return state == TaskState.FAILED;
		}
	}
}
