/*
 * Stream-info callback for Audio340074: onResult forwards the item and result to onTrackInfoReady,
 * and onError records the URL in lastFailedUrl for codes -3 and -1.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340074DownloadListener implements StreamInfoTask.DownloadListener {
    final Audio340074 owner;
    final AudioItem item;

    Audio340074DownloadListener(Audio340074 activity, AudioItem item) {
        owner = activity;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult md) {
        owner.onTrackInfoReady(item, md);
    }

    @Override
    public final void onError(String url, int code) {
        // Only error codes -3 and -1 keep the URL.
        if (code == -3 || code == -1) {
            owner.lastFailedUrl = url;
        }
    }
}
