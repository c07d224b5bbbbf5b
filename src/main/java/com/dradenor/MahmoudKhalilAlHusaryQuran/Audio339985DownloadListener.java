/*
 * Passes a stream-info download result for one item to the activity's showTrackInfo. On error
 * codes -3 or -1 it records the URL in lastFailedUrl; other codes change nothing.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339985DownloadListener implements StreamInfoTask.DownloadListener {
    final Audio339985 activity;
    final AudioItem item;

    Audio339985DownloadListener(Audio339985 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult result) {
        this.activity.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String url, int code) {
        if (code == -3 || code == -1) {
            this.activity.lastFailedUrl = url;
        }
    }
}
