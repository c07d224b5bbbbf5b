/*
 * On a TrackInfo result, closes dialog 3, clears loadTask, then sets trackTitle and
 * trackDescription from the item and trackArtist, trackAlbum and trackYear from the result, each
 * blank when the result is null. trackShoutcast is always blanked, the scroll reset, and dialog 2
 * shown last.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339982TrackInfoListener implements TrackInfoListener {
	final Audio339982 activity;
	final AudioItem item;

	Audio339982TrackInfoListener(Audio339982 playerActivity, AudioItem item) {
		this.activity = playerActivity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.loadTask = null;
		activity.trackTitle = item.title;
		if (trackInfo != null) {
			activity.trackArtist = trackInfo.artist;
			activity.trackAlbum = trackInfo.album;
			activity.trackYear = trackInfo.year;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		activity.trackInfoScrollY = 0;
		// Set after the scroll offset is reset and before the pending item is cleared.
		activity.trackInfoShowing = true;
		activity.pendingItem = null;
		activity.showDialog(2);
	}
}
