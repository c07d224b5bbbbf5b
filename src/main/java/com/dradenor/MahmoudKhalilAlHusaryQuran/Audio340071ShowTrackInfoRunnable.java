/*
 * Shows the track info dialog for one item using only its own title and description, after closing
 * dialog 3 and clearing the activity's pending task and item.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340071ShowTrackInfoRunnable implements Runnable {
    final Audio340071 outer;
    final AudioItem item;

    Audio340071ShowTrackInfoRunnable(Audio340071 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoItem = null;

        outer.trackTitle = item.title;
        // Artist, album, year and shoutcast are blanked so values from an earlier track are not
        // shown.
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;

        outer.trackInfoScrollY = 0;
        outer.trackInfoShowing = true;

        outer.showDialog(2);
    }
}
