package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339999DownloadListener implements StreamInfoTask.DownloadListener {

    final AudioItem item;
    final Audio339999 audio;

    Audio339999DownloadListener(Audio339999 audio,AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onError(String url, int code) {
        // Only these two codes store the url. Other codes leave the previous lastFailedUrl in
        // place.
        if ((code == -3) || (code == -1)) {
            audio.lastFailedUrl = url;
        }
    }

    @Override
    public final void onResult(DownloadResult response) {
        audio.showTrackInfo(item,response);
    }
}
