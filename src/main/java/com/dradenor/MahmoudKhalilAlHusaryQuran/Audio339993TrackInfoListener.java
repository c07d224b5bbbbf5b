/*
 * Receives a finished track-info fetch on Audio339993. It removes dialog 3, drops the task, sets
 * the title and description from the captured item and the artist, album and year from the result,
 * blanks the Shoutcast text and resets the scroll, then clears the pending item and shows dialog
 * 2.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339993TrackInfoListener implements TrackInfoListener {
	
	final Audio339993 activity;

    final AudioItem item;

    
    Audio339993TrackInfoListener(Audio339993 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
	public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.title;
        // A null result gives empty strings instead of null.
        if(trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        // Set before the pending item is cleared and dialog 2 is shown.
        activity.showingTrackInfo = true;
        activity.pendingTrackItem = null;
        activity.showDialog(2);
    }
}
