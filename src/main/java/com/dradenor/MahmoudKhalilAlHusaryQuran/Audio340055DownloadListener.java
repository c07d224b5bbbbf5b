/*
 * Receives the outcome of a stream-info download for one AudioItem. onResult hands the item and
 * DownloadResult to the owner's showTrackInfo, and onError may store the failing url.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340055DownloadListener implements StreamInfoTask.DownloadListener
{

    final Audio340055 audio;
    final AudioItem item;

    @Override
    public final void onResult(DownloadResult downloadresult)
    {
        audio.showTrackInfo(item, downloadresult);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only status codes -3 and -1 record the URL as lastUrl. Any other code is ignored.
        if(code != -3 && code != -1)
        {
            return;
        } else
        {
            // Example: code -1 with url u sets lastUrl to u, and a later -3 overwrites it, so only
            // the latest such url is kept.
            audio.lastUrl = url;
            return;
        }
    }

    Audio340055DownloadListener(Audio340055 audio, AudioItem item)
    {
        super();
        this.audio = audio;
        this.item = item;
    }
}
