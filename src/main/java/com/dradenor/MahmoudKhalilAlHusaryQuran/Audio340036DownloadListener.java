/*
 * Hands a stream-info result for one AudioItem to Audio340036.showTrackInfoDialog. On error codes
 * -3 or -1 it records the URL in lastFailedUrl and ignores every other code.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340036DownloadListener implements StreamInfoTask.DownloadListener {

    final Audio340036 audio;

    final AudioItem item;

    Audio340036DownloadListener(Audio340036 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult downloadResult) {
        audio.showTrackInfoDialog(item, downloadResult);
    }

    @Override
    public final void onError(String url, int status) {
        if (status == -3 || status == -1) {
            audio.lastFailedUrl = url;
        }
    }
}
