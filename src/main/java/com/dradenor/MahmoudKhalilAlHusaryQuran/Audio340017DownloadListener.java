package com.dradenor.MahmoudKhalilAlHusaryQuran;

/** Passes the download result for an audio item on to the activity
 * and keeps the message reported with codes -3 and -1. */
final class Audio340017DownloadListener
        implements StreamInfoTask.DownloadListener
{
    final Audio340017 owner;
    final AudioItem item;

    Audio340017DownloadListener(Audio340017 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult result)
    {
        // The result is handed to the activity as is. This listener keeps no state of its own.
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Any other code leaves lastFailedUrl unchanged.
        switch (code)
        {
            case -3:
            case -1:
                owner.lastFailedUrl = url;
                break;
        }
    }

}
