package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340030DownloadListener implements StreamInfoTask.DownloadListener
{
    final Audio340030 audio;
    final AudioItem item;
    
    Audio340030DownloadListener(Audio340030 audio34003, AudioItem audioitem)
    {
        this.audio = audio34003;
        item = audioitem;
    }

    @Override
    public final void onResult(DownloadResult downloadresult)
    {
        audio.showTrackInfo(item, downloadresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only status codes -3 and -1 store the text in lastHtml. All other codes are ignored.
        switch (i)
        {
        default:
            return;

        case -3: 
        case -1: 
            audio.lastHtml = s;
            return;
        }
    }
}
