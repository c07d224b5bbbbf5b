package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340005TrackInfoListener implements TrackInfoListener {
    final Audio340005 this$0;
    final AudioItem track;
    
    Audio340005TrackInfoListener(Audio340005 audio340005, AudioItem audioItem) {
        this$0 = audio340005;
        track = audioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo newTrackInfo) {
        // Dialog 3 is removed and the fields cleared before dialog 2 opens. Null track info leaves
        // artist, album and year empty. Title and description always come from the track.
        this$0.removeDialog(3);
        this$0.currentTask = null;
        this$0.trackInfoTitle = track.title;
        if (newTrackInfo != null) {
            this$0.trackInfoArtist = newTrackInfo.artist;
            this$0.trackInfoAlbum = newTrackInfo.album;
            this$0.trackInfoYear = newTrackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = track.description;
        this$0.trackInfoScrollY = 0;
        // Marked as showing before the dialog opens.
        this$0.trackInfoShowing = true;
        this$0.pendingItem = null;
        this$0.showDialog(2);
    }
}
