/*
 * Removes dialog 3 on the owner activity, clears its pending task and item, copies the item's
 * title and description into its track-info fields, then shows dialog 2.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class ShowDefaultTrackInfo implements Runnable {
	final Audio339967 owner;
	final AudioItem item;
	
	ShowDefaultTrackInfo(Audio339967 activity, AudioItem item) {
		owner = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		// Clears values left from an earlier track, since the item supplies none.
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
