package com.dradenor.MahmoudKhalilAlHusaryQuran;

/**
 * Shows track info using only the item's title and description, with every other field blank. The
 * pending item is cleared right after the task.
 */
final class Audio339968ShowTrackInfoRunnable implements Runnable {
	final Audio339968 outer;
	final AudioItem item;

	Audio339968ShowTrackInfoRunnable(
			final Audio339968 context, final AudioItem item) {
		this.outer = context;
		this.item = item;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		this.outer.trackInfoTask = null;
		this.outer.gettingTrackInfoItem = null;
		this.outer.trackInfoTitle = item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = item.description;
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
