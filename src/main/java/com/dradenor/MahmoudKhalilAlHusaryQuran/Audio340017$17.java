package com.dradenor.MahmoudKhalilAlHusaryQuran;

/** Fills in the track details from the received track info
 * and shows dialog 2. */
final class Audio340017$17
        implements TrackInfoListener 
{
    final Audio340017 owner;
    final AudioItem item;

    Audio340017$17(Audio340017 audio340017, AudioItem audioitem)
    {
        owner = audio340017;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        Audio340017.access$4700(owner);
        owner.trackName = item.name;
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
        owner.trackLink = item.link;
        Audio340017.access$4500(owner);
        // Set before access$5000 here, whereas Audio340017$18 calls access$5000 first.
        owner.trackInfoReady = true;
        Audio340017.access$5000(owner);
        owner.showDialog(2);
    }
}
