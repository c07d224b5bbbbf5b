/*
 * Clears the activity's trackInfoTask and pendingItem, fills its track display fields from one
 * AudioItem, and shows dialog 2 after removing dialog 3.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

/**
 * Shows the track-info dialog with only the item's title and description. Artist, album, year and
 * shoutcast are blanked.
 */
final class Audio339984ShowTrackInfoRunnable implements Runnable {
    final Audio339984 activity;
    final AudioItem audioItem;

    Audio339984ShowTrackInfoRunnable(Audio339984 audio, AudioItem audioItem) {
        this.activity = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // The task and pending item are cleared before any field is written, and showingTrackInfo
        // is set before dialog 2 is requested.
        this.activity.trackInfoTask = null;
        this.activity.pendingItem = null;
        this.activity.trackTitle = this.audioItem.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackYear = "";
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.audioItem.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
