/*
 * Handles the track-info lookup result for one captured item. It closes dialog 3 and copies the
 * item's title and description, plus any looked-up artist, album and year, into the owner's shared
 * fields. It then clears the pending task and item and opens dialog 2.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340038TrackInfoListener implements TrackInfoListener {
	final Audio340038 audio;
	final AudioItem item;

	Audio340038TrackInfoListener(Audio340038 gapless, AudioItem item) {
		this.audio = gapless;
		this.item = item;
	}

	@Override
	@SuppressWarnings("deprecation")
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.trackInfoTitle = item.title;
		// A null result blanks these three fields, so an earlier track's values are not left in
		// place.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum  = "";
			audio.trackInfoYear  = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.gettingTrackInfoItem = null;
		audio.showDialog(2);
	}
}
