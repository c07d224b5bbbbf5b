/*
 * Receives the track-info result for one AudioItem, fills Audio340035's info fields and replaces
 * dialog 3 with dialog 2. A null TrackInfo leaves artist, album and year as empty strings, while
 * the title and description are always the item's own. trackInfoTask is cleared at the start, and
 * pendingTrackInfoItem only after showingTrackInfo is set.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340035TrackInfoListener implements TrackInfoListener {
    private final Audio340035 audio;
    private final AudioItem item;

    Audio340035TrackInfoListener
        (final Audio340035 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.trackInfoTask = null;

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

        // The scroll position is reset after every field is set and before the info is shown.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingTrackInfoItem = null;
        audio.showDialog(2);
    }
}
