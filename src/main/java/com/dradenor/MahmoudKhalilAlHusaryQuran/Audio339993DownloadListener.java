package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339993DownloadListener implements StreamInfoTask.DownloadListener {
    final Audio339993 activity;

    final AudioItem item;

        Audio339993DownloadListener(Audio339993 audio339993, AudioItem audioitem)
        {
            activity = audio339993;
            item = audioitem;
        }

    @Override
    public final void onResult(DownloadResult downloadresult)
    {
        activity.showTrackInfo(item, downloadresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        switch (i)
        {
        default:
            return;

        // Only codes -3 and -1 store the reported string as lastUrl. Every other code is ignored.
        case -3: 
        case -1: 
            activity.lastUrl = s;
            break;
        }
    }
}
