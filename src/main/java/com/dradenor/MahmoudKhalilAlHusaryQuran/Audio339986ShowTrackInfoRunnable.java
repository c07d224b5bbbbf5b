/*
 * Opens dialog 2 with only the item's own title and description: it closes dialog 3, clears
 * pendingInfoTask and pendingTrackInfoItem, blanks artist, album, year and shoutcast, resets
 * trackInfoScrollY to 0 and sets trackInfoShowing before showing the dialog.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339986ShowTrackInfoRunnable
    implements Runnable
{
    final Audio339986 audio;
    final AudioItem item;

    Audio339986ShowTrackInfoRunnable(Audio339986 activity, AudioItem audioItem)
    {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.pendingInfoTask = null;
        audio.pendingTrackInfoItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.trackInfoShowing = true;
        audio.showDialog(2);
    }
}
