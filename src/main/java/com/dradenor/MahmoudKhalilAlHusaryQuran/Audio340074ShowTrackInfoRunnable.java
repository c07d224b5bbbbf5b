/*
 * Runnable that replaces dialog 3 with dialog 2 on Audio340074, filling the owner's track info
 * fields from one captured item.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

/**
 * Shows only the item's own title and description, with artist, album, year and shoutcast left
 * empty.
 */
final class Audio340074ShowTrackInfoRunnable implements Runnable {
    final Audio340074 owner;
    final AudioItem item;

    Audio340074ShowTrackInfoRunnable(Audio340074 activity, AudioItem item) {
        owner = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // The task and pending item are cleared first, so no fetch or item stays recorded as
        // pending.
        owner.trackInfoTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The scroll offset is reset so a position kept from an earlier item is not reused.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
