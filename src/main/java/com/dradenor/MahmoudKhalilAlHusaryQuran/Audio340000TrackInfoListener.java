package com.dradenor.MahmoudKhalilAlHusaryQuran;

/**
 * Fills and shows dialog 2 from the received track info, after removing dialog 3.
 */
final class Audio340000TrackInfoListener implements TrackInfoListener {
    final Audio340000 this$0;
    final AudioItem val$item;

    Audio340000TrackInfoListener(Audio340000 audio340000, AudioItem audioItem) {
        this.this$0 = audio340000;
        this.val$item = audioItem;
    }

    @Override // com.dradenor.MahmoudKhalilAlHusaryQuran.TrackInfoListener
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null trackInfo blanks artist, album and year, so values from a previously shown item
        // do not linger.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The shoutcast field is always cleared for this item.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // The scroll is reset and the flag set before the dialog is shown.
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.gettingTrackInfoItem = null;
        this.this$0.showDialog(2);
    }
}
