/*
 * Receives the tags read for one Audio339931 item: removes dialog 3, takes title and description
 * from the item and artist, album and year from the tags, then shows dialog 2 with the scroll
 * reset.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339931TrackInfoListener implements TrackInfoListener {
    final Audio339931 audio;
    final AudioItem item;
    
    Audio339931TrackInfoListener(Audio339931 activity, AudioItem audioItem) {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;
        // A null TrackInfo means no tags were read; the three fields are blanked so an earlier
        // track's values don't stay.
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
        audio.gettingTrackInfoItem = null;
        audio.showDialog(2);
    }
}
