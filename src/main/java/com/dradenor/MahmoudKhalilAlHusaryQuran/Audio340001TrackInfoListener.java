package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340001TrackInfoListener implements TrackInfoListener {
    final AudioItem audioItem_;
    final Audio340001 this_;

    Audio340001TrackInfoListener(Audio340001 audio340001, AudioItem itemAudioItem_) {
        this_ = audio340001;
        audioItem_ =  itemAudioItem_;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. Title and description always come from the
        // item. A null trackInfo leaves artist, album and year empty.
        this.this_.removeDialog(3);
        this.this_.infoTask = null;
        this.this_.trackInfoTitle = this.audioItem_.title;
        if (trackInfo != null) {
            this.this_.trackInfoArtist = trackInfo.artist;
            this.this_.trackInfoAlbum = trackInfo.album;
            this.this_.trackInfoYear = trackInfo.year;
        } else {
            this.this_.trackInfoArtist = "";
            this.this_.trackInfoAlbum = "";
            this.this_.trackInfoYear = "";
        }
        this.this_.trackInfoShoutcast = "";
        this.this_.trackInfoDescription = this.audioItem_.description;
        this.this_.trackInfoScrollY = 0;
        // The flag is set before showDialog(2) opens the dialog.
        this.this_.showingTrackInfo = true;
        this.this_.pendingItem = null;
        this.this_.showDialog(2);
    }
}
