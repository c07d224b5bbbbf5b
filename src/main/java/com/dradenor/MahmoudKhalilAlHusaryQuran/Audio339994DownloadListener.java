package com.dradenor.MahmoudKhalilAlHusaryQuran;

/**
 * Passes download results for the item captured at construction to showTrackInfoDialog.
 */
final class Audio339994DownloadListener implements StreamInfoTask.DownloadListener2 {
    final Audio339994 this$0;

    final AudioItem val$item;

    Audio339994DownloadListener(Audio339994 audio, AudioItem item) {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onResult(DownloadResult result) {
        this$0.showTrackInfoDialog(val$item, result);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only error codes -1 and -3 keep the returned html in lastHtml; all other codes are
        // ignored.
        switch (errorCode) {
            case -1:
            case -3:
                this$0.lastHtml = html;
                break;
        }
    }
}
