/*
 * Completes a TrackInfo lookup for one track. It removes dialog 3, drops currentTask, writes title
 * and description from the track and artist, album and year from the TrackInfo, then opens dialog
 * 2. Shoutcast is always blank.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340056TrackInfoListener
        implements TrackInfoListener {
    final Audio340056 owner;
    final AudioItem track;
    
    Audio340056TrackInfoListener( Audio340056 owner, AudioItem track ) {
        this.owner = owner;
        this.track = track;
    }
    
    @Override
    public final void onTrackInfo( TrackInfo trackInfo ) {
        owner.removeDialog( 3 );
        owner.currentTask = null;

        owner.trackInfoTitle = track.title;

        // When trackInfo is null, dialog 2 still opens, with artist, album and year as empty
        // strings.
        if ( null != trackInfo ) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;

        owner.trackInfoScrollY = 0;

        owner.showingTrackInfo = true;
        // pendingItem is cleared only after showingTrackInfo is true, so it stays set until the
        // fields are complete.
        owner.pendingItem = null;

        owner.showDialog( 2 );
    }
}
