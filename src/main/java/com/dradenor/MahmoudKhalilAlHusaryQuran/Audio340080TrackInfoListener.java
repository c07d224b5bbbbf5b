/*
 * Receives the track info fetched for one item and shows it in Audio340080's info dialog,
 * replacing dialog 3 with dialog 2.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340080TrackInfoListener implements TrackInfoListener {
	final Audio340080 outer;
	final AudioItem item;

	Audio340080TrackInfoListener(Audio340080 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.infoTask = null;
		outer.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			// With no info, artist, album and year are blanked so values from an earlier item
			// never remain.
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// Shoutcast is always blank on this path, whatever the info holds.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = this.item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.pendingItem = null;
		outer.showDialog(2);
	}
}
