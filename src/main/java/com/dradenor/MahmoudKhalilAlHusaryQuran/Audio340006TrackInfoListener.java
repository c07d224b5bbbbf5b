package com.dradenor.MahmoudKhalilAlHusaryQuran;

/**
 * Called when the track info has finished loading; fills in the track info
 * fields of the outer activity and shows the track info dialog.
 */
final class Audio340006TrackInfoListener implements TrackInfoListener {
	/** Outer activity instance */
	final Audio340006 outer;
	/** Current track */
	final AudioItem item;

	/**
	 * Create a new instance, given the specified parameters.
	 * @param activity outer instance
	 * @param track the AudioItem
	 */
	Audio340006TrackInfoListener(final Audio340006 activity,
			final AudioItem track) {
		outer = activity;
		item = track;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// removeDialog also drops the cached dialog, so a later showDialog(3) builds it afresh.
		outer.removeDialog(3);
		outer.infoTask = null;
		outer.trackInfoTitle = item.title;
		// With no track info, empty strings are used, as in Audio340006ShowTrackInfoRunnable.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.pendingInfoItem = null;
		// All fields are set and the pending item cleared before the dialog is shown.
		outer.showDialog(2);
	}
}
