/*
 * Opens dialog 2 for one track without any looked-up TrackInfo. Title and description come from
 * the track, and artist, album, year and shoutcast are set to empty strings.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340056ShowTrackInfoRunnable
        implements Runnable {
    final Audio340056 owner;
    final AudioItem track;

    Audio340056ShowTrackInfoRunnable( Audio340056 owner, AudioItem track ) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed and currentTask set to null before any field changes.
        owner.removeDialog( 3 );
        owner.currentTask = null;
        // The pending item is cleared before the fields are filled.
        owner.pendingItem = null;

        owner.trackInfoTitle = track.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;

        // The scroll offset and showingTrackInfo are set after all text fields, with showDialog(2)
        // last.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog( 2 );
    }
}
