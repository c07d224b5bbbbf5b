package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339983ShowTrackInfoRunnable implements Runnable {
	final Audio339983 s;
	final AudioItem item;

	Audio339983ShowTrackInfoRunnable(final Audio339983 audio339982, final AudioItem audioItem) {
		super();

		s = audio339982;
		item = audioItem;
	}

	@Override
	public final void run() {
		// Same as the null-trackInfo path of Audio339983TrackInfoListener, except pendingTrackItem is cleared
		// before the fields are filled rather than after.
		this.s.removeDialog(3);
		this.s.infoTask = null;
		this.s.pendingTrackItem = null;
		this.s.trackInfoTitle = this.item.title;
		this.s.trackInfoArtist = "";
		this.s.trackInfoAlbum = "";
		this.s.trackInfoYear = "";
		this.s.trackInfoShoutcast = "";
		this.s.trackInfoDescription = this.item.description;
		this.s.trackInfoScrollY = 0;
		this.s.showingTrackInfo = true;
		this.s.showDialog(2);
	}
}
