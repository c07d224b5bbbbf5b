package com.dradenor.MahmoudKhalilAlHusaryQuran;

/**
 * Bound to one item, so the download result is passed on together with that item.
 */
final class Audio339995DownloadListener implements StreamInfoTask.DownloadListener {
    final AudioItem item;
    final Audio339995 audio;

    Audio339995DownloadListener(Audio339995 activity, AudioItem audioItem) {
        this.audio = activity;
        this.item = audioItem;
    }

    @Override
    public final void onResult(DownloadResult downloadResult) {
        this.audio.showTrackInfo(this.item, downloadResult);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 keep the url on the activity. All other codes ignore it.
        if (code == -3 || code == -1) {
            this.audio.lastFailedUrl = url;
        }
    }
}
