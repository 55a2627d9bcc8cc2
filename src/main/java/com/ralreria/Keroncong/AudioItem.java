package com.ralreria.Keroncong;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Made by Playlist.PlaylistExpander and Playlist.PlaylistFile.
 */
public class AudioItem implements Parcelable {

	/** Kind of track. */
	public enum Source {
		ASSET, URL, STREAM;

		/** True for a live stream. */
		public boolean isLive() {
			return this == STREAM;
		}
	}

	private static final AudioItem EMPTY = new AudioItem(Source.ASSET, null, null, null);

	public String url, title, description, artist, album, year;
	public Source source;

	AudioItem(Source source, String url, String title, String description) {
		this.source = source;
		this.url = url;
		this.title = title;
		this.description = description;
	}

	/** Read from the APK at Playlist.folder/url. */
	public boolean isAsset() {
		return source == Source.ASSET;
	}

	/** May be cached by AudioCacheService. */
	public boolean isDownloadable() {
		return source == Source.URL;
	}

	/** The url may be appended to share text. */
	public boolean isUrlVisible() {
		return source != Source.ASSET && url != null && url.length() > 0;
	}

	/** Same source and url; never the same as null or empty(). */
	public boolean isSameAs(AudioItem other) {
		return other != null && this != EMPTY && other != EMPTY && source == other.source
				&& (url == null ? other.url == null : url.equals(other.url));
	}

	/** Shared sentinel that matches no item. */
	public static AudioItem empty() {
		return EMPTY;
	}

	public static boolean isSame(AudioItem a, AudioItem b) {
		return a == b || (a != null && a.isSameAs(b));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(source.name());
		out.writeString(url);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(Source.valueOf(in.readString()), in.readString(), in.readString(), in.readString());
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
