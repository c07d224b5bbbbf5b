/*
 * Closes dialog 3 on an Audio339973 and opens dialog 2, using only the stored item's title and
 * description. Artist, album, year and shoutcast are set empty.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339973ShowTrackInfoRunnable implements Runnable {
    final Audio339973 owner;
    final AudioItem item;

    Audio339973ShowTrackInfoRunnable(Audio339973 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.currentTask = null;
        // The pending item is cleared here, before the fields are filled.
        owner.pendingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
