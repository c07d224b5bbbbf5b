package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340052ShowTrackInfoRunnable implements Runnable {
    final /* synthetic */ Audio340052 this$0;

    final /* synthetic */ AudioItem val$track;

    Audio340052ShowTrackInfoRunnable(Audio340052 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$track = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.infoTask = null;
        this.this$0.pendingItem = null;
        this.this$0.trackInfoTitle = this.val$track.title;
        // This runnable has no track info, so these fields are always blank here.
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$track.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
