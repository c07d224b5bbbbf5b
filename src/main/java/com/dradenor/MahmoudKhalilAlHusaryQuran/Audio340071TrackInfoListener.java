/*
 * Copies fetched TrackInfo for one item into Audio340071's track fields and shows dialog 2 after
 * removing dialog 3. Title and description always come from the item; artist, album and year come
 * from the TrackInfo, or are emptied when it is null.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340071TrackInfoListener implements TrackInfoListener {
    final Audio340071 outer;
    final AudioItem item;

    Audio340071TrackInfoListener(Audio340071 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        outer.removeDialog(3);
        outer.trackInfoTask = null;

        outer.trackTitle = item.title;
        if (info != null) {
            outer.trackArtist = info.artist;
            outer.trackAlbum = info.album;
            outer.trackYear = info.year;
        }
        else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;

        outer.trackInfoScrollY = 0;

        outer.trackInfoShowing = true;
        // trackInfoItem is cleared last, after trackInfoShowing is set, so both are updated before
        // showDialog(2) runs.
        outer.trackInfoItem = null;
        outer.showDialog(2);
    }
}
