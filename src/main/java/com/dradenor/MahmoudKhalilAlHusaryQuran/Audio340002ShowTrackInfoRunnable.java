package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340002ShowTrackInfoRunnable implements Runnable {
    
    final Audio340002 audio;
    final AudioItem item;

    Audio340002ShowTrackInfoRunnable(Audio340002 activity, AudioItem audioItem) {
        this.audio = activity;
        this.item = audioItem;
    }

    /**
     * Fallback that fills only the title and description from item and clears every other
     * field.
     */
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.infoTask = null;
        this.audio.pendingItem = null;

        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;

        // The scroll is reset only after all fields are set.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
