/*
 * Keeps one CacheItem per source URI in a HashMap whose monitor guards every read and write,
 * including the lazily resolved cache directory. Readers return values or a detached copy, never
 * the stored item. The two status setters call the listener only when the status actually changes,
 * and only after the lock is released. The map is saved with a header by writeTo, read back by
 * readFrom, and moved between components through a Parcel in a header-less layout of the same
 * fields.
 */
package com.ralreria.Keroncong;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

/**
 * Thread-safe cache map keyed by URI; every setter adds the entry when it is missing. It travels
 * to the saver by Parcel and is stored by writeTo/readFrom.
 */
public class AudioCacheMap implements AudioCacheControl, Parcelable {

	/** Shared placeholder; nothing is ever stored into it. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * Every saved file begins with MAGIC then VERSION; readFrom throws IOException on any other
	 * pair, which AudioCacheLoader reports as ERROR.
	 */
	private static final int MAGIC = 0x41434d31;
	private static final int VERSION = 1;

	/**
	 * Doubles as the lock object; code that touches items or cacheDirPath must hold it.
	 */
	private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();

	/**
	 * Volatile so notifyStatus can read it without taking the lock.
	 */
	private volatile CacheListener listener;

	/**
	 * Stays null, and is resolved again on the next call, until NetworkState has a context; once
	 * set it is never changed.
	 */
	private String cacheDirPath;

	public AudioCacheMap() {}

	/** The audio download directory, or null before NetworkState has a context. */
	static File resolveCacheDir() {
		final Context context = NetworkState.context();
		if (context == null) {
			return (null);
		}
		final File dir = context.getExternalFilesDir("audio");
		// getExternalFilesDir returns null when external storage is not available, so the internal
		// files directory is used instead.
		return ((dir != null) ? dir : new File(context.getFilesDir(), "audio"));
	}

	/** Caller holds the lock. */
	private CacheItem entry(String fromUri) {
		// New entries get their uri set here so writeTo and writeToParcel can key them again when
		// read back.
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = CacheItem.empty();
			item.uri = fromUri;
			items.put(fromUri, item);
		}
		return (item);
	}

	@Override
	public CacheItem getItem(String fromUri) {
		// The copy is filled under the lock but returned detached, so a caller changing it leaves
		// the map unchanged.
		final CacheItem copy = CacheItem.empty();
		synchronized (items) {
			final CacheItem item = items.get(fromUri);
			if (item != null) {
				copy.uri = item.uri;
				copy.path = item.path;
				copy.status = item.status;
				copy.downloaded = item.downloaded;
				copy.progress = item.progress;
				copy.code = item.code;
			}
		}
		return (copy);
	}

	@Override
	public String getCacheDirPath() {
		synchronized (items) {
			if (cacheDirPath == null) {
				final File dir = resolveCacheDir();
				if (dir != null) {
					cacheDirPath = dir.getAbsolutePath();
				}
			}
			return ((cacheDirPath != null) ? cacheDirPath : "");
		}
	}

	@Override
	public void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public void setProgress(String fromUri, int progress) {
		synchronized (items) {
			entry(fromUri).progress = progress;
		}
	}

	@Override
	public void setStatusAndCode(String fromUri, int code, CacheItem.CacheStatus status) {
		boolean changed;
		synchronized (items) {
			final CacheItem item = entry(fromUri);
			item.code = code;
			// Enum values compare by identity, so changed is false when the same status is set
			// twice and no callback fires.
			changed = (item.status != status);
			item.status = status;
		}
		// The listener runs outside the lock, so a callback that calls back into this map does not
		// run while the lock is held.
		if (changed) {
			notifyStatus(fromUri, status);
		}
	}

	@Override
	public void setStatus(String fromUri, CacheItem.CacheStatus status) {
		boolean changed;
		synchronized (items) {
			final CacheItem item = entry(fromUri);
			changed = (item.status != status);
			item.status = status;
		}
		if (changed) {
			notifyStatus(fromUri, status);
		}
	}

	private void notifyStatus(String fromUri, CacheItem.CacheStatus status) {
		// Read once into a local so a setListener(null) between the check and the call cannot
		// cause a NullPointerException.
		final CacheListener current = listener;
		if (current != null) {
			current.onStatusChanged(fromUri, status);
		}
	}

	@Override
	public void setPath(String fromUri, String path) {
		synchronized (items) {
			entry(fromUri).path = path;
		}
	}

	@Override
	public void setDownloaded(String fromUri, boolean downloaded) {
		synchronized (items) {
			entry(fromUri).downloaded = downloaded;
		}
	}

	@Override
	public boolean contains(String fromUri) {
		synchronized (items) {
			return (items.containsKey(fromUri));
		}
	}

	@Override
	public boolean isCached(String fromUri) {
		synchronized (items) {
			final CacheItem item = items.get(fromUri);
			return (item != null && item.downloaded);
		}
	}

	@Override
	public CacheItem.CacheStatus getStatus(String fromUri) {
		synchronized (items) {
			final CacheItem item = items.get(fromUri);
			return ((item != null) ? item.status : CacheItem.CacheStatus.NONE);
		}
	}

	@Override
	public String getPath(String fromUri) {
		synchronized (items) {
			final CacheItem item = items.get(fromUri);
			return ((item != null) ? item.path : "");
		}
	}

	@Override
	public String getDownloadPath(String fromUri) {
		// Derived from the stored path; an unknown URI gives just ".part".
		return (getPath(fromUri) + ".part");
	}

	/** The same URI always gets the same name: the SHA-1 of the URI plus the URI's extension. */
	@Override
	public String createPath(String fromUri) {
		final String extension = MimeTypeMap.getFileExtensionFromUrl(fromUri);
		final StringBuilder path = new StringBuilder(getCacheDirPath()).append(File.separatorChar);
		try {
			// Each of the 20 digest bytes becomes two lowercase hex digits, so a URI ending in
			// "x.mp3" yields dir + "/" + 40 hex chars + ".mp3".
			for (byte b : MessageDigest.getInstance("SHA-1").digest(fromUri.getBytes(StandardCharsets.UTF_8))) {
				path.append(String.format("%02x", b));
			}
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-1, so this path is not expected to run.
			throw new IllegalStateException(e);
		}
		if (extension.length() > 0) {
			path.append('.').append(extension);
		}
		return (path.toString());
	}

	public void writeTo(DataOutputStream out) throws IOException {
		synchronized (items) {
			// Layout: magic, version, count, then per item uri, path, status name, downloaded,
			// progress, code; readFrom reads the same order.
			out.writeInt(MAGIC);
			out.writeInt(VERSION);
			out.writeInt(items.size());
			for (CacheItem item : items.values()) {
				out.writeUTF(item.uri);
				out.writeUTF(item.path);
				out.writeUTF(item.status.name());
				out.writeBoolean(item.downloaded);
				out.writeInt(item.progress);
				out.writeInt(item.code);
			}
		}
	}

	public static AudioCacheMap readFrom(DataInputStream in) throws IOException {
		if (in.readInt() != MAGIC || in.readInt() != VERSION) {
			throw new IOException("Not an audio cache file");
		}
		final AudioCacheMap map = new AudioCacheMap();
		// A zero or negative count gives an empty map.
		for (int count = in.readInt(); count > 0; count--) {
			final CacheItem item = CacheItem.empty();
			item.uri = in.readUTF();
			item.path = in.readUTF();
			final String status = in.readUTF();
			// A download cut off by the end of the process is queued again.
			for (CacheItem.CacheStatus value : CacheItem.CacheStatus.values()) {
				if (value.name().equals(status)) {
					item.status = (value == CacheItem.CacheStatus.DOWNLOADING) ? CacheItem.CacheStatus.QUEUED : value;
				}
			}
			item.downloaded = in.readBoolean();
			item.progress = in.readInt();
			item.code = in.readInt();
			// When two records share a uri, the later one replaces the earlier.
			map.items.put(item.uri, item);
		}
		return (map);
	}

	@Override
	public int describeContents() {
		return (0);
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		synchronized (items) {
			// Same fields as writeTo but without magic or version, and downloaded as an int;
			// createFromParcel must read them in this order.
			out.writeInt(items.size());
			for (CacheItem item : items.values()) {
				out.writeString(item.uri);
				out.writeString(item.path);
				out.writeString(item.status.name());
				out.writeInt(item.downloaded ? 1 : 0);
				out.writeInt(item.progress);
				out.writeInt(item.code);
			}
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			final AudioCacheMap map = new AudioCacheMap();
			for (int count = in.readInt(); count > 0; count--) {
				final CacheItem item = CacheItem.empty();
				item.uri = in.readString();
				item.path = in.readString();
				// Unlike readFrom, valueOf throws on an unknown name, and DOWNLOADING is kept as
				// it is.
				item.status = CacheItem.CacheStatus.valueOf(in.readString());
				item.downloaded = (in.readInt() != 0);
				item.progress = in.readInt();
				item.code = in.readInt();
				map.items.put(item.uri, item);
			}
			return (map);
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return (new AudioCacheMap[size]);
		}
	};
}
