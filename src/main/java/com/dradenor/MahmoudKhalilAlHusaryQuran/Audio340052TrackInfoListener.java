package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340052TrackInfoListener implements TrackInfoListener {
    final /* synthetic */ Audio340052 this$0;

    final /* synthetic */ AudioItem val$track;

    Audio340052TrackInfoListener(Audio340052 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$track = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed, and the old values cleared, before the new values are filled in.
        this.this$0.removeDialog(3);
        this.this$0.infoTask = null;
        Audio340052 activity = this.this$0;
        activity.trackInfoTitle = this.val$track.title;
        // With no track info, artist, album and year are blanked so the previous track's values do
        // not remain.
        if (trackInfo != null) {
            activity = this.this$0;
            activity.trackInfoArtist = trackInfo.artist;
            activity = this.this$0;
            activity.trackInfoAlbum = trackInfo.album;
            activity = this.this$0;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity = this.this$0;
            activity.trackInfoArtist = "";
            activity = this.this$0;
            activity.trackInfoAlbum = "";
            activity = this.this$0;
            activity.trackInfoYear = "";
        }
        activity = this.this$0;
        activity.trackInfoShoutcast = "";
        activity = this.this$0;
        // Title and description always come from the track itself, whether or not track info was
        // found.
        activity.trackInfoDescription = this.val$track.description;
        // All fields are set before the views refresh and dialog 2 is shown, so the dialog opens
        // with this track's values.
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.pendingItem = null;
        this.this$0.showDialog(2);
    }
}
