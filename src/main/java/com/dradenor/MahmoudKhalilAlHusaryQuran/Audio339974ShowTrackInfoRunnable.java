package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339974ShowTrackInfoRunnable implements Runnable {
    final /* synthetic */ Audio339974 this$0;
    final /* synthetic */ AudioItem val$a;

    Audio339974ShowTrackInfoRunnable(Audio339974 audio339974, AudioItem audioItem) {
        this.this$0 = audio339974;
        this.val$a = audioItem;
    }

    /**
     * Used when no track info is available: only the title and description are filled, and the
     * other fields are cleared.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        // Here the item is cleared before the fields are set, whereas the track-info listener clears
        // it after.
        this.this$0.trackInfoItem = null;
        this.this$0.trackInfoTitle = this.val$a.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
