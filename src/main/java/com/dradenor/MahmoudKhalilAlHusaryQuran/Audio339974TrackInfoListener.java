package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339974TrackInfoListener implements TrackInfoListener {
    final /* synthetic */ Audio339974 this$0;
    final /* synthetic */ AudioItem val$a;

    Audio339974TrackInfoListener(Audio339974 audio339974, AudioItem audioItem) {
        this.this$0 = audio339974;
        this.val$a = audioItem;
    }

    /**
     * Closes dialog 3, fills the info fields for the item and opens dialog 2.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.trackInfoTitle = this.val$a.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        this.this$0.trackInfoScrollY = 0;
        // The flag is set before showDialog(2) is called.
        this.this$0.showingTrackInfo = true;
        this.this$0.trackInfoItem = null;
        this.this$0.showDialog(2);
    }
}
