package com.dradenor.MahmoudKhalilAlHusaryQuran;

/**
 * Told by the audio cache map when the state of one of its entries changes.
 */
public interface CacheListener {
	void onItemStateChanged(String uri, CacheItem.CacheState state);
}
