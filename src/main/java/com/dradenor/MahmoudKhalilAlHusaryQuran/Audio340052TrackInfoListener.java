/*
 * Handles the end of a TrackInfo lookup for one AudioItem. Dialog 3 is removed, infoTask is
 * cleared, the owner's track-info fields are filled and dialog 2 is shown. Title and description
 * come from the item, artist, album and year come from the TrackInfo, and shoutcast is always
 * blank.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340052TrackInfoListener implements TrackInfoListener {
    final Audio340052 audio;

    final AudioItem track;

    Audio340052TrackInfoListener(Audio340052 activity, AudioItem audioItem) {
        this.audio = activity;
        this.track = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.infoTask = null;
        // The local activity is reassigned to this.audio before each write, so every field lands
        // on the same owner as the this.audio lines below.
        Audio340052 activity = this.audio;
        activity.trackInfoTitle = this.track.title;
        // When trackInfo is null, artist, album and year become empty strings rather than null.
        if (trackInfo != null) {
            activity = this.audio;
            activity.trackInfoArtist = trackInfo.artist;
            activity = this.audio;
            activity.trackInfoAlbum = trackInfo.album;
            activity = this.audio;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity = this.audio;
            activity.trackInfoArtist = "";
            activity = this.audio;
            activity.trackInfoAlbum = "";
            activity = this.audio;
            activity.trackInfoYear = "";
        }
        activity = this.audio;
        activity.trackInfoShoutcast = "";
        activity = this.audio;
        activity.trackInfoDescription = this.track.description;
        // The scroll offset returns to 0 and pendingItem is cleared only after the text fields,
        // just before showDialog(2).
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.pendingItem = null;
        this.audio.showDialog(2);
    }
}
