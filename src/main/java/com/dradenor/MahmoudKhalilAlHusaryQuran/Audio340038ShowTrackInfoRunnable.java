/*
 * Runnable that resets the owner's track-info state from one AudioItem and opens dialog 2. Title
 * and description come from the item, and artist, album, year and shoutcast become empty strings.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340038ShowTrackInfoRunnable implements Runnable {
	final Audio340038 audio;
	final AudioItem item;

	Audio340038ShowTrackInfoRunnable(Audio340038 gapless, AudioItem item) {
		this.audio = gapless;
		this.item = item;
	}

	@Override
	@SuppressWarnings("deprecation")
	public final void run() {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.gettingTrackInfoItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum  = "";
		audio.trackInfoYear  = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		// Runs last, after every field and showingTrackInfo are set.
		audio.showDialog(2);
	}
}
