/*
 * Receives the result of a track-info lookup for one audio item and writes it into the activity's
 * track-info fields, then closes dialog 3 and opens dialog 2. A null TrackInfo leaves artist,
 * album and year empty. The title and description always come from the audio item, and clearing
 * trackInfoTask and gettingTrackInfoItem marks the lookup as finished.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340092TrackInfoListener implements TrackInfoListener {
    final Audio340092 activity;
    final AudioItem audioItem;

    Audio340092TrackInfoListener(Audio340092 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.trackInfoTitle = this.audioItem.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The shoutcast field is always cleared here, since this path carries no stream status.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        // The fields are filled in before showDialog, so the dialog opens with this track's values.
        this.activity.trackInfoScrollY = 0;
        this.activity.trackInfoShowing = true;
        this.activity.gettingTrackInfoItem = null;
        this.activity.showDialog(2);
    }
}
