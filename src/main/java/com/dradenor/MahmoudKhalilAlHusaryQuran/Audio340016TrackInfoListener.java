/*
 * Copies a finished track-info lookup for one AudioItem into an Audio340016 activity. It then
 * removes dialog 3, clears infoTask and pendingTrackItem, and shows dialog 2 with its scroll
 * offset reset to 0.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340016TrackInfoListener
    implements TrackInfoListener
{

    final AudioItem item;
    final Audio340016 audio;

    Audio340016TrackInfoListener(Audio340016 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        audio.infoTask = null;
        audio.trackInfoTitle = item.title;
        // When the lookup returns null, artist, album and year are blanked; title and description
        // always come from the item, and the shoutcast text is always empty.
        if(trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingTrackItem = null;
        audio.showDialog(2);
    }

}
