/*
 * Carries the outcome of a stream info download for one AudioItem back to its activity. Results go
 * to showTrackInfo together with that item, and some errors set lastSourceUrl.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339986DownloadListener implements StreamInfoTask.DownloadListener
{
    final Audio339986 audio;
    final AudioItem item;

    Audio339986DownloadListener(Audio339986 activity, AudioItem audioItem)
    {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void onResult(DownloadResult result)
    {
        // The item bound at construction is passed along, not anything taken from the result.
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only codes -3 and -1 record the url in lastSourceUrl. Every other code is ignored.
        if (code == -3 || code == -1)
        {
            audio.lastSourceUrl = url;
            return;
        } else
        {
            return;
        }
    }
}
