package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340048TrackInfoListener implements TrackInfoListener {
	final Audio340048 this$0;
	final AudioItem val$requestedItem;

	Audio340048TrackInfoListener(Audio340048 activity, AudioItem requestedItem) {
		this.this$0 = activity;
		this.val$requestedItem = requestedItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.this$0.removeDialog(3);
		this.this$0.infoTask = null;
		this.this$0.trackTitle = this.val$requestedItem.title;

		// check if there was valid info found so it can be added to the track info dialog
		if(info != null) {
			this.this$0.trackArtist = info.artist;
			this.this$0.trackAlbum = info.album;
			this.this$0.trackYear = info.year;
		} else {
			this.this$0.trackArtist = "";
			this.this$0.trackAlbum = "";
			this.this$0.trackYear = "";
		}

		this.this$0.trackShoutcast = "";
		this.this$0.trackDescription = this.val$requestedItem.description;
		
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.pendingItem = null;
		this.this$0.showDialog(2);
	}
}
