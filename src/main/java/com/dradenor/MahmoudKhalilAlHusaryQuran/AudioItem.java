package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its address (a URL, or a path relative to the playlist's asset folder),
 * the texts shown for it and its type.
 */
public class AudioItem implements Parcelable {

	/**
	 * The kind of a track, written in a screen's track_types array as one of the words "remote",
	 * "asset", "stream" or "playlist" (case-insensitive).
	 */
	public enum TrackType {
		/** A remote file, downloadable into the cache. */
		REMOTE,
		/** A file bundled in the app's assets. */
		ASSET,
		/** A live stream. */
		STREAM,
		/** A remote playlist file, whose lines are track URIs; a playlist manager expands it. */
		PLAYLIST;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		/** The type a track_types word names; an unknown or missing word means a remote file. */
		public static TrackType fromString(String word) {
			if (word != null) {
				for (TrackType type : values()) {
					if (type.name().equalsIgnoreCase(word.trim())) {
						return type;
					}
				}
			}
			return REMOTE;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.REMOTE);

	public String uri;
	public String title;
	public String description;
	public String artist = "";
	public String album = "";
	public String year = "";
	public TrackType type;

	public AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri != null ? uri : "";
		this.title = title != null ? title : "";
		this.description = description != null ? description : "";
		this.type = type != null ? type : TrackType.REMOTE;
	}

	/** A shared item that matches no real track. */
	public static AudioItem empty() {
		return EMPTY;
	}

	/** True for a remote file that may be fetched into the cache. */
	public boolean isDownloadable() {
		return type == TrackType.REMOTE && uri.length() > 0;
	}

	/** True when the uri is a public web address (remote files, streams, playlist files). */
	public boolean isRemote() {
		return type != TrackType.ASSET && uri.length() > 0;
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	public boolean isSameAs(AudioItem other) {
		return areSame(this, other);
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		return a != null && b != null && a.equals(b);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem) o;
		return uri.equals(other.uri) && title.equals(other.title) && type == other.type;
	}

	@Override
	public int hashCode() {
		return (uri.hashCode() * 31 + title.hashCode()) * 31 + type.hashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.type = TrackType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
