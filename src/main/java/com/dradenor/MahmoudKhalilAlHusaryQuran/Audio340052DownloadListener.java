package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340052DownloadListener implements StreamInfoTask.DownloadListener {
    final Audio340052 audio;

    final AudioItem track;

    Audio340052DownloadListener(Audio340052 activity, AudioItem audioItem) {
        this.audio = activity;
        this.track = audioItem;
    }

    @Override
    public final void onResult(DownloadResult download) {
        // A finished download is handed straight to showTrackInfo for this track.
        this.audio.showTrackInfo(this.track, download);
    }

    @Override
    public final void onError(String url, int responseCode) {
        // Only response codes -1 and -3 record the URL in lastFailedUrl. Any other failure is
        // ignored here.
        if (responseCode == -1 || responseCode == -3) {
            this.audio.lastFailedUrl = url;
        }
    }
}
