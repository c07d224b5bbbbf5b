/*
 * Hands a stream-info result for one Audio339964 item to that screen's showTrackInfo, and on
 * failure keeps the URL in lastTrackInfoUrl.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339964DownloadListener implements StreamInfoTask.DownloadListener {
    final Audio339964 owner;
    final AudioItem item;

    Audio339964DownloadListener(Audio339964 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(DownloadResult result) {
        this.owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Any other error code leaves lastTrackInfoUrl as it was.
        if ((errorCode == -3) || (errorCode == -1))
            this.owner.lastTrackInfoUrl = url;
    }
}
