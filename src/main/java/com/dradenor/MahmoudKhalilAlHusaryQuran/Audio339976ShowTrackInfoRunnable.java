/*
 * Shows dialog 2 for an item without fetched track info. Dialog 3 is removed, the task and
 * trackInfoItem are cleared, and only the title and description come from the item.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339976ShowTrackInfoRunnable implements Runnable {
    final Audio339976 audio;
    final AudioItem item;

    Audio339976ShowTrackInfoRunnable(Audio339976 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run () {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Each display starts from a scroll offset of zero.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
