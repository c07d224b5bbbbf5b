/*
 * Stream info callback for Audio340005: a result goes to showTrackInfo with the track captured at
 * construction, and an error may record its url.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340005DownloadListener implements StreamInfoTask.DownloadListener {
    final Audio340005 audio;
    final AudioItem track;
    
    Audio340005DownloadListener(Audio340005 activity, AudioItem audioItem) {
        audio = activity;
        track = audioItem;
    }
    
    @Override
    public final void onResult(DownloadResult downloadResult) {
        audio.showTrackInfo(track, downloadResult);
    }
    
    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 record the url as lastFailedUrl; every other failure is
        // ignored.
        if (code != -3) {
            // The nested checks equal code == -3 || code == -1, so -3 falls through to the store.
            if (code != -1) {
                return;
            }
        }
        audio.lastFailedUrl = url;
    }
}
