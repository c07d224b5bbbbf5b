package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339993TrackInfoListener implements TrackInfoListener {
	
	final Audio339993 activity;

    final AudioItem item;

    
    Audio339993TrackInfoListener(Audio339993 audio339993, AudioItem audioitem) {
        activity = audio339993;
        item = audioitem;
    }

    @Override
	public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown with the fetched fields.
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.title;
        // With null info, artist, album and year are blanked, so the dialog still opens with title
        // and description.
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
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
