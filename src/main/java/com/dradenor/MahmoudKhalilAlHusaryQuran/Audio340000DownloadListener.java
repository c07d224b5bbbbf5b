package com.dradenor.MahmoudKhalilAlHusaryQuran;

/**
 * Forwards download results for the captured item to showTrackInfo.
 */
final class Audio340000DownloadListener implements StreamInfoTask.DownloadListener {
    final Audio340000 audio;
    final AudioItem item;

    Audio340000DownloadListener(Audio340000 audio340000, AudioItem audioItem) {
        this.audio = audio340000;
        this.item = audioItem;
    }

    @Override // com.dradenor.MahmoudKhalilAlHusaryQuran.StreamInfoTask.DownloadListener
    public final void onResult(DownloadResult downloadResult) {
        this.audio.showTrackInfo(this.item, downloadResult);
    }

    @Override // com.dradenor.MahmoudKhalilAlHusaryQuran.StreamInfoTask.DownloadListener
    public final void onError(String str, int i) {
        // Only statuses -3 and -1 store the reported string as lastUrl. Other codes are ignored.
        if (i == -3 || i == -1) {
            this.audio.lastUrl = str;
        }
    }
}
