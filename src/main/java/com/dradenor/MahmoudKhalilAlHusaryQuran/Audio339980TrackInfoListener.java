/*
 * Handles a TrackInfo result for Audio339980: closes dialog 3, clears infoLoadTask and
 * pendingTrackInfoItem, copies title and description from the item and artist, album and year from
 * the result, blanks shoutcast, resets the scroll and shows dialog 2.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339980TrackInfoListener implements TrackInfoListener {
    final Audio339980 outer;

    final AudioItem item;

    Audio339980TrackInfoListener(Audio339980 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.infoLoadTask = null;

        outer.trackInfoTitle = item.title;

        // A null result blanks the three fields instead of leaving the previous item's values in
        // place.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.pendingTrackInfoItem = null;

        outer.showDialog(2);
    }
}
