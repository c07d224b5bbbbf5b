/*
 * Fills Audio340067's track info fields from the item alone: title and description come from the
 * item, and artist, album, year and the shoutcast text are emptied. It removes dialog 3, clears
 * infoTask and pendingItem, resets the scroll offset to 0 and shows dialog 2.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340067ShowTrackInfoRunnable implements Runnable {
    final Audio340067 activity;
    final AudioItem trackInfoItem;

    Audio340067ShowTrackInfoRunnable(Audio340067 activity, AudioItem trackInfoItem) {
        this.activity = activity;
        this.trackInfoItem = trackInfoItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.pendingItem = null;

        activity.trackInfoTitle = trackInfoItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = trackInfoItem.description;

        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
