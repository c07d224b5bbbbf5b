/*
 * Runnable that replaces dialog 3 with dialog 2, filling the track info fields only from the
 * AudioItem's title and description.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340015ShowInfoTask implements Runnable {
    final Audio340015 activity;
    final AudioItem item;

    Audio340015ShowInfoTask(final Audio340015 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows only the item's title and description. Unlike the listener, this clears
        // pendingItem before filling the fields.
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are emptied so values from an earlier track don't
        // show.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Reset to 0 so the dialog opens scrolled to the top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
