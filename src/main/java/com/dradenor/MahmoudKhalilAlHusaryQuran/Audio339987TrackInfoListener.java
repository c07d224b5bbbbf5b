/*
 * On a TrackInfo result, closes dialog 3, clears infoTask, fills the owner's fields with the
 * item's title and description and the result's artist, album and year, which are blank when the
 * result is null, then resets the scroll, clears pendingInfoItem and shows dialog 2.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339987TrackInfoListener implements TrackInfoListener {

	final Audio339987 owner;
	final AudioItem audioItem;
	
	Audio339987TrackInfoListener(Audio339987 activity, AudioItem audioItem) {
		this.owner = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		
		owner.removeDialog(3);
		
		owner.infoTask = null;
		owner.trackInfoTitle = audioItem.title;
		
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
		owner.trackInfoDescription = audioItem.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingInfoItem = null;
		owner.showDialog(2);
		
	}

}
