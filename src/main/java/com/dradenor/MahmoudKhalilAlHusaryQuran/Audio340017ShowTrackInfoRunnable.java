package com.dradenor.MahmoudKhalilAlHusaryQuran;

/** Fills in the track details of an audio item without
 * track info and shows dialog 2. */
final class Audio340017ShowTrackInfoRunnable
        implements Runnable
{
    final Audio340017 owner;
    final AudioItem item;

    Audio340017ShowTrackInfoRunnable(Audio340017 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Fills in the same fields as Audio340017TrackInfoListener given null track info. Only the point where
        // gettingTrackInfoItem is cleared differs.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.gettingTrackInfoItem = null;
        owner.trackName = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackComment = "";
        owner.trackLink = item.description;
        owner.trackInfoScrollY = 0;
        owner.trackInfoReady = true;
        owner.showDialog(2);
    }
}
