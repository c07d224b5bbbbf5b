/*
 * Displays an item in dialog 2 without fetched track info. The activity's task and pending item
 * are cleared, and its info fields are filled from the item alone.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339978ShowTrackInfoRunnable implements Runnable {
    final Audio339978 activity;
    final AudioItem item;

    Audio339978ShowTrackInfoRunnable(Audio339978 audio, AudioItem audioItem) {
        this.activity = audio;
        this.item = audioItem;
    }

    /**
     * Shows the item's title and description with every other info field blanked, then opens
     * dialog 2 after dialog 3 is removed.
     */
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        // pendingInfoItem is cleared here before the fields are set, whereas
        // Audio339978TrackInfoListener clears it after.
        this.activity.pendingInfoItem = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
