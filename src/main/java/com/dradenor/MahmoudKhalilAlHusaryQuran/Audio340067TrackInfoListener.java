/*
 * Callback that copies fetched TrackInfo for one item into Audio340067. It removes dialog 3,
 * clears infoTask, takes title and description from the item, and takes artist, album and year
 * from the TrackInfo, or empties them when it is null. The shoutcast text is always emptied and
 * the scroll offset reset to 0.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340067TrackInfoListener implements TrackInfoListener {
    final Audio340067 activity;
    final AudioItem trackInfoItem;

    Audio340067TrackInfoListener(Audio340067 activity, AudioItem trackInfoItem) {
        this.activity = activity;
        this.trackInfoItem = trackInfoItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.infoTask = null;

        activity.trackInfoTitle = trackInfoItem.title;

        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = trackInfoItem.description;

        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        // pendingItem is cleared only after the fields and showingTrackInfo are set, just before
        // dialog 2 is shown.
        activity.pendingItem = null;
        activity.showDialog(2);
    }
}
