/*
 * Shows dialog 2 for an item without any fetched track info: it closes dialog 3 and drops the
 * pending task. Artist, album, year and shoutcast are left blank, and title and description come
 * from the item.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340087TrackInfoRunnable implements Runnable {
    Audio340087TrackInfoRunnable(Audio340087 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        // Unlike the listener, this clears the pending item before filling in the fields.
        owner.gettingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // As in the listener, the scroll offset is reset so dialog 2 opens at the top.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio340087 owner;
    final AudioItem item;
}
