/*
 * Receives fetched track info for one item and fills the owner's display fields before swapping
 * dialog 3 for dialog 2. The task reference is cleared first and trackInfoItem last.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339976TrackInfoListener implements TrackInfoListener {

    final AudioItem item;
    final Audio339976 audio;

    Audio339976TrackInfoListener(Audio339976 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo (TrackInfo info) {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;
        // A null info blanks artist, album and year to empty strings, so values from an earlier
        // item never remain.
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
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.trackInfoItem = null;
        audio.showDialog(2);
    }
}
