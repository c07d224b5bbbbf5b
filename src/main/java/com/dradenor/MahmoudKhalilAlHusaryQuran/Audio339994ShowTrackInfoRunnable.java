package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339994ShowTrackInfoRunnable implements Runnable {
    final Audio339994 this$0;
    final AudioItem val$item;

    Audio339994ShowTrackInfoRunnable(Audio339994 audio, AudioItem item) {
        this$0 = audio;
        val$item = item;
    }

    /**
     * Fills the same fields as Audio339994TrackInfoListener when no track info is available. Here pendingItem
     * is cleared before the fields are set.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.pendingTask = null;
        this$0.pendingItem = null;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
