/*
 * Posted runnable for an Audio340000 screen. It closes dialog 3, drops the running lookup and the
 * pending item, and fills the track-info fields from the item alone: title and description, with
 * artist, album, year and shoutcast text empty and the scroll at the top. It then sets
 * showingTrackInfo and opens dialog 2.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340000ShowTrackInfoRunnable implements Runnable {
    final Audio340000 audio;
    final AudioItem item;

    Audio340000ShowTrackInfoRunnable(Audio340000 activity, AudioItem audioItem) {
        this.audio = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        // Here the pending item is cleared before the fields are set.
        this.audio.gettingTrackInfoItem = null;
        this.audio.trackInfoTitle = this.item.title;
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
