/*
 * Shows dialog 2 for one item on Audio340080 from the item's title and description alone, after
 * removing dialog 3 and clearing infoTask and pendingItem.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340080ShowTrackInfoRunnable implements Runnable {
	final Audio340080 outer;
	final AudioItem item;

	Audio340080ShowTrackInfoRunnable(Audio340080 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.infoTask = null;
		outer.pendingItem = null;
		outer.trackInfoTitle = this.item.title;
		// These fields are blanked rather than left as they were, so an earlier track's values do
		// not show.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = this.item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
