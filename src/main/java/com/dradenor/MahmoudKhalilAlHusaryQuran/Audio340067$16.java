package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340067$16 implements StreamInfoTask.DownloadListener2 {
    final Audio340067 activity;
    final AudioItem trackInfoItem;

    Audio340067$16(Audio340067 activity, AudioItem trackInfoItem) {
        this.activity = activity;
        this.trackInfoItem = trackInfoItem;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result) {
        Audio340067.showTrackInfo(activity, trackInfoItem, result);
    }

    @Override
    public final void onDownloadError(String message, int responseCode) {
        // Only codes -3 and -1 keep the message in lastPageHtml. Every other code is ignored.
        switch (responseCode) {
            case -3:
            case -1:
                activity.lastPageHtml = message;
                return;
            default:
                return;
        }
    }
}
