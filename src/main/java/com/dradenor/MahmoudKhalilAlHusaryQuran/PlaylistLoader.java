package com.dradenor.MahmoudKhalilAlHusaryQuran;

/**
 * The audio cache's view of its tracks, keyed by track URI: each track's cache entry, its file and
 * its state.
 */
public interface PlaylistLoader {
	/** The entry of a track; CacheItem.empty() for an unknown one. */
	CacheItem getItem(String uri);

	boolean hasItem(String uri);

	/** True when the track has an entry and its file was downloaded. */
	boolean isCached(String uri);

	CacheItem.CacheState getItemState(String uri);

	String getItemPath(String uri);

	String getItemUrl(String uri);

	/** A new unique file path under the cache directory. */
	String generateItemPath(String uri);

	/** The directory that holds the cached files. */
	String getCacheDirPath();

	/** null detaches the listener. */
	void setListener(CacheListener listener);

	/** Stores the saved play position, in ms. */
	void setItemProgress(String uri, int progress);

	void setItemProgressState(String uri, int progress, CacheItem.CacheState state);

	/** Creates the entry when it is missing. */
	void setItemState(String uri, CacheItem.CacheState state);

	void setItemPath(String uri, String path);

	void setItemSaved(String uri, boolean saved);
}
