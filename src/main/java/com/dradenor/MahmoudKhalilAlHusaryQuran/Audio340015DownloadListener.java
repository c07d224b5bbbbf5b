/*
 * Receives the download outcome for one AudioItem; a result goes with the item to the activity's
 * showTrackInfo, while errors only store the failing URL.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340015DownloadListener implements StreamInfoTask.DownloadListener {

    final Audio340015 activity;
    final AudioItem item;

    Audio340015DownloadListener(final Audio340015 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(final String url, final int code) {
        // Only modes -3 and -1 record the URL in lastFailedUrl. Other failure modes are ignored.
        if (code == -3 || code == -1) {
           activity.lastFailedUrl = url; 
        }
    }

    @Override
    public final void onResult(final DownloadResult result) {
        // The item is passed along so the activity knows which track the result belongs to.
        activity.showTrackInfo(item, result);
    }
}
