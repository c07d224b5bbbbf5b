package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340048ShowTrackInfoRunnable implements Runnable {
	final Audio340048 this$0;
	final AudioItem val$requestedItem;

	Audio340048ShowTrackInfoRunnable(Audio340048 activity, AudioItem requestedItem) {
		this.this$0 = activity;
		this.val$requestedItem = requestedItem;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.infoTask = null;
		this.this$0.pendingItem = null;
		this.this$0.trackTitle = this.val$requestedItem.title;
		this.this$0.trackArtist = "";
		this.this$0.trackAlbum = "";
		this.this$0.trackYear = "";
		this.this$0.trackShoutcast = "";
		this.this$0.trackDescription = this.val$requestedItem.description;

		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
