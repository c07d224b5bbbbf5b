/*
 * Fallback that shows track info from the requested item alone. It closes dialog 3, clears
 * infoTask and pendingItem, and sets the owner's track fields with artist, album, year and
 * Shoutcast blank. It then opens dialog 2.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340048ShowTrackInfoRunnable implements Runnable {
	final Audio340048 audio;
	final AudioItem requestedItem;

	Audio340048ShowTrackInfoRunnable(Audio340048 activity, AudioItem requestedItem) {
		this.audio = activity;
		this.requestedItem = requestedItem;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.infoTask = null;
		this.audio.pendingItem = null;
		this.audio.trackTitle = this.requestedItem.title;
		this.audio.trackArtist = "";
		this.audio.trackAlbum = "";
		this.audio.trackYear = "";
		this.audio.trackShoutcast = "";
		this.audio.trackDescription = this.requestedItem.description;

		// The scroll position restarts at zero for each item shown.
		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
