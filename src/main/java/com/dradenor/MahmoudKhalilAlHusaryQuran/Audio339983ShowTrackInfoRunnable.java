package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339983ShowTrackInfoRunnable implements Runnable {
	final Audio339983 activity;
	final AudioItem item;

	Audio339983ShowTrackInfoRunnable(final Audio339983 audio, final AudioItem audioItem) {
		super();

		activity = audio;
		item = audioItem;
	}

	@Override
	public final void run() {
		// Same as the null-trackInfo path of Audio339983TrackInfoListener, except pendingTrackItem is cleared
		// before the fields are filled rather than after.
		this.activity.removeDialog(3);
		this.activity.infoTask = null;
		this.activity.pendingTrackItem = null;
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
