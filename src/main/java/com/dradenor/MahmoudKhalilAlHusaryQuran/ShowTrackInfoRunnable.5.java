package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio340061 activity;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audio340061 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Fills the same fields as TrackInfoLoadListener, using only the item's own title and
		// description. Artist, album and year are cleared.
		activity.removeDialog(3);
		activity.resetTrackInfoView();
		activity.prepareTrackInfoDialog();
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
