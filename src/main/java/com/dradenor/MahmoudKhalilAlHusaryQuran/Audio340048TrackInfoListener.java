/*
 * Handles the finished track-info lookup for requestedItem. It closes dialog 3, clears infoTask,
 * takes title and description from the item and artist, album and year from the result. It then
 * marks track info as showing and opens dialog 2.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340048TrackInfoListener implements TrackInfoListener {
	final Audio340048 audio;
	final AudioItem requestedItem;

	Audio340048TrackInfoListener(Audio340048 activity, AudioItem requestedItem) {
		this.audio = activity;
		this.requestedItem = requestedItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.audio.removeDialog(3);
		this.audio.infoTask = null;
		this.audio.trackTitle = this.requestedItem.title;

		// check if there was valid info found so it can be added to the track info dialog
		if(info != null) {
			this.audio.trackArtist = info.artist;
			this.audio.trackAlbum = info.album;
			this.audio.trackYear = info.year;
		} else {
			this.audio.trackArtist = "";
			this.audio.trackAlbum = "";
			this.audio.trackYear = "";
		}

		this.audio.trackShoutcast = "";
		this.audio.trackDescription = this.requestedItem.description;
		
		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		this.audio.pendingItem = null;
		this.audio.showDialog(2);
	}
}
