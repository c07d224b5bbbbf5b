package com.dradenor.MahmoudKhalilAlHusaryQuran;

/**
 * Passes download results for the item captured at construction to showTrackInfoDialog.
 */
final class Audio339994DownloadListener implements StreamInfoTask.DownloadListener {
    final Audio339994 audio;

    final AudioItem item;

    Audio339994DownloadListener(Audio339994 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult result) {
        audio.showTrackInfoDialog(item, result);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only error codes -1 and -3 keep the url in lastFailedUrl; all other codes are
        // ignored.
        switch (errorCode) {
            case -1:
            case -3:
                audio.lastFailedUrl = url;
                break;
        }
    }
}
