package com.dradenor.MahmoudKhalilAlHusaryQuran;

/** Passes the download result for an audio item on to the activity
 * and keeps the message reported with codes -3 and -1. */
final class Audio340017$16
        implements DownloadListener2
{
    final Audio340017 owner;
    final AudioItem item;

    Audio340017$16(Audio340017 audio340017, AudioItem audioitem)
    {
        owner = audio340017;
        item = audioitem;
    }

    @Override
    public final void onFinished(DownloadResult result)
    {
        // The result is handed to the activity as is. This listener keeps no state of its own.
        Audio340017.access$2900(owner, item, result);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Any other code leaves statusMessage unchanged.
        switch (i)
        {
            case -3:
            case -1:
                owner.statusMessage = s;
                break;
        }
    }

}
