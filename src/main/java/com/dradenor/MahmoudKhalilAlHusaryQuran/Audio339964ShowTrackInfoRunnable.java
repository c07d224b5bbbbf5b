package com.dradenor.MahmoudKhalilAlHusaryQuran;

/**
 * Opens dialog 2 with only the item's title and description.
 */
final class Audio339964ShowTrackInfoRunnable
    implements Runnable
{

    Audio339964ShowTrackInfoRunnable(Audio339964 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        // Unlike the listener, this clears the pending item before filling the fields, and
        // artist, album and year are always blank.
        owner.pendingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio339964 owner;
    final AudioItem item;
}
