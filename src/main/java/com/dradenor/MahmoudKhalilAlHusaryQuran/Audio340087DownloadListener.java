package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340087DownloadListener implements StreamInfoTask.DownloadListener {
    Audio340087DownloadListener(Audio340087 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onError(String url, int code) {
        // codes -3 and -1
        if (code == 0xfffffffd || code == 0xffffffff) {
            // Only these two codes keep the URL; any other failure code leaves lastFailedUrl
            // unchanged.
            owner.lastFailedUrl = url;
        }
    }

    @Override
    public final void onResult(com.dradenor.MahmoudKhalilAlHusaryQuran.DownloadResult trackInfo) {
        // On success the result is shown for the item this listener was created with.
        owner.showTrackInfo(item, trackInfo);
    }

    final Audio340087 owner;
    final AudioItem item;
}
