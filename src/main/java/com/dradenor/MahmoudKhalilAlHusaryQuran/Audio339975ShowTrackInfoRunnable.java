/*
 * Fills the owner's track-info fields from the captured item alone, leaving artist, album, year
 * and shoutcast text empty, then replaces dialog 3 with dialog 2 when run.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339975ShowTrackInfoRunnable
    implements Runnable
{

    final Audio339975 owner;
    final AudioItem item;

    Audio339975ShowTrackInfoRunnable(Audio339975 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        // This matches the null-trackInfo path of Audio339975TrackInfoListener, but it clears the pending item
        // before setting any fields.
        owner.gettingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Resetting the scroll offset to 0 keeps a previous item's position from carrying over.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
