/*
 * Shows the track info dialog without fetched info: only the item's title and description are
 * filled, and the other fields are blanked.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340091ShowTrackInfoRunnable implements Runnable {
	final Audio340091 activity;
	final AudioItem item;

	Audio340091ShowTrackInfoRunnable(Audio340091 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		// The task and the pending item are both cleared before the dialog opens.
		activity.infoTask = null;
		activity.pendingTrackInfoItem = null;
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
