package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339999DownloadListener implements StreamInfoTask.DownloadListener {

    final AudioItem item;
    final Audio339999 audio;

    Audio339999DownloadListener(Audio339999 audio,AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onError(String pageBody, int urlHashCode) {
        // Only these two codes store the page body. Other codes leave the previous lastBadHtml in
        // place.
        if ((urlHashCode == -3) || (urlHashCode == -1)) {
            audio.lastBadHtml = pageBody;
        }
    }

    @Override
    public final void onResult(DownloadResult response) {
        audio.showTrackInfo(item,response);
    }
}
