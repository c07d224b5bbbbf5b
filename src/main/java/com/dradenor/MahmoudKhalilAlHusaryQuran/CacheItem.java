package com.dradenor.MahmoudKhalilAlHusaryQuran;

import java.io.Serializable;

/**
 * One entry of the audio cache map: where the track's file is kept, whether it has been
 * downloaded, its download or playback state and its saved play position.
 */
public class CacheItem implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The download or playback state of a cached track. */
	public enum CacheState {
		NONE,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		READY,
		CANCELLED,
		ERROR,
		PLAYING,
		STREAMING,
		PAUSED,
		STOPPED
	}

	private static final CacheItem EMPTY = new CacheItem("");

	/** True when the file was downloaded into the cache. */
	public boolean saved;
	public CacheState state = CacheState.NONE;
	public String path = "";
	public String url;
	/** The saved play position, in ms. */
	public int progress;

	CacheItem(String url) {
		this.url = url;
	}

	/** The shared entry for unknown tracks; it is never changed. */
	public static CacheItem empty() {
		return EMPTY;
	}
}
