/*
 * Copies a track-info result for one AudioItem into Audio340033's fields, then removes dialog 3
 * and shows dialog 2. Artist, album and year come from the TrackInfo, or are empty strings when it
 * is null. Title and description come from the item, the shoutcast text is blanked, and
 * pendingTrackInfoItem is cleared just before the dialog shows.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340033TrackInfoListener
    implements TrackInfoListener
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.pendingTrackInfoItem = null;
        outer.showDialog(2);
    }

    Audio340033TrackInfoListener(Audio340033 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    final Audio340033 outer;
    final AudioItem item;
}
