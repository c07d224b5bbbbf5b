/*
 * Turns a track info result for one item into the outer object's track info fields, clearing the
 * pending task and item, then shows dialog 2 after removing dialog 3. Title and description always
 * come from the item and the shoutcast text is blanked; artist, album and year come from the
 * result, or are empty when it is null.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339968TrackInfoListener implements TrackInfoListener {
	final Audio339968 outer;
	final AudioItem item;

	Audio339968TrackInfoListener(
			final Audio339968 context, final AudioItem item) {
		this.outer = context;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.outer.removeDialog(3);
		this.outer.trackInfoTask = null;
		this.outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoYear = trackInfo.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = item.description;
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		this.outer.gettingTrackInfoItem = null;
		this.outer.showDialog(2);
	}
}
