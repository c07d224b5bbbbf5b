/*
 * Takes a track-info result for one AudioItem, fills Audio340029's info fields and then swaps
 * dialog 3 for dialog 2. Artist, album and year come from the TrackInfo, or are empty strings when
 * it is null. Title and description always come from the item, the shoutcast text is blanked, and
 * pendingItem is cleared only after showingTrackInfo is set.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340029TrackInfoListener
        implements TrackInfoListener
{
    final Audio340029 audio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        audio.infoTask = null;
        audio.infoTitle = item.title;
        if (trackInfo != null)
        {
            audio.infoArtist = trackInfo.artist;
            audio.infoAlbum = trackInfo.album;
            audio.infoYear = trackInfo.year;
        }
        else
        {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        audio.infoShoutcast = "";
        audio.infoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingItem = null;
        audio.showDialog(2);
    }

    Audio340029TrackInfoListener(Audio340029 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
