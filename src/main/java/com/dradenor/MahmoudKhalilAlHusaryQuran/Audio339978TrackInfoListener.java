/*
 * Completes a track-info lookup for one item. It closes dialog 3 and clears the running task and
 * pending item. It takes the title and description from the item and the artist, album and year
 * from trackInfo, then opens dialog 2.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339978TrackInfoListener implements TrackInfoListener {
    final Audio339978 activity;
    final AudioItem item;

    Audio339978TrackInfoListener(Audio339978 audio, AudioItem audioItem) {
        this.activity = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.trackInfoTitle = this.item.title;
        // A null trackInfo yields empty strings, so no values from an earlier item survive.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Shoutcast text is cleared here whatever trackInfo holds.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.pendingInfoItem = null;
        this.activity.showDialog(2);
    }
}
