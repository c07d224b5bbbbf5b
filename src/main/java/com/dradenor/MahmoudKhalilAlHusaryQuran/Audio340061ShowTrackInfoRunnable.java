package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340061ShowTrackInfoRunnable implements Runnable {
	final Audio340061 activity;
	final AudioItem item;
	
	Audio340061ShowTrackInfoRunnable(Audio340061 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Fills the same fields as Audio340061TrackInfoListener, using only the item's own title and
		// description. Artist, album and year are cleared.
		activity.removeDialog(3);
		activity.currentTask = null;
		activity.pendingItem = null;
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
