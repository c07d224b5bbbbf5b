/*
 * Track-info callback for an Audio340000 screen, bound to one item at construction. When a lookup
 * ends, it closes dialog 3 and clears the task. The title and description come from the item.
 * Artist, album and year come from the result, or are empty strings when the result is null. The
 * shoutcast text is always cleared. It then marks the info as showing, drops the pending item and
 * opens dialog 2.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340000TrackInfoListener implements TrackInfoListener {
    final Audio340000 audio;
    final AudioItem item;

    Audio340000TrackInfoListener(Audio340000 activity, AudioItem audioItem) {
        this.audio = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        this.audio.trackInfoTitle = this.item.title;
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
        // The scroll is reset and the flag set before the dialog is shown.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.gettingTrackInfoItem = null;
        this.audio.showDialog(2);
    }
}
