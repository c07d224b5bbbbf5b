/*
 * Receives the outcome of one stream-info lookup for an Audio340000 screen. A result goes, with
 * the item fixed at construction, to the activity's showTrackInfo. An error only writes the
 * activity's lastUrl field.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340000DownloadListener implements StreamInfoTask.DownloadListener {
    final Audio340000 audio;
    final AudioItem item;

    Audio340000DownloadListener(Audio340000 activity, AudioItem audioItem) {
        this.audio = activity;
        this.item = audioItem;
    }

    @Override
    public final void onResult(DownloadResult downloadResult) {
        this.audio.showTrackInfo(this.item, downloadResult);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 store the url as lastUrl. Other codes are ignored.
        if (code == -3 || code == -1) {
            this.audio.lastUrl = url;
        }
    }
}
