/*
 * Fallback for when track info cannot be read: it closes the progress dialog (id 3) on the
 * Audio340010 screen, drops the task and pending item, fills the info fields from the item alone
 * and opens dialog 2.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340010ShowTrackInfoRunnable implements Runnable {    	
	final AudioItem item;
	final Audio340010 owner;
	
	Audio340010ShowTrackInfoRunnable (Audio340010 surfaceView, AudioItem item) {
		this.owner = surfaceView;
		this.item = item;
	}
	
	@Override
	public final void run() {
    	owner.removeDialog(3);
        
		owner.trackInfoTask = null;
			
		owner.pendingTrackInfoItem = null;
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
