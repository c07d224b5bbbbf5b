/*
 * Fills the owner's track-info fields when a TrackInfo lookup ends, then opens dialog 2. Dialog 3
 * is removed and infoTask cleared first. Title and description come from the item, and artist,
 * album and year come from the TrackInfo.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340041TrackInfoListener implements TrackInfoListener {
	final Audio340041 activity;
	final AudioItem item;
	
	Audio340041TrackInfoListener(Audio340041 audio, AudioItem item) {
		activity = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti) {
		activity.removeDialog(3);
		activity.infoTask = null;
		activity.trackInfoTitle = item.title;
		// A null TrackInfo still opens dialog 2, with artist, album and year blank.
		if (ti != null) {
			activity.trackInfoArtist = ti.artist;
			activity.trackInfoAlbum = ti.album;
			activity.trackInfoYear = ti.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		// The pending item is cleared only after showingTrackInfo is set, just before
		// showDialog(2).
		activity.pendingTrackInfoItem = null;
		activity.showDialog(2);
	}
}
