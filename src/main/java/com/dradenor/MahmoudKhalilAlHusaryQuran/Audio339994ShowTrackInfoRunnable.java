package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339994ShowTrackInfoRunnable implements Runnable {
    final Audio339994 audio;
    final AudioItem item;

    Audio339994ShowTrackInfoRunnable(Audio339994 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Fills the same fields as Audio339994TrackInfoListener when no track info is available. Here pendingItem
     * is cleared before the fields are set.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.pendingTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
