package com.dradenor.MahmoudKhalilAlHusaryQuran;

/**
 * Shows dialog 2 with only the item's title and description. All other track fields are blank.
 */
final class Audio340000ShowTrackInfoRunnable implements Runnable {
    final Audio340000 this$0;
    final AudioItem val$item;

    Audio340000ShowTrackInfoRunnable(Audio340000 audio340000, AudioItem audioItem) {
        this.this$0 = audio340000;
        this.val$item = audioItem;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        // Here the pending item is cleared before the fields are set.
        this.this$0.gettingTrackInfoItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
