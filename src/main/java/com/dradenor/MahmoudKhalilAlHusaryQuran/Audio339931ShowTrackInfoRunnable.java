/*
 * Runnable that removes dialog 3 on an Audio339931 screen, drops its pending task and item, and
 * fills the track info fields from the item alone, with artist, album, year and stream text blank,
 * before showing dialog 2.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339931ShowTrackInfoRunnable implements Runnable {
    final Audio339931 audio;
    final AudioItem item;
    
    Audio339931ShowTrackInfoRunnable(Audio339931 activity, AudioItem audioItem) {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.gettingTrackInfoItem = null;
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
