package com.dradenor.MahmoudKhalilAlHusaryQuran;

/**
 * Binds one AudioItem to a stream-info request, so the result reaches showTrackInfo together
 * with the item it was made for.
 */
final class Audio340035DownloadListener implements StreamInfoTask.DownloadListener {
    private final Audio340035 audio;
    private final AudioItem item;

    Audio340035DownloadListener
        (final Audio340035 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(final DownloadResult downloadResult) {
        audio.showTrackInfo(item, downloadResult);
    }

    /**
     * Only codes -3 and -1 keep the URL in lastFailedUrl. All other codes are ignored.
     */
    @Override
    public final void onError(final String url, final int errorCode) {
        switch (errorCode) {
            case -3: {
                audio.lastFailedUrl = url;
                break;
            }
            case -1: {
                audio.lastFailedUrl = url;
                break;
            }
        }
    }
}
