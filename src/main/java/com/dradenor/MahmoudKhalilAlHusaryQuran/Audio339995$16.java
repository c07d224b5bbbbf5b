package com.dradenor.MahmoudKhalilAlHusaryQuran;

/**
 * Bound to one item, so the download result is passed on together with that item.
 */
final class Audio339995$16 implements PageDownloader.DownloadListener2 {
    final AudioItem val$item;
    final Audio339995 this$0;

    Audio339995$16(Audio339995 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    @Override
    public final void onDownloadResult(DownloadResult downloadResult) {
        Audio339995.access$2900(this.this$0, this.val$item, downloadResult);
    }

    @Override
    public final void onPageReceived(String page, int code) {
        // Only codes -3 and -1 keep the page text on the activity. All other codes ignore it.
        if (code == -3 || code == -1) {
            this.this$0.lastPageHtml = page;
        }
    }
}
