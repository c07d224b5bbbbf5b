/*
 * Passes each stream-info download result, together with the audio item given at construction, to
 * Audio339984.showTrackInfo. An error never reaches showTrackInfo; onError can only set
 * lastFailedUrl.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339984DownloadListener implements StreamInfoTask.DownloadListener {
    final Audio339984 activity;
    final AudioItem audioItem;

    Audio339984DownloadListener(Audio339984 audio, AudioItem audioItem) {
        this.activity = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(DownloadResult downloadResult) {
        this.activity.showTrackInfo(this.audioItem, downloadResult);
    }

    @Override
    public final void onError(String url, int code) {
        // Only statuses -3 and -1 record the URL. Any other status leaves lastFailedUrl unchanged.
        if (code == -3 || code == -1) {
            this.activity.lastFailedUrl = url;
        }
    }
}
