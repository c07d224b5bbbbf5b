/*
 * Runnable that shows track info built only from the item's own title and description: it removes
 * dialog 3, clears the pending lookup and item fields, then opens dialog 2.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class ShowTrackInfoTask implements Runnable {

    final Audio340036 audio;
    final AudioItem item;

    ShowTrackInfoTask(Audio340036 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoItem = null;

        audio.trackInfoTitle = item.title;
        // Artist, album, year and Shoutcast are set to empty strings so values from an earlier
        // track don't carry over.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
