package com.dradenor.MahmoudKhalilAlHusaryQuran;

/**
 * Hands download results for the captured item back to Audio340036.
 */
final class Audio340036DownloadListener implements StreamInfoTask.DownloadListener2 {

    final Audio340036 this$0;

    final AudioItem val$a;

    Audio340036DownloadListener(Audio340036 audio, AudioItem item) {
        this$0 = audio;
        val$a = item;
    }

    @Override
    public final void onResult(DownloadResult downloadResult) {
        this$0.showTrackInfoDialog(val$a, downloadResult);
    }

    @Override
    public final void onError(String url, int status) {
        // Only status codes -3 and -1 record the url as the last failure.
        if (status == -3 || status == -1) {
            this$0.lastFailedUrl = url;
        }
    }
}
