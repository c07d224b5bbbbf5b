/*
 * Takes the tag lookup result for one Audio339967 item and writes it into the activity's shared
 * trackInfo fields, which dialog 2 reads when shown. It also clears infoTask and pendingItem.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

/**
 * Fills the activity's track info fields for one item, then removes dialog 3 and shows dialog 2.
 */
final class Audio339967TrackInfoListener implements TrackInfoListener {
	final Audio339967 owner;
	final AudioItem item;
	
	Audio339967TrackInfoListener(Audio339967 activity, AudioItem itm) {
		owner = activity;
		item = itm;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo ti) {
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog. Artist, album and year are blanked, so no values
		// from an earlier track remain.
		if (ti != null) {
			owner.trackInfoArtist = ti.artist;
			owner.trackInfoAlbum = ti.album;
			owner.trackInfoYear = ti.year;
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
