/*
 * Receives fetched TrackInfo for one item and copies it into Audio340061's track fields, then
 * shows dialog 2 after removing dialog 3. Title and description always come from the item. Artist,
 * album and year come from the TrackInfo, or are emptied when it is null, and trackShoutcast is
 * always emptied.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340061TrackInfoListener implements TrackInfoListener {
	final Audio340061 activity;
	final AudioItem item;
	
	Audio340061TrackInfoListener(Audio340061 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.currentTask = null;
		activity.trackTitle = item.title;
		if(null != trackInfo) {
			activity.trackArtist = trackInfo.artist;
			activity.trackAlbum = trackInfo.album;
			activity.trackYear = trackInfo.year;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingItem = null;
		activity.showDialog(2);		
	}

}
