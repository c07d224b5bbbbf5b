/*
 * Receives the tags read for one Audio339965 item, fills that screen's track info fields from them
 * and from the item, clears infoTask, then replaces dialog 3 with dialog 2. Artist, album and year
 * come from the tags.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339965TrackInfoListener
    implements TrackInfoListener
{

    Audio339965TrackInfoListener(Audio339965 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.trackInfoTitle = item.title;
        // A null TrackInfo, given when no tags could be read, blanks artist, album and year, so
        // values from an earlier track are not kept.
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // The scroll offset is reset and the pending item cleared before the dialog is shown.
        owner.pendingItem = null;
        owner.showDialog(2);
    }

    final Audio339965 owner;
    final AudioItem item;
}
