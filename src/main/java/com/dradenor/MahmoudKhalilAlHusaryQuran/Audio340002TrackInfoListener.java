package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340002TrackInfoListener implements TrackInfoListener {
    
    final Audio340002 this$0;
    final AudioItem val$item;

    Audio340002TrackInfoListener(Audio340002 audio340002, AudioItem audioItem) {
        this.this$0 = audio340002;
        this.val$item = audioItem;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown. A null info leaves artist, album and year as
     * empty strings rather than null.
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.this$0.removeDialog(3);
        this.this$0.infoTask = null;

        this.this$0.trackInfoTitle = this.val$item.title;

        if(info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }

        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;


        // The scroll is reset and the pending item cleared before dialog 2 is shown with the new
        // fields.
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.pendingItem = null;
        this.this$0.showDialog(2);
    }
}
