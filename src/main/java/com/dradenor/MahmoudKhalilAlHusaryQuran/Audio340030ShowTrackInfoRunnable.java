/*
 * Shows dialog 2 without fetched track details: dialog 3 is closed, the pending task and item are
 * cleared, and only the title and description come from the item.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340030ShowTrackInfoRunnable implements Runnable
{

    final Audio340030 audio;
    final AudioItem item;

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.pendingItem = null;
        audio.trackTitle = item.title;
        // Blanked so that values from an earlier item are not kept.
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    Audio340030ShowTrackInfoRunnable(Audio340030 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
