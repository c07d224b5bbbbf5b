package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339976$17 implements TrackInfoListener {

    final AudioItem item;
    final Audio339976 audio;

    Audio339976$17(Audio339976 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo (TrackInfo info) {
        audio.removeDialog(3);
        Audio339976.clearTrackInfo(audio);
        audio.trackInfoTitle = item.title;
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio339976.refreshTrackInfoFields(audio);
        audio.showingTrackInfo = true;
        Audio339976.prepareTrackInfoView(audio);
        audio.showDialog(2);
    }
}
