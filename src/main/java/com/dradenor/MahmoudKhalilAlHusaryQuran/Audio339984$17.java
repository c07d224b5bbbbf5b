package com.dradenor.MahmoudKhalilAlHusaryQuran;

/**
 * The state is cleared before the fields are assigned, so values from an earlier track do not
 * carry over. Title and description always come from the audio item. The others come from
 * trackInfo, or are empty when it is null.
 */
final class Audio339984$17 implements TrackInfoListener {
    final Audio339984 activity;
    final AudioItem audioItem;

    Audio339984$17(Audio339984 audio339984, AudioItem audioItem) {
        this.activity = audio339984;
        this.audioItem = audioItem;
    }

    @Override
    public final void onInfoLoaded(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audio339984.clearTrackInfoState(this.activity);
        this.activity.trackInfoTitle = this.audioItem.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        // Runs after every field is assigned, so the display reflects this track.
        Audio339984.refreshTrackInfoFields(this.activity);
        this.activity.showingTrackInfo = true;
        Audio339984.resetTrackInfoDialog(this.activity);
        this.activity.showDialog(2);
    }
}
