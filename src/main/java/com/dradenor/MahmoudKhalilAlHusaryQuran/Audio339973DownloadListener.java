/*
 * Sends a download outcome back to an Audio339973 together with the AudioItem given at
 * construction. A result goes to owner.showTrackInfo with that item, so the stored item, not any
 * later selection, names the track.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339973DownloadListener implements StreamInfoTask.DownloadListener {
    final Audio339973 owner;
    final AudioItem item;

    Audio339973DownloadListener(Audio339973 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult downloadResult) {
        // The result may be null or empty here, so showTrackInfo is left to handle both.
        owner.showTrackInfo(item, downloadResult);
    }

    @Override
    public final void onError(String url, int error) {
        // Only codes -1 and -3 keep the URL in lastFailedUrl; other codes discard it.
        switch (error) {
            case -1:
            case -3:
                owner.lastFailedUrl = url;
                break;
            default:
                break;
        }
    }
}
