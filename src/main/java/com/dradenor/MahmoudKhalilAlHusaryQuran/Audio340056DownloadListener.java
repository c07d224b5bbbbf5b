/*
 * Relays one track's stream-info download to its owner: a result goes with the captured track to
 * showTrackInfo, and a failure can only update lastFailedUrl.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340056DownloadListener
        implements StreamInfoTask.DownloadListener {
    final Audio340056 owner;
    final AudioItem track;
    
    Audio340056DownloadListener( Audio340056 owner, AudioItem track ) {
        this.owner = owner;
        this.track = track;
    }
    
    @Override
    public final void onResult( DownloadResult downloadResult ) {
        // The captured track, not the result, tells the owner which item to show.
        owner.showTrackInfo( track, downloadResult );
    }

    @Override
    public final void onError( String url, int code ) {
        // Keeps the URL only for codes -3 and -1. Any other code leaves owner.lastFailedUrl
        // unchanged.
        if ( -3 == code || -1 == code ) {
            owner.lastFailedUrl = url;
        }
    }    
}
