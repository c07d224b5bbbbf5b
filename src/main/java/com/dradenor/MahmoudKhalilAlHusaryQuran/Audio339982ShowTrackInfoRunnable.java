package com.dradenor.MahmoudKhalilAlHusaryQuran;

/**
 * Shows only the item's title and description with the other fields blank. Unlike the listener, it
 * clears the pending item before setting the fields.
 */
final class Audio339982ShowTrackInfoRunnable implements Runnable {
	final Audio339982 activity;
	final AudioItem item;

	Audio339982ShowTrackInfoRunnable(Audio339982 playerActivity, AudioItem item) {
		this.activity = playerActivity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.loadTask = null;
		activity.pendingItem = null;
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.trackInfoShowing = true;
		activity.showDialog(2);
	}
}
