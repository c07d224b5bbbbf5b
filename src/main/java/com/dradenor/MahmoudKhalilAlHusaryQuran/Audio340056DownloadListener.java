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
        owner.showTrackInfo( track, downloadResult );
    }

    @Override
    public final void onError( String html, int readState ) {
        // Keeps the HTML only for read states -3 and -1. Any other state leaves owner.lastHtml
        // unchanged.
        if ( -3 == readState || -1 == readState ) {
            owner.lastHtml = html;
        }
    }    
}
