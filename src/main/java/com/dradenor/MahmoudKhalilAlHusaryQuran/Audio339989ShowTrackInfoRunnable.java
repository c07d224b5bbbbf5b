/*
 * Shows dialog 2 for one AudioItem with only its title and description. Before that, it removes
 * dialog 3 and clears the activity's pending info task and item.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339989ShowTrackInfoRunnable implements Runnable {

	Audio339989ShowTrackInfoRunnable(final Audio339989 activity, final AudioItem audioItem) {
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.infoTask = null;
		outer.pendingItem = null;
		outer.trackInfoTitle = this.item.title;
		// The chained assignment blanks all four fields at once.
		outer.trackInfoArtist =
		outer.trackInfoAlbum =
		outer.trackInfoYear =
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = this.item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	final Audio339989 outer;
	final AudioItem item;
}
