/*
 * Completes a track-info fetch on Audio339994. Dialog 3 is removed and pendingTask dropped, the
 * title and description come from the captured item, and artist, album and year come from the
 * result, or are empty strings when it is null. Dialog 2 is shown after pendingItem is cleared.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339994TrackInfoListener implements TrackInfoListener {
    final Audio339994 audio;

    final AudioItem item;

    Audio339994TrackInfoListener(Audio339994 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.pendingTask = null;
        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingItem = null;
        audio.showDialog(2);
    }
}
