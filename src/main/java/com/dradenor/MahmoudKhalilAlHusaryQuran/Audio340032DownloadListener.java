package com.dradenor.MahmoudKhalilAlHusaryQuran;

/**
 * Download callback tied to one AudioItem. Results are passed back with that item.
 */
final class Audio340032DownloadListener implements StreamInfoTask.DownloadListener {

    final Audio340032 audio;
    final AudioItem item;
    
    Audio340032DownloadListener(Audio340032 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onResult(DownloadResult result) {
        this.audio.showTrackInfo(this.item, result);
    }
    
    @Override
    public final void onError(String url, int code) {
        // Keep the url only for error codes -1 and -3.
        switch (code) {
            case -1: 
            case -3: 
                // Other codes leave any earlier lastFailedUrl in place.
                this.audio.lastFailedUrl = url;
                break;
            default: break;
        }
    } 

}
