package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339974$17 implements TrackInfoListener {
    final /* synthetic */ Audio339974 this$0;
    final /* synthetic */ AudioItem val$a;

    Audio339974$17(Audio339974 audio339974, AudioItem audioItem) {
        this.this$0 = audio339974;
        this.val$a = audioItem;
    }

    /**
     * Closes dialog 3, fills the info fields for the item and opens dialog 2.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audio339974.access$4700(this.this$0);
        this.this$0.infoTitle = this.val$a.title;
        if (trackInfo != null) {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
            this.this$0.infoYear = trackInfo.year;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoYear = "";
        }
        this.this$0.infoComment = "";
        this.this$0.infoPath = this.val$a.path;
        Audio339974.access$4500(this.this$0);
        // The flag is set before showDialog(2) is called.
        this.this$0.trackInfoShown = true;
        Audio339974.access$5000(this.this$0);
        this.this$0.showDialog(2);
    }
}
