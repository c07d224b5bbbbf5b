/*
 * Posted to show dialog 2 when an item's details cannot be read. Dialog 3 is removed and
 * trackInfoTask and pendingTrackInfoItem are cleared. Only the title and description come from the
 * item, the other fields are blanked and the scroll position is reset.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340035ShowTrackInfoRunnable implements Runnable {
    private final Audio340035 audio;
    private final AudioItem item;

    Audio340035ShowTrackInfoRunnable
        (final Audio340035 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.pendingTrackInfoItem = null;
        audio.trackInfoTitle = item.title;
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
