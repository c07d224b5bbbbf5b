/*
 * Hands a stream-info result for one Audio339965 item to that screen's showTrackInfo; a failure
 * keeps the URL in lastFailedUrl.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339965DownloadListener
    implements StreamInfoTask.DownloadListener
{

    Audio339965DownloadListener(Audio339965 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(DownloadResult result)
    {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        // Any other error code keeps the earlier lastFailedUrl.
        if (errorCode == -3 || errorCode == -1)
            owner.lastFailedUrl = url;
    }

    final Audio339965 owner;
    final AudioItem item;
}
