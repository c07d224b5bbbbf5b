package com.dradenor.MahmoudKhalilAlHusaryQuran;

/**
 * The audio cache's settings. The app offers no screen to change them, so caching is on and queued
 * downloads are resumed.
 */
public final class CacheSettings {

	private CacheSettings() {
	}

	/** The master switch: when off, nothing is downloaded or deleted and saved flags are cleared. */
	public static boolean isCacheEnabled() {
		return true;
	}

	/** When on, entries left QUEUED are handed to the downloader again. */
	public static boolean isAutoDownloadEnabled() {
		return true;
	}
}
