package com.dradenor.MahmoudKhalilAlHusaryQuran;

/**
 * Shows the same dialog as Audio340041TrackInfoListener with no TrackInfo. Only title and description come from
 * the item.
 */
final class Audio340041ShowTrackInfoRunnable implements Runnable {
	final Audio340041 activity;
	final AudioItem item;
	
	Audio340041ShowTrackInfoRunnable(Audio340041 audio, AudioItem item) {
		activity = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.infoTask = null;
		activity.pendingTrackInfoItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
