/*
 * Carries one AudioItem through a stream-info download so that its result reaches the activity's
 * showTrackInfo paired with that item.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340030DownloadListener implements StreamInfoTask.DownloadListener
{
    final Audio340030 audio;
    final AudioItem item;
    
    Audio340030DownloadListener(Audio340030 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult downloadresult)
    {
        // Passes the item captured at construction alongside the result.
        audio.showTrackInfo(item, downloadresult);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only status codes -3 and -1 store the URL in lastFailedUrl. All other codes are ignored.
        switch (code)
        {
        default:
            return;

        case -3: 
        case -1: 
            // A later failure overwrites this value, and nothing here clears it.
            audio.lastFailedUrl = url;
            return;
        }
    }
}
