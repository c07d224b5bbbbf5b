package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339999TrackInfoListener implements TrackInfoListener {

    final AudioItem item;
    final Audio339999 audio;

    Audio339999TrackInfoListener(Audio339999 audio,AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Close the "Getting Track info" dialog, then show the "Track Information" dialog.
        audio.removeDialog(Audio339999.DIALOG_GETTING_TRACK_INFO);
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;
        // A null trackInfo blanks artist, album and year, so values from an earlier track are not
        // shown.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Always cleared, since this path never has shoutcast data.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        // Set before the pending item is cleared and the track info dialog is shown.
        audio.showingTrackInfo = true;
        audio.trackInfoItem = null;
        audio.showDialog(Audio339999.DIALOG_TRACK_INFO);
    }
}
