/*
 * Handles the end of a TrackInfo lookup for one item. It removes dialog 3, clears
 * getTrackInfoTask, fills the owner's track-info fields and opens dialog 2. Title and description
 * come from the item.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340058TrackInfoListener implements TrackInfoListener {

	final Audio340058 outer;
	final AudioItem item;

	Audio340058TrackInfoListener(Audio340058 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.getTrackInfoTask = null;
		outer.trackInfoTitle = item.title;
		// A null trackInfo sets artist, album and year to empty strings.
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
		// gettingTrackInfoItem is cleared only after showingTrackInfo is set.
		outer.gettingTrackInfoItem = null;
		outer.showDialog(2);
	}
}
