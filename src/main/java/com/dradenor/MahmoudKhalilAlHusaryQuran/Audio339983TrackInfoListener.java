package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339983TrackInfoListener implements TrackInfoListener {
	final Audio339983 s;
	final AudioItem item;

	Audio339983TrackInfoListener(final Audio339983 audio339982, final AudioItem audioItem) {
		super();

		s = audio339982;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// With a null trackInfo, artist, album and year are blanked so an earlier item's values
		// never show. Title and description always come from item.
		this.s.removeDialog(3);
		this.s.infoTask = null;
		this.s.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.s.trackInfoArtist = trackInfo.artist;
			this.s.trackInfoAlbum = trackInfo.album;
			this.s.trackInfoYear = trackInfo.year;
		} else {
			this.s.trackInfoArtist = "";
			this.s.trackInfoAlbum = "";
			this.s.trackInfoYear = "";
		}
		this.s.trackInfoShoutcast = "";
		this.s.trackInfoDescription = this.item.description;
		this.s.trackInfoScrollY = 0;
		this.s.showingTrackInfo = true;
		this.s.pendingTrackItem = null;
		this.s.showDialog(2);
	}
}
