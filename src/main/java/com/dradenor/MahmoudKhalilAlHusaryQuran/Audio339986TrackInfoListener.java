/*
 * Handles a TrackInfo result by closing dialog 3, clearing pendingInfoTask and
 * pendingTrackInfoItem, and loading the audio's track-info fields: title and description from the
 * item, artist, album and year from the result. Shoutcast is always blank.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339986TrackInfoListener implements TrackInfoListener
{
    final Audio339986 audio;
    final AudioItem item;

    Audio339986TrackInfoListener(Audio339986 activity, AudioItem audioItem)
    {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // The fields are set and the scroll reset before dialog 2 is shown, so the dialog
        // opens with the new values.
        audio.removeDialog(3);
        audio.pendingInfoTask = null;
        audio.trackInfoTitle = item.title;
        // When info is null, artist, album and year become empty strings, so a previous track's
        // values don't carry over.
        if (info != null)
        {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.trackInfoShowing = true;
        audio.pendingTrackInfoItem = null;
        audio.showDialog(2);
    }
}
