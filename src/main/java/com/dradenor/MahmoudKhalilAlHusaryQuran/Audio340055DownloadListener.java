package com.dradenor.MahmoudKhalilAlHusaryQuran;

/**
 * Forwards a download result together with the item captured at construction.
 */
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
    public final void onError(String s, int i)
    {
        // Only status codes -3 and -1 record s as lastUrl. Any other code is ignored.
        if(i != -3 && i != -1)
        {
            return;
        } else
        {
            audio.lastUrl = s;
            return;
        }
    }

    Audio340055DownloadListener(Audio340055 audio340055, AudioItem audioitem)
    {
        super();
        audio = audio340055;
        item = audioitem;
    }
}
