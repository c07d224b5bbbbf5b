/*
 * Fallback runnable for an Audio340001 screen. It closes dialog 3, drops infoTask and pendingItem,
 * and sets the track-info title and description from the item. Every other text field is emptied
 * and the scroll goes back to the top before dialog 2 is opened.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340001ShowTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio340001 activity;

    Audio340001ShowTrackInfoRunnable(Audio340001 audio, AudioItem audioItem) {
        this.activity = audio;
        this.item = audioItem;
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
