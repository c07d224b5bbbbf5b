/*
 * Forwards one item's download callbacks to the owning Audio339976. A result goes to showTrackInfo
 * with the item captured at construction, and selected error statuses store the url.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339976DownloadListener
        implements StreamInfoTask.DownloadListener {
    final AudioItem item;
    final Audio339976 audio;

    Audio339976DownloadListener(Audio339976 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult result) {
        // The item passed is always the one fixed when this listener was built.
        this.audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int status) {
        // Only statuses -3 and -1 record the url in lastFailedUrl; all other statuses are ignored.
        if (status != -3 && status != -1) {
            return;
        }
        audio.lastFailedUrl = url;
    }
}
