/*
 * Bridges a StreamInfoTask download for one item to the outer Audio339980. Results go to
 * showTrackInfo with the stored item, and two error codes update lastLoadedUrl.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339980DownloadListener implements StreamInfoTask.DownloadListener {
    final Audio339980 outer;

    final AudioItem item;

    Audio339980DownloadListener(Audio339980 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public void onResult(DownloadResult result) {
        outer.showTrackInfo(item, result);
    }

    @Override
    public void onError(String url, int progress) {
        // Only progress codes -3 and -1 record the URL. All other values are ignored.
        if (progress == -3) {
            // Both branches store the same url, so codes -3 and -1 are handled alike.
            outer.lastLoadedUrl = url;
        } else if (progress == -1) {
            outer.lastLoadedUrl = url;
        }
    }
}
