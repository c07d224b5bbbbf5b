package com.dradenor.MahmoudKhalilAlHusaryQuran;

/**
 * Shows the track-info dialog with only the item's title and description. Artist, album, year and
 * shoutcast are blanked.
 */
final class Audio339984$18 implements Runnable {
    final Audio339984 activity;
    final AudioItem audioItem;

    Audio339984$18(Audio339984 audio339984, AudioItem audioItem) {
        this.activity = audio339984;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio339984.clearTrackInfoState(this.activity);
        Audio339984.resetTrackInfoDialog(this.activity);
        this.activity.trackInfoTitle = this.audioItem.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        Audio339984.refreshTrackInfoFields(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
