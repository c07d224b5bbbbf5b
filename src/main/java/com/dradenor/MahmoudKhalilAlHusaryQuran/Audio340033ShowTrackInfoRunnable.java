/*
 * Posted to show dialog 2 with only the item's title and description. It removes dialog 3, clears
 * trackInfoTask and pendingTrackInfoItem, blanks artist, album, year and shoutcast text, resets
 * the scroll position and sets showingTrackInfo before showing.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340033ShowTrackInfoRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.pendingTrackInfoItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    Audio340033ShowTrackInfoRunnable(Audio340033 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    final Audio340033 outer;
    final AudioItem item;
}
