/*
 * Fallback that shows track info with no looked-up details. It closes dialog 3, drops the owner's
 * infoTask and pendingItem, fills the shared fields from the track, then opens dialog 2.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

/**
 * Shows track info from the track alone, with artist, album and year left blank.
 */
final class Audio340039ShowTrackInfoRunnable implements Runnable {
	final Audio340039 owner;
	final AudioItem track;
	
	Audio340039ShowTrackInfoRunnable(final Audio340039 owner, final AudioItem track) {
		this.owner = owner;
		this.track = track;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = track.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		// The Shoutcast field is blanked as well.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = track.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
