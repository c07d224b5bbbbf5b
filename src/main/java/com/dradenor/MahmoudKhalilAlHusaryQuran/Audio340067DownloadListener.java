/*
 * Callback for one track's stream info fetch in Audio340067. It pairs the result with the item
 * captured at construction and hands both to showTrackInfo. On error it may record the URL in the
 * activity.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340067DownloadListener implements StreamInfoTask.DownloadListener {
    final Audio340067 activity;
    final AudioItem trackInfoItem;

    Audio340067DownloadListener(Audio340067 activity, AudioItem trackInfoItem) {
        this.activity = activity;
        this.trackInfoItem = trackInfoItem;
    }

    @Override
    public final void onResult(DownloadResult result) {
        activity.showTrackInfo(trackInfoItem, result);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 keep the URL in lastFailedUrl. Every other code is ignored.
        switch (code) {
            case -3:
            case -1:
                // The URL is only stored here. Nothing is shown to the user on this path.
                activity.lastFailedUrl = url;
                return;
            default:
                return;
        }
    }
}
