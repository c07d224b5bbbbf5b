/*
 * Posted to show dialog 2 when no track details are available. It removes dialog 3, clears
 * infoTask and pendingItem, takes only the title and description from the item, blanks the other
 * fields and resets the scroll position.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340029ShowTrackInfoRunnable
        implements Runnable
{
    final Audio340029 audio;
    final AudioItem item;

    Audio340029ShowTrackInfoRunnable(Audio340029 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.infoTask = null;
        audio.pendingItem = null;
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoShoutcast = "";
        audio.infoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
