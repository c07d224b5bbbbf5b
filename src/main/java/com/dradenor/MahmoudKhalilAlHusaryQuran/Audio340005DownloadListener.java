package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340005DownloadListener implements StreamInfoTask.DownloadListener {
    final Audio340005 audio;
    final AudioItem track;
    
    Audio340005DownloadListener(Audio340005 audio340005, AudioItem audioItem) {
        audio = audio340005;
        track = audioItem;
    }
    
    @Override
    public final void onResult(DownloadResult downloadResult) {
        audio.showTrackInfo(track, downloadResult);
    }
    
    @Override
    public final void onError(String tag, int responseCode) {
        // Only response codes -3 and -1 record the tag as lastFailedUrl; every other failure is
        // ignored.
        if (responseCode != -3) {
            if (responseCode != -1) {
                return;
            }
        }
        audio.lastFailedUrl = tag;
    }
}
