package com.dradenor.MahmoudKhalilAlHusaryQuran;

/**
 * Fills the track info fields from fetched info and then shows dialog 2.
 */
final class TrackInfoCallbackImpl implements TrackInfoListener {

    final Audio340036 this$0;

    final AudioItem val$a;

    TrackInfoCallbackImpl(Audio340036 audio, AudioItem item) {
        this$0 = audio;
        val$a = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;

        this$0.trackInfoTitle = val$a.title;
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            // Blanks these when nothing was fetched, so fields from an earlier track are not
            // shown.
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.trackInfoItem = null;

        // Shown only after every field is set.
        this$0.showDialog(2);
    }
}
