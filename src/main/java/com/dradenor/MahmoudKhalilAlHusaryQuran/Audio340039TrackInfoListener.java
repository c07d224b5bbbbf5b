package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340039TrackInfoListener implements TrackInfoListener {
	final Audio340039 owner;
	final AudioItem track;
	
	Audio340039TrackInfoListener(final Audio340039 owner, final AudioItem track) {
		this.owner = owner;
		this.track = track;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {					
		// Dialog 3 is removed and the task cleared before dialog 2 is shown.
		owner.removeDialog(3);
		owner.infoTask = null;
		
		owner.trackInfoTitle = track.title;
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
		owner.trackInfoDescription = track.description;
		// The scroll position is reset only after every field has been set.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;							
		owner.pendingItem = null;
		owner.showDialog(2);
	}
}
