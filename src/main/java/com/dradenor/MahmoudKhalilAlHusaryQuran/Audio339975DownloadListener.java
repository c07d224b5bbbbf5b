package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339975DownloadListener
    implements StreamInfoTask.DownloadListener
{

    final Audio339975 owner;
    final AudioItem item;

    Audio339975DownloadListener(Audio339975 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult result)
    {
        // Results are handed to the owner together with the item captured at construction.
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only codes -3 and -1 keep the URL in lastFailedUrl. Other codes are ignored.
        if (code == -3 || code == -1)
        {
            owner.lastFailedUrl = url;
        }
    }
}
