/*
 * Runnable that removes dialog 3, clears the activity's info task and pending item, and fills the
 * track-info fields from the item alone. It blanks artist, album, year and shoutcast, resets the
 * scroll offset to 0, sets showingTrackInfo and opens dialog 2.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339985ShowInfoRunnable implements Runnable {
    final Audio339985 activity;
    final AudioItem item;

    Audio339985ShowInfoRunnable(Audio339985 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.infoTask = null;
        this.activity.pendingItem = null;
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
