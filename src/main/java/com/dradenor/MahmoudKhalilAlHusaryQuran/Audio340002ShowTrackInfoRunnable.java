package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340002ShowTrackInfoRunnable implements Runnable {
    
    final Audio340002 this$0;
    final AudioItem val$item;

    Audio340002ShowTrackInfoRunnable(Audio340002 audio340002, AudioItem audioItem) {
        this.this$0 = audio340002;
        this.val$item = audioItem;
    }

    /**
     * Fallback that fills only the title and description from val$item and clears every other
     * field.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.infoTask = null;
        this.this$0.pendingItem = null;

        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;

        // The scroll is reset only after all fields are set.
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
