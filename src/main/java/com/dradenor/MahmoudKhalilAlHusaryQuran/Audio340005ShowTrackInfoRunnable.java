package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340005ShowTrackInfoRunnable implements Runnable {
    final Audio340005 this$0;
    final AudioItem track;
    
    Audio340005ShowTrackInfoRunnable(Audio340005 audio340005, AudioItem audioItem) {
        this$0 = audio340005;
        track = audioItem;
    }
    
    @Override
    public final void run() {
        // Fallback that shows dialog 2 with only the track's title and description. Unlike the
        // listener, pendingItem is cleared before the fields are filled.
        this$0.removeDialog(3);
        this$0.currentTask = null;
        this$0.pendingItem = null;
        this$0.trackInfoTitle = track.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = track.description;
        this$0.trackInfoScrollY = 0;
        this$0.trackInfoShowing = true;
        this$0.showDialog(2);
    }
}
