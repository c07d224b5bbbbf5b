/*
 * Links one AudioItem to a stream-info download for Audio340033. A result is handed together with
 * that item to showTrackInfoDialog, and the error path only records the failing URL on the owner.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340033DownloadListener
    implements StreamInfoTask.DownloadListener
{

    @Override
    public final void onError(String url, int code)
    {
        // Only codes -1 and -3 keep the URL in lastFailedUrl. Other codes are ignored.
        switch (code)
        {
        case -1: 
        case -3: 
            outer.lastFailedUrl = url;
            break;

        default:
            break;
        }
    }

    @Override
    public final void onResult(DownloadResult downloadresult)
    {
        outer.showTrackInfoDialog(item, downloadresult);
    }

    Audio340033DownloadListener(Audio340033 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    final Audio340033 outer;
    final AudioItem item;
}
