/*
 * Runs when no track info could be fetched for an item. It closes dialog 3, clears the pending
 * task and item, fills the track-info fields from the item alone and opens dialog 2.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339995ShowTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio339995 audio;

    Audio339995ShowTrackInfoRunnable(Audio339995 activity, AudioItem audioItem) {
        this.audio = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.infoTask = null;
        this.audio.pendingItem = null;
        this.audio.trackInfoTitle = this.item.title;
        // Blanking these four fields drops whatever an earlier lookup left in them.
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
