package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339999ShowTrackInfoRunnable implements Runnable {

    final AudioItem item;
    final Audio339999 audio;

    Audio339999ShowTrackInfoRunnable(Audio339999 audio,AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // First, let's close the "Getting Track info" dialog.
        audio.removeDialog(Audio339999.DIALOG_GETTING_TRACK_INFO);

        // Then, we create and show a simple "Track Information" dialog.
        audio.trackInfoTask = null;
        audio.trackInfoItem = null;

        // Fallback without fetched info. The fields live on the activity, so every one is reset to
        // stop an earlier track's values from carrying over.
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.trackInfoScrollY = 0;

        // And we show it.
        audio.showingTrackInfo = true;
        audio.showDialog(Audio339999.DIALOG_TRACK_INFO);
    }
}
