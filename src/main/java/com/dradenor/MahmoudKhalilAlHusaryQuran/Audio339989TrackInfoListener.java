/*
 * Fills the activity's track-info fields for one AudioItem from a fetched TrackInfo, then opens
 * dialog 2. Title and description come from the item, and artist, album and year come from the
 * info.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339989TrackInfoListener implements TrackInfoListener {

	Audio339989TrackInfoListener(final Audio339989 activity, final AudioItem audioItem) {
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.infoTask = null;
		outer.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			// A null info blanks these three, so values from an earlier track do not remain.
			outer.trackInfoArtist =
			outer.trackInfoAlbum =
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = this.item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.pendingItem = null;
		outer.showDialog(2);
	}

	final Audio339989 outer;
	final AudioItem item;
}
