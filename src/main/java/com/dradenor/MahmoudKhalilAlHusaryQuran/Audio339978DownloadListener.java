/*
 * Passes a stream-info download for one item back to the activity: a result goes to showTrackInfo
 * together with the captured item.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339978DownloadListener implements StreamInfoTask.DownloadListener {
    final Audio339978 activity;
    final AudioItem item;

    Audio339978DownloadListener(Audio339978 audio, AudioItem audioItem) {
        this.activity = audio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(DownloadResult downloadResult) {
        this.activity.showTrackInfo(this.item, downloadResult);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 record the URL in lastInfoUrl. Any other error code is dropped.
        if (code == -3 || code == -1) {
            this.activity.lastInfoUrl = url;
        }
    }
}
