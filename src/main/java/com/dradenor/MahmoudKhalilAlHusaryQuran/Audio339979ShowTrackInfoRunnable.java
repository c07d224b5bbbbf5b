/*
 * Closes dialog 3, clears the owner's info task and pending item, loads only the item's title and
 * description into the track-info fields, blanks the rest, resets the scroll to 0 and shows dialog
 * 2.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339979ShowTrackInfoRunnable implements Runnable {
	
	final Audio339979 owner;
	final AudioItem item;

	Audio339979ShowTrackInfoRunnable(Audio339979 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
		
}
