/*
 * Stream-info callback for Audio340071. onResult passes the item and the downloaded result to
 * showTrackInfo. onError stores the failing URL in lastFailedUrl for codes -1 and -3 and leaves it
 * unchanged for any other code.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340071DownloadListener implements StreamInfoTask.DownloadListener {
    final Audio340071 outer;
    final AudioItem item;

    Audio340071DownloadListener(Audio340071 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult result) {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int error) {
        // Retain this URL
        switch(error) {
            case -1:
            case -3:
                outer.lastFailedUrl = url;
                break;

            default:
                break;
        }
    }
}
