/*
 * Lookup callback for an Audio340001 screen, fixed to one item. It closes dialog 3 and clears
 * infoTask. Artist, album and year are copied from the result, with empty strings when the result
 * is null, and the title and description are taken from the item. The scroll is reset and the info
 * marked as showing, and only then is pendingItem cleared and dialog 2 opened.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340001TrackInfoListener implements TrackInfoListener {
    final AudioItem item;
    final Audio340001 activity;

    Audio340001TrackInfoListener(Audio340001 audio, AudioItem audioItem) {
        activity = audio;
        item =  audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.infoTask = null;
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.pendingItem = null;
        this.activity.showDialog(2);
    }
}
