/*
 * Fallback that shows dialog 2 for an item when no details were fetched: it clears infoTask and
 * pendingTrackItem, blanks artist, album, year and shoutcast, and uses the item's title and
 * description.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340016ShowTrackInfoRunnable
    implements Runnable
{

	final AudioItem item;
    final Audio340016 audio;

    Audio340016ShowTrackInfoRunnable(Audio340016 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.infoTask = null;
        audio.pendingTrackItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The scroll resets to the top for the new item.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

}
