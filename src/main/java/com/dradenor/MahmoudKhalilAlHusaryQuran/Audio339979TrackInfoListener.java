/*
 * On a TrackInfo result, closes dialog 3, clears the info task and pending item, and fills the
 * owner's fields: title and description from the item, artist, album and year from the result, or
 * blank when it is null. Dialog 2 is shown last, after every field is set.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339979TrackInfoListener implements TrackInfoListener {
	
	final Audio339979 owner;
	final AudioItem item;

	Audio339979TrackInfoListener(Audio339979 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}	
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingItem = null;
		owner.showDialog(2);
	}

}
