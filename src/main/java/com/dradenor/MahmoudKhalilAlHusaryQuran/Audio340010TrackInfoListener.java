/*
 * Copies the result of a track-info lookup for one item into the Audio340010 screen's fields and
 * replaces progress dialog 3 with info dialog 2. Title and description come from the item, while
 * artist, album and year come from info or are empty when info is null.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340010TrackInfoListener implements TrackInfoListener {
	final AudioItem item;
	final Audio340010 owner;
	
	Audio340010TrackInfoListener (Audio340010 surfaceView, AudioItem item) {
		this.owner = surfaceView;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
    	owner.removeDialog(3);
		owner.trackInfoTask = null;
    	owner.trackInfoTitle = item.title;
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
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingTrackInfoItem = null;
		owner.showDialog(2);
	}
}
