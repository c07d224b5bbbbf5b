/*
 * Posted to show dialog 2 for an item whose details could not be read. infoTask and pendingItem
 * are cleared before any field is set. Only the title and description come from the item, while
 * artist, album, year and shoutcast text are blanked and the scroll position starts at 0.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340032ShowTrackInfoRunnable implements Runnable {

    final Audio340032 audio;
    final AudioItem item;

    Audio340032ShowTrackInfoRunnable(Audio340032 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3: track info progress, dialog 2: track info.
        this.audio.removeDialog(3);
        this.audio.infoTask = null;
        this.audio.pendingItem = null;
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
