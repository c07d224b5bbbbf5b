/*
 * Callback that fills the activity's track info fields from a TrackInfo and the AudioItem, then
 * shows dialog 2; trackInfoTask is cleared so the activity no longer holds the finished task.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340015TrackInfoListener implements TrackInfoListener {

    final Audio340015 activity;
    final AudioItem item;

    Audio340015TrackInfoListener(final Audio340015 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed first. Dialog 2 is shown last, after the fields are filled and
        // pendingItem is cleared.
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.title;
        // A null trackInfo still opens the dialog, with artist, album and year set to empty
        // strings rather than left over from an earlier track.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Cleared whether or not trackInfo is null, because this callback never reads a shoutcast
        // value from TrackInfo.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingItem = null;
        activity.showDialog(2);
    }

}
