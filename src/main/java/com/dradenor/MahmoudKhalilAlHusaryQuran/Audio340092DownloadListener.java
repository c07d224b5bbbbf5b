package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340092DownloadListener implements StreamInfoTask.DownloadListener {
    final Audio340092 activity;
    final AudioItem audioItem;

    Audio340092DownloadListener(Audio340092 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(DownloadResult dr) {
        this.activity.showTrackInfoDialog(this.audioItem, dr);
    }

    @Override
    public final void onError(String url, int code) {
        // Only the -3 and -1 codes keep the URL on the activity. Any other code is ignored.
        switch (code) {
            case -3:
            case -1:
                this.activity.lastFailedUrl = url;
                break;
        }
    }
}
