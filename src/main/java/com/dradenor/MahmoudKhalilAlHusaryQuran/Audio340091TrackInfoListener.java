/*
 * Receives track metadata for one item and fills Audio340091's track info fields: it removes
 * dialog 3, clears infoTask, copies artist, album and year from trackInfo, resets the scroll
 * offset, clears pendingTrackInfoItem and then opens dialog 2.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340091TrackInfoListener implements TrackInfoListener {
	final Audio340091 activity;
	final AudioItem item;

	Audio340091TrackInfoListener(Audio340091 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.infoTask = null;
		activity.trackTitle = item.title;
		// A null trackInfo gives empty strings instead, so these three fields never become null
		// here.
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
		activity.showingTrackInfo = true;
		// Runs after the scroll offset is reset and before showDialog(2).
		activity.pendingTrackInfoItem = null;
		activity.showDialog(2);
	}

}
