/*
 * Shows dialog 2 on Audio339993 from the item alone. Dialog 3 is removed and the task dropped, the
 * title and description come from the item, artist, album, year and Shoutcast text are blanked,
 * the scroll returns to 0 and showingTrackInfo is set.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339993ShowTrackInfoRunnable implements Runnable {
	
	final Audio339993 activity;

    final AudioItem item;

    
    Audio339993ShowTrackInfoRunnable(Audio339993 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        // The pending item is cleared here, before the fields are filled.
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
