/*
 * Routes a stream-info download for one AudioItem back to Audio340029. A result goes to
 * showTrackInfo with that item, and error codes -3 or -1 store the failing URL in lastFailedUrl.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340029DownloadListener
        implements StreamInfoTask.DownloadListener
{
    final Audio340029 audio;
    final AudioItem item;

    Audio340029DownloadListener(Audio340029 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult result)
    {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code)
    {
        if ((code == -3) || (code == -1))
            audio.lastFailedUrl = url;
    }
}
