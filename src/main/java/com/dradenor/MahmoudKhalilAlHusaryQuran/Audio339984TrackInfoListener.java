/*
 * Turns a TrackInfo result into the activity's track-info dialog: it closes dialog 3, clears
 * trackInfoTask, fills trackTitle and trackDescription from the audio item and trackArtist,
 * trackAlbum and trackYear from the result, blanks trackShoutcast, marks the info as showing,
 * clears pendingItem and opens dialog 2.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339984TrackInfoListener implements TrackInfoListener {
    final Audio339984 activity;
    final AudioItem audioItem;

    Audio339984TrackInfoListener(Audio339984 audio, AudioItem audioItem) {
        this.activity = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.trackTitle = this.audioItem.title;
        // With a null result the three fields are set to empty strings, so no earlier track's
        // values remain.
        if (trackInfo != null) {
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackAlbum = trackInfo.album;
            this.activity.trackYear = trackInfo.year;
        } else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackYear = "";
        }
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.audioItem.description;
        // Reset after every field is assigned, so the display reflects this track.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.pendingItem = null;
        this.activity.showDialog(2);
    }
}
