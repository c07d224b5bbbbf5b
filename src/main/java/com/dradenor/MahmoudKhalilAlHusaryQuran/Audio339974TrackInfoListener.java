/*
 * Track info callback bound to an Audio339974 and the AudioItem it was made for. It copies the
 * item's title and description, and the loaded artist, album and year when present, into the
 * activity's fields.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339974TrackInfoListener implements TrackInfoListener {
    final Audio339974 audio;
    final AudioItem item;

    Audio339974TrackInfoListener(Audio339974 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    /**
     * Closes dialog 3, fills the info fields for the item and opens dialog 2.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        // The task reference is dropped before any field is written.
        this.audio.trackInfoTask = null;
        this.audio.trackInfoTitle = this.item.title;
        // A null trackInfo still opens dialog 2, with artist, album and year left empty.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        // The flag is set before showDialog(2) is called.
        this.audio.showingTrackInfo = true;
        // The pending item is cleared only after every field is filled, just before dialog 2
        // opens.
        this.audio.trackInfoItem = null;
        this.audio.showDialog(2);
    }
}
