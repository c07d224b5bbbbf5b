package com.dradenor.MahmoudKhalilAlHusaryQuran;

/**
 * Shows dialog 2 with only the item's title and description; artist, album and year are left
 * blank.
 */
final class ShowTrackInfoTask implements Runnable {

    final Audio340036 this$0;
    final AudioItem val$a;

    ShowTrackInfoTask(Audio340036 audio, AudioItem item) {
        this$0 = audio;
        val$a = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.trackInfoItem = null;

        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        // Shown only after every field is set.
        this$0.showDialog(2);
    }
}
