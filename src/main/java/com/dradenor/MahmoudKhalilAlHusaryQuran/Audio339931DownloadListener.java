package com.dradenor.MahmoudKhalilAlHusaryQuran;

/**
 * Receives the stream info result for one item and hands it to showTrackInfo.
 */
final class Audio339931DownloadListener implements StreamInfoTask.DownloadListener {
    final Audio339931 audio;
    final AudioItem item;
    
    Audio339931DownloadListener(Audio339931 activity, AudioItem audioItem) {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void onResult(DownloadResult result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code) {
        // Only statuses -3 and -1 keep the URL in lastFailedUrl. Every other status is ignored.
        if (code == -3 || code == -1) {
            audio.lastFailedUrl = url;
        }
    }
}
