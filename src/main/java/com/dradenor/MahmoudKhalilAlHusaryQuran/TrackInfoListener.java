package com.dradenor.MahmoudKhalilAlHusaryQuran;

/**
 * Receives the tags found by FileInfoTask or AssetInfoTask, on the UI thread.
 */
public interface TrackInfoListener {
	/** info is null when no tags could be read. */
	void onTrackInfo(TrackInfo info);
}
