package com.dradenor.MahmoudKhalilAlHusaryQuran;

/** Fills in the track details from the received track info
 * and shows dialog 2. */
final class Audio340017TrackInfoListener
        implements TrackInfoListener 
{
    final Audio340017 owner;
    final AudioItem item;

    Audio340017TrackInfoListener(Audio340017 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackName = item.title;
        // Without track info, artist, album and year become empty strings rather than null.
        if (trackinfo != null)
        {
            owner.trackArtist = trackinfo.artist;
            owner.trackAlbum = trackinfo.album;
            owner.trackYear = trackinfo.year;
        }
        else
        {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        // Always cleared. The comment is never taken from the track info.
        owner.trackComment = "";
        owner.trackLink = item.description;
        owner.trackInfoScrollY = 0;
        // Set before gettingTrackInfoItem is cleared here, whereas Audio340017ShowTrackInfoRunnable clears it first.
        owner.trackInfoReady = true;
        owner.gettingTrackInfoItem = null;
        owner.showDialog(2);
    }
}
