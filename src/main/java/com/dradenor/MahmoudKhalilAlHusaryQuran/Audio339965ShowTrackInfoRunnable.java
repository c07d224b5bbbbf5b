package com.dradenor.MahmoudKhalilAlHusaryQuran;

/**
 * Opens dialog 2 with only the item's title and description.
 */
final class Audio339965ShowTrackInfoRunnable
    implements Runnable
{

    Audio339965ShowTrackInfoRunnable(Audio339965 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.infoTask = null;
        // Unlike the listener, this clears the pending item before filling the fields, and
        // artist, album and year are always blank.
        owner.pendingItem = null;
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

    final Audio339965 owner;
    final AudioItem item;
}
