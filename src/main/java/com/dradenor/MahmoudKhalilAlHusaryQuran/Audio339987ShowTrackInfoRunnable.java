package com.dradenor.MahmoudKhalilAlHusaryQuran;

/**
 * Same outcome as a null track info, but pendingInfoItem is cleared before the fields are set
 * rather than last.
 */
final class Audio339987ShowTrackInfoRunnable implements Runnable {

	final Audio339987 owner;
	final AudioItem audioItem;

	Audio339987ShowTrackInfoRunnable(Audio339987 activity, AudioItem audioItem) {
		this.owner = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		
		owner.removeDialog(3);
		
		owner.infoTask = null;
		owner.pendingInfoItem = null;
		owner.trackInfoTitle = audioItem.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;

		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		
	}

}
