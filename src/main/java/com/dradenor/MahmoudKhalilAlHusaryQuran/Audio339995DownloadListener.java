package com.dradenor.MahmoudKhalilAlHusaryQuran;

/**
 * Bound to one item, so the download result is passed on together with that item.
 */
final class Audio339995DownloadListener implements StreamInfoTask.DownloadListener2 {
    final AudioItem val$item;
    final Audio339995 this$0;

    Audio339995DownloadListener(Audio339995 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    @Override
    public final void onResult(DownloadResult downloadResult) {
        this.this$0.showTrackInfo(this.val$item, downloadResult);
    }

    @Override
    public final void onError(String page, int code) {
        // Only codes -3 and -1 keep the page text on the activity. All other codes ignore it.
        if (code == -3 || code == -1) {
            this.this$0.lastPageHtml = page;
        }
    }
}
