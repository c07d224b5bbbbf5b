/*
 * Receives a track-info lookup result for an item, fills the activity's shared track-info fields,
 * and swaps dialog 3 for dialog 2. Title and description always come from the item; only artist,
 * album and year come from the result.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class TrackInfoCallbackImpl implements TrackInfoListener {

    final Audio340036 audio;

    final AudioItem item;

    TrackInfoCallbackImpl(Audio340036 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.trackInfoTask = null;

        audio.trackInfoTitle = item.title;
        // A null result is handled like an empty one: the three fields become empty strings, never
        // null.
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
        audio.trackInfoItem = null;

        audio.showDialog(2);
    }
}
