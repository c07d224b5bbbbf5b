package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340052DownloadListener implements StreamInfoTask.DownloadListener2 {
    final /* synthetic */ Audio340052 this$0;

    final /* synthetic */ AudioItem val$track;

    Audio340052DownloadListener(Audio340052 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$track = audioItem;
    }

    @Override
    public final void onResult(DownloadResult download) {
        // A finished download is handed straight to showTrackInfo for this track.
        this.this$0.showTrackInfo(this.val$track, download);
    }

    @Override
    public final void onError(String url, int responseCode) {
        // Only response codes -1 and -3 record the URL in lastBadHtml. Any other failure is
        // ignored here.
        if (responseCode == -1 || responseCode == -3) {
            this.this$0.lastBadHtml = url;
        }
    }
}
