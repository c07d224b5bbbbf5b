package com.dradenor.MahmoudKhalilAlHusaryQuran;

/**
 * Download listener bound to one activity and the AudioItem it was started for.
 */
final class Audio339974DownloadListener implements StreamInfoTask.DownloadListener {
    final Audio339974 audio;
    final AudioItem item;

    Audio339974DownloadListener(Audio339974 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onError(String url, int messageType) {
        // Only message types -3 and -1 store the url as the activity's lastBadUrl; all other types
        // are ignored.
        switch (messageType) {
            case -3:
            case -1:
                this.audio.lastBadUrl = url;
                return;
            default:
                return;
        }
    }

    @Override
    public final void onResult(DownloadResult resultObject) {
        // The result is forwarded together with the item this listener was created for.
        this.audio.showTrackInfo(this.item, resultObject);
    }
}
