package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339974ShowTrackInfoRunnable implements Runnable {
    final Audio339974 audio;
    final AudioItem item;

    Audio339974ShowTrackInfoRunnable(Audio339974 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    /**
     * Used when no track info is available: only the title and description are filled, and the
     * other fields are cleared.
     */
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        // Here the item is cleared before the fields are set, whereas the track-info listener clears
        // it after.
        this.audio.trackInfoItem = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
