package com.dradenor.MahmoudKhalilAlHusaryQuran;

/**
 * Called when no track info is available.
 * <p>
 * Fills in the track info fields from the item alone and shows the track info
 * dialog.
 * </p>
 */
final class Audio340006ShowTrackInfoRunnable implements Runnable {
	/** Outer activity instance */
	final Audio340006 outer;
	/** Current track */
	final AudioItem item;

	/**
	 * Create a new instance, given the specified parameters.
	 * @param activity outer instance
	 * @param track the item
	 */
	Audio340006ShowTrackInfoRunnable(final Audio340006 activity, final AudioItem track) {
		outer = activity;
		item = track;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed first, as in Audio340006TrackInfoListener.
		outer.removeDialog(3);
		outer.infoTask = null;
		// Here the pending item is cleared before the fields are filled; dialog 2 reads them
		// when it is shown.
		outer.pendingInfoItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
