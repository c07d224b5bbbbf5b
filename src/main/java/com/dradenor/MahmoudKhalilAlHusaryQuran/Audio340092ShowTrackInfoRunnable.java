/*
 * Runnable that shows the track-info dialog from the audio item alone. It closes dialog 3 and
 * clears the pending task and item. It copies the item's title and description, resets the scroll
 * to 0, and opens dialog 2.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340092ShowTrackInfoRunnable implements Runnable {
    final Audio340092 activity;
    final AudioItem audioItem;

    Audio340092ShowTrackInfoRunnable(Audio340092 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.gettingTrackInfoItem = null;
        this.activity.trackInfoTitle = this.audioItem.title;
        // Artist, album, year and shoutcast are set empty so that values left from an earlier
        // track are not shown.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.trackInfoShowing = true;
        this.activity.showDialog(2);
    }
}
