package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340001DownloadListener implements StreamInfoTask.DownloadListener {
    final AudioItem item;
    final Audio340001 activity;

    Audio340001DownloadListener(Audio340001 audio, AudioItem audioItem) {
        this.activity = audio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(DownloadResult downloadResult) {
        this.activity.showTrackInfo(this.item, downloadResult);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Cases -3 and -1 fall through deliberately and keep the url in lastFailedUrl. All other
        // error codes are ignored.
        switch (errorCode) {
            case -3: 
            case -1: {
                this.activity.lastFailedUrl = url;
            }
        }
    }
}
