package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339983TrackInfoListener implements TrackInfoListener {
	final Audio339983 activity;
	final AudioItem item;

	Audio339983TrackInfoListener(final Audio339983 audio, final AudioItem audioItem) {
		super();

		activity = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// With a null trackInfo, artist, album and year are blanked so an earlier item's values
		// never show. Title and description always come from item.
		this.activity.removeDialog(3);
		this.activity.infoTask = null;
		this.activity.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.pendingTrackItem = null;
		this.activity.showDialog(2);
	}
}
