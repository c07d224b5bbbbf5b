/*
 * Passes a stream download result for one item back to the activity and records the URL for two
 * error codes only.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339993DownloadListener implements StreamInfoTask.DownloadListener {
    final Audio339993 activity;

    final AudioItem item;

        Audio339993DownloadListener(Audio339993 audio, AudioItem audioItem)
        {
            activity = audio;
            item = audioItem;
        }

    @Override
    public final void onResult(DownloadResult result)
    {
        // The stored item travels with the result, so the activity knows which entry the result
        // belongs to.
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code)
    {
        switch (code)
        {
        default:
            return;

        // Only codes -3 and -1 store the url as lastUrl. Every other code is ignored.
        case -3: 
        case -1: 
            activity.lastUrl = url;
            break;
        }
    }
}
