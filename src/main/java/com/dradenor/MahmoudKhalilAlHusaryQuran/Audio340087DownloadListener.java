package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340087DownloadListener implements StreamInfoTask.DownloadListener {
    Audio340087DownloadListener(Audio340087 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onError(java.lang.String lastRawTrackInfo, int exitCode) {
        // exit codes -3 and -1
        if (exitCode == 0xfffffffd || exitCode == 0xffffffff) {
            // Only these two codes keep the raw text; any other failure code leaves lastHtml
            // unchanged.
            owner.lastHtml = lastRawTrackInfo;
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
