/*
 * Receives fetched track info for an item and shows it in the owner's dialog 2, after removing
 * dialog 3 and clearing the task.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340019TrackInfoListener implements TrackInfoListener {
	final Audio340019 owner;
	final AudioItem item;

	Audio340019TrackInfoListener(Audio340019 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		// A null info still shows the dialog, with empty artist, album and year.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		// The scroll position starts at zero for each item shown.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;

		owner.pendingItem = null;
		owner.showDialog(2);
	}

}
