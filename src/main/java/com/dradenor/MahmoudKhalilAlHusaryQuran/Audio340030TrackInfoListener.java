/*
 * Copies a track-info result for one AudioItem into Audio340030's track fields, then removes
 * dialog 3 and shows dialog 2. A null TrackInfo gives empty artist, album and year. The title and
 * description are the item's own, the shoutcast text is always blanked, trackInfoTask is cleared
 * at the start and pendingItem is cleared just before the dialog shows.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340030TrackInfoListener implements TrackInfoListener
{

    final Audio340030 audio;
    final AudioItem item;

    Audio340030TrackInfoListener(Audio340030 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
    
	@Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackTitle = item.title;
        if (trackinfo != null)
        {
        	audio.trackArtist = trackinfo.artist;
        	audio.trackAlbum = trackinfo.album;
        	audio.trackYear = trackinfo.year;
        } else
        {
        	audio.trackArtist = "";
        	audio.trackAlbum = "";
        	audio.trackYear = "";
        }
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingItem = null;
        audio.showDialog(2);
    }
}
